/*
 * Delivers Bluetooth LE scan results from Android to a managed handler. The platform calls
 * onScanResult, and the method forwards both arguments to the native n_onScanResult that the
 * static block registers. refList keeps objects reachable for the managed peer.
 */
package brabevel;

public class DroidVP3300BluetoothScanner_MyBluetoothLeCallback
	extends android.bluetooth.le.ScanCallback
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Only onScanResult is listed, so the other ScanCallback methods, such as onScanFailed and
		// onBatchScanResults, keep the platform's default behaviour.
		__md_methods = 
			"n_onScanResult:(ILandroid/bluetooth/le/ScanResult;)V:GetOnScanResult_ILandroid_bluetooth_le_ScanResult_Handler\n" +
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.DroidVP3300BluetoothScanner+MyBluetoothLeCallback, JalteFen.Mobile.Droid.SDK", DroidVP3300BluetoothScanner_MyBluetoothLeCallback.class, __md_methods);
	}
	public DroidVP3300BluetoothScanner_MyBluetoothLeCallback ()
	{
		super ();
		if (getClass () == DroidVP3300BluetoothScanner_MyBluetoothLeCallback.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.DroidVP3300BluetoothScanner+MyBluetoothLeCallback, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
	}
	public void onScanResult (int callbackType, android.bluetooth.le.ScanResult result)
	{
		// callbackType holds the ScanSettings flag that produced the result, for example
		// CALLBACK_TYPE_ALL_MATCHES, and is passed on unchanged along with the ScanResult.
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
