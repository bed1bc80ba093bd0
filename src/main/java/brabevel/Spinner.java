/*
 * Gives a managed view, a custom control and not android.widget.Spinner, a Java peer that extends
 * LinearLayout, so it can be inflated from XML or built in code. The method table is empty, so no
 * layout or drawing method is overridden on the Java side and all behaviour comes from
 * LinearLayout and the managed peer. Each constructor calls the matching super constructor first
 * and then activates the managed peer with the same arguments.
 */
package brabevel;

public class Spinner
	extends android.widget.LinearLayout
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.Spinner, JalteFen.Mobile.Droid.SDK", Spinner.class, __md_methods);
	}
	/**
	 * defStyleAttr names a theme attribute for default styles, and defStyleRes is a fallback style
	 * resource. The four-argument LinearLayout constructor is available only from API level 21.
	 */
	public Spinner (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		// The signature string lists the managed parameter types in order, separated by colons,
		// and must line up with the argument array; here that is four entries for context, attrs,
		// defStyleAttr and defStyleRes.
		if (getClass () == Spinner.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.Spinner, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
	}
	public Spinner (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == Spinner.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.Spinner, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}
	/**
	 * The layout inflater uses this two-argument constructor when the view appears in an XML
	 * layout.
	 */
	public Spinner (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == Spinner.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.Spinner, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}
	/**
	 * Used when the view is created in code, so no XML attributes apply.
	 */
	public Spinner (android.content.Context context)
	{
		super (context);
		if (getClass () == Spinner.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.Spinner, JalteFen.Mobile.Droid.SDK", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}
	/**
	 * The list is allocated on the first call to monodroidAddReference and keeps each added object
	 * reachable until it is cleared.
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
