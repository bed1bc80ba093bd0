/*
 * Connects a card reader service to the REST client: it passes scan, connect, disconnect and
 * timeout calls to an IDTECHBLEService, and it drives payments. performEMVSale stores the caller's
 * payload and starts a read, having registered this object with the service through
 * setCallbackTransaction so that the finished read can come back through call(). call() fills that
 * same map with the card data and device details and posts it. runInitialDeviceSetup makes this
 * object the client's callback, so onSuccess and onFailure handle replies, run reader setup when a
 * reply holds terminal configuration, and pass results on to the caller's saved callback. The
 * payload and the saved callback are shared state: performEMVSale must run before call(), and
 * runInitialDeviceSetup must run before any reply reaches this object.
 */
package com.calnerel.paymentsdk.transaction;

import android.app.Activity;
import android.util.Log;

import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.ReaderInfo;
import com.calnerel.paymentsdk.resthandler.HttpMethod;
import com.calnerel.paymentsdk.resthandler.ICallback;
import com.calnerel.paymentsdk.resthandler.RestServiceClient;
import com.calnerel.paymentsdk.service.IDTECHBLEService;
import com.calnerel.paymentsdk.service.PaymentMethod;

import java.util.HashMap;

import org.json.JSONObject;

public class EMVTransaction extends Transaction implements ICallback, ICallbackTransaction {
    private final static String PAYMENT_METHOD = "payment_method";
    private final static String ACTION = "action";
    private final static String E_FORMAT = "e_format";
    private final static String ENTRY_MODE_ID = "entry_mode_id";
    private final static String E_TRACK_DATA = "e_track_data";
    private final static String EMV_REQUEST = "emv_request";
    private final static String E_SERIAL_NUMBER = "e_serial_number";
    private final static String DEVICE_MANUFACTURER = "DF7906313230303338";
    private final static String DEVICE_SERIAL_NUMBER = "device_serial_number";
    private final static String KERNEL_VERSION = "kernel_version";
    private final static String ACTION_SALE = "sale";
    private final static String FALLBACK_TYPE = "fallback_type";
    private final static String NOAID = "no_aid";
    private final static String TECHNICAL = "technical";
    private TransactionAction transactionAction;
    private HashMap<String, Object> payload;
    private ICallback initCallback;
    private IDTECHBLEService idTechBLEService;
    
    /**
     * Plugin mode is kept in the service, and onSuccess and onFailure read it to decide whether to
     * prefix the reply.
     */
    public boolean isPluginRequest() { return idTechBLEService.isPluginRequest(); }
    public void isPluginRequest(boolean isPluginRequest) { idTechBLEService.isPluginRequest(isPluginRequest); }
    
    public IDTECHBLEService getIdTechBLEService(){ return idTechBLEService; }
    public ReaderInfo.DEVICE_TYPE getDeviceType(){ return idTechBLEService.getDeviceType(); }
    public void setDeviceType(ReaderInfo.DEVICE_TYPE deviceType){
    	idTechBLEService.setDeviceType(deviceType);
    }
    public IDT_VP3300 getIdt_vp3300(){ return idTechBLEService.getIdt_vp3300(); }
    
    /**
     * The REST client goes to the parent Transaction, and this object builds its own reader
     * service from the callback, activity and device type.
     */
    public EMVTransaction(RestServiceClient restServiceClient, ICallbackEMV callback, Activity activity, ReaderInfo.DEVICE_TYPE deviceType){
		super(restServiceClient);        
	    	idTechBLEService = new IDTECHBLEService(callback, activity, deviceType);
    }

