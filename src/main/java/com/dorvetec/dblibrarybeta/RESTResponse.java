package com.dorvetec.dblibrarybeta;

/**
 * Both callbacks receive a body, status code digits or exception text.
 */
public interface RESTResponse {

    // call when POST is finished
    void postProfileResult(String resultPOST);

    // call when GET is finished
    void getProfileResult(String resultGET);
}
