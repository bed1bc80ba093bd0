/*
 * Android-facing creator whose every call crosses into a managed implementation through native
 * methods. The static block runs at class load and binds n_createFromParcel and n_newArray to
 * their managed handlers through the method table string. The public Parcelable.Creator methods
 * only forward to those handlers. refList holds Java objects for the managed side.
 */
package crc6463a049a4442f03db;

/**
 * Java peer of the payments assembly's generic Parcelable creator. The Parcelable peers of
 * jaltefen.payments.sdk publish one as their CREATOR, and Android calls createFromParcel and
 * newArray on it when it rebuilds those objects from a Parcel; both go to the managed creator.
 */
public class GenericParcelableCreator_1
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.os.Parcelable.Creator
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_createFromParcel:(Landroid/os/Parcel;)Ljava/lang/Object;:GetCreateFromParcel_Landroid_os_Parcel_Handler:Android.OS.IParcelableCreatorInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_newArray:(I)[Ljava/lang/Object;:GetNewArray_IHandler:Android.OS.IParcelableCreatorInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.GenericParcelableCreator`1, Jaltefen.Payments.SDK", GenericParcelableCreator_1.class, __md_methods);
	}
	
	public GenericParcelableCreator_1 ()
	{
		super ();
		// Only an instance of exactly this class activates the managed type here, with no
		// constructor arguments (empty signature and array); subclass instances skip it.
		if (getClass () == GenericParcelableCreator_1.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.GenericParcelableCreator`1, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	
	private native java.lang.Object n_createFromParcel (android.os.Parcel source);
	
	public java.lang.Object createFromParcel (android.os.Parcel source)
	{
		return n_createFromParcel (source);
	}
	
	private native java.lang.Object[] n_newArray (int size);
	
	public java.lang.Object[] newArray (int size)
	{
		return n_newArray (size);
	}
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is made on first use; clear empties it but keeps it, so an added object stays
		// reachable only until the next clear.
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
