/*
 * The magnetic stripe settings as public single bytes, each starting at zero until a reader reply
 * fills them.
 */
package com.zallatia.device;

/**
 * The reader's magnetic stripe settings: masking, expiry date display, encryption and security.
 */
public class MSRSettingStruct {
	public byte prePANID;
	public byte postPANID;
	public byte maskCharID;
	public byte EncryptionType;
	public byte dispExpDateID;
	public byte Security_LevelID;
	public byte EnOptionID;
	public byte MaskOptID;
}
