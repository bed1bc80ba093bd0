/*
 * Exposes a version as four integer parts (major, minor, patch and build) plus a string form. Each
 * getter forwards to a registered native, so every read comes from managed code.
 */
package jaltefen.payments.sdk;

public class JaltefenSDKVersion
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The toString entry uses the GetToStringHandler connector instead of __export__ because
		// it overrides java.lang.Object.toString rather than adding a new exported member.
		__md_methods = 
			"n_get_Major:()I:__export__\n" +
			"n_get_Minor:()I:__export__\n" +
			"n_get_Patch:()I:__export__\n" +
			"n_get_Build:()I:__export__\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKVersion, Jaltefen.Payments.SDK", JaltefenSDKVersion.class, __md_methods);
	}
	public JaltefenSDKVersion ()
	{
		if (getClass () == JaltefenSDKVersion.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.JaltefenSDKVersion, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	public int getMajor ()
	{
		return n_get_Major ();
	}

	private native int n_get_Major ();
	public int getMinor ()
	{
		return n_get_Minor ();
	}

	private native int n_get_Minor ();
	public int getPatch ()
	{
		return n_get_Patch ();
	}

	private native int n_get_Patch ();
	public int getBuild ()
	{
		return n_get_Build ();
	}

	private native int n_get_Build ();
	/**
	 * Because this overrides Object.toString, string concatenation and logging of a version object
	 * also go through managed code.
	 */
	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
