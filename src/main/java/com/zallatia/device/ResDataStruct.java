/*
 * Filled by a command; any field the command leaves unset keeps Java's default of zero, false or
 * null.
 */
package com.zallatia.device;

/**
 * What a command returns: the response code, the reply bytes and the values a command parses
 * out of them.
 */
public class ResDataStruct {
	public int statusCode;
	public int ret;
	public byte[] resData;
	public String[] stringArray;
	public int[] responseIdxes;
	public byte settingValue;
	public int timeout;
	public byte encryptionOption;
	public byte functionStatus;
	public byte keyType;
}
