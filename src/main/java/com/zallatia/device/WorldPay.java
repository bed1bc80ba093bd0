package com.zallatia.device;

/**
 * State of a transaction forwarded to the Worldpay gateway (IDT_NEO2.forwardTransaction), read by
 * IDT_Device while a reader transaction runs.
 */
public class WorldPay {
	/** Set while a transaction is being forwarded: IDT_Device then posts every nonzero result. */
	public static boolean inTransaction = false;

	/** Set when the forwarded transaction carries value-added-service data: IDT_Device then posts no result. */
	public static boolean hasVAS = false;
}
