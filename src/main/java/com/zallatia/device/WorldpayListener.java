package com.zallatia.device;

/**
 * Receiver of a transaction forwarded to the Worldpay gateway (IDT_NEO2.forwardTransaction). The
 * result comes back as that method's return value; nothing is called on the listener.
 */
public interface WorldpayListener {
}
