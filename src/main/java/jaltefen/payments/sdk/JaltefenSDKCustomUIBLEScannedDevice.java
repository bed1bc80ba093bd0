/*
 * Wraps one scanned device held by the managed side, exposing its name, display name and
 * identifier to Java and letting it travel in an Android Parcel. All three getters and the parcel
 * hooks forward to registered native methods, so the Java object stores none of these values. The
 * static block registers those entries before it fills CREATOR from the native creator.
 */
package jaltefen.payments.sdk;

public class JaltefenSDKCustomUIBLEScannedDevice
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.os.Parcelable
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_get_Name:()Ljava/lang/String;:__export__\n" +
			"n_get_DisplayName:()Ljava/lang/String;:__export__\n" +
			"n_get_Identifier:()Ljava/lang/String;:__export__\n" +
			"n_GetCreator:()Lcrc6463a049a4442f03db/GenericParcelableCreator_1;:__export__\n" +
			"n_describeContents:()I:GetDescribeContentsHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_writeToParcel:(Landroid/os/Parcel;I)V:GetWriteToParcel_Landroid_os_Parcel_IHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLEScannedDevice, Jaltefen.Payments.SDK", JaltefenSDKCustomUIBLEScannedDevice.class, __md_methods);
		// Order matters here: GetCreator goes through a native method, so the registration above
		// must come first.
		CREATOR = GetCreator ();
	}
	
	public JaltefenSDKCustomUIBLEScannedDevice ()
	{
		super ();
		if (getClass () == JaltefenSDKCustomUIBLEScannedDevice.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLEScannedDevice, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	public JaltefenSDKCustomUIBLEScannedDevice (android.os.Parcel parcel)
	{
		super ();
		// With the exact-class check, only a direct instance activates the managed constructor
		// that receives this parcel.
		if (getClass () == JaltefenSDKCustomUIBLEScannedDevice.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLEScannedDevice, Jaltefen.Payments.SDK", "Android.OS.Parcel, Mono.Android", this, new java.lang.Object[] { parcel });
	}
	
	private native java.lang.String n_get_Name ();
	
	public java.lang.String GetName ()
	{
		return n_get_Name ();
	}
	
	private native java.lang.String n_get_DisplayName ();
	
	public java.lang.String GetDisplayName ()
	{
		return n_get_DisplayName ();
	}
	
	private native java.lang.String n_get_Identifier ();
	
	/**
	 * Named GetAddress, but it returns the native Identifier property rather than a separately
	 * stored address.
	 */
	public java.lang.String GetAddress ()
	{
		return n_get_Identifier ();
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
