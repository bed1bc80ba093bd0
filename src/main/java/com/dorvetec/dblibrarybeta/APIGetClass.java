/*
 * Fetches a device profile with an HTTP GET on a background thread and hands the result text to a
 * RESTResponse callback. Call setUrlString before execute, since it builds the URL with this
 * device's maker and model as query parameters; setTimeout sets the connect timeout in
 * milliseconds. doInBackground returns the body, a status code as digits, or exception text, all
 * as one string, and onPostExecute passes that string to getProfileResult.
 */
package com.dorvetec.dblibrarybeta;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class APIGetClass extends AsyncTask<String, Void, String> {

    private RESTResponse delegate = null;
    private String model = Build.MODEL;
    private String manufacture = Build.MANUFACTURER;
    private String urlString = "";
    /**
     * Connect timeout in milliseconds; it stays at 1 ms unless setTimeout changes it.
     */
    private int timeout = 1;

    private HttpURLConnection connection = null;
    private StringBuilder output, sb;
    private URL url = null;

    public APIGetClass(RESTResponse delegate) {
        this.delegate = delegate;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /**
     * The argument is the base address, and the query is added to it; for example, model "A B" is
     * encoded as model=A+B. On failure only a log line is written, and url keeps its earlier
     * value, which is null on a new task.
     */
    public void setUrlString(String urlString) {
        try {
            String query = "?manufacture=" + URLEncoder.encode(manufacture, "utf-8") + "&model=" + URLEncoder.encode(model, "utf-8");
            url = new URL(urlString + query);
        } catch(Exception e){
            Log.d("url Exception", e.toString());
        }
    }

    @Override
    protected String doInBackground(String... params) {
        output = new StringBuilder();
        try {
            // A null url becomes an IOException here, so the caller gets the exception text
            // instead of a crash.
            if (url == null) {
                throw new MalformedURLException("URL not set");
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setRequestMethod("GET");

            sb = new StringBuilder();
            int HttpResult =connection.getResponseCode();
            if (HttpResult==HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Line breaks are added back as \n, so a non-empty body ends with a newline.
                    sb.append(line + "\n");
                }
                br.close();
                output.append(sb.toString());
            }else if(HttpResult == HttpURLConnection.HTTP_NOT_FOUND) {
                // Status codes come back as plain digits, such as "404", in the same string the
                // body would use.
                output.append(HttpURLConnection.HTTP_NOT_FOUND);
            }else
                output.append(connection.getResponseCode());
        } catch(IOException e){
            output.append(e.toString());
        } finally{
            if (connection != null) {
                connection.disconnect();
            }
        }

        return output.toString();
    }

    @Override
    public void onPostExecute(String results) {
        // Runs on the main thread after doInBackground finishes, so the callback can update the
        // UI.
        delegate.getProfileResult(results);
    }
}
