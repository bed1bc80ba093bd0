/*
 * A minimal managed peer. Class load registers the type with an empty method table, construction
 * activates it, and refList keeps Java objects reachable for the managed side until cleared.
 */
package jaltefen.payments.sdk;

/**
 * Java peer of the managed payment engine that JaltefenSDK.getPaymentEngine returns. No Java code
 * calls into it, so its method table is empty and it only registers and activates its managed side.
 */
public class JaltefenPaymentEngineSDK
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDK, Jaltefen.Payments.SDK", JaltefenPaymentEngineSDK.class, __md_methods);
	}
	
	public JaltefenPaymentEngineSDK ()
	{
		super ();
		// The class check means a subclass instance skips activating this type.
		if (getClass () == JaltefenPaymentEngineSDK.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDK, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// refList stays null until the first reference, then grows with each add until cleared.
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
