/*
 * Passes USB bypass events from Java to a managed .NET peer. The static table binds both native
 * methods, the constructor activates the managed object, and each listener method forwards
 * straight to its native twin.
 */
package mono.com.zallatia.device;

public  class USBBypassListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.zallatia.device.USBBypassListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_connectToDevice:()V:GetConnectToDeviceHandler:Com.Zallatia.Device.IUSBBypassListenerInvoker, VP3300DroidSDK\n" +
			"n_usbBypassData:([B)V:GetUsbBypassData_arrayBHandler:Com.Zallatia.Device.IUSBBypassListenerInvoker, VP3300DroidSDK\n" +
			"";
		// Registration happens once, when the class loads, before either native method can be
		// called.
		mono.android.Runtime.register ("Com.Zallatia.Device.IUSBBypassListenerImplementor, VP3300DroidSDK", USBBypassListenerImplementor.class, __md_methods);
	}
	
	
	public USBBypassListenerImplementor ()
	{
		super ();
		// A subclass skips this activation, so the managed type named here is created only for
		// exact instances of this class.
		if (getClass () == USBBypassListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zallatia.Device.IUSBBypassListenerImplementor, VP3300DroidSDK", "", this, new java.lang.Object[] {  });
	}
	
	
	public void connectToDevice ()
	{
		n_connectToDevice ();
	}
	
	private native void n_connectToDevice ();
	
	
	public void usbBypassData (byte[] p0)
	{
		n_usbBypassData (p0);
	}
	
	private native void n_usbBypassData (byte[] p0);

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
