/*
 * Exposes a payment request object to Java whose state lives on the managed side of the
 * mono.android runtime. Every public getter and setter here only forwards its argument or result
 * to a matching private native method, and no field of the class stores request data. The static
 * initializer registers the class with mono.android.Runtime, passing a table of native method
 * names and signatures so those natives can be bound. The constructor then asks
 * mono.android.TypeManager to activate the paired managed instance. The IGCUserPeer methods at the
 * end keep Java objects reachable for as long as this peer holds them.
 */
package jaltefen.payments.sdk;

/**
 * Implementing mono.android.IGCUserPeer requires the class to provide monodroidAddReference and
 * monodroidClearReferences, which appear at the end. The public surface is 64 get/set pairs. Three
 * carry boolean values, three carry double values and the other 58 carry String values, and each
 * pair is backed by one native getter and one native setter.
 */
public class JaltefenPaymentEngineSDKRequest
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Newline-separated table of the 128 native methods this class declares, one entry per line.
	 * It is assigned once, in the static block below, before being handed to the runtime. The
	 * final empty literal in the concatenation only closes the expression, so the last entry still
	 * ends with a newline like all the others.
	 */
	public static final String __md_methods;
	static {
		// Each entry has three colon-separated parts: the native method name, its JNI descriptor
		// and a trailing tag that is the same for every entry. For example, n_get_xAmount:()D
		// splits into the name n_get_xAmount and the descriptor ()D, meaning no arguments and a
		// double result, which matches private native double n_get_xAmount(). Setters use (Z)V,
		// (D)V or (Ljava/lang/String;)V for one boolean, double or String argument and a void
		// result. Adding or renaming a property means editing both an entry here and the matching
		// native declaration, keeping names and descriptors identical.
		__md_methods = 
			"n_get_EnableTipPrompt:()Z:__export__\n" +
			"n_set_EnableTipPrompt:(Z)V:__export__\n" +
			"n_get_xExternalRequestId:()Ljava/lang/String;:__export__\n" +
			"n_set_xExternalRequestId:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCommand:()Ljava/lang/String;:__export__\n" +
			"n_set_xCommand:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xDescription:()Ljava/lang/String;:__export__\n" +
			"n_set_xDescription:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xInvoice:()Ljava/lang/String;:__export__\n" +
			"n_set_xInvoice:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xPONum:()Ljava/lang/String;:__export__\n" +
			"n_set_xPONum:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xAllowDuplicate:()Z:__export__\n" +
			"n_set_xAllowDuplicate:(Z)V:__export__\n" +
			"n_get_xStreet:()Ljava/lang/String;:__export__\n" +
			"n_set_xStreet:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xName:()Ljava/lang/String;:__export__\n" +
			"n_set_xName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xAmount:()D:__export__\n" +
			"n_set_xAmount:(D)V:__export__\n" +
			"n_get_xCVV:()Ljava/lang/String;:__export__\n" +
			"n_set_xCVV:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xEmail:()Ljava/lang/String;:__export__\n" +
			"n_set_xEmail:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xExp:()Ljava/lang/String;:__export__\n" +
			"n_set_xExp:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xZip:()Ljava/lang/String;:__export__\n" +
			"n_set_xZip:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustReceipt:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustReceipt:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xSignature:()Ljava/lang/String;:__export__\n" +
			"n_set_xSignature:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xTax:()D:__export__\n" +
			"n_set_xTax:(D)V:__export__\n" +
			"n_get_xTip:()D:__export__\n" +
			"n_set_xTip:(D)V:__export__\n" +
			"n_get_xBillFirstName:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillFirstName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillLastName:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillLastName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillCompany:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillCompany:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillStreet:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillStreet:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillStreet2:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillStreet2:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillCity:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillCity:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillState:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillState:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillZip:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillZip:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillCountry:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillCountry:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillPhone:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillPhone:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xBillMobile:()Ljava/lang/String;:__export__\n" +
			"n_set_xBillMobile:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipFirstName:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipFirstName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipLastName:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipLastName:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipCompany:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipCompany:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipStreet:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipStreet:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipStreet2:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipStreet2:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipCity:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipCity:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipState:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipState:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipZip:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipZip:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipCountry:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipCountry:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipPhone:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipPhone:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xShipMobile:()Ljava/lang/String;:__export__\n" +
			"n_set_xShipMobile:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom01:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom01:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom02:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom02:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom03:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom03:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom04:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom04:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom05:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom05:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom06:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom06:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom07:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom07:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom08:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom08:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom09:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom09:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom10:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom10:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom11:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom11:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom12:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom12:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom13:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom13:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom14:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom14:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom15:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom15:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom16:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom16:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom17:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom17:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom18:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom18:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom19:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom19:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustom20:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustom20:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xCustomerID:()Ljava/lang/String;:__export__\n" +
			"n_set_xCustomerID:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xAuthCode:()Ljava/lang/String;:__export__\n" +
			"n_set_xAuthCode:(Ljava/lang/String;)V:__export__\n" +
			"n_get_xUseClientIP:()Z:__export__\n" +
			"n_set_xUseClientIP:(Z)V:__export__\n" +
			"n_get_xUserName:()Ljava/lang/String;:__export__\n" +
			"n_set_xUserName:(Ljava/lang/String;)V:__export__\n" +
			"";
		// Runs once at class initialization, so registration happens before any instance is built
		// or any native method is called. The first argument names the managed type and its
		// assembly, and the runtime uses it together with the table to bind the native methods
		// declared below. A native method with no bound implementation throws UnsatisfiedLinkError
		// when called, so this registration must come before any use of the accessors.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDKRequest, Jaltefen.Payments.SDK", JaltefenPaymentEngineSDKRequest.class, __md_methods);
	}


	/**
	 * Creating the Java object alone does not create the managed request. The natives that the
	 * accessors call are bound to the managed type registered above, and the activation step below
	 * links this Java instance to a managed one.
	 */
	public JaltefenPaymentEngineSDKRequest ()
	{
		super ();
		// The exact-class check limits activation to plain instances of this class. The managed
		// type name passed here is fixed, so a subclass instance would otherwise be paired with
		// this type rather than its own; for subclasses the call is skipped. The empty string and
		// empty argument array match this constructor's lack of parameters.
		if (getClass () == JaltefenPaymentEngineSDKRequest.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.JaltefenPaymentEngineSDKRequest, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Every public getter follows this shape: it takes no argument and returns whatever its native
	 * counterpart returns. There is no caching or conversion on the Java side, so two calls can
	 * return different values if the managed object changed in between.
	 */
	public boolean GetEnableTipPrompt ()
	{
		return n_get_EnableTipPrompt ();
	}

	/**
	 * Declared private so callers go through the public wrapper. Its body comes from the runtime
	 * binding set up by the static block, using the table entry n_get_EnableTipPrompt:()Z.
	 */
	private native boolean n_get_EnableTipPrompt ();


	/**
	 * Every public setter passes its single argument straight to the native setter and keeps no
	 * copy. Reading the value back therefore goes through the native getter rather than a Java
	 * field.
	 */
	public void SetEnableTipPrompt (boolean p0)
	{
		n_set_EnableTipPrompt (p0);
	}

	private native void n_set_EnableTipPrompt (boolean p0);


	/**
	 * String accessors from here on behave like the boolean pair above. The only difference is the
	 * descriptor, which uses Ljava/lang/String; in place of Z.
	 */
	public java.lang.String GetxExternalRequestId ()
	{
		return n_get_xExternalRequestId ();
	}

	private native java.lang.String n_get_xExternalRequestId ();


	/**
	 * No check is made on p0 here; null and empty strings are passed to n_set_xExternalRequestId
	 * unchanged, and this class decides nothing about how they are handled.
	 */
	public void SetxExternalRequestId (java.lang.String p0)
	{
		n_set_xExternalRequestId (p0);
	}

	private native void n_set_xExternalRequestId (java.lang.String p0);


	public java.lang.String GetxCommand ()
	{
		return n_get_xCommand ();
	}

	private native java.lang.String n_get_xCommand ();


	public void SetxCommand (java.lang.String p0)
	{
		n_set_xCommand (p0);
	}

	private native void n_set_xCommand (java.lang.String p0);


	public java.lang.String GetxDescription ()
	{
		return n_get_xDescription ();
	}

	private native java.lang.String n_get_xDescription ();


	public void SetxDescription (java.lang.String p0)
	{
		n_set_xDescription (p0);
	}

	private native void n_set_xDescription (java.lang.String p0);


	public java.lang.String GetxInvoice ()
	{
		return n_get_xInvoice ();
	}

	private native java.lang.String n_get_xInvoice ();


	public void SetxInvoice (java.lang.String p0)
	{
		n_set_xInvoice (p0);
	}

	private native void n_set_xInvoice (java.lang.String p0);


	public java.lang.String GetxPONum ()
	{
		return n_get_xPONum ();
	}

	private native java.lang.String n_get_xPONum ();


	public void SetxPONum (java.lang.String p0)
	{
		n_set_xPONum (p0);
	}

	private native void n_set_xPONum (java.lang.String p0);


	/**
	 * Second of the three boolean properties. It uses the same ()Z and (Z)V descriptors as
	 * EnableTipPrompt.
	 */
	public boolean GetxAllowDuplicate ()
	{
		return n_get_xAllowDuplicate ();
	}

	private native boolean n_get_xAllowDuplicate ();


	public void SetxAllowDuplicate (boolean p0)
	{
		n_set_xAllowDuplicate (p0);
	}

	private native void n_set_xAllowDuplicate (boolean p0);


	public java.lang.String GetxStreet ()
	{
		return n_get_xStreet ();
	}

	private native java.lang.String n_get_xStreet ();


	public void SetxStreet (java.lang.String p0)
	{
		n_set_xStreet (p0);
	}

	private native void n_set_xStreet (java.lang.String p0);


	public java.lang.String GetxName ()
	{
		return n_get_xName ();
	}

	private native java.lang.String n_get_xName ();


	public void SetxName (java.lang.String p0)
	{
		n_set_xName (p0);
	}

	private native void n_set_xName (java.lang.String p0);


	/**
	 * First of the three double properties, with descriptor ()D for the getter and (D)V for the
	 * setter. As a primitive double the value can never be null. No rounding or range check
	 * happens in Java, so a value such as 12.345 reaches the native setter with all its digits.
	 */
	public double GetxAmount ()
	{
		return n_get_xAmount ();
	}

	private native double n_get_xAmount ();


	/**
	 * Negative, zero, NaN and infinite values are all passed through to the native setter without
	 * any check here.
	 */
	public void SetxAmount (double p0)
	{
		n_set_xAmount (p0);
	}

	private native void n_set_xAmount (double p0);


	public java.lang.String GetxCVV ()
	{
		return n_get_xCVV ();
	}

	private native java.lang.String n_get_xCVV ();


	public void SetxCVV (java.lang.String p0)
	{
		n_set_xCVV (p0);
	}

	private native void n_set_xCVV (java.lang.String p0);


	public java.lang.String GetxEmail ()
	{
		return n_get_xEmail ();
	}

	private native java.lang.String n_get_xEmail ();


	public void SetxEmail (java.lang.String p0)
	{
		n_set_xEmail (p0);
	}

	private native void n_set_xEmail (java.lang.String p0);


	public java.lang.String GetxExp ()
	{
		return n_get_xExp ();
	}

	private native java.lang.String n_get_xExp ();


	public void SetxExp (java.lang.String p0)
	{
		n_set_xExp (p0);
	}

	private native void n_set_xExp (java.lang.String p0);


	public java.lang.String GetxZip ()
	{
		return n_get_xZip ();
	}

	private native java.lang.String n_get_xZip ();


	public void SetxZip (java.lang.String p0)
	{
		n_set_xZip (p0);
	}

	private native void n_set_xZip (java.lang.String p0);


	public java.lang.String GetxCustReceipt ()
	{
		return n_get_xCustReceipt ();
	}

	private native java.lang.String n_get_xCustReceipt ();


	public void SetxCustReceipt (java.lang.String p0)
	{
		n_set_xCustReceipt (p0);
	}

	private native void n_set_xCustReceipt (java.lang.String p0);


	public java.lang.String GetxSignature ()
	{
		return n_get_xSignature ();
	}

	private native java.lang.String n_get_xSignature ();


	public void SetxSignature (java.lang.String p0)
	{
		n_set_xSignature (p0);
	}

	private native void n_set_xSignature (java.lang.String p0);


	/**
	 * Tax, Tip and Amount are independent doubles. Nothing in this class adds them together or
	 * relates them to each other, so setting 10.0 here leaves GetxAmount unchanged.
	 */
	public double GetxTax ()
	{
		return n_get_xTax ();
	}

	private native double n_get_xTax ();


	public void SetxTax (double p0)
	{
		n_set_xTax (p0);
	}

	private native void n_set_xTax (double p0);


	public double GetxTip ()
	{
		return n_get_xTip ();
	}

	private native double n_get_xTip ();


	/**
	 * This setter does not consult GetEnableTipPrompt. The two values are stored through separate
	 * natives, and on the Java side neither call changes the other.
	 */
	public void SetxTip (double p0)
	{
		n_set_xTip (p0);
	}

	private native void n_set_xTip (double p0);


	/**
	 * The billing block from here through xBillMobile and the shipping block after it each hold
	 * eleven String properties with the same field set, FirstName through Mobile. The two blocks
	 * are stored through separate natives, so setting a billing field never fills the matching
	 * shipping field in this class.
	 */
	public java.lang.String GetxBillFirstName ()
	{
		return n_get_xBillFirstName ();
	}

	private native java.lang.String n_get_xBillFirstName ();


	public void SetxBillFirstName (java.lang.String p0)
	{
		n_set_xBillFirstName (p0);
	}

	private native void n_set_xBillFirstName (java.lang.String p0);


	public java.lang.String GetxBillLastName ()
	{
		return n_get_xBillLastName ();
	}

	private native java.lang.String n_get_xBillLastName ();


	public void SetxBillLastName (java.lang.String p0)
	{
		n_set_xBillLastName (p0);
	}

	private native void n_set_xBillLastName (java.lang.String p0);


	public java.lang.String GetxBillCompany ()
	{
		return n_get_xBillCompany ();
	}

	private native java.lang.String n_get_xBillCompany ();


	public void SetxBillCompany (java.lang.String p0)
	{
		n_set_xBillCompany (p0);
	}

	private native void n_set_xBillCompany (java.lang.String p0);


	public java.lang.String GetxBillStreet ()
	{
		return n_get_xBillStreet ();
	}

	private native java.lang.String n_get_xBillStreet ();


	public void SetxBillStreet (java.lang.String p0)
	{
		n_set_xBillStreet (p0);
	}

	private native void n_set_xBillStreet (java.lang.String p0);


	public java.lang.String GetxBillStreet2 ()
	{
		return n_get_xBillStreet2 ();
	}

	private native java.lang.String n_get_xBillStreet2 ();


	public void SetxBillStreet2 (java.lang.String p0)
	{
		n_set_xBillStreet2 (p0);
	}

	private native void n_set_xBillStreet2 (java.lang.String p0);


	public java.lang.String GetxBillCity ()
	{
		return n_get_xBillCity ();
	}

	private native java.lang.String n_get_xBillCity ();


	public void SetxBillCity (java.lang.String p0)
	{
		n_set_xBillCity (p0);
	}

	private native void n_set_xBillCity (java.lang.String p0);


	public java.lang.String GetxBillState ()
	{
		return n_get_xBillState ();
	}

	private native java.lang.String n_get_xBillState ();


	public void SetxBillState (java.lang.String p0)
	{
		n_set_xBillState (p0);
	}

	private native void n_set_xBillState (java.lang.String p0);


	public java.lang.String GetxBillZip ()
	{
		return n_get_xBillZip ();
	}

	private native java.lang.String n_get_xBillZip ();


	public void SetxBillZip (java.lang.String p0)
	{
		n_set_xBillZip (p0);
	}

	private native void n_set_xBillZip (java.lang.String p0);


	public java.lang.String GetxBillCountry ()
	{
		return n_get_xBillCountry ();
	}

	private native java.lang.String n_get_xBillCountry ();


	public void SetxBillCountry (java.lang.String p0)
	{
		n_set_xBillCountry (p0);
	}

	private native void n_set_xBillCountry (java.lang.String p0);


	public java.lang.String GetxBillPhone ()
	{
		return n_get_xBillPhone ();
	}

	private native java.lang.String n_get_xBillPhone ();


	public void SetxBillPhone (java.lang.String p0)
	{
		n_set_xBillPhone (p0);
	}

	private native void n_set_xBillPhone (java.lang.String p0);


	public java.lang.String GetxBillMobile ()
	{
		return n_get_xBillMobile ();
	}

	private native java.lang.String n_get_xBillMobile ();


	public void SetxBillMobile (java.lang.String p0)
	{
		n_set_xBillMobile (p0);
	}

	private native void n_set_xBillMobile (java.lang.String p0);


	/**
	 * Shipping properties mirror the billing ones name for name, with Ship in place of Bill in the
	 * public names, the native names and the table entries.
	 */
	public java.lang.String GetxShipFirstName ()
	{
		return n_get_xShipFirstName ();
	}

	private native java.lang.String n_get_xShipFirstName ();


	public void SetxShipFirstName (java.lang.String p0)
	{
		n_set_xShipFirstName (p0);
	}

	private native void n_set_xShipFirstName (java.lang.String p0);


	public java.lang.String GetxShipLastName ()
	{
		return n_get_xShipLastName ();
	}

	private native java.lang.String n_get_xShipLastName ();


	public void SetxShipLastName (java.lang.String p0)
	{
		n_set_xShipLastName (p0);
	}

	private native void n_set_xShipLastName (java.lang.String p0);


	public java.lang.String GetxShipCompany ()
	{
		return n_get_xShipCompany ();
	}

	private native java.lang.String n_get_xShipCompany ();


	public void SetxShipCompany (java.lang.String p0)
	{
		n_set_xShipCompany (p0);
	}

	private native void n_set_xShipCompany (java.lang.String p0);


	public java.lang.String GetxShipStreet ()
	{
		return n_get_xShipStreet ();
	}

	private native java.lang.String n_get_xShipStreet ();


	public void SetxShipStreet (java.lang.String p0)
	{
		n_set_xShipStreet (p0);
	}

	private native void n_set_xShipStreet (java.lang.String p0);


	public java.lang.String GetxShipStreet2 ()
	{
		return n_get_xShipStreet2 ();
	}

	private native java.lang.String n_get_xShipStreet2 ();


	public void SetxShipStreet2 (java.lang.String p0)
	{
		n_set_xShipStreet2 (p0);
	}

	private native void n_set_xShipStreet2 (java.lang.String p0);


	public java.lang.String GetxShipCity ()
	{
		return n_get_xShipCity ();
	}

	private native java.lang.String n_get_xShipCity ();


	public void SetxShipCity (java.lang.String p0)
	{
		n_set_xShipCity (p0);
	}

	private native void n_set_xShipCity (java.lang.String p0);


	public java.lang.String GetxShipState ()
	{
		return n_get_xShipState ();
	}

	private native java.lang.String n_get_xShipState ();


	public void SetxShipState (java.lang.String p0)
	{
		n_set_xShipState (p0);
	}

	private native void n_set_xShipState (java.lang.String p0);


	public java.lang.String GetxShipZip ()
	{
		return n_get_xShipZip ();
	}

	private native java.lang.String n_get_xShipZip ();


	public void SetxShipZip (java.lang.String p0)
	{
		n_set_xShipZip (p0);
	}

	private native void n_set_xShipZip (java.lang.String p0);


	public java.lang.String GetxShipCountry ()
	{
		return n_get_xShipCountry ();
	}

	private native java.lang.String n_get_xShipCountry ();


	public void SetxShipCountry (java.lang.String p0)
	{
		n_set_xShipCountry (p0);
	}

	private native void n_set_xShipCountry (java.lang.String p0);


	public java.lang.String GetxShipPhone ()
	{
		return n_get_xShipPhone ();
	}

	private native java.lang.String n_get_xShipPhone ();


	public void SetxShipPhone (java.lang.String p0)
	{
		n_set_xShipPhone (p0);
	}

	private native void n_set_xShipPhone (java.lang.String p0);


	public java.lang.String GetxShipMobile ()
	{
		return n_get_xShipMobile ();
	}

	private native java.lang.String n_get_xShipMobile ();


	public void SetxShipMobile (java.lang.String p0)
	{
		n_set_xShipMobile (p0);
	}

	private native void n_set_xShipMobile (java.lang.String p0);


	/**
	 * Twenty numbered custom String properties follow, xCustom01 to xCustom20, each with its own
	 * native pair and two table entries. The two-digit numbering must match exactly between the
	 * wrapper, the native declaration and the table string, or the binding for that name cannot be
	 * found.
	 */
	public java.lang.String GetxCustom01 ()
	{
		return n_get_xCustom01 ();
	}

	private native java.lang.String n_get_xCustom01 ();


	public void SetxCustom01 (java.lang.String p0)
	{
		n_set_xCustom01 (p0);
	}

	private native void n_set_xCustom01 (java.lang.String p0);


	public java.lang.String GetxCustom02 ()
	{
		return n_get_xCustom02 ();
	}

	private native java.lang.String n_get_xCustom02 ();


	public void SetxCustom02 (java.lang.String p0)
	{
		n_set_xCustom02 (p0);
	}

	private native void n_set_xCustom02 (java.lang.String p0);


	public java.lang.String GetxCustom03 ()
	{
		return n_get_xCustom03 ();
	}

	private native java.lang.String n_get_xCustom03 ();


	public void SetxCustom03 (java.lang.String p0)
	{
		n_set_xCustom03 (p0);
	}

	private native void n_set_xCustom03 (java.lang.String p0);


	public java.lang.String GetxCustom04 ()
	{
		return n_get_xCustom04 ();
	}

	private native java.lang.String n_get_xCustom04 ();


	public void SetxCustom04 (java.lang.String p0)
	{
		n_set_xCustom04 (p0);
	}

	private native void n_set_xCustom04 (java.lang.String p0);


	public java.lang.String GetxCustom05 ()
	{
		return n_get_xCustom05 ();
	}

	private native java.lang.String n_get_xCustom05 ();


	public void SetxCustom05 (java.lang.String p0)
	{
		n_set_xCustom05 (p0);
	}

	private native void n_set_xCustom05 (java.lang.String p0);


	public java.lang.String GetxCustom06 ()
	{
		return n_get_xCustom06 ();
	}

	private native java.lang.String n_get_xCustom06 ();


	public void SetxCustom06 (java.lang.String p0)
	{
		n_set_xCustom06 (p0);
	}

	private native void n_set_xCustom06 (java.lang.String p0);


	public java.lang.String GetxCustom07 ()
	{
		return n_get_xCustom07 ();
	}

	private native java.lang.String n_get_xCustom07 ();


	public void SetxCustom07 (java.lang.String p0)
	{
		n_set_xCustom07 (p0);
	}

	private native void n_set_xCustom07 (java.lang.String p0);


	public java.lang.String GetxCustom08 ()
	{
		return n_get_xCustom08 ();
	}

	private native java.lang.String n_get_xCustom08 ();


	public void SetxCustom08 (java.lang.String p0)
	{
		n_set_xCustom08 (p0);
	}

	private native void n_set_xCustom08 (java.lang.String p0);


	public java.lang.String GetxCustom09 ()
	{
		return n_get_xCustom09 ();
	}

	private native java.lang.String n_get_xCustom09 ();


	public void SetxCustom09 (java.lang.String p0)
	{
		n_set_xCustom09 (p0);
	}

	private native void n_set_xCustom09 (java.lang.String p0);


	public java.lang.String GetxCustom10 ()
	{
		return n_get_xCustom10 ();
	}

	private native java.lang.String n_get_xCustom10 ();


	public void SetxCustom10 (java.lang.String p0)
	{
		n_set_xCustom10 (p0);
	}

	private native void n_set_xCustom10 (java.lang.String p0);


	public java.lang.String GetxCustom11 ()
	{
		return n_get_xCustom11 ();
	}

	private native java.lang.String n_get_xCustom11 ();


	public void SetxCustom11 (java.lang.String p0)
	{
		n_set_xCustom11 (p0);
	}

	private native void n_set_xCustom11 (java.lang.String p0);


	public java.lang.String GetxCustom12 ()
	{
		return n_get_xCustom12 ();
	}

	private native java.lang.String n_get_xCustom12 ();


	public void SetxCustom12 (java.lang.String p0)
	{
		n_set_xCustom12 (p0);
	}

	private native void n_set_xCustom12 (java.lang.String p0);


	public java.lang.String GetxCustom13 ()
	{
		return n_get_xCustom13 ();
	}

	private native java.lang.String n_get_xCustom13 ();


	public void SetxCustom13 (java.lang.String p0)
	{
		n_set_xCustom13 (p0);
	}

	private native void n_set_xCustom13 (java.lang.String p0);


	public java.lang.String GetxCustom14 ()
	{
		return n_get_xCustom14 ();
	}

	private native java.lang.String n_get_xCustom14 ();


	public void SetxCustom14 (java.lang.String p0)
	{
		n_set_xCustom14 (p0);
	}

	private native void n_set_xCustom14 (java.lang.String p0);


	public java.lang.String GetxCustom15 ()
	{
		return n_get_xCustom15 ();
	}

	private native java.lang.String n_get_xCustom15 ();


	public void SetxCustom15 (java.lang.String p0)
	{
		n_set_xCustom15 (p0);
	}

	private native void n_set_xCustom15 (java.lang.String p0);


	public java.lang.String GetxCustom16 ()
	{
		return n_get_xCustom16 ();
	}

	private native java.lang.String n_get_xCustom16 ();


	public void SetxCustom16 (java.lang.String p0)
	{
		n_set_xCustom16 (p0);
	}

	private native void n_set_xCustom16 (java.lang.String p0);


	public java.lang.String GetxCustom17 ()
	{
		return n_get_xCustom17 ();
	}

	private native java.lang.String n_get_xCustom17 ();


	public void SetxCustom17 (java.lang.String p0)
	{
		n_set_xCustom17 (p0);
	}

	private native void n_set_xCustom17 (java.lang.String p0);


	public java.lang.String GetxCustom18 ()
	{
		return n_get_xCustom18 ();
	}

	private native java.lang.String n_get_xCustom18 ();


	public void SetxCustom18 (java.lang.String p0)
	{
		n_set_xCustom18 (p0);
	}

	private native void n_set_xCustom18 (java.lang.String p0);


	public java.lang.String GetxCustom19 ()
	{
		return n_get_xCustom19 ();
	}

	private native java.lang.String n_get_xCustom19 ();


	public void SetxCustom19 (java.lang.String p0)
	{
		n_set_xCustom19 (p0);
	}

	private native void n_set_xCustom19 (java.lang.String p0);


	public java.lang.String GetxCustom20 ()
	{
		return n_get_xCustom20 ();
	}

	private native java.lang.String n_get_xCustom20 ();


	public void SetxCustom20 (java.lang.String p0)
	{
		n_set_xCustom20 (p0);
	}

	private native void n_set_xCustom20 (java.lang.String p0);


	/**
	 * The last four properties follow. CustomerID, AuthCode and UserName take String values, and
	 * UseClientIP takes a boolean.
	 */
	public java.lang.String GetxCustomerID ()
	{
		return n_get_xCustomerID ();
	}

	private native java.lang.String n_get_xCustomerID ();


	public void SetxCustomerID (java.lang.String p0)
	{
		n_set_xCustomerID (p0);
	}

	private native void n_set_xCustomerID (java.lang.String p0);


	public java.lang.String GetxAuthCode ()
	{
		return n_get_xAuthCode ();
	}

	private native java.lang.String n_get_xAuthCode ();


	public void SetxAuthCode (java.lang.String p0)
	{
		n_set_xAuthCode (p0);
	}

	private native void n_set_xAuthCode (java.lang.String p0);


	/**
	 * Third boolean property, with the same ()Z and (Z)V descriptors as the other two.
	 */
	public boolean GetxUseClientIP ()
	{
		return n_get_xUseClientIP ();
	}

	private native boolean n_get_xUseClientIP ();


	public void SetxUseClientIP (boolean p0)
	{
		n_set_xUseClientIP (p0);
	}

	private native void n_set_xUseClientIP (boolean p0);


	public java.lang.String GetxUserName ()
	{
		return n_get_xUserName ();
	}

	private native java.lang.String n_get_xUserName ();


	/**
	 * Last accessor pair. Its setter entry is the final one in the table before the closing empty
	 * literal.
	 */
	public void SetxUserName (java.lang.String p0)
	{
		n_set_xUserName (p0);
	}

	private native void n_set_xUserName (java.lang.String p0);

	/**
	 * Holds strong references on behalf of the runtime through the IGCUserPeer methods below. It
	 * stays null until the first monodroidAddReference call, so an instance that never receives a
	 * reference allocates no list.
	 */
	private java.util.ArrayList refList;
	/**
	 * Appending to the list keeps obj reachable from this object for as long as the list holds it.
	 * Duplicates are not filtered: adding the same object twice stores it twice. ArrayList also
	 * accepts null, so a null argument is stored as an element.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation: the first call allocates the list and later calls reuse it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops every held reference at once, so those objects become collectable if nothing else
	 * refers to them. The list itself is kept, emptied, for reuse by later adds.
	 */
	public void monodroidClearReferences ()
	{
		// The null check makes this call do nothing when no reference was ever added, so calling
		// it before monodroidAddReference does not throw.
		if (refList != null)
			refList.clear ();
	}
}
