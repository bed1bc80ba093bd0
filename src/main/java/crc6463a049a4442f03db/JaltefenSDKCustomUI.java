/*
 * Registers its managed type at class load with no forwarded methods and activates it when built
 * directly; apart from that it only keeps references for the managed side.
 */
package crc6463a049a4442f03db;

/**
 * Java peer of the payments assembly's custom-UI base type, which JaltefenSDKCustomUIBLE and
 * JaltefenSDKCustomUIUSB extend. Its method table is empty: each subclass registers and forwards
 * its own reader calls.
 */
public class JaltefenSDKCustomUI
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKCustomUI, Jaltefen.Payments.SDK", JaltefenSDKCustomUI.class, __md_methods);
	}
	
	public JaltefenSDKCustomUI ()
	{
		super ();
		// Only a direct instance activates this managed type; subclass constructors pass through
		// without activating it.
		if (getClass () == JaltefenSDKCustomUI.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenSDKCustomUI, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on the first add, so clearing a peer that never got a reference does nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
