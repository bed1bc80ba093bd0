/*
 * Each setting is a single public byte beside the raw reply in resData; all of them start at zero
 * or null.
 */
package com.zallatia.device;

/**
 * The reader's contact card settings.
 */
public class ICCSettingStruct {
	public byte[] resData;
	public byte mainCardTypeOption;
	public byte timeout;
	public byte readingCharacteristics;
	public byte prePANIDLen;
	public byte postPANIDLen;
	public byte maskCharWithASCII;
	public byte maskCharWithBCD;
	public byte CTL2Interval;
}
