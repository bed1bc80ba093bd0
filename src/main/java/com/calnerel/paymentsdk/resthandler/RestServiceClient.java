/*
 * Holds a fixed URL, a callback and a request body that can be replaced. Each execute turns the
 * body into JSON text on the calling thread, sends it from a new thread over its own
 * HttpURLConnection, and posts the outcome to the main looper. Because every execute has its own
 * thread, several requests can run at once and their replies can arrive in any order. The body has
 * to be set with setRequestBody before execute for it to be part of that request.
 */
package com.calnerel.paymentsdk.resthandler;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Sends the request body as JSON to the payment server's URL off the UI thread and hands the
 * reply to the callback on the UI thread: onSuccess for a 2xx reply, onFailure otherwise.
 */
public class RestServiceClient {
	private final String url;
	private ICallback callback;
	private HashMap<String, Object> requestBody;

	/**
	 * @param url the payment server's URL, the one setting that says where requests go
	 */
	public RestServiceClient(String url, ICallback callback) {
		this.url = url;
		this.callback = callback;
	}

	public ICallback getCallback() {
		return callback;
	}

	public void setCallback(ICallback callback) {
		this.callback = callback;
	}

	public void setRequestBody(HashMap<String, Object> requestBody) {
		this.requestBody = requestBody;
	}

	/**
	 * The body is taken when the request starts, so a later setRequestBody affects only later
	 * requests; the reply goes to the callback set when it arrives.
	 */
	public void execute(final HttpMethod httpMethod) {
		// The JSON text is built here, before the worker thread starts. A null body is sent as an
		// empty object "{}".
		final String body = new JSONObject(requestBody == null ? new HashMap<String, Object>() : requestBody).toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				boolean success = false;
				String response;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(httpMethod.name());
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					// Without setDoOutput, getOutputStream would not accept a request body.
					connection.setDoOutput(true);
					OutputStream os = connection.getOutputStream();
					// The body is encoded as UTF-8 to match the charset named in Content-Type.
					os.write(body.getBytes("utf-8"));
					os.close();

					// getResponseCode blocks until the reply headers arrive. A connect or I/O
					// failure before this point goes to the catch with success still false.
					int status = connection.getResponseCode();
					success = status >= 200 && status < 300;
					// A non-2xx reply is read from the error stream, which can be null when the
					// server sent no body. In that case the callback gets only the status digits,
					// for example "404".
					InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
					response = in == null ? String.valueOf(status) : read(in);
				} catch (IOException e) {
					// The exception's class name and message, for example
					// "java.net.UnknownHostException: …", are passed to onFailure.
					response = e.toString();
				} finally {
					// Runs on success, on an HTTP error and after an exception alike, so no
					// connection outlives its request.
					if (connection != null)
						connection.disconnect();
				}
				// Final copies so the Runnable below can capture them.
				final boolean ok = success;
				final String result = response;
				// Posting through the main looper puts both callbacks on the UI thread, whichever
				// thread called execute.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (ok)
							callback.onSuccess(result);
						else
							callback.onFailure(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Lines are joined without their line breaks, so a multi-line body arrives as a single line.
	 * The bytes are always decoded as UTF-8, whatever charset the reply declares.
	 */
	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
		String line;
		while ((line = br.readLine()) != null)
			sb.append(line);
		br.close();
		return sb.toString();
	}
}
