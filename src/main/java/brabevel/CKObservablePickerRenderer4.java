/*
 * Makes a ViewRenderer_2 subclass constructible from Java and tied to a managed peer. Static
 * initialization registers the class before the first instance is built. Each of the four
 * constructors forwards to the superclass and then activates the peer with a matching
 * argument-type list. The two reference methods manage a list that keeps objects alive alongside
 * this instance.
 */
package brabevel;

public class CKObservablePickerRenderer4
	extends crc64e1fb321c08285b90.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Holds no entries, so no native method is bound for this class.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.CKObservablePickerRenderer4, JalteFen.Mobile.Droid.SDK", CKObservablePickerRenderer4.class, __md_methods);
	}

	public CKObservablePickerRenderer4 (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
		if (getClass () == CKObservablePickerRenderer4.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservablePickerRenderer4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0, p1, p2, p3 });
		}
	}

	public CKObservablePickerRenderer4 (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		// Passes only for an instance of exactly this class, leaving activation of subclasses to
		// their own constructors.
		if (getClass () == CKObservablePickerRenderer4.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservablePickerRenderer4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0, p1, p2 });
		}
	}

	public CKObservablePickerRenderer4 (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		if (getClass () == CKObservablePickerRenderer4.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservablePickerRenderer4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
		}
	}

	public CKObservablePickerRenderer4 (android.content.Context p0)
	{
		super (p0);
		if (getClass () == CKObservablePickerRenderer4.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservablePickerRenderer4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
		}
	}

	/**
	 * Created on the first added reference, so an instance that never receives one allocates no
	 * list. Added objects stay reachable from this instance until monodroidClearReferences empties
	 * the list.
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
