/*
 * Turns TransactionParameters into a PaymentTransactionRequestDirect by forwarding to a native
 * method registered in the static block, so the request object is built in managed code. The
 * returned request is then run in place through its own process method, which returns a response
 * directly.
 */
package jaltefen.payments.sdk;

public class JaltefenSDKDirect
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_CreateInScopeRequest:(Ljaltefen/payments/sdk/TransactionParameters;)Ljaltefen/payments/sdk/PaymentTransactionRequestDirect;:__export__\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKDirect, Jaltefen.Payments.SDK", JaltefenSDKDirect.class, __md_methods);
	}
	public JaltefenSDKDirect ()
	{
		if (getClass () == JaltefenSDKDirect.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.JaltefenSDKDirect, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	/**
	 * The Java name differs from the registered native n_CreateInScopeRequest; only the native
	 * name and signature must match the entry in __md_methods.
	 */
	public jaltefen.payments.sdk.PaymentTransactionRequestDirect createRequestWithParameters (jaltefen.payments.sdk.TransactionParameters parameters)
	{
		return n_CreateInScopeRequest (parameters);
	}

	private native jaltefen.payments.sdk.PaymentTransactionRequestDirect n_CreateInScopeRequest (jaltefen.payments.sdk.TransactionParameters parameters);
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
