/*
 * Passes Bluetooth LE scan results to a managed handler. Android calls onScanResult for each
 * advertisement that matches, and the method forwards the callback type and the ScanResult to
 * native code. Deciding which result comes first, and what to do with it, is left to the managed
 * handler.
 */
package brabevel;

public class FirstDeviceBondService_PublishFirstFoundDeviceScanCallback
	extends android.bluetooth.le.ScanCallback
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Only onScanResult is bound, so a failed scan reaches the platform's default onScanFailed
		// and is not forwarded to managed code.
		__md_methods = 
			"n_onScanResult:(ILandroid/bluetooth/le/ScanResult;)V:GetOnScanResult_ILandroid_bluetooth_le_ScanResult_Handler\n" +
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.FirstDeviceBondService+PublishFirstFoundDeviceScanCallback, JalteFen.Mobile.Droid.SDK", FirstDeviceBondService_PublishFirstFoundDeviceScanCallback.class, __md_methods);
	}
	public FirstDeviceBondService_PublishFirstFoundDeviceScanCallback ()
	{
		super ();
		if (getClass () == FirstDeviceBondService_PublishFirstFoundDeviceScanCallback.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.FirstDeviceBondService+PublishFirstFoundDeviceScanCallback, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
	}
	public void onScanResult (int callbackType, android.bluetooth.le.ScanResult result)
	{
		// Each matching advertisement calls this method separately, so the same device can arrive
		// several times; any de-duplication is left to the managed handler.
		n_onScanResult (callbackType, result);
	}
	private native void n_onScanResult (int callbackType, android.bluetooth.le.ScanResult result);
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
