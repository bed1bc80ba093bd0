/*
 * The public connect, disconnect, start and cancel methods each forward to a private native
 * method, so all device and transaction work runs in managed code through the Mono runtime. The
 * static block registers those natives by name and JNI signature before any instance is created.
 * The constructor activates the managed counterpart only for this exact class. Objects passed to
 * monodroidAddReference stay strongly reachable from this instance until monodroidClearReferences
 * empties the list.
 */
package jaltefen.payments.sdk;

public class JaltefenSDKCustomUIUSB
	extends crc6463a049a4442f03db.JaltefenSDKCustomUI
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry reads name:JNI signature:connector; for example
		// (Ljaltefen/payments/sdk/TransactionParameters;)V means one TransactionParameters
		// argument and a void return.
		__md_methods = 
			"n_ConnectUSBVP3300:()V:__export__\n" +
			"n_DisconnectFromCurrentDevice:()V:__export__\n" +
			"n_StartTransaction:(Ljaltefen/payments/sdk/TransactionParameters;)V:__export__\n" +
			"n_CancelTransaction:()V:__export__\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIUSB, Jaltefen.Payments.SDK", JaltefenSDKCustomUIUSB.class, __md_methods);
	}
	public JaltefenSDKCustomUIUSB ()
	{
		// The exact-class check skips activation while a subclass instance is being built; the
		// empty signature string and empty argument array select a parameterless managed
		// constructor.
		if (getClass () == JaltefenSDKCustomUIUSB.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.JaltefenSDKCustomUIUSB, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	public void connectVP3300 ()
	{
		n_ConnectUSBVP3300 ();
	}

	private native void n_ConnectUSBVP3300 ();
	public void disconnectFromCurrentDevice ()
	{
		n_DisconnectFromCurrentDevice ();
	}

	private native void n_DisconnectFromCurrentDevice ();
	public void startTransactionWithArgs (jaltefen.payments.sdk.TransactionParameters parameters)
	{
		n_StartTransaction (parameters);
	}

	private native void n_StartTransaction (jaltefen.payments.sdk.TransactionParameters parameters);
	public void cancelTransaction ()
	{
		n_CancelTransaction ();
	}

	private native void n_CancelTransaction ();
	/**
	 * Created lazily on the first add; clearing keeps the list object, and clearing before any add
	 * does nothing.
	 */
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
