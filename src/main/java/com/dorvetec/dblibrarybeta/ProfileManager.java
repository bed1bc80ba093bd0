/*
 * Sends or fetches a device profile at one configurable URL, building a new POST or GET task with
 * the stored delegate and timeout on each call. Call setUrl and setTimeout before doPost or doGet,
 * because each task reads those values when it is built.
 */
package com.dorvetec.dblibrarybeta;

import com.zallatia.device.StructConfigParameters;

public class ProfileManager {

    private RESTResponse delegate = null;
    private int timeOut = 1500; // 1.5 seconds timeout
    private APIPostClass postClass;
    private APIGetClass getClass;

    private String url = "http://203.0.113.10:8080/api/devices";

    public ProfileManager(RESTResponse delegate){
        this.delegate = delegate;
    }

    // Points later requests at another server (the code's fixed address is the default).
    public void setUrl(String url){
        this.url = url;
    }

    public void setTimeout(int timeOut){
        this.timeOut = timeOut;
    }

    public void doPost(StructConfigParameters profileObject){
        postClass = new APIPostClass(delegate);
        postClass.setUrlString(url);
        postClass.setTimeout(timeOut);
        postClass.execute(profileObject);
    }

    public void doGet(){
        getClass = new APIGetClass(delegate);
        getClass.setUrlString(url);
        getClass.setTimeout(timeOut);
        getClass.execute();
    }
}
