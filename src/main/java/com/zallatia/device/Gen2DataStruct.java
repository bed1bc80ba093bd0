/*
 * Mutable public fields with no logic; the arrays stay null until set.
 */
package com.zallatia.device;

/**
 * The reply to a Gen2 command.
 */
public class Gen2DataStruct {
	public int statusCode;
	public byte[] payload;
	public byte[] macData;
	public byte[] bleName;
}
