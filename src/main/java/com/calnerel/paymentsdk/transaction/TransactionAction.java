/*
 * Sent lower-cased, as "sale" or "refund".
 */
package com.calnerel.paymentsdk.transaction;

/**
 * The action of a card sale; its lower-case name is sent as the payload's action.
 */
public enum TransactionAction {
	SALE,
	REFUND
}
