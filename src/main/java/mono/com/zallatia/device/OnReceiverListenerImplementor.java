/*
 * Bridges device-event callbacks from Java into a managed .NET peer running on the Mono runtime.
 * Loading the class registers a table that ties each private native method to a managed handler.
 * Constructing an instance activates the matching managed object. Each public listener method
 * passes its arguments unchanged to its native twin, so the event is handled on the managed side.
 * The reference list keeps Java objects reachable for as long as the managed peer needs them.
 */
package mono.com.zallatia.device;

public  class OnReceiverListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.zallatia.device.OnReceiverListener
{
	/**
	 * Each entry ends with a newline and holds four colon-separated fields: the native method
	 * name, its JNI signature, the managed handler name, and the managed invoker type with its
	 * assembly. For example, "n_timeout:(I)V" names a method that takes one int and returns void.
	 * The trailing empty string only closes the concatenation.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_ICCNotifyInfo:([BLjava/lang/String;)V:GetICCNotifyInfo_arrayBLjava_lang_String_Handler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_LoadXMLConfigFailureInfo:(ILjava/lang/String;)V:GetLoadXMLConfigFailureInfo_ILjava_lang_String_Handler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_autoConfigCompleted:(Lcom/zallatia/device/StructConfigParameters;)V:GetAutoConfigCompleted_Lcom_zallatia_device_StructConfigParameters_Handler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_autoConfigProgress:(I)V:GetAutoConfigProgress_IHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_ctlsEvent:(BBB)V:GetCtlsEvent_BBBHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_dataInOutMonitor:([BZ)V:GetDataInOutMonitor_arrayBZHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_deviceConnected:()V:GetDeviceConnectedHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_deviceDisconnected:()V:GetDeviceDisconnectedHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_emvTransactionData:(Lcom/zallatia/device/IDTEMVData;)V:GetEmvTransactionData_Lcom_zallatia_device_IDTEMVData_Handler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_lcdDisplay:(I[Ljava/lang/String;I)V:GetLcdDisplay_IarrayLjava_lang_String_IHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_lcdDisplay:(I[Ljava/lang/String;I[BB)V:GetlcdDisplay2_IarrayLjava_lang_String_IarrayBBHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_msgAudioVolumeAjustFailed:()V:GetMsgAudioVolumeAjustFailedHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_msgBatteryLow:()V:GetMsgBatteryLowHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_msgRKICompleted:(Ljava/lang/String;)V:GetMsgRKICompleted_Ljava_lang_String_Handler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_msgToConnectDevice:()V:GetMsgToConnectDeviceHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_swipeMSRData:(Lcom/zallatia/device/IDTMSRData;)V:GetSwipeMSRData_Lcom_zallatia_device_IDTMSRData_Handler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"n_timeout:(I)V:GetTimeout_IHandler:Com.Zallatia.Device.IOnReceiverListenerInvoker, VP3300DroidSDK\n" +
			"";
		// This runs in the static initializer, so the native methods are bound before any instance
		// exists; a native call made without this binding would have no implementation.
		mono.android.Runtime.register ("Com.Zallatia.Device.IOnReceiverListenerImplementor, VP3300DroidSDK", OnReceiverListenerImplementor.class, __md_methods);
	}
	
	
	public OnReceiverListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates the managed type named here; a subclass
		// skips this call, so its own managed type is not replaced by this one.
		if (getClass () == OnReceiverListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zallatia.Device.IOnReceiverListenerImplementor, VP3300DroidSDK", "", this, new java.lang.Object[] {  });
	}
	
	
	/**
	 * Like every callback below, this holds no logic of its own: any null or empty argument goes
	 * to the managed handler as it is.
	 */
	public void ICCNotifyInfo (byte[] p0, java.lang.String p1)
	{
		n_ICCNotifyInfo (p0, p1);
	}
	
	private native void n_ICCNotifyInfo (byte[] p0, java.lang.String p1);
	
	
	public void LoadXMLConfigFailureInfo (int p0, java.lang.String p1)
	{
		n_LoadXMLConfigFailureInfo (p0, p1);
	}
	
	private native void n_LoadXMLConfigFailureInfo (int p0, java.lang.String p1);
	
	
	public void autoConfigCompleted (com.zallatia.device.StructConfigParameters p0)
	{
		n_autoConfigCompleted (p0);
	}
	
	private native void n_autoConfigCompleted (com.zallatia.device.StructConfigParameters p0);
	
	
	public void autoConfigProgress (int p0)
	{
		n_autoConfigProgress (p0);
	}
	
	private native void n_autoConfigProgress (int p0);
	
	
	public void ctlsEvent (byte p0, byte p1, byte p2)
	{
		n_ctlsEvent (p0, p1, p2);
	}
	
	private native void n_ctlsEvent (byte p0, byte p1, byte p2);
	
	
	public void dataInOutMonitor (byte[] p0, boolean p1)
	{
		n_dataInOutMonitor (p0, p1);
	}
	
	private native void n_dataInOutMonitor (byte[] p0, boolean p1);
	
	
	public void deviceConnected ()
	{
		n_deviceConnected ();
	}
	
	private native void n_deviceConnected ();
	
	
	public void deviceDisconnected ()
	{
		n_deviceDisconnected ();
	}
	
	private native void n_deviceDisconnected ();
	
	
	public void emvTransactionData (com.zallatia.device.IDTEMVData p0)
	{
		n_emvTransactionData (p0);
	}
	
	private native void n_emvTransactionData (com.zallatia.device.IDTEMVData p0);
	
	
	public void lcdDisplay (int p0, java.lang.String[] p1, int p2)
	{
		n_lcdDisplay (p0, p1, p2);
	}
	
	private native void n_lcdDisplay (int p0, java.lang.String[] p1, int p2);
	
	
	/**
	 * Both overloads call a native method named n_lcdDisplay. The table keeps them apart by JNI
	 * signature, and this five-argument form maps to its own handler.
	 */
	public void lcdDisplay (int p0, java.lang.String[] p1, int p2, byte[] p3, byte p4)
	{
		n_lcdDisplay (p0, p1, p2, p3, p4);
	}
	
	private native void n_lcdDisplay (int p0, java.lang.String[] p1, int p2, byte[] p3, byte p4);
	
	
	public void msgAudioVolumeAjustFailed ()
	{
		n_msgAudioVolumeAjustFailed ();
	}
	
	private native void n_msgAudioVolumeAjustFailed ();
	
	
	public void msgBatteryLow ()
	{
		n_msgBatteryLow ();
	}
	
	private native void n_msgBatteryLow ();
	
	
	public void msgRKICompleted (java.lang.String p0)
	{
		n_msgRKICompleted (p0);
	}
	
	private native void n_msgRKICompleted (java.lang.String p0);
	
	
	public void msgToConnectDevice ()
	{
		n_msgToConnectDevice ();
	}
	
	private native void n_msgToConnectDevice ();
	
	
	public void swipeMSRData (com.zallatia.device.IDTMSRData p0)
	{
		n_swipeMSRData (p0);
	}
	
	private native void n_swipeMSRData (com.zallatia.device.IDTMSRData p0);
	
	
	public void timeout (int p0)
	{
		n_timeout (p0);
	}
	
	private native void n_timeout (int p0);

	/**
	 * This list holds strong references, so objects handed over by the managed side are not
	 * garbage-collected while this peer is still reachable.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add only, so a peer that never receives a reference
		// allocates nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing releases the held objects but keeps the list. A call made before any add does
		// nothing.
		if (refList != null)
			refList.clear ();
	}
}
