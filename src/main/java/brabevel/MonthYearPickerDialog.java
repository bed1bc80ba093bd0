package brabevel;

public class MonthYearPickerDialog
	extends androidx.appcompat.app.AppCompatDialogFragment
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Wraps a managed month-and-year picker in an AppCompat dialog fragment. Creating, starting
	 * and cancelling the dialog are each forwarded to native handlers registered in the static
	 * block, so the managed side builds the dialog and handles its results. The two constructors
	 * match the Fragment constructors: the first has no arguments, and the second takes a content
	 * layout id.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler\n" +
			"";
		mono.android.Runtime.register ("JalteFen.Mobile.Droid.SDK.MonthYearPickerDialog, JalteFen.Mobile.Droid.SDK", MonthYearPickerDialog.class, __md_methods);
	}
	public MonthYearPickerDialog ()
	{
		super ();
		if (getClass () == MonthYearPickerDialog.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.MonthYearPickerDialog, JalteFen.Mobile.Droid.SDK", "", this, new java.lang.Object[] {  });
	}
	/**
	 * contentLayoutId is a layout resource id passed on to the Fragment base class. The managed
	 * constructor that takes one Int32 receives the same value.
	 */
	public MonthYearPickerDialog (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == MonthYearPickerDialog.class)
			mono.android.TypeManager.Activate ("JalteFen.Mobile.Droid.SDK.MonthYearPickerDialog, JalteFen.Mobile.Droid.SDK", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}
	public android.app.Dialog onCreateDialog (android.os.Bundle savedInstanceState)
	{
		// The Dialog returned by the managed handler becomes the fragment's dialog, so a null
		// return leaves the fragment without one.
		return n_onCreateDialog (savedInstanceState);
	}
	private native android.app.Dialog n_onCreateDialog (android.os.Bundle savedInstanceState);
	public void onStart ()
	{
		n_onStart ();
	}
	private native void n_onStart ();
	public void onCancel (android.content.DialogInterface dialog)
	{
		// The handler decides what cancelling means, such as whether a selected month and year is
		// reported or discarded.
		n_onCancel (dialog);
	}
	private native void n_onCancel (android.content.DialogInterface dialog);
	/**
	 * The list stays null until the runtime adds the first reference and is emptied, not freed, by
	 * monodroidClearReferences.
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
