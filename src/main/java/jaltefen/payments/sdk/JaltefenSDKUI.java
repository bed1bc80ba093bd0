/*
 * Holds the UI-mode settings and the factory for UI requests. Three boolean flags (device
 * insert/swipe/tap, keyed entry, and closing the SDK UI after a processed transaction) are read
 * and written through paired Get/Set methods, and each one forwards to its own registered native,
 * so the values live in managed code rather than in Java fields. edgeToEdgeAndroid15 passes a flag
 * and two insets through unchanged. createRequestWithParameters returns a
 * PaymentTransactionRequestUI, which is later processed against an Activity.
 */
package jaltefen.payments.sdk;

public class JaltefenSDKUI
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Properties are registered as n_get_/n_set_ pairs, where ()Z reads a boolean and (Z)V
		// writes one; (ZDD)V takes a boolean and two doubles.
		__md_methods = 
			"n_get_EnableDeviceInsertSwipeTap:()Z:__export__\n" +
			"n_set_EnableDeviceInsertSwipeTap:(Z)V:__export__\n" +
			"n_get_EnableKeyedEntry:()Z:__export__\n" +
			"n_set_EnableKeyedEntry:(Z)V:__export__\n" +
			"n_get_CloseSDKUIOnProcessedTransaction:()Z:__export__\n" +
			"n_set_CloseSDKUIOnProcessedTransaction:(Z)V:__export__\n" +
			"n_EdgeToEdgeAndroid15:(ZDD)V:__export__\n" +
			"n_CreateOutOfScopeRequest:(Ljaltefen/payments/sdk/TransactionParameters;)Ljaltefen/payments/sdk/PaymentTransactionRequestUI;:__export__\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKUI, Jaltefen.Payments.SDK", JaltefenSDKUI.class, __md_methods);
	}
	public JaltefenSDKUI ()
	{
		if (getClass () == JaltefenSDKUI.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.JaltefenSDKUI, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	/**
	 * Nothing is cached in Java, so each read returns whatever the managed property holds at that
	 * moment, including values set through the matching setter.
	 */
	public boolean GetEnableDeviceInsertSwipeTap ()
	{
		return n_get_EnableDeviceInsertSwipeTap ();
	}

	private native boolean n_get_EnableDeviceInsertSwipeTap ();
	public void SetEnableDeviceInsertSwipeTap (boolean value)
	{
		n_set_EnableDeviceInsertSwipeTap (value);
	}

	private native void n_set_EnableDeviceInsertSwipeTap (boolean value);
	public boolean GetEnableKeyedEntry ()
	{
		return n_get_EnableKeyedEntry ();
	}

	private native boolean n_get_EnableKeyedEntry ();
	public void SetEnableKeyedEntry (boolean value)
	{
		n_set_EnableKeyedEntry (value);
	}

	private native void n_set_EnableKeyedEntry (boolean value);
	public boolean GetCloseSDKUIOnProcessedTransaction ()
	{
		return n_get_CloseSDKUIOnProcessedTransaction ();
	}

	private native boolean n_get_CloseSDKUIOnProcessedTransaction ();
	public void SetCloseSDKUIOnProcessedTransaction (boolean value)
	{
		n_set_CloseSDKUIOnProcessedTransaction (value);
	}

	private native void n_set_CloseSDKUIOnProcessedTransaction (boolean value);
	/**
	 * Both insets are passed as doubles without conversion; their units and effect are decided on
	 * the managed side.
	 */
	public void edgeToEdgeAndroid15 (boolean enabled, double topInset, double bottomInset)
	{
		n_EdgeToEdgeAndroid15 (enabled, topInset, bottomInset);
	}

	private native void n_EdgeToEdgeAndroid15 (boolean enabled, double topInset, double bottomInset);
	/**
	 * This returns a UI request, unlike JaltefenSDKDirect's method of the same name, which returns
	 * a direct request.
	 */
	public jaltefen.payments.sdk.PaymentTransactionRequestUI createRequestWithParameters (jaltefen.payments.sdk.TransactionParameters parameters)
	{
		// This is the counterpart of the direct factory's n_CreateInScopeRequest.
		return n_CreateOutOfScopeRequest (parameters);
	}

	private native jaltefen.payments.sdk.PaymentTransactionRequestUI n_CreateOutOfScopeRequest (jaltefen.payments.sdk.TransactionParameters parameters);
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
