package com.zallatia.device;

/**
 * Stand-in for the Worldpay payment gateway, a remote server that cannot be had here. It takes the
 * transaction IDT_NEO2.forwardTransaction hands over (endpoint path, public key, test-host flag) and,
 * as no gateway answers, returns 21 (no response).
 */
public class WorldpayGateway {
	public static int forwardTransaction(String path, String pubKey, boolean testing) {
		return 21;
	}
}
