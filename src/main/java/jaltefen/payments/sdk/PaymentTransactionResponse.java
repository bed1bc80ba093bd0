/*
 * Carries a transaction result that can also be written to and rebuilt from an android.os.Parcel.
 * The success flag, the error message and each x-prefixed field are read through their own
 * registered native getters, and every x field is returned as a String, including amounts and
 * dates. Parcel support is split the same way: describeContents and writeToParcel forward to
 * managed code, and the static CREATOR is fetched from managed code during class initialization.
 */
package jaltefen.payments.sdk;

public class PaymentTransactionResponse
	implements
		mono.android.IGCUserPeer,
		android.os.Parcelable
{
/** @hide */
	public static final String __md_methods;
	static {
		// The __export__ entries are new members, while describeContents and writeToParcel name
		// IParcelableInvoker connector handlers, which tie them to managed implementations of the
		// Parcelable interface methods.
		__md_methods = 
			"n_get_IsSuccess:()Z:__export__\n" +
			"n_get_ErrorMessage:()Ljava/lang/String;:__export__\n" +
			"n_get_xResult:()Ljava/lang/String;:__export__\n" +
			"n_get_xStatus:()Ljava/lang/String;:__export__\n" +
			"n_get_xError:()Ljava/lang/String;:__export__\n" +
			"n_get_xErrorCode:()Ljava/lang/String;:__export__\n" +
			"n_get_xRefNum:()Ljava/lang/String;:__export__\n" +
			"n_get_xExp:()Ljava/lang/String;:__export__\n" +
			"n_get_xDate:()Ljava/lang/String;:__export__\n" +
			"n_get_xAuthCode:()Ljava/lang/String;:__export__\n" +
			"n_get_xBatch:()Ljava/lang/String;:__export__\n" +
			"n_get_xAvsResultCode:()Ljava/lang/String;:__export__\n" +
			"n_get_xAvsResult:()Ljava/lang/String;:__export__\n" +
			"n_get_xCvvResultCode:()Ljava/lang/String;:__export__\n" +
			"n_get_xCvvResult:()Ljava/lang/String;:__export__\n" +
			"n_get_xAuthAmount:()Ljava/lang/String;:__export__\n" +
			"n_get_xToken:()Ljava/lang/String;:__export__\n" +
			"n_get_xMaskedCardNumber:()Ljava/lang/String;:__export__\n" +
			"n_get_xCardType:()Ljava/lang/String;:__export__\n" +
			"n_get_xInvoice:()Ljava/lang/String;:__export__\n" +
			"n_get_xName:()Ljava/lang/String;:__export__\n" +
			"n_get_xCurrency:()Ljava/lang/String;:__export__\n" +
			"n_get_xEntryMethod:()Ljava/lang/String;:__export__\n" +
			"n_get_xRefNumCurrent:()Ljava/lang/String;:__export__\n" +
			"n_GetCreator:()Lcrc6463a049a4442f03db/GenericParcelableCreator_1;:__export__\n" +
			"n_describeContents:()I:GetDescribeContentsHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_writeToParcel:(Landroid/os/Parcel;I)V:GetWriteToParcel_Landroid_os_Parcel_IHandler:Android.OS.IParcelableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.PaymentTransactionResponse, Jaltefen.Payments.SDK", PaymentTransactionResponse.class, __md_methods);
		// GetCreator calls the native n_GetCreator, which is listed in the registration string
		// above, so this line must stay after register.
		CREATOR = GetCreator ();
	}
	/**
	 * This parameterless form differs from the next constructor only in having no Parcel to
	 * forward to activation.
	 */
	public PaymentTransactionResponse ()
	{
		if (getClass () == PaymentTransactionResponse.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.PaymentTransactionResponse, Jaltefen.Payments.SDK", "",
					this, new java.lang.Object[] {
					}
			);
		}
	}
	/**
	 * The second string names the managed constructor's single parameter type, and parcel is
	 * passed as its only argument.
	 */
	public PaymentTransactionResponse (android.os.Parcel parcel)
	{
		if (getClass () == PaymentTransactionResponse.class) {
			mono.android.TypeManager.Activate (
					"Jaltefen.Payments.SDK.PaymentTransactionResponse, Jaltefen.Payments.SDK", "Android.OS.Parcel, Mono.Android",
					this, new java.lang.Object[] {
						parcel 
					}
			);
		}
	}
	/**
	 * The success flag and error message are separate properties from the xResult, xStatus and
	 * xError strings; all of them are read live from the managed object.
	 */
	public boolean GetIsSuccess ()
	{
		return n_get_IsSuccess ();
	}

	private native boolean n_get_IsSuccess ();
	public java.lang.String GetErrorMessage ()
	{
		return n_get_ErrorMessage ();
	}

	private native java.lang.String n_get_ErrorMessage ();
	/**
	 * Each x getter returns a String even for values such as xAuthAmount and xDate, so callers
	 * must parse them themselves.
	 */
	public java.lang.String GetxResult ()
	{
		return n_get_xResult ();
	}

	private native java.lang.String n_get_xResult ();
	public java.lang.String GetxStatus ()
	{
		return n_get_xStatus ();
	}

	private native java.lang.String n_get_xStatus ();
	public java.lang.String GetxError ()
	{
		return n_get_xError ();
	}

	private native java.lang.String n_get_xError ();
	public java.lang.String GetxErrorCode ()
	{
		return n_get_xErrorCode ();
	}

	private native java.lang.String n_get_xErrorCode ();
	public java.lang.String GetxRefNum ()
	{
		return n_get_xRefNum ();
	}

	private native java.lang.String n_get_xRefNum ();
	public java.lang.String GetxExp ()
	{
		return n_get_xExp ();
	}

	private native java.lang.String n_get_xExp ();
	public java.lang.String GetxDate ()
	{
		return n_get_xDate ();
	}

	private native java.lang.String n_get_xDate ();
	public java.lang.String GetxAuthCode ()
	{
		return n_get_xAuthCode ();
	}

	private native java.lang.String n_get_xAuthCode ();
	public java.lang.String GetxBatch ()
	{
		return n_get_xBatch ();
	}

	private native java.lang.String n_get_xBatch ();
	public java.lang.String GetxAvsResultCode ()
	{
		return n_get_xAvsResultCode ();
	}

	private native java.lang.String n_get_xAvsResultCode ();
	public java.lang.String GetxAvsResult ()
	{
		return n_get_xAvsResult ();
	}

	private native java.lang.String n_get_xAvsResult ();
	public java.lang.String GetxCvvResultCode ()
	{
		return n_get_xCvvResultCode ();
	}

	private native java.lang.String n_get_xCvvResultCode ();
	public java.lang.String GetxCvvResult ()
	{
		return n_get_xCvvResult ();
	}

	private native java.lang.String n_get_xCvvResult ();
	public java.lang.String GetxAuthAmount ()
	{
		return n_get_xAuthAmount ();
	}

	private native java.lang.String n_get_xAuthAmount ();
	public java.lang.String GetxToken ()
	{
		return n_get_xToken ();
	}

	private native java.lang.String n_get_xToken ();
	public java.lang.String GetxMaskedCardNumber ()
	{
		return n_get_xMaskedCardNumber ();
	}

	private native java.lang.String n_get_xMaskedCardNumber ();
	public java.lang.String GetxCardType ()
	{
		return n_get_xCardType ();
	}

	private native java.lang.String n_get_xCardType ();
	public java.lang.String GetxInvoice ()
	{
		return n_get_xInvoice ();
	}

	private native java.lang.String n_get_xInvoice ();
	public java.lang.String GetxName ()
	{
		return n_get_xName ();
	}

	private native java.lang.String n_get_xName ();
	public java.lang.String GetxCurrency ()
	{
		return n_get_xCurrency ();
	}

	private native java.lang.String n_get_xCurrency ();
	public java.lang.String GetxEntryMethod ()
	{
		return n_get_xEntryMethod ();
	}

	private native java.lang.String n_get_xEntryMethod ();
	public java.lang.String GetxRefNumCurrent ()
	{
		return n_get_xRefNumCurrent ();
	}

	private native java.lang.String n_get_xRefNumCurrent ();
	/**
	 * The method is static so the class initializer can call it before any instance exists; each
	 * call crosses into managed code.
	 */
	public static crc6463a049a4442f03db.GenericParcelableCreator_1 GetCreator ()
	{
		return n_GetCreator ();
	}

	private native static crc6463a049a4442f03db.GenericParcelableCreator_1 n_GetCreator ();
	/**
	 * Android looks up a public static field with this exact name when unmarshalling a Parcelable;
	 * the static block fills it once.
	 */
	public static crc6463a049a4442f03db.GenericParcelableCreator_1 CREATOR;
	/**
	 * Both Parcelable methods forward to managed code, and writeToParcel passes flags through
	 * unchanged.
	 */
	public int describeContents ()
	{
		return n_describeContents ();
	}

	private native int n_describeContents ();
	public void writeToParcel (android.os.Parcel parcel, int flags)
	{
		n_writeToParcel (parcel, flags);
	}

	private native void n_writeToParcel (android.os.Parcel parcel, int flags);
	/**
	 * Created lazily on the first add; clearing keeps the list object, and clearing before any add
	 * does nothing.
	 */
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
