/*
 * A request processed through the SDK's own UI: process hands an Activity to n_ProcessOutOfScope
 * and returns nothing. JaltefenSDKUI.createRequestWithParameters produces this type, and it shares
 * the validation getters with the direct request.
 */
package jaltefen.payments.sdk;

public class PaymentTransactionRequestUI
	extends jaltefen.payments.sdk.PaymentTransactionRequest
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_ProcessOutOfScope:(Landroid/app/Activity;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.PaymentTransactionRequestUI, Jaltefen.Payments.SDK", PaymentTransactionRequestUI.class, __md_methods);
	}
	public PaymentTransactionRequestUI ()
	{
		if (getClass () == PaymentTransactionRequestUI.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.PaymentTransactionRequestUI, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	/**
	 * Because the return type is void, no response comes back through this call; the result has to
	 * reach the caller some other way.
	 */
	public void process (android.app.Activity activity)
	{
		n_ProcessOutOfScope (activity);
	}

	private native void n_ProcessOutOfScope (android.app.Activity activity);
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
