/*
 * Java peer of a .NET type in Mono for Android: the static block registers the class with the Mono
 * runtime, binding each native n_get_ method to its managed implementation, then fills the five
 * public static fields from the matching getters. Constructors activate the managed counterpart
 * only when this exact class is built, and the reference list keeps Java objects alive for the
 * managed side.
 */
package jaltefen.payments.sdk;

public class VP3300StartTransactionMethod
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry names a native method, its JNI signature and the __export__ marker; register
		// needs this string before any n_get_ call can resolve.
		__md_methods = 
			"n_get_DEFAULT:()Ljaltefen/payments/sdk/VP3300StartTransactionMethod;:__export__\n" +
			"n_get_CTLS:()Ljaltefen/payments/sdk/VP3300StartTransactionMethod;:__export__\n" +
			"n_get_DEVICE:()Ljaltefen/payments/sdk/VP3300StartTransactionMethod;:__export__\n" +
			"n_get_EMV:()Ljaltefen/payments/sdk/VP3300StartTransactionMethod;:__export__\n" +
			"n_get_MSR:()Ljaltefen/payments/sdk/VP3300StartTransactionMethod;:__export__\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.VP3300StartTransactionMethod, Jaltefen.Payments.SDK", VP3300StartTransactionMethod.class, __md_methods);
		// These calls must follow register, since the natives are unbound until then.
		DEFAULT = get_DEFAULT ();
		CTLS = get_CTLS ();
		DEVICE = get_DEVICE ();
		EMV = get_EMV ();
		MSR = get_MSR ();
	}

	public VP3300StartTransactionMethod ()
	{
		super ();
		if (getClass () == VP3300StartTransactionMethod.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.VP3300StartTransactionMethod, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}

	public VP3300StartTransactionMethod (int p0)
	{
		super ();
		// The int argument is passed to the managed constructor whose parameter type is named in
		// the second string.
		if (getClass () == VP3300StartTransactionMethod.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.VP3300StartTransactionMethod, Jaltefen.Payments.SDK", "JalteFen.Common.IIDTechStartTransactionMethod, JalteFen.Mobile.Common", this, new java.lang.Object[] { p0 });
	}

	public static VP3300StartTransactionMethod get_DEFAULT ()
	{
		return n_get_DEFAULT ();
	}

	private static native VP3300StartTransactionMethod n_get_DEFAULT ();


	public static VP3300StartTransactionMethod get_CTLS ()
	{
		return n_get_CTLS ();
	}

	private static native VP3300StartTransactionMethod n_get_CTLS ();


	public static VP3300StartTransactionMethod get_DEVICE ()
	{
		return n_get_DEVICE ();
	}

	private static native VP3300StartTransactionMethod n_get_DEVICE ();


	public static VP3300StartTransactionMethod get_EMV ()
	{
		return n_get_EMV ();
	}

	private static native VP3300StartTransactionMethod n_get_EMV ();


	public static VP3300StartTransactionMethod get_MSR ()
	{
		return n_get_MSR ();
	}

	private static native VP3300StartTransactionMethod n_get_MSR ();


	public static VP3300StartTransactionMethod DEFAULT;
	public static VP3300StartTransactionMethod CTLS;
	public static VP3300StartTransactionMethod DEVICE;
	public static VP3300StartTransactionMethod EMV;
	public static VP3300StartTransactionMethod MSR;
	/**
	 * Created lazily on the first added reference; clearing empties the list but keeps it.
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