	public void scanForDevices(){
		scanForDevices(0);
	}
	/**
	 * Supplies the fixed default search string and passes the duration through unchanged.
	 */
	public void scanForDevices(long scanDurationSeconds){
		scanForDevices("00:1C:97", scanDurationSeconds);
	}
	public void scanForDevices(String searchString, long scanDurationSeconds){
		Log.d("PaymentSDK", "EMVTransaction.scanForDevices");
		idTechBLEService.scanForDevices(searchString, scanDurationSeconds);
	}
	public void stopScanForDevices(){
		Log.d("PaymentSDK", "EMVTransaction.stopScanForDevices");
		idTechBLEService.stopScanForDevices();
	}
	public boolean connectDeviceByName(String name){
		Log.d("PaymentSDK", "EMVTransaction.connectDeviceByName");
		return idTechBLEService.connectDeviceByName(name);
	}
	public boolean connectDeviceByAddress(String address){
		Log.d("PaymentSDK", "EMVTransaction.connectDeviceByAddress");
		return idTechBLEService.connectDeviceByAddress(address);
	}
	public boolean disconnectDevice(){
		Log.d("PaymentSDK", "EMVTransaction.disconnectDevice");
		return idTechBLEService.disconnectDevice();
	}
	/**
	 * Each argument accepts only 0, 1, 5, 10, 15, 20, 25 or 30; any other value returns false and
	 * sends nothing. Each accepted value becomes itself times 60 in four hex digits, idle first
	 * and sleep second, so idle 5 and sleep 0 give 012C0000, an eight-character string handed to
	 * the service.
	 */
	public boolean setTimeouts(int idleTimeoutDuration, int sleepTimeoutDuration){
		String timeOutInHex = "";
		switch (idleTimeoutDuration){
			case 0:
				timeOutInHex = timeOutInHex + "0000";
				break;
			case 1:
				timeOutInHex = "003C";
				break;
			case 5:
				timeOutInHex = "012C";
				break;
			case 10:
				timeOutInHex = "0258";
				break;
			case 15:
				timeOutInHex = "0384";
				break;
			case 20:
				timeOutInHex = "04B0";
				break;
			case 25:
				timeOutInHex = "05DC";
				break;
			case 30:
				timeOutInHex = "0708";
				break;
			default:
				return false;
		}
		// This is reached only after a valid idle value, so the sleep code is always appended
		// behind it.
		switch (sleepTimeoutDuration){
			case 0:
				timeOutInHex = timeOutInHex + "0000";
				break;
			case 1:
				timeOutInHex = timeOutInHex + "003C";
				break;
			case 5:
				timeOutInHex = timeOutInHex + "012C";
				break;
			case 10:
				timeOutInHex = timeOutInHex + "0258";
				break;
			case 15:
				timeOutInHex = timeOutInHex + "0384";
				break;
			case 20:
				timeOutInHex = timeOutInHex + "04B0";
				break;
			case 25:
				timeOutInHex = timeOutInHex + "05DC";
				break;
			case 30:
				timeOutInHex = timeOutInHex + "0708";
				break;
			default:
				return false;
		}
		
		idTechBLEService.setTimeouts(timeOutInHex);
		
		return true;
	}

	public void performEMVSale(TransactionAction transactionAction, HashMap<String, Object> payload){
		idTechBLEService.setCallbackTransaction(this);
		this.transactionAction = transactionAction;
		double amount = 0;
		// For a refund the service is flagged and any action the caller set is replaced by refund,
		// and call() keeps it because it adds an action only when none is present.
		if (transactionAction == TransactionAction.REFUND){
    		idTechBLEService.isRefund = true;
    		if (payload.containsKey(ACTION))
    			payload.remove(ACTION);
    		payload.put(ACTION, TransactionAction.REFUND.name().toLowerCase());
    	}
		else
    		idTechBLEService.isRefund = false;
    	
		// The map is kept by reference, not copied, and it is the one call() later fills and
		// posts, so the caller's map is changed too.
		this.payload = payload;
		
		// A missing amount stays 0. Text that is not a number makes parseDouble throw after the
		// refund flag and payload are already set but before the read starts.
		if (payload.containsKey("transaction_amount"))
			amount = Double.parseDouble(payload.get("transaction_amount").toString());
		
		Log.d("PaymentSDK", "EMVTransaction.performEMVSale");
		idTechBLEService.startEMVTransaction(amount);
	}
	
	public void cancelEMVSale(){
		Log.d("PaymentSDK", "EMVTransaction.cancelEMVSale");
		idTechBLEService.cancelEMVTransaction();
	}

	/**
	 * These three methods post the given payload through the same path with no reader involved,
	 * and their bodies are identical.
	 */
	public void performRefund(HashMap<String, Object> payload) {
		restServiceClient.setRequestBody(convertToTransactionPayload(payload));
		perform(HttpMethod.POST);
	}
	 
	public void performAuthOnly(HashMap<String, Object> payload) {
		restServiceClient.setRequestBody(convertToTransactionPayload(payload));
		perform(HttpMethod.POST);
	}
	 
	public void performAVSOnly(HashMap<String, Object> payload){
		restServiceClient.setRequestBody(convertToTransactionPayload(payload));
		perform(HttpMethod.POST);
	}

