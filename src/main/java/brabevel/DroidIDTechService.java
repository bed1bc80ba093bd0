/*
 * Receives callbacks from IDTDeviceCallback2 (connection, card and transaction events) and hands
 * each one to managed code. Every callback method only calls a private native method with the same
 * argument. The static block binds those native methods to managed handlers through the
 * registration string. Java runs it during class initialization, before the first constructor, so
 * binding is complete before any callback can arrive. The class is abstract and is used through
 * subclasses such as DroidIDTechBluetoothService, and the reference list keeps Java objects held
 * for the managed side reachable.
 */
package brabevel;

public abstract class DroidIDTechService
	implements
		mono.android.IGCUserPeer,
		com.ralridex.tbd.lib.common.IDTDeviceCallback2
{
	/**
	 * Each line has four colon-separated fields: the native method name, its JNI signature, the
	 * managed method that supplies the handler, and the managed invoker type with its assembly.
	 * For example, (Ljava/lang/String;)V means one String argument and a void return. The final
	 * empty string only closes the concatenation.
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
			"n_Transaction_OnTransactionStopping:()V:GetTransaction_OnTransactionStoppingHandler:Com.Ralridex.Tbd.Lib.Common.IDTDeviceCallback2Invoker, VP3300DroidSDK\n" +
			"";
		// Binds each n_ method listed above to its managed handler by name and signature. A native
		// method here is callable only once it has been bound this way.
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.DroidIDTechService, JalteFen.Mobile.Droid.SDK", DroidIDTechService.class, __md_methods);
	}


	public DroidIDTechService ()
	{
		super ();
		// Activation is left to the concrete subclass, since an abstract class is never the
		// runtime class of an object.
		if (getClass () == DroidIDTechService.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.DroidIDTechService, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * Each interface method below forwards its argument unchanged to the matching native method.
	 * This class makes no checks of its own, so a null argument is passed through as is.
	 */
	@Override
	public void CardReading_Error (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0)
	{
		n_CardReading_Error (p0);
	}

	/**
	 * Implemented by the managed handler named in the registration string, here
	 * GetCardReading_Error_Lcom_ralridex_tbd_lib_common_enums_ResponseCodes2_Handler. It is
	 * private, so only the forwarding method above calls it.
	 */
	private native void n_CardReading_Error (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0);


	@Override
	public void Connect_OnAttachDeviceName (java.lang.String p0)
	{
		n_Connect_OnAttachDeviceName (p0);
	}

	private native void n_Connect_OnAttachDeviceName (java.lang.String p0);


	@Override
	public void Connect_OnConnectError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0)
	{
		n_Connect_OnConnectError (p0);
	}

	private native void n_Connect_OnConnectError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0);


	@Override
	public void Connect_OnDetachDeviceName ()
	{
		n_Connect_OnDetachDeviceName ();
	}

	private native void n_Connect_OnDetachDeviceName ();


	@Override
	public void Device_CardInserted2 ()
	{
		n_Device_CardInserted2 ();
	}

	private native void n_Device_CardInserted2 ();


	/**
	 * The wrapper adds no dispatch, so the native call runs synchronously on whatever thread
	 * invoked the callback, and the callback returns only after the managed handler does.
	 */
	@Override
	public void Device_OnConnectionResponse2 (com.ralridex.tbd.lib.common.enums.ConnectionState2 p0)
	{
		n_Device_OnConnectionResponse2 (p0);
	}

	private native void n_Device_OnConnectionResponse2 (com.ralridex.tbd.lib.common.enums.ConnectionState2 p0);


	@Override
	public void Device_OnErrorCode2 (com.ralridex.tbd.lib.ErrorCode2 p0)
	{
		n_Device_OnErrorCode2 (p0);
	}

	private native void n_Device_OnErrorCode2 (com.ralridex.tbd.lib.ErrorCode2 p0);


	@Override
	public void Transaction_OnEmvCardRead2 (com.ralridex.tbd.lib.common.EmvData p0)
	{
		n_Transaction_OnEmvCardRead2 (p0);
	}

	private native void n_Transaction_OnEmvCardRead2 (com.ralridex.tbd.lib.common.EmvData p0);


	@Override
	public void Transaction_OnMsrCardRead2 (com.ralridex.tbd.lib.common.MsrData p0)
	{
		n_Transaction_OnMsrCardRead2 (p0);
	}

	private native void n_Transaction_OnMsrCardRead2 (com.ralridex.tbd.lib.common.MsrData p0);


	@Override
	public void Transaction_OnTransactionStart2 ()
	{
		n_Transaction_OnTransactionStart2 ();
	}

	private native void n_Transaction_OnTransactionStart2 ();


	@Override
	public void Transaction_OnTransactionStartError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0)
	{
		n_Transaction_OnTransactionStartError (p0);
	}

	private native void n_Transaction_OnTransactionStartError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0);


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
	public void Transaction_OnTransactionStopError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0)
	{
		n_Transaction_OnTransactionStopError (p0);
	}

	private native void n_Transaction_OnTransactionStopError (com.ralridex.tbd.lib.common.enums.ResponseCodes2 p0);


	@Override
	public void Transaction_OnTransactionStopping ()
	{
		n_Transaction_OnTransactionStopping ();
	}

	private native void n_Transaction_OnTransactionStopping ();

	/**
	 * Allocated on the first add. References stay reachable from this service object until
	 * monodroidClearReferences runs, and clearing keeps the empty list for reuse.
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
		if (refList != null)
			refList.clear ();
	}
}
