/*
 * Concrete subclass of DroidIDTechService whose only constructor activates its own managed peer.
 * It registers no methods, so device callbacks reach managed code through the native methods bound
 * by the superclass.
 */
package brabevel;

public class DroidIDTechBluetoothService
	extends brabevel.DroidIDTechService
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.DroidIDTechBluetoothService, JalteFen.Mobile.Droid.SDK", DroidIDTechBluetoothService.class, __md_methods);
	}


	public DroidIDTechBluetoothService ()
	{
		super ();
		// The superclass check fails for this type, so activation happens here, with an empty type
		// list selecting the parameterless managed constructor.
		if (getClass () == DroidIDTechBluetoothService.class) {
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.DroidIDTechBluetoothService, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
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