	/**
	 * payload must already be set by performEMVSale. isFallback must be a Boolean for an MSR read,
	 * and serialNumber and kernelVersion must be non-null because toString is called on them.
	 */
	@Override
	public void call(Object type, Object data, Object encryptedSerialNumber, Object serialNumber, Object kernelVersion, Object isFallback) {
		Log.d("PaymentSDK", "EMVTransaction.call");
        // Check card read type
        if (type != null && type.toString().equalsIgnoreCase("MSR"))
        {
            // Removing the chip field keeps a reused map from carrying data from both kinds of
            // read.
            payload.remove(EMV_REQUEST);
            payload.put(E_FORMAT, EncryptionFormat.IDTECH.toString().toLowerCase());
            // For example, a fallback read with isNonTechnicalFallback set yields entry_mode_id F
            // and fallback_type no_aid, while a plain swipe yields S with no fallback type.
            if ((Boolean)isFallback){
            	payload.put(ENTRY_MODE_ID, EntryModeId.Fallback.getName());
            	if (idTechBLEService.isNonTechnicalFallback)
            		payload.put(FALLBACK_TYPE, NOAID);
            	else
            		payload.put(FALLBACK_TYPE, TECHNICAL);
            }
			else
            	payload.put(ENTRY_MODE_ID, EntryModeId.Swiped.getName());
        
            payload.put(E_TRACK_DATA, data.toString());
        }
        else if (type != null && (type.toString().equalsIgnoreCase("EMVChip") || type.toString().equalsIgnoreCase("EMVTap"))){
        	// Chip and tap reads differ only in entry mode, C or P, and both send the EMV data and
        	// the encrypted serial number.
        	payload.remove(E_TRACK_DATA);
        	payload.put(E_FORMAT, EncryptionFormat.IDTECH_EMV.toString().toLowerCase());
        	if (type.toString().equalsIgnoreCase("EMVTap"))
            	payload.put(ENTRY_MODE_ID, EntryModeId.TapCardRead.getName());
            else
            	payload.put(ENTRY_MODE_ID, EntryModeId.ChipCardRead.getName());
        	payload.put(EMV_REQUEST, data.toString());
            payload.put(E_SERIAL_NUMBER, encryptedSerialNumber.toString());
        }
        
        // A type matching neither branch still posts, with only these defaults and the device
        // fields added to whatever the payload already held.
        if (!payload.containsKey(PAYMENT_METHOD))
        	payload.put(PAYMENT_METHOD, PaymentMethod.CC.name().toLowerCase());
        if (!payload.containsKey(ACTION))
        	payload.put(ACTION, TransactionAction.SALE.name().toLowerCase());
        payload.put(DEVICE_SERIAL_NUMBER, serialNumber.toString());
        payload.put(KERNEL_VERSION, kernelVersion.toString());
        restServiceClient.setRequestBody(convertToTransactionPayload(payload));
        perform(HttpMethod.POST);
	}

	public void runInitialDeviceSetup(){
		// Keeps the caller's callback so responses routed here can be passed on. initCallback is
		// assigned only here, and onSuccess and onFailure forward to it. A second setup keeps it:
		// taking this object itself would make every reply call itself without end.
		if (restServiceClient.getCallback() != this)
			initCallback = restServiceClient.getCallback();
		restServiceClient.setCallback(this);
		// Device settings are posted without convertToTransactionPayload, unlike the payment
		// requests, and the reply is handled by onSuccess below.
		HashMap<String, Object> payload = idTechBLEService.getDeviceSettings();
		restServiceClient.setRequestBody(payload);
		perform(HttpMethod.POST);
	}
	
	public void clearLog(){
		idTechBLEService.clearLog();
	}
	
	@Override
	public void onSuccess(String response) {
		Log.d("PaymentSDK", "EMVTransaction.onSuccess");
		// Only a reply that contains the general_configuration text is parsed. If its object also
		// has terminal_ics_type, the reader is set up from it and the caller receives Device
		// Initialized instead of the raw reply.
		if(response.contains("general_configuration")) {
            // The catch also covers a failure inside runInitialSetup, and in that case the raw
            // reply is passed on just as for an unparsable one.
            try {
                JSONObject jsonObj = new JSONObject(response);

                if(jsonObj.has("general_configuration")
                        && jsonObj.getJSONObject("general_configuration").has("terminal_ics_type")) {
                    // run initial setup
                    idTechBLEService.runInitialSetup(jsonObj);
                    initCallback.onSuccess("Device Initialized");
                }
                else {
                    initCallback.onSuccess(response);
                }
            }
            catch (Exception ex) {
                // response could not be parsed
                initCallback.onSuccess(response);
            }
        }
		else {
			// Replies that carry no configuration get the fixed marker prefix in plugin mode, and
			// configuration replies above never get it.
			if(isPluginRequest()){
				response = "transactionResponse!@#$"+ response;
			}
			initCallback.onSuccess(response);
        }
	}

	@Override
	public void onFailure(String response) {
		Log.d("PaymentSDK", "EMVTransaction.onFailure");
		// In plugin mode, failures get the same prefix as the successful replies that carry no
		// configuration.
		if(isPluginRequest()){
			response = "transactionResponse!@#$"+ response;
		}
		initCallback.onFailure(response);
	}
}
