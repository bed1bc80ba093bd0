/*
 * Drives a device workflow from Java on top of the JaltefenSDKCustomUI parent: scanning with a
 * timeout, connecting by name or address, disconnecting, running or cancelling a transaction, and
 * feeding permission results back. Every method forwards to a registered native method, so any
 * required order among scanning, connecting and transactions is enforced, if at all, on the
 * managed side. Static getters supply the action and extra strings that go with the scanned-device
 * and scan-completed callbacks.
 */
package jaltefen.payments.sdk;

public class JaltefenSDKCustomUIBLE
	extends crc6463a049a4442f03db.JaltefenSDKCustomUI
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_get_RequestCode:()I:__export__\n" +
			"n_StartScanning:(I)V:__export__\n" +
			"n_StopScanning:()V:__export__\n" +
			"n_ConnectWithName:(Ljava/lang/String;)V:__export__\n" +
			"n_ConnectWithAddress:(Ljava/lang/String;)V:__export__\n" +
			"n_OnRequestPermissionsResult:(II)V:__export__\n" +
			"n_DisconnectFromCurrentDevice:()V:__export__\n" +
			"n_StartTransaction:(Ljaltefen/payments/sdk/TransactionParameters;)V:__export__\n" +
			"n_CancelTransaction:()V:__export__\n" +
			"n_get_ScannedDeviceCallbackTag_IntentFilterAction:()Ljava/lang/String;:__export__\n" +
			"n_get_ScannedDeviceCallbackTag_IntentFilterExtra:()Ljava/lang/String;:__export__\n" +
			"n_get_ScanCompletedCallbackTag_IntentFilterAction:()Ljava/lang/String;:__export__\n" +
			"n_get_ScanCompletedCallbackTag_IntentFilterExtra:()Ljava/lang/String;:__export__\n" +
			"";
		// Registration happens at class initialization, so the static getters below are bound
		// before their first use.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLE, Jaltefen.Payments.SDK", JaltefenSDKCustomUIBLE.class, __md_methods);
	}
	
	public JaltefenSDKCustomUIBLE ()
	{
		super ();
		// Because the check compares against this exact class, constructing a subclass skips this
		// activation.
		if (getClass () == JaltefenSDKCustomUIBLE.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLE, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	private native int n_get_RequestCode ();
	
	/**
	 * Returns the managed side's request code; onPermissionResult passes its request code and
	 * grant result on unchecked, so Java never compares them with this value.
	 */
	public int getRequestCode ()
	{
		return n_get_RequestCode ();
	}
	
	private native void n_StartScanning (int timeout);
	
	/**
	 * The timeout is forwarded as a raw int, and its unit and valid range are not checked in Java.
	 */
	public void startScanningWithTimeout (int timeout)
	{
		n_StartScanning (timeout);
	}
	
	private native void n_StopScanning ();
	
	public void stopScanning ()
	{
		n_StopScanning ();
	}
	
	private native void n_ConnectWithName (java.lang.String name);
	
	public void connectWithName (java.lang.String name)
	{
		n_ConnectWithName (name);
	}
	
	private native void n_ConnectWithAddress (java.lang.String address);
	
	public void connectWithAddress (java.lang.String address)
	{
		n_ConnectWithAddress (address);
	}
	
	private native void n_OnRequestPermissionsResult (int requestCode, int grantResult);
	
	public void onPermissionResult (int requestCode, int grantResult)
	{
		n_OnRequestPermissionsResult (requestCode, grantResult);
	}
	
	private native void n_DisconnectFromCurrentDevice ();
	
	public void disconnectFromCurrentDevice ()
	{
		n_DisconnectFromCurrentDevice ();
	}
	
	private native void n_StartTransaction (jaltefen.payments.sdk.TransactionParameters parameters);
	
	/**
	 * The parameters object is handed to the managed peer as it is, and null is not rejected here.
	 */
	public void startTransactionWithArgs (jaltefen.payments.sdk.TransactionParameters parameters)
	{
		n_StartTransaction (parameters);
	}
	
	private native void n_CancelTransaction ();
	
	public void cancelTransaction ()
	{
		n_CancelTransaction ();
	}
	
	private native static java.lang.String n_get_ScannedDeviceCallbackTag_IntentFilterAction ();
	
	public static java.lang.String SCANNED_DEVICE_INTENTFILTER_ACTION ()
	{
		return n_get_ScannedDeviceCallbackTag_IntentFilterAction ();
	}
	
	private native static java.lang.String n_get_ScannedDeviceCallbackTag_IntentFilterExtra ();
	
	public static java.lang.String SCANNED_DEVICE_INTENTFILTER_EXTRA ()
	{
		return n_get_ScannedDeviceCallbackTag_IntentFilterExtra ();
	}
	
	private native static java.lang.String n_get_ScanCompletedCallbackTag_IntentFilterAction ();
	
	public static java.lang.String SCAN_COMPLETED_INTENTFILTER_ACTION ()
	{
		return n_get_ScanCompletedCallbackTag_IntentFilterAction ();
	}
	
	private native static java.lang.String n_get_ScanCompletedCallbackTag_IntentFilterExtra ();
	
	public static java.lang.String SCAN_COMPLETED_INTENTFILTER_EXTRA ()
	{
		return n_get_ScanCompletedCallbackTag_IntentFilterExtra ();
	}
	
	/**
	 * Created on the first add, the list keeps added objects reachable until
	 * monodroidClearReferences empties it.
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
