/*
 * Plain public fields for one touch: the screen and object, each by ID and by name, a long-press
 * byte, and the corners of the touched rectangle.
 */
package com.zallatia.device;

/**
 * An event from the reader's display: the screen and object touched, and where.
 */
public class IDTLCDData {
	public byte result;
	public int screenID;
	public String screenName;
	public int objectID;
	public String objectName;
	public byte longPressed;
	public int topLeftX;
	public int topLeftY;
	public int bottomRightX;
	public int bottomRightY;
}
