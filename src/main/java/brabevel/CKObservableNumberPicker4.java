/*
 * Exposes a RelativeLayout subclass to Java whose behaviour lives in a managed peer. The static
 * block registers the class with the Mono runtime before any instance exists, and each constructor
 * passes its arguments to the matching RelativeLayout constructor and then asks the runtime to
 * create the peer. The reference list keeps Java objects handed to this view reachable.
 */
package brabevel;

public class CKObservableNumberPicker4
	extends android.widget.RelativeLayout
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Empty, so registration binds no native methods and every call reaches plain RelativeLayout
	 * code.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.CKObservableNumberPicker4, JalteFen.Mobile.Droid.SDK", CKObservableNumberPicker4.class, __md_methods);
	}

	public CKObservableNumberPicker4 (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
		// True only when this exact class is constructed, so a subclass skips activation here and
		// its own constructor creates the peer for its own type.
		if (getClass () == CKObservableNumberPicker4.class) {
			// The second string lists managed parameter types separated by colons (Context,
			// IAttributeSet and two Int32) so the runtime picks the four-argument managed
			// constructor for these four values.
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservableNumberPicker4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0, p1, p2, p3 });
		}
	}

	public CKObservableNumberPicker4 (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		if (getClass () == CKObservableNumberPicker4.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservableNumberPicker4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0, p1, p2 });
		}
	}

	public CKObservableNumberPicker4 (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		if (getClass () == CKObservableNumberPicker4.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservableNumberPicker4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
		}
	}

	public CKObservableNumberPicker4 (android.content.Context p0)
	{
		super (p0);
		if (getClass () == CKObservableNumberPicker4.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.CKObservableNumberPicker4, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
		}
	}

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
