/*
 * Wraps a scan-completed result held by the managed side so Java can read it and send it through
 * Android Parcels. Its only data accessor returns the scanned-device list from a native method,
 * and the parcel constructor, describeContents and writeToParcel all hand their work to the
 * managed peer.
 */
package jaltefen.payments.sdk;

public class JaltefenSDKCustomUIBLEScanCompleted
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.os.Parcelable
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_get_ScannedDevices:()Ljava/util/ArrayList;:__export__\n" +
			"n_GetCreator:()Lcrc6463a049a4442f03db/GenericParcelableCreator_1;:__export__\n" +
			"n_describeContents:()I:GetDescribeContentsHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_writeToParcel:(Landroid/os/Parcel;I)V:GetWriteToParcel_Landroid_os_Parcel_IHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		// Registration must come before the next line, since GetCreator calls the native
		// n_GetCreator.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLEScanCompleted, Jaltefen.Payments.SDK", JaltefenSDKCustomUIBLEScanCompleted.class, __md_methods);
		CREATOR = GetCreator ();
	}
	
	public JaltefenSDKCustomUIBLEScanCompleted ()
	{
		super ();
		if (getClass () == JaltefenSDKCustomUIBLEScanCompleted.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLEScanCompleted, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	public JaltefenSDKCustomUIBLEScanCompleted (android.os.Parcel parcel)
	{
		super ();
		// Only an exact instance activates the managed constructor that takes the Parcel.
		if (getClass () == JaltefenSDKCustomUIBLEScanCompleted.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenSDKCustomUIBLEScanCompleted, Jaltefen.Payments.SDK", "Android.OS.Parcel, Mono.Android", this, new java.lang.Object[] { parcel });
	}
	
	private native java.util.ArrayList n_get_ScannedDevices ();
	
	/**
	 * Returns a raw ArrayList whose element type is not declared in Java, so callers must cast
	 * each element.
	 */
	public java.util.ArrayList scannedDevices ()
	{
		return n_get_ScannedDevices ();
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
	
	/**
	 * Android reads this public static field when recreating the object from a Parcel; it stays
	 * null until the static block assigns it.
	 */
	public static crc6463a049a4442f03db.GenericParcelableCreator_1 CREATOR;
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
