/*
 * Only POST exists, and RestServiceClient.execute sends its name() as the HTTP verb.
 */
package com.calnerel.paymentsdk.resthandler;

/**
 * The HTTP method RestServiceClient sends a request with.
 */
public enum HttpMethod {
	POST
}
