/*
 * Forwards every IDTDeviceCallback2 event from the Java card reader library to a managed .NET
 * object. The static block passes the method table to mono.android.Runtime.register, which binds
 * each private native n_ method to a managed handler before any instance exists. A constructor
 * then calls TypeManager.Activate to create the managed peer for the new Java object. Each public
 * override hands its argument unchanged to its native twin, so the callback's logic lives on the
 * managed side. refList holds Java objects that the managed peer must keep reachable.
 */
package brabevel;

public class DroidIDTechService_MyIDTDeviceCallback2
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.ralridex.tbd.lib.common.IDTDeviceCallback2
{
	/**
	 * Method table with one entry per line, in the form name:JNI signature:handler getter:invoker
	 * type, assembly. There are fifteen entries, one for each native method below, for example
	 * n_Connect_OnAttachDeviceName with (Ljava/lang/String;)V, meaning one String argument and a
	 * void return. An entry's signature has to match its native declaration exactly.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_CardReading_Error:(Lcom/ralridex/tbd/lib/common/enums/ResponseCodes2;)V:GetCardReading_Error_Lcom_ralridex_tbd_lib_common_enums_ResponseCodes2_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Connect_OnAttachDeviceName:(Ljava/lang/String;)V:GetConnect_OnAttachDeviceName_Ljava_lang_String_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Connect_OnConnectError:(Lcom/ralridex/tbd/lib/common/enums/ResponseCodes2;)V:GetConnect_OnConnectError_Lcom_ralridex_tbd_lib_common_enums_ResponseCodes2_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Connect_OnDetachDeviceName:()V:GetConnect_OnDetachDeviceNameHandler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Device_CardInserted2:()V:GetDevice_CardInserted2Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Device_OnConnectionResponse2:(Lcom/ralridex/tbd/lib/common/enums/ConnectionState2;)V:GetDevice_OnConnectionResponse2_Lcom_ralridex_tbd_lib_common_enums_ConnectionState2_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Device_OnErrorCode2:(Lcom/ralridex/tbd/lib/ErrorCode2;)V:GetDevice_OnErrorCode2_Lcom_ralridex_tbd_lib_ErrorCode2_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnEmvCardRead2:(Lcom/ralridex/tbd/lib/common/EmvData;)V:GetTransaction_OnEmvCardRead2_Lcom_ralridex_tbd_lib_common_EmvData_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnMsrCardRead2:(Lcom/ralridex/tbd/lib/common/MsrData;)V:GetTransaction_OnMsrCardRead2_Lcom_ralridex_tbd_lib_common_MsrData_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnTransactionStart2:()V:GetTransaction_OnTransactionStart2Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnTransactionStartError:(Lcom/ralridex/tbd/lib/common/enums/ResponseCodes2;)V:GetTransaction_OnTransactionStartError_Lcom_ralridex_tbd_lib_common_enums_ResponseCodes2_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnTransactionStarting:()V:GetTransaction_OnTransactionStartingHandler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnTransactionStop:()V:GetTransaction_OnTransactionStopHandler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnTransactionStopError:(Lcom/ralridex/tbd/lib/common/enums/ResponseCodes2;)V:GetTransaction_OnTransactionStopError_Lcom_ralridex_tbd_lib_common_enums_ResponseCodes2_Handler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"n_Transaction_OnTransactionStopping:()V:GetTransaction_OnTransactionStoppingHandler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n";
		// The managed type is named in the form Namespace.Outer+Nested, Assembly, where the plus
		// sign marks a nested class. Registration runs once, when this Java class is first
		// initialised.
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.DroidIDTechService+MyIDTDeviceCallback2, JalteFen.Mobile.Droid.SDK", DroidIDTechService_MyIDTDeviceCallback2.class, __md_methods);
	}
	public DroidIDTechService_MyIDTDeviceCallback2 ()
	{
		super ();
		// Activation happens only when the object is exactly this class and not a subclass. The
		// empty signature string selects the managed constructor that takes no parameters.
		if (getClass () == DroidIDTechService_MyIDTDeviceCallback2.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.DroidIDTechService+MyIDTDeviceCallback2, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
	}
	public DroidIDTechService_MyIDTDeviceCallback2 (com.ralridex.tbd.lib.common.IDTDeviceCallback2 callback)
	{
		super ();
		// The signature string names the managed IDTDeviceCallback2 type, which selects the
		// managed constructor that takes one callback; the callback is passed in the argument
		// array.
		if (getClass () == DroidIDTechService_MyIDTDeviceCallback2.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.DroidIDTechService+MyIDTDeviceCallback2, JalteFen.Mobile.Droid.SDK", "Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2, VP3300DroidSDK", this, new java.lang.Object[] { callback });
	}
	@Override
	public void CardReading_Error (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes)
	{
		// The response code goes straight to managed code; nothing is checked here, so a null
		// value reaches the handler as it is.
		n_CardReading_Error (codes);
	}
	private native void n_CardReading_Error (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes);
	@Override
	public void Connect_OnAttachDeviceName (java.lang.String deviceName)
	{
		// The device name is forwarded unchanged; any check or parsing of it is left to the
		// managed handler.
		n_Connect_OnAttachDeviceName (deviceName);
	}
	private native void n_Connect_OnAttachDeviceName (java.lang.String deviceName);
	@Override
	public void Connect_OnConnectError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes)
	{
		n_Connect_OnConnectError (codes);
	}
	private native void n_Connect_OnConnectError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes);
	@Override
	public void Connect_OnDetachDeviceName ()
	{
		// This event and the other events without parameters carry no data, so the managed handler
		// can tell them apart only by which method was called.
		n_Connect_OnDetachDeviceName ();
	}
	private native void n_Connect_OnDetachDeviceName ();
	@Override
	public void Device_CardInserted2 ()
	{
		n_Device_CardInserted2 ();
	}
	private native void n_Device_CardInserted2 ();
	@Override
	public void Device_OnConnectionResponse2 (com.ralridex.tbd.lib.common.enums.ConnectionState2 state)
	{
		// The connection state enum value is forwarded unchanged, so the managed handler decides
		// what each state means.
		n_Device_OnConnectionResponse2 (state);
	}
	private native void n_Device_OnConnectionResponse2 (com.ralridex.tbd.lib.common.enums.ConnectionState2 state);
	@Override
	public void Device_OnErrorCode2 (com.ralridex.tbd.lib.ErrorCode2 code)
	{
		n_Device_OnErrorCode2 (code);
	}
	private native void n_Device_OnErrorCode2 (com.ralridex.tbd.lib.ErrorCode2 code);
	@Override
	public void Transaction_OnEmvCardRead2 (com.ralridex.tbd.lib.common.EmvData data)
	{
		// The EmvData object is passed by reference without being read or copied here; the managed
		// handler does all processing of the card data.
		n_Transaction_OnEmvCardRead2 (data);
	}
	private native void n_Transaction_OnEmvCardRead2 (com.ralridex.tbd.lib.common.EmvData data);
	@Override
	public void Transaction_OnMsrCardRead2 (com.ralridex.tbd.lib.common.MsrData data)
	{
		// The MsrData object is passed through untouched, in the same way as EmvData above.
		n_Transaction_OnMsrCardRead2 (data);
	}
	private native void n_Transaction_OnMsrCardRead2 (com.ralridex.tbd.lib.common.MsrData data);
	@Override
	public void Transaction_OnTransactionStart2 ()
	{
		n_Transaction_OnTransactionStart2 ();
	}
	private native void n_Transaction_OnTransactionStart2 ();
	@Override
	public void Transaction_OnTransactionStartError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes)
	{
		n_Transaction_OnTransactionStartError (codes);
	}
	private native void n_Transaction_OnTransactionStartError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes);
	@Override
	public void Transaction_OnTransactionStarting ()
	{
		n_Transaction_OnTransactionStarting ();
	}
	private native void n_Transaction_OnTransactionStarting ();
	@Override
	public void Transaction_OnTransactionStop ()
	{
		n_Transaction_OnTransactionStop ();
	}
	private native void n_Transaction_OnTransactionStop ();
	@Override
	public void Transaction_OnTransactionStopError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes)
	{
		n_Transaction_OnTransactionStopError (codes);
	}
	private native void n_Transaction_OnTransactionStopError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 codes);
	@Override
	public void Transaction_OnTransactionStopping ()
	{
		n_Transaction_OnTransactionStopping ();
	}
	private native void n_Transaction_OnTransactionStopping ();
	/**
	 * This list stays null until monodroidAddReference first runs, so an instance that never
	 * receives a reference allocates no list.
	 */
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
		// Clearing drops the strong references held here. A list that was never created stays null
		// instead of being allocated only to be emptied.
		if (refList != null)
			refList.clear ();
	}
}
