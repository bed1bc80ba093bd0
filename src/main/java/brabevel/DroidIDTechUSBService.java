/*
 * Registers a managed USB service type against this Java class so that the class can be created
 * from Java, with every Java-visible method inherited from DroidIDTechService.
 */
package brabevel;

/**
 * Adds no Java-side overrides because its method table is empty. All behaviour comes from
 * brabevel.DroidIDTechService and the managed peer.
 */
public class DroidIDTechUSBService
	extends brabevel.DroidIDTechService
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Because the method table is empty, registration binds only the type name and no native
		// handlers.
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.DroidIDTechUSBService, JalteFen.Mobile.Droid.SDK", DroidIDTechUSBService.class, __md_methods);
	}
	public DroidIDTechUSBService ()
	{
		super ();
		if (getClass () == DroidIDTechUSBService.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.DroidIDTechUSBService, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
	}
	/**
	 * The list is created on first use and keeps added objects strongly reachable until
	 * monodroidClearReferences runs.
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
