package com.zallatia.device;

/**
 * The listener IDT_Device.setGen2Callback takes; the SDK reports nothing through it yet.
 */
public interface OnReceiverListenerGen2 {
}
