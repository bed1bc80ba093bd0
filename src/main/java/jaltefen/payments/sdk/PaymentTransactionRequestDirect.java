/*
 * A request processed in place: process forwards to n_ProcessInScope and returns a
 * PaymentTransactionResponse, with no Activity involved.
 * JaltefenSDKDirect.createRequestWithParameters returns this type, and the inherited validity and
 * validation-error getters are available on it.
 */
package jaltefen.payments.sdk;

public class PaymentTransactionRequestDirect
	extends jaltefen.payments.sdk.PaymentTransactionRequest
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_ProcessInScope:()Ljaltefen/payments/sdk/PaymentTransactionResponse;:__export__\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.PaymentTransactionRequestDirect, Jaltefen.Payments.SDK", PaymentTransactionRequestDirect.class, __md_methods);
	}
	public PaymentTransactionRequestDirect ()
	{
		if (getClass () == PaymentTransactionRequestDirect.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.PaymentTransactionRequestDirect, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	/**
	 * The call returns only after the managed side hands back a response object, so the caller
	 * waits for the whole transaction on the calling thread.
	 */
	public jaltefen.payments.sdk.PaymentTransactionResponse process ()
	{
		return n_ProcessInScope ();
	}

	private native jaltefen.payments.sdk.PaymentTransactionResponse n_ProcessInScope ();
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
