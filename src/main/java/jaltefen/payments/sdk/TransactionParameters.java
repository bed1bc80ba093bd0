/*
 * Gives Java code a transaction-parameters object whose values live on the Mono-managed side
 * rather than in Java fields. The static initializer registers a table of native accessor names
 * and JNI signatures with mono.android.Runtime. The constructor then asks mono.android.TypeManager
 * to create the managed counterpart. After that, each public Getx/Setx (or GetVP3300/SetVP3300)
 * method forwards to a private native n_get_/n_set_ method and returns or passes the value
 * unchanged. The two monodroid reference methods keep Java objects reachable for as long as this
 * peer holds them in refList.
 */
package jaltefen.payments.sdk;

/**
 * Holds no transaction data in Java fields; the only instance field is refList, so every value
 * read through a getter is whatever the native side currently returns, not a cached copy.
 */
public class TransactionParameters
	extends java.lang.Object // base
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Newline-separated registration table; each entry is "native method name:JNI
	 * signature:connector", and its name and signature must match a private native declaration
	 * below exactly.
	 */
	public static final String __md_methods;
	// Registers the exported native accessors with the Mono runtime
	static {
		__md_methods = 
			"n_get_MaskedCardNumber:()Ljava/lang/String;:__export__\n" +
			"n_set_MaskedCardNumber:(Ljava/lang/String;)V:__export__\n" +
			"n_get_TokenExposed:()Ljava/lang/String;:__export__\n" +
			"n_set_TokenExposed:(Ljava/lang/String;)V:__export__\n" +
			"n_get_VP3300TransactionTimeout:()I:__export__\n" +
			"n_set_VP3300TransactionTimeout:(I)V:__export__\n" +
			"n_get_VP3300TransactionMethod_Exported:()Ljaltefen/payments/sdk/VP3300StartTransactionMethod;:__export__\n" +
			"n_set_VP3300TransactionMethod_Exported:(Ljaltefen/payments/sdk/VP3300StartTransactionMethod;)V:__export__\n" +
			"n_get_Command:()Ljava/lang/String;:__export__\n" +
			"n_set_Command:(Ljava/lang/String;)V:__export__\n" +
			"n_get_CardNumber:()Ljava/lang/String;:__export__\n" +
			"n_set_CardNumber:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ExpDate:()Ljava/lang/String;:__export__\n" +
			"n_set_ExpDate:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ReferenceNumber:()Ljava/lang/String;:__export__\n" +
			"n_set_ReferenceNumber:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ChargeAmount:()D:__export__\n" +
			"n_set_ChargeAmount:(D)V:__export__\n" +
			"n_get_Invoice:()Ljava/lang/String;:__export__\n" +
			"n_set_Invoice:(Ljava/lang/String;)V:__export__\n" +
			"n_get_PoNumber:()Ljava/lang/String;:__export__\n" +
			"n_set_PoNumber:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Description:()Ljava/lang/String;:__export__\n" +
			"n_set_Description:(Ljava/lang/String;)V:__export__\n" +
			"n_get_CardholderName:()Ljava/lang/String;:__export__\n" +
			"n_set_CardholderName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingFirstName:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingFirstName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingLastName:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingLastName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingCompany:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingCompany:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingAddress:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingAddress:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingAddress2:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingAddress2:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingCity:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingCity:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingProvince:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingProvince:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingPostcode:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingPostcode:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingCountry:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingCountry:(Ljava/lang/String;)V:__export__\n" +
			"n_get_BillingPhoneNumber:()Ljava/lang/String;:__export__\n" +
			"n_set_BillingPhoneNumber:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingFirstName:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingFirstName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingLastName:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingLastName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingCompany:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingCompany:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingAddress:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingAddress:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingAddress2:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingAddress2:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingCity:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingCity:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingProvince:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingProvince:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingPostcode:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingPostcode:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingCountry:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingCountry:(Ljava/lang/String;)V:__export__\n" +
			"n_get_ShippingPhoneNumber:()Ljava/lang/String;:__export__\n" +
			"n_set_ShippingPhoneNumber:(Ljava/lang/String;)V:__export__\n" +
			"n_get_AuthCode:()Ljava/lang/String;:__export__\n" +
			"n_set_AuthCode:(Ljava/lang/String;)V:__export__\n" +
			"n_get_AllowDuplicate:()Z:__export__\n" +
			"n_set_AllowDuplicate:(Z)V:__export__\n" +
			"n_get_SendEmailReceipt:()Z:__export__\n" +
			"n_set_SendEmailReceipt:(Z)V:__export__\n" +
			"n_get_EmailReceiptAddress:()Ljava/lang/String;:__export__\n" +
			"n_set_EmailReceiptAddress:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom01:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom01:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom02:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom02:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom03:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom03:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom04:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom04:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom05:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom05:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom06:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom06:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom07:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom07:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom08:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom08:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom09:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom09:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom10:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom10:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom11:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom11:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom12:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom12:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom13:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom13:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom14:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom14:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom15:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom15:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom16:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom16:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom17:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom17:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom18:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom18:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom19:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom19:(Ljava/lang/String;)V:__export__\n" +
			"n_get_Custom20:()Ljava/lang/String;:__export__\n" +
			"n_set_Custom20:(Ljava/lang/String;)V:__export__\n" +
			"";
		// Runs once during class initialization, before any constructor or accessor can run, so
		// every native method listed is bound before it is first called. A native method declared
		// below but missing from the table would throw UnsatisfiedLinkError when invoked.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.TransactionParameters, Jaltefen.Payments.SDK", TransactionParameters.class, __md_methods);
	}


	/**
	 * Takes no arguments, so the managed counterpart is created with no constructor arguments,
	 * matching the empty Object array passed to Activate.
	 */
	public TransactionParameters ()
	{
		// Java requires the superclass constructor to run first, so the object exists before it is
		// handed to TypeManager.Activate as this.
		super ();
		// Compares the exact runtime class, so the activation below runs only when the object is a
		// TransactionParameters itself and is skipped when a subclass is being constructed. The
		// type name string must stay identical to the one passed to Runtime.register.
		if (getClass () == TransactionParameters.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.TransactionParameters, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Public getters use a Getx prefix while the natives use n_get_ plus a longer name. The return
	 * value, including null, comes straight from the native side with no Java-side check.
	 */
	public java.lang.String GetxMaskedCardNumber ()
	{
		return n_get_MaskedCardNumber ();
	}

	/**
	 * Bound through the table entry "n_get_MaskedCardNumber:()Ljava/lang/String;". Renaming this
	 * declaration without changing that entry leaves it unbound.
	 */
	private native java.lang.String n_get_MaskedCardNumber ();


	/**
	 * Setters pass their argument through unchecked, so null or an empty string reaches the native
	 * side as given.
	 */
	public void SetxMaskedCardNumber (java.lang.String p0)
	{
		n_set_MaskedCardNumber (p0);
	}

	private native void n_set_MaskedCardNumber (java.lang.String p0);


	/**
	 * The public name says Token but the native pair is TokenExposed. Search by the native name
	 * when tracing this value into the managed side.
	 */
	public java.lang.String GetxToken ()
	{
		return n_get_TokenExposed ();
	}

	private native java.lang.String n_get_TokenExposed ();


	public void SetxToken (java.lang.String p0)
	{
		n_set_TokenExposed (p0);
	}

	private native void n_set_TokenExposed (java.lang.String p0);


	/**
	 * Returns an int with no Java-side range or unit check; the value is whatever the native
	 * getter reports.
	 */
	public int GetVP3300TransactionTimeout ()
	{
		return n_get_VP3300TransactionTimeout ();
	}

	private native int n_get_VP3300TransactionTimeout ();


	/**
	 * Any int, including zero or a negative number, is forwarded to n_set_VP3300TransactionTimeout
	 * as is.
	 */
	public void SetVP3300TransactionTimeout (int p0)
	{
		n_set_VP3300TransactionTimeout (p0);
	}

	private native void n_set_VP3300TransactionTimeout (int p0);


	/**
	 * The native pair carries an _Exported suffix that the public names lack. The enum type in the
	 * signature must stay jaltefen.payments.sdk.VP3300StartTransactionMethod in both the
	 * declaration and __md_methods.
	 */
	public jaltefen.payments.sdk.VP3300StartTransactionMethod GetVP3300StartTransactionMethod ()
	{
		return n_get_VP3300TransactionMethod_Exported ();
	}

	private native jaltefen.payments.sdk.VP3300StartTransactionMethod n_get_VP3300TransactionMethod_Exported ();


	/**
	 * Forwards the enum reference or null unchanged to the native setter.
	 */
	public void SetVP3300StartTransactionMethod (jaltefen.payments.sdk.VP3300StartTransactionMethod p0)
	{
		n_set_VP3300TransactionMethod_Exported (p0);
	}

	private native void n_set_VP3300TransactionMethod_Exported (jaltefen.payments.sdk.VP3300StartTransactionMethod p0);


	/**
	 * Command travels as a plain String, so Java does not restrict which command values can be
	 * set.
	 */
	public java.lang.String GetxCommand ()
	{
		return n_get_Command ();
	}

	private native java.lang.String n_get_Command ();


	/**
	 * The setter pairs with n_set_Command through the "(Ljava/lang/String;)V" entry in
	 * __md_methods.
	 */
	public void SetxCommand (java.lang.String p0)
	{
		n_set_Command (p0);
	}

	private native void n_set_Command (java.lang.String p0);


	/**
	 * GetxCardNum maps to n_get_CardNumber. The full number and the masked number are separate
	 * natives, so setting one does not change the other from Java.
	 */
	public java.lang.String GetxCardNum ()
	{
		return n_get_CardNumber ();
	}

	private native java.lang.String n_get_CardNumber ();


	/**
	 * The card number is passed as a String, so leading zeros or separators survive unchanged into
	 * the native call.
	 */
	public void SetxCardNum (java.lang.String p0)
	{
		n_set_CardNumber (p0);
	}

	private native void n_set_CardNumber (java.lang.String p0);


	/**
	 * GetxExp maps to the ExpDate natives; no date format is parsed or enforced in Java.
	 */
	public java.lang.String GetxExp ()
	{
		return n_get_ExpDate ();
	}

	private native java.lang.String n_get_ExpDate ();


	public void SetxExp (java.lang.String p0)
	{
		n_set_ExpDate (p0);
	}

	private native void n_set_ExpDate (java.lang.String p0);


	/**
	 * GetxRefNum maps to n_get_ReferenceNumber.
	 */
	public java.lang.String GetxRefNum ()
	{
		return n_get_ReferenceNumber ();
	}

	private native java.lang.String n_get_ReferenceNumber ();


	public void SetxRefNum (java.lang.String p0)
	{
		n_set_ReferenceNumber (p0);
	}

	private native void n_set_ReferenceNumber (java.lang.String p0);


	/**
	 * The amount crosses as a JNI double (signature D) with no rounding in Java. For example,
	 * 19.99 arrives as the nearest binary double, not an exact decimal.
	 */
	public double GetxAmount ()
	{
		return n_get_ChargeAmount ();
	}

	private native double n_get_ChargeAmount ();


	/**
	 * NaN, infinities and negative amounts are not rejected here; they go straight to
	 * n_set_ChargeAmount.
	 */
	public void SetxAmount (double p0)
	{
		n_set_ChargeAmount (p0);
	}

	private native void n_set_ChargeAmount (double p0);


	/**
	 * Invoice is a String pair with no Java-side length or format limit.
	 */
	public java.lang.String GetxInvoice ()
	{
		return n_get_Invoice ();
	}

	private native java.lang.String n_get_Invoice ();


	public void SetxInvoice (java.lang.String p0)
	{
		n_set_Invoice (p0);
	}

	private native void n_set_Invoice (java.lang.String p0);


	/**
	 * GetxPoNum maps to the PoNumber natives.
	 */
	public java.lang.String GetxPoNum ()
	{
		return n_get_PoNumber ();
	}

	private native java.lang.String n_get_PoNumber ();


	public void SetxPoNum (java.lang.String p0)
	{
		n_set_PoNumber (p0);
	}

	private native void n_set_PoNumber (java.lang.String p0);


	/**
	 * Description maps directly to n_get_Description with no trimming.
	 */
	public java.lang.String GetxDescription ()
	{
		return n_get_Description ();
	}

	private native java.lang.String n_get_Description ();


	public void SetxDescription (java.lang.String p0)
	{
		n_set_Description (p0);
	}

	private native void n_set_Description (java.lang.String p0);


	/**
	 * GetxName reads CardholderName, which is separate from the billing and shipping first- and
	 * last-name pairs below.
	 */
	public java.lang.String GetxName ()
	{
		return n_get_CardholderName ();
	}

	private native java.lang.String n_get_CardholderName ();


	public void SetxName (java.lang.String p0)
	{
		n_set_CardholderName (p0);
	}

	private native void n_set_CardholderName (java.lang.String p0);


	/**
	 * The billing block maps each public name to a Billing-prefixed native: FirstName, LastName,
	 * Company, Street to Address, Street2 to Address2, City, State to Province, Zip to Postcode,
	 * Country and Phone to PhoneNumber.
	 */
	public java.lang.String GetxBillFirstName ()
	{
		return n_get_BillingFirstName ();
	}

	private native java.lang.String n_get_BillingFirstName ();


	public void SetxBillFirstName (java.lang.String p0)
	{
		n_set_BillingFirstName (p0);
	}

	private native void n_set_BillingFirstName (java.lang.String p0);


	public java.lang.String GetxBillLastName ()
	{
		return n_get_BillingLastName ();
	}

	private native java.lang.String n_get_BillingLastName ();


	public void SetxBillLastName (java.lang.String p0)
	{
		n_set_BillingLastName (p0);
	}

	private native void n_set_BillingLastName (java.lang.String p0);


	public java.lang.String GetxBillCompany ()
	{
		return n_get_BillingCompany ();
	}

	private native java.lang.String n_get_BillingCompany ();


	public void SetxBillCompany (java.lang.String p0)
	{
		n_set_BillingCompany (p0);
	}

	private native void n_set_BillingCompany (java.lang.String p0);


	/**
	 * Street maps to BillingAddress, not to a native named Street.
	 */
	public java.lang.String GetxBillStreet ()
	{
		return n_get_BillingAddress ();
	}

	private native java.lang.String n_get_BillingAddress ();


	public void SetxBillStreet (java.lang.String p0)
	{
		n_set_BillingAddress (p0);
	}

	private native void n_set_BillingAddress (java.lang.String p0);


	/**
	 * Street2 maps to the BillingAddress2 natives.
	 */
	public java.lang.String GetxBillStreet2 ()
	{
		return n_get_BillingAddress2 ();
	}

	private native java.lang.String n_get_BillingAddress2 ();


	public void SetxBillStreet2 (java.lang.String p0)
	{
		n_set_BillingAddress2 (p0);
	}

	private native void n_set_BillingAddress2 (java.lang.String p0);


	public java.lang.String GetxBillCity ()
	{
		return n_get_BillingCity ();
	}

	private native java.lang.String n_get_BillingCity ();


	public void SetxBillCity (java.lang.String p0)
	{
		n_set_BillingCity (p0);
	}

	private native void n_set_BillingCity (java.lang.String p0);


	/**
	 * State maps to the BillingProvince natives.
	 */
	public java.lang.String GetxBillState ()
	{
		return n_get_BillingProvince ();
	}

	private native java.lang.String n_get_BillingProvince ();


	public void SetxBillState (java.lang.String p0)
	{
		n_set_BillingProvince (p0);
	}

	private native void n_set_BillingProvince (java.lang.String p0);


	/**
	 * Zip maps to the BillingPostcode natives; the value stays a String, so alphanumeric postcodes
	 * pass unchanged.
	 */
	public java.lang.String GetxBillZip ()
	{
		return n_get_BillingPostcode ();
	}

	private native java.lang.String n_get_BillingPostcode ();


	public void SetxBillZip (java.lang.String p0)
	{
		n_set_BillingPostcode (p0);
	}

	private native void n_set_BillingPostcode (java.lang.String p0);


	public java.lang.String GetxBillCountry ()
	{
		return n_get_BillingCountry ();
	}

	private native java.lang.String n_get_BillingCountry ();


	public void SetxBillCountry (java.lang.String p0)
	{
		n_set_BillingCountry (p0);
	}

	private native void n_set_BillingCountry (java.lang.String p0);


	/**
	 * Phone maps to the BillingPhoneNumber natives with no format check.
	 */
	public java.lang.String GetxBillPhone ()
	{
		return n_get_BillingPhoneNumber ();
	}

	private native java.lang.String n_get_BillingPhoneNumber ();


	public void SetxBillPhone (java.lang.String p0)
	{
		n_set_BillingPhoneNumber (p0);
	}

	private native void n_set_BillingPhoneNumber (java.lang.String p0);


	/**
	 * The shipping block mirrors the billing block name for name, with Shipping in place of
	 * Billing in each native. Shipping values are stored separately and are not copied from
	 * billing in this class.
	 */
	public java.lang.String GetxShipFirstName ()
	{
		return n_get_ShippingFirstName ();
	}

	private native java.lang.String n_get_ShippingFirstName ();


	public void SetxShipFirstName (java.lang.String p0)
	{
		n_set_ShippingFirstName (p0);
	}

	private native void n_set_ShippingFirstName (java.lang.String p0);


	public java.lang.String GetxShipLastName ()
	{
		return n_get_ShippingLastName ();
	}

	private native java.lang.String n_get_ShippingLastName ();


	public void SetxShipLastName (java.lang.String p0)
	{
		n_set_ShippingLastName (p0);
	}

	private native void n_set_ShippingLastName (java.lang.String p0);


	public java.lang.String GetxShipCompany ()
	{
		return n_get_ShippingCompany ();
	}

	private native java.lang.String n_get_ShippingCompany ();


	public void SetxShipCompany (java.lang.String p0)
	{
		n_set_ShippingCompany (p0);
	}

	private native void n_set_ShippingCompany (java.lang.String p0);


	/**
	 * Street maps to ShippingAddress.
	 */
	public java.lang.String GetxShipStreet ()
	{
		return n_get_ShippingAddress ();
	}

	private native java.lang.String n_get_ShippingAddress ();


	public void SetxShipStreet (java.lang.String p0)
	{
		n_set_ShippingAddress (p0);
	}

	private native void n_set_ShippingAddress (java.lang.String p0);


	public java.lang.String GetxShipStreet2 ()
	{
		return n_get_ShippingAddress2 ();
	}

	private native java.lang.String n_get_ShippingAddress2 ();


	public void SetxShipStreet2 (java.lang.String p0)
	{
		n_set_ShippingAddress2 (p0);
	}

	private native void n_set_ShippingAddress2 (java.lang.String p0);


	public java.lang.String GetxShipCity ()
	{
		return n_get_ShippingCity ();
	}

	private native java.lang.String n_get_ShippingCity ();


	public void SetxShipCity (java.lang.String p0)
	{
		n_set_ShippingCity (p0);
	}

	private native void n_set_ShippingCity (java.lang.String p0);


	/**
	 * State maps to ShippingProvince.
	 */
	public java.lang.String GetxShipState ()
	{
		return n_get_ShippingProvince ();
	}

	private native java.lang.String n_get_ShippingProvince ();


	public void SetxShipState (java.lang.String p0)
	{
		n_set_ShippingProvince (p0);
	}

	private native void n_set_ShippingProvince (java.lang.String p0);


	/**
	 * Zip maps to ShippingPostcode.
	 */
	public java.lang.String GetxShipZip ()
	{
		return n_get_ShippingPostcode ();
	}

	private native java.lang.String n_get_ShippingPostcode ();


	public void SetxShipZip (java.lang.String p0)
	{
		n_set_ShippingPostcode (p0);
	}

	private native void n_set_ShippingPostcode (java.lang.String p0);


	public java.lang.String GetxShipCountry ()
	{
		return n_get_ShippingCountry ();
	}

	private native java.lang.String n_get_ShippingCountry ();


	public void SetxShipCountry (java.lang.String p0)
	{
		n_set_ShippingCountry (p0);
	}

	private native void n_set_ShippingCountry (java.lang.String p0);


	public java.lang.String GetxShipPhone ()
	{
		return n_get_ShippingPhoneNumber ();
	}

	private native java.lang.String n_get_ShippingPhoneNumber ();


	public void SetxShipPhone (java.lang.String p0)
	{
		n_set_ShippingPhoneNumber (p0);
	}

	private native void n_set_ShippingPhoneNumber (java.lang.String p0);


	/**
	 * AuthCode is exposed for both reading and writing, so Java code can overwrite whatever value
	 * the native side holds.
	 */
	public java.lang.String GetxAuthCode ()
	{
		return n_get_AuthCode ();
	}

	private native java.lang.String n_get_AuthCode ();


	public void SetxAuthCode (java.lang.String p0)
	{
		n_set_AuthCode (p0);
	}

	private native void n_set_AuthCode (java.lang.String p0);


	/**
	 * A JNI boolean (signature Z); the getter returns the native value directly and no default is
	 * applied in Java.
	 */
	public boolean GetxAllowDuplicate ()
	{
		return n_get_AllowDuplicate ();
	}

	private native boolean n_get_AllowDuplicate ();


	public void SetxAllowDuplicate (boolean p0)
	{
		n_set_AllowDuplicate (p0);
	}

	private native void n_set_AllowDuplicate (boolean p0);


	/**
	 * GetxCustReceipt reads the SendEmailReceipt flag, and GetxEmail below reads the address
	 * separately; setting one does not set the other from Java.
	 */
	public boolean GetxCustReceipt ()
	{
		return n_get_SendEmailReceipt ();
	}

	private native boolean n_get_SendEmailReceipt ();


	public void SetxCustReceipt (boolean p0)
	{
		n_set_SendEmailReceipt (p0);
	}

	private native void n_set_SendEmailReceipt (boolean p0);


	/**
	 * GetxEmail maps to the EmailReceiptAddress natives.
	 */
	public java.lang.String GetxEmail ()
	{
		return n_get_EmailReceiptAddress ();
	}

	private native java.lang.String n_get_EmailReceiptAddress ();


	public void SetxEmail (java.lang.String p0)
	{
		n_set_EmailReceiptAddress (p0);
	}

	private native void n_set_EmailReceiptAddress (java.lang.String p0);


	/**
	 * Custom01 to Custom20 follow one pattern with two-digit native names. Adding another slot
	 * needs a getter, a setter, two native declarations and two __md_methods entries, all spelled
	 * alike.
	 */
	public java.lang.String GetxCustom01 ()
	{
		return n_get_Custom01 ();
	}

	private native java.lang.String n_get_Custom01 ();


	public void SetxCustom01 (java.lang.String p0)
	{
		n_set_Custom01 (p0);
	}

	/**
	 * The native name must keep the zero-padded Custom01, matching the table entry, even though
	 * the slot number is 1.
	 */
	private native void n_set_Custom01 (java.lang.String p0);


	public java.lang.String GetxCustom02 ()
	{
		return n_get_Custom02 ();
	}

	private native java.lang.String n_get_Custom02 ();


	public void SetxCustom02 (java.lang.String p0)
	{
		n_set_Custom02 (p0);
	}

	private native void n_set_Custom02 (java.lang.String p0);


	public java.lang.String GetxCustom03 ()
	{
		return n_get_Custom03 ();
	}

	private native java.lang.String n_get_Custom03 ();


	public void SetxCustom03 (java.lang.String p0)
	{
		n_set_Custom03 (p0);
	}

	private native void n_set_Custom03 (java.lang.String p0);


	public java.lang.String GetxCustom04 ()
	{
		return n_get_Custom04 ();
	}

	private native java.lang.String n_get_Custom04 ();


	public void SetxCustom04 (java.lang.String p0)
	{
		n_set_Custom04 (p0);
	}

	private native void n_set_Custom04 (java.lang.String p0);


	public java.lang.String GetxCustom05 ()
	{
		return n_get_Custom05 ();
	}

	private native java.lang.String n_get_Custom05 ();


	public void SetxCustom05 (java.lang.String p0)
	{
		n_set_Custom05 (p0);
	}

	private native void n_set_Custom05 (java.lang.String p0);


	public java.lang.String GetxCustom06 ()
	{
		return n_get_Custom06 ();
	}

	private native java.lang.String n_get_Custom06 ();


	public void SetxCustom06 (java.lang.String p0)
	{
		n_set_Custom06 (p0);
	}

	private native void n_set_Custom06 (java.lang.String p0);


	public java.lang.String GetxCustom07 ()
	{
		return n_get_Custom07 ();
	}

	private native java.lang.String n_get_Custom07 ();


	public void SetxCustom07 (java.lang.String p0)
	{
		n_set_Custom07 (p0);
	}

	private native void n_set_Custom07 (java.lang.String p0);


	public java.lang.String GetxCustom08 ()
	{
		return n_get_Custom08 ();
	}

	private native java.lang.String n_get_Custom08 ();


	public void SetxCustom08 (java.lang.String p0)
	{
		n_set_Custom08 (p0);
	}

	private native void n_set_Custom08 (java.lang.String p0);


	public java.lang.String GetxCustom09 ()
	{
		return n_get_Custom09 ();
	}

	private native java.lang.String n_get_Custom09 ();


	public void SetxCustom09 (java.lang.String p0)
	{
		n_set_Custom09 (p0);
	}

	private native void n_set_Custom09 (java.lang.String p0);


	public java.lang.String GetxCustom10 ()
	{
		return n_get_Custom10 ();
	}

	private native java.lang.String n_get_Custom10 ();


	public void SetxCustom10 (java.lang.String p0)
	{
		n_set_Custom10 (p0);
	}

	private native void n_set_Custom10 (java.lang.String p0);


	public java.lang.String GetxCustom11 ()
	{
		return n_get_Custom11 ();
	}

	private native java.lang.String n_get_Custom11 ();


	public void SetxCustom11 (java.lang.String p0)
	{
		n_set_Custom11 (p0);
	}

	private native void n_set_Custom11 (java.lang.String p0);


	public java.lang.String GetxCustom12 ()
	{
		return n_get_Custom12 ();
	}

	private native java.lang.String n_get_Custom12 ();


	public void SetxCustom12 (java.lang.String p0)
	{
		n_set_Custom12 (p0);
	}

	private native void n_set_Custom12 (java.lang.String p0);


	public java.lang.String GetxCustom13 ()
	{
		return n_get_Custom13 ();
	}

	private native java.lang.String n_get_Custom13 ();


	public void SetxCustom13 (java.lang.String p0)
	{
		n_set_Custom13 (p0);
	}

	private native void n_set_Custom13 (java.lang.String p0);


	public java.lang.String GetxCustom14 ()
	{
		return n_get_Custom14 ();
	}

	private native java.lang.String n_get_Custom14 ();


	public void SetxCustom14 (java.lang.String p0)
	{
		n_set_Custom14 (p0);
	}

	private native void n_set_Custom14 (java.lang.String p0);


	public java.lang.String GetxCustom15 ()
	{
		return n_get_Custom15 ();
	}

	private native java.lang.String n_get_Custom15 ();


	public void SetxCustom15 (java.lang.String p0)
	{
		n_set_Custom15 (p0);
	}

	private native void n_set_Custom15 (java.lang.String p0);


	public java.lang.String GetxCustom16 ()
	{
		return n_get_Custom16 ();
	}

	private native java.lang.String n_get_Custom16 ();


	public void SetxCustom16 (java.lang.String p0)
	{
		n_set_Custom16 (p0);
	}

	private native void n_set_Custom16 (java.lang.String p0);


	public java.lang.String GetxCustom17 ()
	{
		return n_get_Custom17 ();
	}

	private native java.lang.String n_get_Custom17 ();


	public void SetxCustom17 (java.lang.String p0)
	{
		n_set_Custom17 (p0);
	}

	private native void n_set_Custom17 (java.lang.String p0);


	public java.lang.String GetxCustom18 ()
	{
		return n_get_Custom18 ();
	}

	private native java.lang.String n_get_Custom18 ();


	public void SetxCustom18 (java.lang.String p0)
	{
		n_set_Custom18 (p0);
	}

	private native void n_set_Custom18 (java.lang.String p0);


	public java.lang.String GetxCustom19 ()
	{
		return n_get_Custom19 ();
	}

	private native java.lang.String n_get_Custom19 ();


	public void SetxCustom19 (java.lang.String p0)
	{
		n_set_Custom19 (p0);
	}

	private native void n_set_Custom19 (java.lang.String p0);


	/**
	 * Custom20 is the last slot listed in __md_methods; Custom21 or later has no registered
	 * native.
	 */
	public java.lang.String GetxCustom20 ()
	{
		return n_get_Custom20 ();
	}

	private native java.lang.String n_get_Custom20 ();


	public void SetxCustom20 (java.lang.String p0)
	{
		n_set_Custom20 (p0);
	}

	private native void n_set_Custom20 (java.lang.String p0);

	/**
	 * Created lazily on the first monodroidAddReference, so it stays null until then; it is a raw
	 * ArrayList and accepts any object.
	 */
	private java.util.ArrayList refList;
	/**
	 * Each added object stays strongly reachable from this peer until monodroidClearReferences
	 * runs. Adding the same object twice stores it twice.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation avoids allocating a list for peers that never receive a reference.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps the instance, so later adds reuse it. Before any add, refList is
	 * null and the null check makes this call do nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
