/*
 * Lets the reader service hand a finished card read back for posting.
 */
package com.calnerel.paymentsdk.transaction;

public interface ICallbackTransaction {
	void call(Object type, Object data, Object ksn, Object serialNumber, Object kernelVersion, Object isFallback);
}
