/*
 * Keeps device connection settings on the managed side and exposes them to Java as getter and
 * setter pairs, each forwarding straight to a registered native method, so no value is stored in
 * the Java object. The port travels as a String and the timeout as an int, and Java does no
 * parsing, range check or null handling on either.
 */
package jaltefen.payments.sdk;

public class JaltefenPaymentEngineSDKSettings
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_get_Device_IP_Port:()Ljava/lang/String;:__export__\n" +
			"n_set_Device_IP_Port:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Device_IP_Address:()Ljava/lang/String;:__export__\n" +
			"n_set_Device_IP_Address:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Device_Name:()Ljava/lang/String;:__export__\n" +
			"n_set_Device_Name:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Device_Timeout:()I:__export__\n" +
			"n_set_Device_Timeout:(I)V:__export__\n" +
			"";
		// Registration happens at class initialization, so the native entries are bound before any
		// getter or setter can be called.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDKSettings, Jaltefen.Payments.SDK", JaltefenPaymentEngineSDKSettings.class, __md_methods);
	}
	
	public JaltefenPaymentEngineSDKSettings ()
	{
		super ();
		// Only an exact instance activates the managed peer here; constructing a subclass skips
		// this call.
		if (getClass () == JaltefenPaymentEngineSDKSettings.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDKSettings, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	private native java.lang.String n_get_Device_IP_Port ();
	
	public java.lang.String GetDevice_IP_Port ()
	{
		return n_get_Device_IP_Port ();
	}
	
	private native void n_set_Device_IP_Port (java.lang.String port);
	
	public void SetDevice_IP_Port (java.lang.String port)
	{
		n_set_Device_IP_Port (port);
	}
	
	private native java.lang.String n_get_Device_IP_Address ();
	
	public java.lang.String GetDevice_IP_Address ()
	{
		return n_get_Device_IP_Address ();
	}
	
	private native void n_set_Device_IP_Address (java.lang.String address);
	
	public void SetDevice_IP_Address (java.lang.String address)
	{
		n_set_Device_IP_Address (address);
	}
	
	private native java.lang.String n_get_Device_Name ();
	
	public java.lang.String GetDevice_Name ()
	{
		return n_get_Device_Name ();
	}
	
	private native void n_set_Device_Name (java.lang.String name);
	
	public void SetDevice_Name (java.lang.String name)
	{
		n_set_Device_Name (name);
	}
	
	private native int n_get_Device_Timeout ();
	
	public int GetDevice_Timeout ()
	{
		return n_get_Device_Timeout ();
	}
	
	private native void n_set_Device_Timeout (int timeout);
	
	public void SetDevice_Timeout (int timeout)
	{
		n_set_Device_Timeout (timeout);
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
