package crc64e1fb321c08285b90;

/**
 * Stand-in for crc64e1fb321c08285b90.ViewRenderer_2, the Java peer of the UI framework's managed view
 * renderer, which the Mono runtime hosts and which is not part of this build. A plain
 * view group with the four view constructors that brabevel.CKObservablePickerRenderer4 calls.
 */
public class ViewRenderer_2
	extends android.widget.FrameLayout
{
	/**
	 * Only calls super, where the generated peer's constructor also calls TypeManager.Activate.
	 */
	public ViewRenderer_2 (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
	}

	public ViewRenderer_2 (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
	}

	public ViewRenderer_2 (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
	}

	public ViewRenderer_2 (android.content.Context p0)
	{
		super (p0);
	}
}
