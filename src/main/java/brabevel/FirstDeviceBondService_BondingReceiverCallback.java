/*
 * Routes Android broadcasts to a managed handler. onReceive forwards the context and the intent to
 * the native n_onReceive that the static block registers. Which intents arrive depends on the
 * filter this receiver is registered with.
 */
package brabevel;

public class FirstDeviceBondService_BondingReceiverCallback
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.FirstDeviceBondService+BondingReceiverCallback, JalteFen.Mobile.Droid.SDK", FirstDeviceBondService_BondingReceiverCallback.class, __md_methods);
	}
	public FirstDeviceBondService_BondingReceiverCallback ()
	{
		super ();
		if (getClass () == FirstDeviceBondService_BondingReceiverCallback.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.FirstDeviceBondService+BondingReceiverCallback, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
	}
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// By default, Android calls onReceive on the main thread, and the call returns only when
		// the managed handler returns, so slow work in that handler blocks the thread.
		n_onReceive (context, intent);
	}
	private native void n_onReceive (android.content.Context context, android.content.Intent intent);
	/**
	 * The list is created on first use and holds the objects that the managed peer registers
	 * through monodroidAddReference.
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
