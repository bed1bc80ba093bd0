/*
 * Serves as the Java entry point to an SDK implemented on the managed side. A static create call
 * returns a peer instance, whose methods hand out the payment engine and four other objects, set a
 * key, logging and metadata, and report the version. Every method forwards to a registered native
 * method, including the four static getters for callback action and extra strings, so the Java
 * class holds no configuration beyond its reference list. The native implementations decide
 * whether create and the get methods return fresh or shared objects, and what destroy releases.
 */
package jaltefen.payments.sdk;

public class JaltefenSDK
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_get_TransactionCallback_IntentFilterAction:()Ljava/lang/String;:__export__\n" +
			"n_get_TransactionCallback_IntentFilterExtra:()Ljava/lang/String;:__export__\n" +
			"n_get_CardReaderCallback_IntentFilterAction:()Ljava/lang/String;:__export__\n" +
			"n_get_CardReaderCallback_IntentFilterExtra:()Ljava/lang/String;:__export__\n" +
			"n_Destroy:()V:__export__\n" +
			"n_Create:()Ljaltefen/payments/sdk/JaltefenSDK;:__export__\n" +
			"n_CreatePaymentEngine:()Ljaltefen/payments/sdk/JaltefenPaymentEngineSDK;:__export__\n" +
			"n_CreateInScope:()Ljaltefen/payments/sdk/JaltefenSDKDirect;:__export__\n" +
			"n_CreateOutOfScope:()Ljaltefen/payments/sdk/JaltefenSDKUI;:__export__\n" +
			"n_CreateCustomUIBluetooth:()Ljaltefen/payments/sdk/JaltefenSDKCustomUIBLE;:__export__\n" +
			"n_CreateCustomUIUSB:()Ljaltefen/payments/sdk/JaltefenSDKCustomUIUSB;:__export__\n" +
			"n_SetPrincipalKey:(Ljava/lang/String;)V:__export__\n" +
			"n_SetEnableLogging:(Z)V:__export__\n" +
			"n_SetMetadata:(Ljava/lang/String;Ljava/lang/String;)V:__export__\n" +
			"n_GetVersion:()Ljaltefen/payments/sdk/JaltefenSDKVersion;:__export__\n" +
			"";
		// Registration runs in the static initializer, so the native entries are bound before
		// create or any static getter can run.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDK, Jaltefen.Payments.SDK", JaltefenSDK.class, __md_methods);
	}
	
	public JaltefenSDK ()
	{
		super ();
		// The exact-class check means a subclass being constructed does not activate the managed
		// peer here.
		if (getClass () == JaltefenSDK.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenSDK, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	private static native java.lang.String n_get_TransactionCallback_IntentFilterAction ();
	
	public static java.lang.String TRANSACTION_CALLBACK_INTENTFILTER_ACTION ()
	{
		return n_get_TransactionCallback_IntentFilterAction ();
	}
	
	private static native java.lang.String n_get_TransactionCallback_IntentFilterExtra ();
	
	public static java.lang.String TRANSACTION_CALLBACK_INTENTFILTER_EXTRA ()
	{
		return n_get_TransactionCallback_IntentFilterExtra ();
	}
	
	private static native java.lang.String n_get_CardReaderCallback_IntentFilterAction ();
	
	public static java.lang.String CARDREADER_CALLBACK_INTENTFILTER_ACTION ()
	{
		return n_get_CardReaderCallback_IntentFilterAction ();
	}
	
	private static native java.lang.String n_get_CardReaderCallback_IntentFilterExtra ();
	
	public static java.lang.String CARDREADER_CALLBACK_INTENTFILTER_EXTRA ()
	{
		return n_get_CardReaderCallback_IntentFilterExtra ();
	}
	
	private native void n_Destroy ();
	
	public void destroy ()
	{
		n_Destroy ();
	}
	
	private static native jaltefen.payments.sdk.JaltefenSDK n_Create ();
	
	/**
	 * This is a static factory: the instance comes back from the native side, and this Java
	 * constructor is not invoked here.
	 */
	public static jaltefen.payments.sdk.JaltefenSDK create ()
	{
		return n_Create ();
	}
	
	private native jaltefen.payments.sdk.JaltefenPaymentEngineSDK n_CreatePaymentEngine ();
	
	public jaltefen.payments.sdk.JaltefenPaymentEngineSDK getPaymentEngine ()
	{
		// The Java name says get, but the native entry is CreatePaymentEngine; the four getters
		// below map in the same way to CreateInScope, CreateOutOfScope, CreateCustomUIBluetooth
		// and CreateCustomUIUSB.
		return n_CreatePaymentEngine ();
	}
	
	private native jaltefen.payments.sdk.JaltefenSDKDirect n_CreateInScope ();
	
	public jaltefen.payments.sdk.JaltefenSDKDirect getInScope ()
	{
		return n_CreateInScope ();
	}
	
	private native jaltefen.payments.sdk.JaltefenSDKUI n_CreateOutOfScope ();
	
	public jaltefen.payments.sdk.JaltefenSDKUI getOutOfScope ()
	{
		return n_CreateOutOfScope ();
	}
	
	private native jaltefen.payments.sdk.JaltefenSDKCustomUIBLE n_CreateCustomUIBluetooth ();
	
	public jaltefen.payments.sdk.JaltefenSDKCustomUIBLE getCustomUIBluetooth ()
	{
		return n_CreateCustomUIBluetooth ();
	}
	
	private native jaltefen.payments.sdk.JaltefenSDKCustomUIUSB n_CreateCustomUIUSB ();
	
	public jaltefen.payments.sdk.JaltefenSDKCustomUIUSB getCustomUIUSB ()
	{
		return n_CreateCustomUIUSB ();
	}
	
	private native void n_SetPrincipalKey (java.lang.String key);
	
	public void setPrincipalKey (java.lang.String key)
	{
		n_SetPrincipalKey (key);
	}
	
	private native void n_SetEnableLogging (boolean enabled);
	
	public void enableLogging (boolean enabled)
	{
		n_SetEnableLogging (enabled);
	}
	
	private native void n_SetMetadata (java.lang.String name, java.lang.String version);
	
	/**
	 * Forwards to the SetMetadata entry, passing name first and version second.
	 */
	public void setSoftwareConfigurations (java.lang.String name, java.lang.String version)
	{
		n_SetMetadata (name, version);
	}
	
	private native jaltefen.payments.sdk.JaltefenSDKVersion n_GetVersion ();
	
	public jaltefen.payments.sdk.JaltefenSDKVersion getVersion ()
	{
		return n_GetVersion ();
	}
	
	/**
	 * Created on the first add, the list keeps added objects reachable from this Java object until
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
