/*
 * Abstract base shared by the direct and UI request types. Through registered natives it exposes a
 * validity flag and a String array of validation errors, both read from the managed request.
 */
package jaltefen.payments.sdk;

public abstract class PaymentTransactionRequest
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_get_IsValid:()Z:__export__\n" +
			"n_get_ValidationErrors:()[Ljava/lang/String;:__export__\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.PaymentTransactionRequest, Jaltefen.Payments.SDK", PaymentTransactionRequest.class, __md_methods);
	}
	public PaymentTransactionRequest ()
	{
		// Because the class is abstract, getClass() can never equal
		// PaymentTransactionRequest.class, so this branch never runs; the direct and UI subclasses
		// each activate themselves in their own constructors.
		if (getClass () == PaymentTransactionRequest.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.PaymentTransactionRequest, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	public boolean GetIsValid ()
	{
		return n_get_IsValid ();
	}

	private native boolean n_get_IsValid ();
	public java.lang.String[] GetValidationErrors ()
	{
		return n_get_ValidationErrors ();
	}

	private native java.lang.String[] n_get_ValidationErrors ();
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
