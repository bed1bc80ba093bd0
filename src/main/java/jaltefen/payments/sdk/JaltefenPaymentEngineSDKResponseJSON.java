/*
 * Exposes a payment response held by the managed Mono peer to Java: every public getter forwards
 * to a private native method, so the Java object stores no response data of its own. The static
 * block registers the native entries and only then fills CREATOR. The parcel constructor,
 * describeContents and writeToParcel also hand their work to the managed side.
 */
package jaltefen.payments.sdk;

public class JaltefenPaymentEngineSDKResponseJSON
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.os.Parcelable
{
	/**
	 * Each newline-ended entry is a native method name and its JNI signature, followed by either
	 * __export__ or the connector handler and interface it binds through.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_get_IsSuccess:()Z:__export__\n" +
			"n_get_xResult:()Ljava/lang/String;:__export__\n" +
			"n_get_xStatus:()Ljava/lang/String;:__export__\n" +
			"n_get_xRefNum:()Ljava/lang/String;:__export__\n" +
			"n_get_xAuthCode:()Ljava/lang/String;:__export__\n" +
			"n_get_ErrorMessage:()Ljava/lang/String;:__export__\n" +
			"n_get_xError:()Ljava/lang/String;:__export__\n" +
			"n_get_xErrorCode:()Ljava/lang/String;:__export__\n" +
			"n_get_xJson:()Ljava/lang/String;:__export__\n" +
			"n_GetCreator:()Lcrc6463a049a4442f03db/GenericParcelableCreator_1;:__export__\n" +
			"n_describeContents:()I:GetDescribeContentsHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_writeToParcel:(Landroid/os/Parcel;I)V:GetWriteToParcel_Landroid_os_Parcel_IHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		// Runs in the static initializer, so the native entries are bound before any instance or
		// static method can call one.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDKResponseJSON, Jaltefen.Payments.SDK", JaltefenPaymentEngineSDKResponseJSON.class, __md_methods);
		// Must follow registration because GetCreator calls the native n_GetCreator; Android's
		// Parcelable machinery reads the public static CREATOR field when it rebuilds instances
		// from a Parcel.
		CREATOR = GetCreator ();
	}
	
	public JaltefenPaymentEngineSDKResponseJSON ()
	{
		super ();
		// The exact-class check skips activation when a subclass is being constructed; the empty
		// signature string selects the managed parameterless constructor.
		if (getClass () == JaltefenPaymentEngineSDKResponseJSON.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDKResponseJSON, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	public JaltefenPaymentEngineSDKResponseJSON (android.os.Parcel parcel)
	{
		super ();
		// The signature string names the Parcel type, so the managed constructor that receives
		// this parcel is the one activated.
		if (getClass () == JaltefenPaymentEngineSDKResponseJSON.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDKResponseJSON, Jaltefen.Payments.SDK", "Android.OS.Parcel, Mono.Android", this, new java.lang.Object[] { parcel });
	}
	
	private native boolean n_get_IsSuccess ();
	
	public boolean GetIsSuccess ()
	{
		return n_get_IsSuccess ();
	}
	
	private native java.lang.String n_get_xResult ();
	
	public java.lang.String GetxResult ()
	{
		return n_get_xResult ();
	}
	
	private native java.lang.String n_get_xStatus ();
	
	public java.lang.String GetxStatus ()
	{
		return n_get_xStatus ();
	}
	
	private native java.lang.String n_get_xRefNum ();
	
	public java.lang.String GetxRefNum ()
	{
		return n_get_xRefNum ();
	}
	
	private native java.lang.String n_get_xAuthCode ();
	
	public java.lang.String GetxAuthCode ()
	{
		return n_get_xAuthCode ();
	}
	
	private native java.lang.String n_get_ErrorMessage ();
	
	public java.lang.String GetErrorMessage ()
	{
		return n_get_ErrorMessage ();
	}
	
	private native java.lang.String n_get_xError ();
	
	public java.lang.String GetxError ()
	{
		return n_get_xError ();
	}
	
	private native java.lang.String n_get_xErrorCode ();
	
	public java.lang.String GetxErrorCode ()
	{
		return n_get_xErrorCode ();
	}
	
	private native java.lang.String n_get_xJson ();
	
	/**
	 * The public name differs from the native entry: it returns the xJson property.
	 */
	public java.lang.String GetJSON ()
	{
		return n_get_xJson ();
	}
	
	private static native crc6463a049a4442f03db.GenericParcelableCreator_1 n_GetCreator ();
	
	public static crc6463a049a4442f03db.GenericParcelableCreator_1 GetCreator ()
	{
		return n_GetCreator ();
	}
	
	private native int n_describeContents ();
	
	public int describeContents ()
	{
		return n_describeContents ();
	}
	
	private native void n_writeToParcel (android.os.Parcel parcel, int flags);
	
	public void writeToParcel (android.os.Parcel parcel, int flags)
	{
		n_writeToParcel (parcel, flags);
	}
	
	public static crc6463a049a4442f03db.GenericParcelableCreator_1 CREATOR;
	/**
	 * The list is created on the first add and kept after a clear; it holds strong references so
	 * added objects stay reachable from this Java object until monodroidClearReferences empties
	 * it.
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
