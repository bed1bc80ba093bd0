/*
 * Passed to icc_getICCReaderStatus; fields start as false and null.
 */
package com.zallatia.device;

/**
 * The state of the contact card slot: whether a card is seated and powered.
 */
public class ICCReaderStatusStruct {
	public boolean cardSeated;
	public boolean iccPower;
	public byte[] resData;
}
