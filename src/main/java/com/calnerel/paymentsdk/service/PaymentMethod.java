/*
 * CC is the only value, so every transaction carries the same payment method.
 */
package com.calnerel.paymentsdk.service;

/**
 * The payment method of a transaction; its lower-case name is sent as payment_method.
 */
public enum PaymentMethod {
	CC
}
