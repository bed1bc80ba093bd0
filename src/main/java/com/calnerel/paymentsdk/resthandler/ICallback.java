package com.calnerel.paymentsdk.resthandler;

/**
 * Receives the payment server's reply on the UI thread.
 */
public interface ICallback {
	// the body of a 2xx reply
	void onSuccess(String response);

	// the body (or status code) of any other reply, or the exception text
	void onFailure(String response);
}
