/*
 * Shows a managed dialog inside an AppCompat dialog fragment. The framework's onCreateDialog,
 * onStart and onCancel calls are each forwarded to native methods, so the managed side builds the
 * dialog and reacts to its lifecycle. The two constructors create the managed peer through
 * TypeManager.Activate, and refList keeps referenced objects alive.
 */
package brabevel;

public class GregorianAndHebrewDatePickerDialog
	extends androidx.appcompat.app.AppCompatDialogFragment
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The method table lists three callbacks. Lifecycle methods that are not listed, such as
		// onDismiss, keep the fragment's default behaviour.
		__md_methods = 
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n" +
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.GregorianAndHebrewDatePickerDialog, JalteFen.Mobile.Droid.SDK", GregorianAndHebrewDatePickerDialog.class, __md_methods);
	}
	public GregorianAndHebrewDatePickerDialog ()
	{
		super ();
		if (getClass () == GregorianAndHebrewDatePickerDialog.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.GregorianAndHebrewDatePickerDialog, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
	}
	public GregorianAndHebrewDatePickerDialog (int contentLayoutId)
	{
		super (contentLayoutId);
		// The string System.Int32, System.Private.CoreLib selects the managed constructor that
		// takes one int. The layout id is boxed into the argument array and is also passed to the
		// Fragment constructor.
		if (getClass () == GregorianAndHebrewDatePickerDialog.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.GregorianAndHebrewDatePickerDialog, JalteFen.Mobile.Droid.SDK", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}
	public android.app.Dialog onCreateDialog (android.os.Bundle savedInstanceState)
	{
		// The fragment shows whatever Dialog the managed handler returns. savedInstanceState is
		// null on first creation and holds saved state when the fragment is recreated.
		return n_onCreateDialog (savedInstanceState);
	}
	private native android.app.Dialog n_onCreateDialog (android.os.Bundle savedInstanceState);
	public void onStart ()
	{
		// The call is forwarded directly, with no call to the base onStart in Java.
		n_onStart ();
	}
	private native void n_onStart ();
	public void onCancel (android.content.DialogInterface dialog)
	{
		// Android calls onCancel when the dialog is cancelled, for example with the back key, and
		// passes the DialogInterface of the dialog being cancelled.
		n_onCancel (dialog);
	}
	private native void n_onCancel (android.content.DialogInterface dialog);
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
