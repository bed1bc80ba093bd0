/*
 * An AsyncTask, so each instance runs only once. The URL and timeout are set first, then execute
 * is called with the profile, which ProfileUtility.ProfileToJSON turns into JSON. Whatever result
 * string comes back, whether a body, a status or exception text, always goes to
 * delegate.postProfileResult on the UI thread. The caller tells the cases apart by content.
 */
package com.dorvetec.dblibrarybeta;

import android.os.AsyncTask;
import android.util.Log;

import com.zallatia.device.StructConfigParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runs one POST of a profile off the UI thread and passes the body, status code or exception
 * text to the delegate on the UI thread.
 */
public class APIPostClass extends AsyncTask<StructConfigParameters, Void, String> {

    /**
     * onPostExecute calls it without a null check, so it must be set before the task runs.
     */
    private RESTResponse delegate = null;
    private int timeout = 1;

    private HttpURLConnection connection = null;
    private StringBuilder output, sb;
    private URL url = null;

    public APIPostClass(RESTResponse delegate) {
        this.delegate = delegate;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUrlString(String urlString) {
        // Manufacturer and model travel in the body (ProfileToJSON), so no query is added.
        try {
            // A URL that cannot be parsed leaves url unchanged, which is null if it was never set.
            // doInBackground then reports "URL not set".
            url = new URL(urlString);
        } catch(Exception e){
            Log.d("url Exception", e.toString());
        }
    }

    @Override
    protected String doInBackground(StructConfigParameters... params) {
        output = new StringBuilder();
        try {
            if (url == null) {
                // MalformedURLException is an IOException, so it is caught below and the delegate
                // receives "java.net.MalformedURLException: URL not set".
                throw new MalformedURLException("URL not set");
            }
            connection = (HttpURLConnection) url.openConnection();
            // Milliseconds, and it limits only connecting, as in APIGetClass.
            connection.setConnectTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream os = connection.getOutputStream();
            // Only params[0] is sent; any further profiles are ignored.
            os.write(ProfileUtility.ProfileToJSON(params[0]).toString().getBytes("utf-8"));
            os.close();

            sb = new StringBuilder();
            // The result string is the body on 200 or 201, the status digits otherwise, or
            // exception text.
            int HttpResult =connection.getResponseCode();
            // Only 200 and 201 bodies are read. Any other status, 204 for example, gives just its
            // digits, such as "204".
            if (HttpResult==HttpURLConnection.HTTP_OK || HttpResult==HttpURLConnection.HTTP_CREATED) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Each line gets "\n" added back, so a non-empty result ends with a newline,
                    // unlike RestServiceClient.read.
                    sb.append(line + "\n");
                }
                br.close();
                output.append(sb.toString());
            }else
                output.append(HttpResult);
        } catch(IOException e){
            output.append(e.toString());
        } finally{
            // Runs after success, after an HTTP error and after an exception alike.
            if (connection != null)
                connection.disconnect();
        }

        return output.toString();
    }

    @Override
    public void onPostExecute(String results) {
        // Runs on the UI thread after doInBackground.
        delegate.postProfileResult(results);
    }
}
