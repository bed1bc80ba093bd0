/*
 * Holds the package-private SDK version string that CommManagerAudio returns and logs at startup.
 */
package com.zallatia.device.audiojack;

public class SDKVersionInfo
{
	/*package*/ final static String SDK_VER_STRING="IDTech Universal SDK Ver 1.00.105";
}
