/*
 * Holds the RestServiceClient that subclasses send through. That client's body and callback are
 * shared with anyone else holding the same client, so the body must be set right before perform.
 */
package com.calnerel.paymentsdk.transaction;

import com.calnerel.paymentsdk.resthandler.HttpMethod;
import com.calnerel.paymentsdk.resthandler.RestServiceClient;

import java.util.HashMap;

/**
 * Base of the transactions: holds the client that posts to the payment server and builds the
 * transaction payload.
 */
public abstract class Transaction {
	private final static String TRANSACTION = "transaction";
	protected RestServiceClient restServiceClient;

	public Transaction(RestServiceClient restServiceClient) {
		this.restServiceClient = restServiceClient;
	}

	/**
	 * Sends the request body set on the client; the reply goes to the client's callback.
	 */
	protected void perform(HttpMethod httpMethod) {
		restServiceClient.execute(httpMethod);
	}

	/**
	 * Wraps the fields of a transaction as the server takes them, {"transaction":{…}}. The
	 * fields are copied, so later changes to the map are not sent.
	 */
	protected HashMap<String, Object> convertToTransactionPayload(HashMap<String, Object> payload) {
		HashMap<String, Object> transactionPayload = new HashMap<String, Object>();
		// The copy is shallow: the inner map is new, but nested maps or lists inside it are
		// shared. For example, {"amount":10} becomes {"transaction":{"amount":10}}.
		transactionPayload.put(TRANSACTION, new HashMap<String, Object>(payload));
		return transactionPayload;
	}
}
