/*
 * One callback that hands the application an IDTLCDData touch event.
 */
package com.zallatia.device;

public interface OnReceiverListenerLCD {
	void lcdData(IDTLCDData data);
}
