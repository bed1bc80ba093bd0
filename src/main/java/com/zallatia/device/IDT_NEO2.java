/*
 * Gives an Android caller one object for a NEO2 card reader and hands almost all of the work to a
 * single IDT_Device held in a static field. Each constructor builds a fresh IDT_Device, stores it
 * in that field and records either the USB or the Bluetooth type, depending on the USB bypass flag
 * the new device reports. Instance and static methods then call the device stored at that moment,
 * so a constructor must run before anything else. device_getResponseCodeString asks ErrorCodeInfo
 * instead, and forwardTransaction calls WorldpayGateway while raising the static
 * WorldPay.inTransaction flag.
 */
package com.zallatia.device;

import android.content.Context;

import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

import java.util.List;
import java.util.Map;

/**
 * Thin NEO2 facade: every method forwards to one IDT_Device kept in a static field. All instances
 * of this class share that device, so creating a second instance swaps the device under the first
 * one as well.
 */
public class IDT_NEO2 {

    /**
     * Null until a constructor runs. Static methods below dereference it, so calling them before
     * any instance exists throws NullPointerException. The getters return null in that case.
     */
    private static IDT_Device sdkDevice = null;

    /**
     * Each constructor creates a new IDT_Device and overwrites the shared field. It then fixes the
     * device type: the USB type when USB bypass is on, the Bluetooth type otherwise.
     */
    public IDT_NEO2(OnReceiverListener listener, OnReceiverListenerPIN listenerPIN, Context context) {
        // The previous device is simply dropped from the field and no release call is made on it
        // here, so a caller who wants it released must call release before constructing again.
        sdkDevice = new IDT_Device(listener, listenerPIN, context);
        // The bypass flag is read from the device built one line earlier, so the type chosen
        // reflects that new device's state at construction time, not any earlier instance's.
        if (sdkDevice.getUSBBypass()) {
            // Written straight into the field because this class's own device_setDeviceType
            // refuses DEVICE_NEO2_USB. Within this class, this is the only place the USB type gets
            // recorded.
            sdkDevice._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
        } else {
            // The Bluetooth type goes through device_setDeviceType, unlike the bypass branch
            // above. The boolean result is not checked here.
            sdkDevice.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
        }
    }

    /**
     * Same type selection as the first constructor, adding a PIN-request listener. The LCD
     * listener handed to IDT_Device is null in this variant.
     */
    public IDT_NEO2(OnReceiverListener listener, OnReceiverListenerPIN listenerPIN, OnReceiverListenerPINRequest listenerPINRequest, Context context) {
        // Like the first constructor, this replaces the shared device, so instances created
        // earlier now reach this one too.
        sdkDevice = new IDT_Device(listener, listenerPIN, listenerPINRequest, null, context);
        if (sdkDevice.getUSBBypass()) {
            sdkDevice._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
        } else {
            sdkDevice.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
        }
    }

    /**
     * Variant taking every listener, including the LCD one. Type selection matches the other
     * constructors.
     */
    public IDT_NEO2(OnReceiverListener listener, OnReceiverListenerPIN listenerPIN, OnReceiverListenerPINRequest listenerPINRequest, OnReceiverListenerLCD listenerLCD, Context context) {
        // Passing a non-null LCD listener here is the only way this class hands one to IDT_Device;
        // the other two constructors give it none or null.
        sdkDevice = new IDT_Device(listener, listenerPIN, listenerPINRequest, listenerLCD, context);
        if (sdkDevice.getUSBBypass()) {
            sdkDevice._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
        } else {
            sdkDevice.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
        }
    }

    /**
     * Whether using USB intent filter
     */
    public static void useUSBIntentFilter() {
        // Sets a static flag on IDT_Device, so it applies to every device in the process, not only
        // the one behind this wrapper.
        IDT_Device._isDeviceFilter = true;
    }

    /**
     * Same object as getSDKInstance. Both hand out the shared device from the most recent
     * constructor.
     */
    public static IDT_Device getIDT_Device() {
        // Returns null when no constructor has run yet; callers must check before use.
        return sdkDevice;
    }

    /**
     * Alias of getIDT_Device.
     */
    public static IDT_Device getSDKInstance() {
        return sdkDevice;
    }

    /**
     * The tool goes straight to the shared device; this wrapper keeps no reference to it.
     */
    public void setIDT_Device(FirmwareUpdateTool tool) {
        sdkDevice.setIDT_Device(tool);
    }

    /**
     * Reaches the device from the most recent constructor, even when called through an older
     * instance.
     */
    public void registerListen() {
        sdkDevice.registerListen();
    }

    public void unregisterListen() {
        sdkDevice.unregisterListen();
    }

    /**
     * The static field still points at the released device afterwards, so later calls through this
     * class keep going to it until a constructor replaces it.
     */
    public void release() {
        sdkDevice.release();
    }

    /*
     * set NEO generation
     */
    public void device_setNEOGen(int gen) {
        // The generation number goes through unchanged; no range is checked at this level.
        sdkDevice.device_setNEOGen(gen);
    }

    public boolean device_disconnectBLE() {
        // The boolean comes from the shared device as is.
        return sdkDevice.device_disconnectBLE();
    }

    public int device_enableBLESearch(ReaderInfo.DEVICE_TYPE deviceType, String macAddress, int timeOutInSecond) {
        // The device type, MAC address and timeout pass unchanged, so an empty address or a zero
        // timeout is left for the device to handle.
        return sdkDevice.device_enableBLESearch(deviceType, macAddress, timeOutInSecond);
    }

    /**
     * Reads the address from the shared device; this class stores no address of its own.
     */
    public String getBTLEDeviceAddress() {
        return sdkDevice.getBTLEDeviceAddress();
    }

    /**
     * Accepts only DEVICE_NEO2_BT. DEVICE_NEO2_USB and any other type return false without
     * reaching the device.
     */
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
        // USB is refused even when the constructor already recorded DEVICE_NEO2_USB through the
        // bypass path, so a caller cannot switch back to USB through this method.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
            return false;
        } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            // Only here does the one-argument overload reach the device; the argument is the
            // constant, not the caller's value, though the two are equal on this branch.
            return sdkDevice.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
        }
        // A null deviceType ends up here, because both == tests are simply false for null, so it
        // returns false without a NullPointerException.
        return false;
    }

    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return sdkDevice.device_getDeviceType();
    }

    /**
     * Static, so it acts on whichever device the last constructor created. The delay is held by
     * that device, not by this wrapper.
     */
    public static boolean device_setPackageDownloadDelay(int delayTimeInMS) {
        // The delay value is not checked here; a negative or zero value goes to the device as
        // given.
        return sdkDevice.device_setPackageDownloadDelay(delayTimeInMS);
    }

    /**
     * Reads the delay from the shared device. It needs an instance to have been constructed first.
     */
    public static int device_getPackageDownloadDelay() {
        // Fails with NullPointerException if called before any instance exists, since it
        // dereferences the static field.
        return sdkDevice.device_getPackageDownloadDelay();
    }

    /**
     * The version text comes from the shared device; this class adds nothing to it.
     */
    public String config_getSDKVersion() {
        return sdkDevice.config_getSDKVersion();
    }

    /**
     * Returns the device's string unchanged, null included.
     */
    public String config_getXMLVersionInfo() {
        return sdkDevice.config_getXMLVersionInfo();
    }

    /**
     * Passed through from the device with no formatting here.
     */
    public String phone_getInfoManufacture() {
        return sdkDevice.phone_getInfoManufacture();
    }

    /**
     * Same pass-through as phone_getInfoManufacture, for the model string.
     */
    public String phone_getInfoModel() {
        return sdkDevice.phone_getInfoModel();
    }

    /**
     * The flag is set on the shared device, so it also applies to calls made through other
     * instances.
     */
    public void log_setVerboseLoggingEnable(boolean enable) {
        sdkDevice.log_setVerboseLoggingEnable(enable);
    }

    /**
     * As with verbose logging, the setting lives on the shared device.
     */
    public void log_setSaveLogEnable(boolean enable) {
        sdkDevice.log_setSaveLogEnable(enable);
    }

    /**
     * The int result is whatever the device reports; this layer does not interpret it.
     */
    public int log_deleteLogs() {
        return sdkDevice.log_deleteLogs();
    }

    /**
     * Unlike the one-argument overload, this passes any type, USB included, straight to the device
     * along with the pairing state.
     */
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType, int pairingState) {
        // pairingState is forwarded without checks, so any int the caller picks reaches the
        // device.
        return sdkDevice.device_setDeviceType(deviceType, pairingState);
    }

    /**
     * The path string is handed over as is; no existence check happens at this level.
     */
    public void config_setXMLFileNameWithPath(String path) {
        sdkDevice.config_setXMLFileNameWithPath(path);
    }

    /**
     * Returns the device's success flag for loading, with beLoading passed unchanged.
     */
    public boolean config_loadingConfigurationXMLFile(boolean beLoading) {
        return sdkDevice.config_loadingConfigurationXMLFile(beLoading);
    }

    /**
     * The profile object is passed by reference, so later changes by the caller are seen by
     * anything the device kept from it.
     */
    public boolean device_connectWithProfile(StructConfigParameters profile) {
        return sdkDevice.device_connectWithProfile(profile);
    }

    /**
     * Always connects as DEVICE_NEO2_USB, whatever type the device currently holds.
     */
    public void device_ConnectWithoutValidation(boolean beDLLAPSupported) {
        // The second argument is fixed, so even a device set up for Bluetooth is asked to connect
        // as the USB type by this call.
        sdkDevice.device_ConnectWithoutValidation(beDLLAPSupported, ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
    }

    /**
     * resDataStruct is the caller's object; anything the device stores in it is visible to the
     * caller after return.
     */
    public int device_pollForToken(int Timeout, ResDataStruct resDataStruct) {
        return sdkDevice.device_pollForToken(Timeout, resDataStruct);
    }

    /**
     * Returns the device's boolean directly; the type recorded by the constructor decides which
     * transport the device uses.
     */
    public boolean device_connect() {
        return sdkDevice.device_connect();
    }

    /**
     * Reports the state of the shared device, not of this particular instance.
     */
    public boolean device_isConnected() {
        return sdkDevice.device_isConnected();
    }

    /**
     * The two byte arrays are passed by reference, not copied, so the caller should not change
     * them while the device may still use them.
     */
    public int emv_callbackResponsePIN(int orderNumber, byte[] sharedKeyRandom, byte[] kernalChallenge) {
        return sdkDevice.emv_callbackResponsePIN(orderNumber, sharedKeyRandom, kernalChallenge);
    }

    /**
     * The URL is kept by the shared device, so it also governs RKI runs started through other
     * instances.
     */
    public void device_setSymmetric_RKI_URL(String url) {
        sdkDevice.device_setSymmetric_RKI_URL(url);
    }

    /**
     * The four device_startRKI overloads each map one to one onto the device method with the same
     * parameters; no defaults are filled in here.
     */
    public int device_startRKI() {
        return sdkDevice.device_startRKI();
    }

    /**
     * output is forwarded as given to the matching device overload.
     */
    public int device_startRKI(boolean output) {
        return sdkDevice.device_startRKI(output);
    }

    /**
     * Both ext and output pass straight through, in the same order.
     */
    public int device_startRKI(String ext, boolean output) {
        return sdkDevice.device_startRKI(ext, output);
    }

    /**
     * Only ext is passed; the device decides the output behaviour for this overload.
     */
    public int device_startRKI(String ext) {
        return sdkDevice.device_startRKI(ext);
    }

    /**
     * Overload without the trailing flag. The device picks the behaviour for that case.
     */
    public int device_startTransaction(double amount, double amtOther, int sec, int timeout, byte[] option) {
        // option is passed by reference, not copied.
        return sdkDevice.device_startTransaction(amount, amtOther, sec, timeout, option);
    }

    /**
     * Same as the five-argument overload, with the extra flag forwarded unchanged.
     */
    public int device_startTransaction(double amount, double amtOther, int sec, int timeout, byte[] option, boolean h) {
        return sdkDevice.device_startTransaction(amount, amtOther, sec, timeout, option, h);
    }

    /**
     * Cancels on the shared device, which may be running a transaction started through another
     * instance.
     */
    public int device_cancelTransaction() {
        return sdkDevice.device_cancelTransaction();
    }

    /**
     * The status int comes straight from the device.
     */
    public int device_resetTransaction() {
        return sdkDevice.device_resetTransaction();
    }

    /**
     * The caller's StringBuilder is passed by reference, so whatever the device appends is visible
     * after the call.
     */
    public int device_getFirmwareVersion(StringBuilder version) {
        return sdkDevice.device_getFirmwareVersion(version);
    }

    /**
     * Same output pattern as device_getFirmwareVersion, using the caller's StringBuilder.
     */
    public int device_getDeviceTreeVersion(StringBuilder version) {
        return sdkDevice.device_getDeviceTreeVersion(version);
    }

    /**
     * Returns the device's status code for the ping unchanged.
     */
    public int device_pingDevice() {
        return sdkDevice.device_pingDevice();
    }

    /**
     * name and both byte arrays pass unchanged; no length checks are made here.
     */
    public int device_setBluetoothParameters(String name, byte[] pair, byte[] tk) {
        return sdkDevice.device_setBluetoothParameters(name, pair, tk);
    }

    /**
     * The caller's array goes to the device without a copy.
     */
    public int device_setSource(byte[] source) {
        return sdkDevice.device_setSource(source);
    }

    /**
     * Java arrays are passed by reference, so bytes the device writes land in the caller's array,
     * whose length the caller chooses.
     */
    public int device_getSource(byte[] source) {
        return sdkDevice.device_getSource(source);
    }

    /**
     * All five arguments pass through in order, including sence and pathLength, which are not
     * checked against each other here.
     */
    public int device_readFileFromSD(String xmlName, String sdcardPath, int sence, int pathLength, ResDataStruct resDataStruct) {
        return sdkDevice.device_readFileFromSD(xmlName, sdcardPath, sence, pathLength, resDataStruct);
    }

    /**
     * The serial number arrives through the caller's StringBuilder; the int is the status.
     */
    public int config_getSerialNumber(StringBuilder serialNum) {
        return sdkDevice.config_getSerialNumber(serialNum);
    }

    /**
     * Same StringBuilder output pattern as config_getSerialNumber.
     */
    public int config_getModelNumber(StringBuilder modelNumber) {
        return sdkDevice.config_getModelNumber(modelNumber);
    }

    /**
     * KSN is the caller's array and resDataStruct the caller's object; both pass by reference.
     */
    public int device_getKSN(byte ksnType, byte[] KSN, ResDataStruct resDataStruct) {
        return sdkDevice.device_getKSN(ksnType, KSN, resDataStruct);
    }

    /**
     * id, enable, keyId and value are forwarded unchanged.
     */
    public int device_setMerchantRecord(int id, boolean enable, String keyId, String value) {
        return sdkDevice.device_setMerchantRecord(id, enable, keyId, value);
    }

    /**
     * Any data comes back through resDataStruct; the int is the status.
     */
    public int device_getMerchantRecord(int type, ResDataStruct resDataStruct) {
        return sdkDevice.device_getMerchantRecord(type, resDataStruct);
    }

    /**
     * The only instance method that never touches sdkDevice. The text comes from ErrorCodeInfo for
     * the given code.
     */
    public String device_getResponseCodeString(int resCode) {
        // The text depends only on resCode, not on which device is shared or whether it is
        // connected.
        return ErrorCodeInfo.getErrorCodeDescription(resCode);
    }


    public int device_sendDataCommand(String dataCommand, boolean raw, String header_1, ResDataStruct resDataStruct) {
        // raw and header_1 pass unchanged; the device decides how to build the command from them.
        return sdkDevice.device_sendDataCommand(dataCommand, raw, header_1, resDataStruct);
    }

    /**
     * Adds connectionDelayTime, passed as is to the device. The shorter overload leaves the choice
     * to the device.
     */
    public int device_sendDataCommand(String dataCommand, boolean raw, String header_1, ResDataStruct resDataStruct, final int connectionDelayTime) {
        return sdkDevice.device_sendDataCommand(dataCommand, raw, header_1, resDataStruct, connectionDelayTime);
    }

    /**
     * Single binary image plus an update type. The String[] overload takes several files instead.
     */
    public int device_updateFirmware(byte[] binFile, ReaderInfo.FIRMWARE_UPDATE_TYPES types) {
        // binFile is passed by reference with no copy, together with the update type.
        return sdkDevice.device_updateFirmware(binFile, types);
    }

    public int device_updateFirmware(String[] binFile) {
        // The array of names goes to the device as is; an empty array is not rejected here.
        return sdkDevice.device_updateFirmware(binFile);
    }

    public int device_getTransactionResults(IDTMSRData idtMSRData) {
        // idtMSRData is the caller's object and receives any results by reference.
        return sdkDevice.device_getTransactionResults(idtMSRData);
    }

    public int device_setBurstMode(byte value) {
        // The byte goes through unvalidated, so any value from 0x00 to 0xFF reaches the device.
        return sdkDevice.device_setBurstMode(value);
    }

    public int device_setPollMode(byte mode) {
        // Like device_setBurstMode, mode is not range-checked at this level.
        return sdkDevice.device_setPollMode(mode);
    }

    public int device_controlUserInterface(byte[] controls) {
        // The controls array is forwarded without a copy.
        return sdkDevice.device_controlUserInterface(controls);
    }


    /**
     * CAID and the CA bytes pass straight through.
     */
    public int device_loadCertCA(byte CAID, byte[] CA) {
        return sdkDevice.device_loadCertCA(CAID, CA);
    }

    /**
     * The rrc methods below each make one call on the shared device with the same arguments.
     */
    public int device_rrcUninstallApp(String appname) {
        return sdkDevice.device_rrcUninstallApp(appname);
    }

    /**
     * appName is forwarded unchanged.
     */
    public int device_rrcInstallApp(String appName) {
        return sdkDevice.device_rrcInstallApp(appName);
    }

    /**
     * Returns the device's status for running the named application.
     */
    public int device_rrcRunApp(String application) {
        return sdkDevice.device_rrcRunApp(application);
    }

    /**
     * The file path and app name go in the same order the caller gives.
     */
    public int device_rrcDownloadApp(String fileNameWithPath, String appName) {
        return sdkDevice.device_rrcDownloadApp(fileNameWithPath, appName);
    }

    /**
     * Connects through the shared device, so every instance sees the result.
     */
    public int device_rrcConnect() {
        return sdkDevice.device_rrcConnect();
    }

    /**
     * Mirrors device_rrcConnect on the same shared device.
     */
    public int device_rrcDisconnect() {
        return sdkDevice.device_rrcDisconnect();
    }


    /**
     * response is the caller's array; what the device writes into it is visible after return.
     */
    public int device_getRTCDateTime(byte[] response) {
        return sdkDevice.device_getRTCDateTime(response);
    }

    /**
     * date is passed without a copy or length check.
     */
    public int device_setRTCDateTime(byte[] date) {
        return sdkDevice.device_setRTCDateTime(date);
    }

    /**
     * The percentage comes back in the caller's StringBuilder; the int is the status.
     */
    public int device_getBatteryPercentage(StringBuilder percentage) {
        return sdkDevice.device_getBatteryPercentage(percentage);
    }

    /**
     * The caller's status struct is filled by reference.
     */
    public int icc_getICCReaderStatus(ICCReaderStatusStruct iccReaderStatusStruct) {
        return sdkDevice.icc_getICCReaderStatus(iccReaderStatusStruct);
    }

    /**
     * ICC calls all act on the one shared device, so power state is common to every instance.
     */
    public int icc_powerOnICC(ResDataStruct resDataStruct) {
        return sdkDevice.icc_powerOnICC(resDataStruct);
    }

    /**
     * Takes no arguments; only the status code comes back.
     */
    public int icc_passthroughOnICC() {
        return sdkDevice.icc_passthroughOnICC();
    }

    /**
     * Counterpart of icc_passthroughOnICC on the same device.
     */
    public int icc_passthroughOffICC() {
        return sdkDevice.icc_passthroughOffICC();
    }

    /**
     * Any data returned comes through resDataStruct.
     */
    public int icc_powerOffICC(ResDataStruct resDataStruct) {
        return sdkDevice.icc_powerOffICC(resDataStruct);
    }

    /**
     * APDUToSend is passed without a copy; the reply goes into resDataStruct.
     */
    public int icc_exchangeAPDU(byte[] APDUToSend, ResDataStruct resDataStruct) {
        return sdkDevice.icc_exchangeAPDU(APDUToSend, resDataStruct);
    }

    /**
     * The kernel version goes into the caller's StringBuilder.
     */
    public int emv_getEMVKernelVersion(StringBuilder version) {
        return sdkDevice.emv_getEMVKernelVersion(version);
    }

    /**
     * The check value arrives through resDataStruct.
     */
    public int emv_getEMVKernelCheckValue(ResDataStruct resDataStruct) {
        return sdkDevice.emv_getEMVKernelCheckValue(resDataStruct);
    }

    /**
     * Same output pattern as emv_getEMVKernelCheckValue.
     */
    public int emv_getEMVConfigurationCheckValue(ResDataStruct resDataStruct) {
        return sdkDevice.emv_getEMVConfigurationCheckValue(resDataStruct);
    }

    /**
     * Static setter on the shared device. The setting is seen through every instance of this
     * class.
     */
    public static void emv_allowFallback(boolean enable) {
        sdkDevice.emv_allowFallback(enable);
    }

    /**
     * aid is forwarded as a string; this layer does not parse it.
     */
    public int emv_retrieveApplicationData(String aid, ResDataStruct resDataStruct) {
        return sdkDevice.emv_retrieveApplicationData(aid, resDataStruct);
    }

    /**
     * The removal result and any data come from the device.
     */
    public int emv_removeApplicationData(String aid, ResDataStruct resDataStruct) {
        return sdkDevice.emv_removeApplicationData(aid, resDataStruct);
    }

    /**
     * TLV is a String while AID is a byte array; each is forwarded with its own type.
     */
    public int emv_setApplicationData(String TLV, byte[] AID, ResDataStruct resDataStruct) {
        return sdkDevice.emv_setApplicationData(TLV, AID, resDataStruct);
    }

    /**
     * Terminal data comes back in resDataStruct.
     */
    public int emv_retrieveTerminalData(ResDataStruct resDataStruct) {
        return sdkDevice.emv_retrieveTerminalData(resDataStruct);
    }

    /**
     * Removes on the shared device, affecting every instance.
     */
    public int emv_removeTerminalData(ResDataStruct resDataStruct) {
        return sdkDevice.emv_removeTerminalData(resDataStruct);
    }

    /**
     * TLV bytes are passed by reference.
     */
    public int emv_setTerminalData(byte[] TLV, ResDataStruct resDataStruct) {
        return sdkDevice.emv_setTerminalData(TLV, resDataStruct);
    }

    /**
     * The AID list comes back through resDataStruct.
     */
    public int emv_retrieveAidList(ResDataStruct resDataStruct) {
        return sdkDevice.emv_retrieveAidList(resDataStruct);
    }

    /**
     * The capk array identifies what is asked for; results return in resDataStruct.
     */
    public int emv_retrieveCAPK(byte[] capk, ResDataStruct resDataStruct) {
        return sdkDevice.emv_retrieveCAPK(capk, resDataStruct);
    }

    /**
     * Same argument pattern as emv_retrieveCAPK.
     */
    public int emv_removeCAPK(byte[] capk, ResDataStruct resDataStruct) {
        return sdkDevice.emv_removeCAPK(capk, resDataStruct);
    }

    /**
     * capk bytes go to the device without a copy.
     */
    public int emv_setCAPK(byte[] capk, ResDataStruct resDataStruct) {
        return sdkDevice.emv_setCAPK(capk, resDataStruct);
    }

    /**
     * Static, like emv_allowFallback: it changes the shared device for all instances.
     */
    public static void emv_setAutoAuthenticateTransaction(boolean auto) {
        sdkDevice.emv_setAutoAuthenticateTransaction(auto);
    }

    /**
     * Reports the value held by the shared device, which any instance or static call may have
     * changed.
     */
    public static boolean emv_getAutoAuthenticateTransaction() {
        return sdkDevice.emv_getAutoAuthenticateTransaction();
    }

    /**
     * Static setter; it affects every instance because they all forward to the same device.
     */
    public static void emv_setAutoCompleteTransaction(boolean auto) {
        sdkDevice.emv_setAutoCompleteTransaction(auto);
    }

    /**
     * Reads back what emv_setAutoCompleteTransaction last set on the shared device.
     */
    public static boolean emv_getAutoCompleteTransaction() {
        return sdkDevice.emv_getAutoCompleteTransaction();
    }

    /**
     * The list is returned through resDataStruct.
     */
    public int emv_retrieveCAPKList(ResDataStruct resDataStruct) {
        return sdkDevice.emv_retrieveCAPKList(resDataStruct);
    }

    /**
     * Any CRL data comes back in resDataStruct.
     */
    public int emv_retrieveCRL(ResDataStruct resDataStruct) {
        return sdkDevice.emv_retrieveCRL(resDataStruct);
    }

    /**
     * crl bytes pass by reference.
     */
    public int emv_removeCRL(byte[] crl, ResDataStruct resDataStruct) {
        return sdkDevice.emv_removeCRL(crl, resDataStruct);
    }

    /**
     * Same pattern as emv_removeCRL.
     */
    public int emv_setCRL(byte[] crl, ResDataStruct resDataStruct) {
        return sdkDevice.emv_setCRL(crl, resDataStruct);
    }

    public int emv_startTransaction(double amount, double amtOther, int sec, int timeout, byte[] tlvData, boolean h) {
        // This calls the device's emv_startTransaction, a different method from the one
        // device_startTransaction uses, though the arguments match.
        return sdkDevice.emv_startTransaction(amount, amtOther, sec, timeout, tlvData, h);
    }

    public int emv_cancelTransaction(ResDataStruct resDataStruct) {
        // Unlike device_cancelTransaction, this overload takes resDataStruct for any returned
        // data.
        return sdkDevice.emv_cancelTransaction(resDataStruct);
    }

    public void emv_setTransactionParameters(double amount, double amtOther, int transactionType, int currencyCode, byte[] requireTags) {
        // Returns nothing, so this layer gives no sign of whether the device accepted the
        // parameters.
        sdkDevice.emv_setTransactionParameters(amount, amtOther, transactionType, currencyCode, requireTags);
    }

    public void emv_lcdControlResponse(byte data, byte font) {
        // data and font are single bytes forwarded unchanged; no result is returned.
        sdkDevice.emv_lcdControlResponse(data, font);
    }

    public int emv_authenticateTransaction(byte[] data) {
        // data passes by reference to the device.
        return sdkDevice.emv_authenticateTransaction(data);
    }

    public int emv_completeTransaction(boolean online, byte[] tag8A, byte[] tag91, byte[] tag71, byte[] tag72) {
        // The four tag arrays and the online flag go through in order; null arrays are not checked
        // here.
        return sdkDevice.emv_completeTransaction(online, tag8A, tag91, tag71, tag72);
    }

    /**
     * The device fills resultCollection, keyed by strings, each entry mapping to byte arrays.
     */
    public int emv_retrieveTransactionResult(byte[] bytes, Map<String, Map<String, byte[]>> resultCollection) {
        return sdkDevice.emv_retrieveTransactionResult(bytes, resultCollection);
    }

    public int emv_setTerminalMajorConfiguration(int config) {
        // config is an int passed without range checks.
        return sdkDevice.emv_setTerminalMajorConfiguration(config);
    }

    public int device_reviewAllSetting(ResDataStruct resDataStruct) {
        // All settings come back through resDataStruct.
        return sdkDevice.device_reviewAllSetting(resDataStruct);
    }

    public int msr_defaultAllSetting() {
        // The status int comes straight from the device.
        return sdkDevice.msr_defaultAllSetting();
    }

    /**
     * Cancels the swipe on the shared device, whichever instance started it.
     */
    public int msr_cancelMSRSwipe() {
        return sdkDevice.msr_cancelMSRSwipe();
    }

    /**
     * The no-argument overload leaves the timeout to the device.
     */
    public int msr_startMSRSwipe() {
        return sdkDevice.msr_startMSRSwipe();
    }

    /**
     * The timeout in seconds is forwarded unchanged, zero and negative values included.
     */
    public int msr_startMSRSwipe(int timeout_InSecond) {
        return sdkDevice.msr_startMSRSwipe(timeout_InSecond);
    }

    /**
     * AIDs is a single String; the device decides how to split it.
     */
    public int ctls_retrieveApplicationData(String AIDs, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_retrieveApplicationData(AIDs, resDataStruct);
    }

    /**
     * data goes to the device unparsed.
     */
    public int ctls_removeApplicationData(String data, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_removeApplicationData(data, resDataStruct);
    }

    /**
     * tlvData passes by reference, not copied.
     */
    public int ctls_setApplicationData(byte[] tlvData, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_setApplicationData(tlvData, resDataStruct);
    }

    /**
     * The group bytes are forwarded as given.
     */
    public int ctls_setConfigurationGroup(byte[] configurationGroup, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_setConfigurationGroup(configurationGroup, resDataStruct);
    }

    /**
     * groupID is an int, unchecked here.
     */
    public int ctls_getConfigurationGroup(int groupID, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_getConfigurationGroup(groupID, resDataStruct);
    }

    /**
     * Every group comes back through the caller's resDataStruct.
     */
    public int ctls_getAllConfigurationGroups(ResDataStruct resDataStruct) {
        return sdkDevice.ctls_getAllConfigurationGroups(resDataStruct);
    }

    /**
     * Only the status code is returned.
     */
    public int ctls_removeConfigurationGroup(int groupID) {
        return sdkDevice.ctls_removeConfigurationGroup(groupID);
    }

    /**
     * Terminal data returns in resDataStruct.
     */
    public int ctls_retrieveTerminalData(ResDataStruct resDataStruct) {
        return sdkDevice.ctls_retrieveTerminalData(resDataStruct);
    }

    /**
     * tlvData passes without a copy.
     */
    public int ctls_setTerminalData(byte[] tlvData, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_setTerminalData(tlvData, resDataStruct);
    }

    /**
     * The list is written into resDataStruct.
     */
    public int ctls_retrieveAidList(ResDataStruct resDataStruct) {
        return sdkDevice.ctls_retrieveAidList(resDataStruct);
    }

    /**
     * tlvData selects the key; results come back in resDataStruct.
     */
    public int ctls_retrieveCAPK(byte[] tlvData, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_retrieveCAPK(tlvData, resDataStruct);
    }

    /**
     * Same argument pattern as ctls_retrieveCAPK.
     */
    public int ctls_removeCAPK(byte[] tlvData, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_removeCAPK(tlvData, resDataStruct);
    }

    /**
     * Key bytes go to the device by reference.
     */
    public int ctls_setCAPK(byte[] tlvData, ResDataStruct resDataStruct) {
        return sdkDevice.ctls_setCAPK(tlvData, resDataStruct);
    }

    /**
     * The key list comes back through resDataStruct.
     */
    public int ctls_retrieveCAPKList(ResDataStruct resDataStruct) {
        return sdkDevice.ctls_retrieveCAPKList(resDataStruct);
    }

    /**
     * Removes on the shared device, so every instance is affected.
     */
    public int ctls_removeAllApplicationData() {
        return sdkDevice.ctls_removeAllApplicationData();
    }

    /**
     * Same scope as ctls_removeAllApplicationData, for keys.
     */
    public int ctls_removeAllCAPK() {
        return sdkDevice.ctls_removeAllCAPK();
    }

    /**
     * Amounts, type, currency and tags pass in order; requireTags is not copied.
     */
    public int ctls_startTransaction(double amount, double otherAmount, int transactionType, int currencyCode, byte[] requireTags) {
        return sdkDevice.ctls_startTransaction(amount, otherAmount, transactionType, currencyCode, requireTags);
    }

    /**
     * Cancels on the shared device regardless of which instance started the transaction.
     */
    public int ctls_cancelTransaction() {
        return sdkDevice.ctls_cancelTransaction();
    }

    public int pin_cancelPINEntry() {
        // Cancels PIN entry on the shared device.
        return sdkDevice.pin_cancelPINEntry();
    }

    public int pin_displayMessageGetEncryptedPIN(byte messageID, byte[] amount, byte min, byte max, byte[] pan, ResDataStruct resDataStruct) {
        // min and max are bytes forwarded unchanged; no check that min does not exceed max is made
        // here.
        return sdkDevice.pin_displayMessageGetEncryptedPIN(messageID, amount, min, max, pan, resDataStruct);
    }

    public int pin_getFunctionKey(ResDataStruct resDataStruct) {
        // The key result comes back through resDataStruct.
        return sdkDevice.pin_getFunctionKey(resDataStruct);
    }

    public int pin_displayMessageGetNumericKey(byte messageID, byte min, byte max, byte[] response, byte[] control, ResDataStruct resDataStruct) {
        // response and control are the caller's arrays, passed by reference.
        return sdkDevice.pin_displayMessageGetNumericKey(messageID, min, max, response, control, resDataStruct);
    }

    public int pin_displayMessageGetAmount(byte messageID, byte currency, byte exponent, byte[] message, byte[] control, ResDataStruct resDataStruct) {
        // currency and exponent pass as single bytes.
        return sdkDevice.pin_displayMessageGetAmount(messageID, currency, exponent, message, control, resDataStruct);
    }

    public int felica_authentication(byte[] data) {
        // data is forwarded without a copy.
        return sdkDevice.felica_authentication(data);
    }

    public int felica_readWithMac(int blockNum, byte[] blockListData, ResDataStruct resDataStruct) {
        // blockNum is an int here but a byte in felica_writeWithMac; each is forwarded with its
        // own type.
        return sdkDevice.felica_readWithMac(blockNum, blockListData, resDataStruct);
    }

    public int felica_writeWithMac(byte blockNum, byte[] blockListData) {
        // Only a status comes back; there is no resDataStruct in this overload.
        return sdkDevice.felica_writeWithMac(blockNum, blockListData);
    }

    public int felica_read(byte[] idm, int blockNum, byte[] serviceCodeList, ResDataStruct resDataStruct) {
        // idm and serviceCodeList pass by reference.
        return sdkDevice.felica_read(idm, blockNum, serviceCodeList, resDataStruct);
    }

    public int felica_write(byte[] idm, int blockNum, byte[] serviceCodeList, byte[] blockListData, ResDataStruct resDataStruct) {
        // All five arguments go through in order.
        return sdkDevice.felica_write(idm, blockNum, serviceCodeList, blockListData, resDataStruct);
    }

    public int felica_poll(byte[] responseData, ResDataStruct resDataStruct) {
        // responseData is the caller's array and receives any bytes by reference.
        return sdkDevice.felica_poll(responseData, resDataStruct);
    }

    public int felica_requestService(byte[] idm, ResDataStruct resDataStruct) {
        // idm passes without a copy.
        return sdkDevice.felica_requestService(idm, resDataStruct);
    }

    public int felica_SendCommand(byte[] commandData, ResDataStruct resDataStruct) {
        // The command bytes go to the device as given.
        return sdkDevice.felica_SendCommand(commandData, resDataStruct);
    }


    public int lcd_clearDisplay() {
        // Clears the display of the shared device.
        return sdkDevice.lcd_clearDisplay();
    }

    public int lcd_createScreen(String screenName, IDTLCDData lcdData) {
        // lcdData is the caller's object, passed by reference.
        return sdkDevice.lcd_createScreen(screenName, lcdData);
    }

    public int lcd_getActiveScreen(IDTLCDData lcdData) {
        // The active screen comes back through lcdData.
        return sdkDevice.lcd_getActiveScreen(lcdData);
    }

    public int lcd_destroyScreen(String screenName) {
        // The screen name is forwarded unchanged.
        return sdkDevice.lcd_destroyScreen(screenName);
    }

    public int lcd_showScreen(String screenName) {
        // Shows the named screen on the shared device.
        return sdkDevice.lcd_showScreen(screenName);
    }

    public int lcd_cloneScreen(String clonedScreenName, String screenName, IDTLCDData lcdData) {
        // Both names and lcdData pass in the given order.
        return sdkDevice.lcd_cloneScreen(clonedScreenName, screenName, lcdData);
    }

    public int lcd_updateLabel(String screenName, String index, String value) {
        // index is a String here, passed as is.
        return sdkDevice.lcd_updateLabel(screenName, index, value);
    }


    /**
     * value bytes pass by reference.
     */
    public int lcd_updateColor(String screenName, String Index, byte[] value) {
        return sdkDevice.lcd_updateColor(screenName, Index, value);
    }


    /**
     * alignment and coordinates are forwarded without range checks.
     */
    public int lcd_updatePosition(String screenName, String Index, byte alignment, int xPosition, int yPosition) {
        return sdkDevice.lcd_updatePosition(screenName, Index, alignment, xPosition, yPosition);
    }

    /**
     * Removes the item on the shared device.
     */
    public int lcd_removeItem(String screenName, String Index) {
        return sdkDevice.lcd_removeItem(screenName, Index);
    }

    /**
     * Only a status code comes back.
     */
    public int lcd_storeScreenInfo() {
        return sdkDevice.lcd_storeScreenInfo();
    }

    /**
     * Mirrors lcd_storeScreenInfo.
     */
    public int lcd_loadScreenInfo() {
        return sdkDevice.lcd_loadScreenInfo();
    }

    public int lcd_clearScreenInfo() {
        // Status code returned unchanged.
        return sdkDevice.lcd_clearScreenInfo();

    }

    /**
     * The list is supplied by the caller and filled by the device. The return value is the status
     * code.
     */
    public int lcd_getAllScreens(List<IDTLCDData> lcdData) {
        return sdkDevice.lcd_getAllScreens(lcdData);
    }

    /**
     * Same pattern as lcd_getAllScreens, restricted to objects of the named screen.
     */
    public int lcd_getAllObjects(String screenName, List<IDTLCDData> lcdObjectData) {
        return sdkDevice.lcd_getAllObjects(screenName, lcdObjectData);
    }

    /**
     * The found screen comes back in lcdData.
     */
    public int lcd_queryScreenbyName(String screenName, IDTLCDData lcdData) {
        return sdkDevice.lcd_queryScreenbyName(screenName, lcdData);
    }

    /**
     * Results are written into the caller's list. A name may match more than one object.
     */
    public int lcd_queryObjectbyName(String screenName, List<IDTLCDData> lcdData) {
        return sdkDevice.lcd_queryObjectbyName(screenName, lcdData);
    }

    /**
     * Same output pattern as lcd_queryScreenbyName, keyed by ID.
     */
    public int lcd_queryScreenbyID(int ID, IDTLCDData lcdData) {
        return sdkDevice.lcd_queryScreenbyID(ID, lcdData);
    }

    /**
     * As lcd_queryObjectbyName, but matching by numeric ID.
     */
    public int lcd_queryObjectbyID(int ID, List<IDTLCDData> lcdData) {
        return sdkDevice.lcd_queryObjectbyID(ID, lcdData);
    }

    public int lcd_linkUIWithTransactionMessageId(byte messageId, String screenName) {
        // messageId and screenName pass unchanged.
        return sdkDevice.lcd_linkUIWithTransactionMessageId(messageId, screenName);
    }

    public int lcd_setBacklight(boolean enabled, byte brightness) {
        // brightness is a byte forwarded without checks.
        return sdkDevice.lcd_setBacklight(enabled, brightness);
    }

    public int lcd_getButtonEvent(IDTLCDData lcdData) {
        // Button event data arrives through lcdData.
        return sdkDevice.lcd_getButtonEvent(lcdData);
    }

    public int lcd_addButton(String screenName, String objectIndex, byte alignment, byte buttonType, int xPosition, int yPosition, String buttonText, IDTLCDData lcdData) {
        // All eight arguments go through in order.
        return sdkDevice.lcd_addButton(screenName, objectIndex, alignment, buttonType, xPosition, yPosition, buttonText, lcdData);
    }

    public int lcd_addEthernet(String screenName, String objectIndex, byte alignment, int xPosition, int yPosition, IDTLCDData lcdData) {
        // Coordinates and alignment pass unchecked.
        return sdkDevice.lcd_addEthernet(screenName, objectIndex, alignment, xPosition, yPosition, lcdData);
    }

    public int lcd_addLED(String screenName, String objectIndex, byte alignment, int xPosition, int yPosition, IDTLCDData lcdData, byte[] status) {
        // status bytes are passed by reference.
        return sdkDevice.lcd_addLED(screenName, objectIndex, alignment, xPosition, yPosition, lcdData, status);
    }

    public int lcd_addText(String screenName, String objectIndex, byte alignment, int xPosition, int yPosition, int fontColor, int backgroundColor, byte fontSize, byte[] orientation, String text, IDTLCDData lcdData) {
        // Colours, font size and orientation pass unchanged.
        return sdkDevice.lcd_addText(screenName, objectIndex, alignment, xPosition, yPosition, fontColor, backgroundColor, fontSize, orientation, text, lcdData);
    }

    public int lcd_addImage(String screenName, String objectIndex, byte alignment, int xPosition, int yPosition, String imageName, IDTLCDData lcdData) {
        // imageName is forwarded as given.
        return sdkDevice.lcd_addImage(screenName, objectIndex, alignment, xPosition, yPosition, imageName, lcdData);
    }

    public int lcd_addVideo(String screenName, String objectIndex, byte alignment, int xPosition, int yPosition, String videoFilePath, IDTLCDData lcdData) {
        // The video path is forwarded as is.
        return sdkDevice.lcd_addVideo(screenName, objectIndex, alignment, xPosition, yPosition, videoFilePath, lcdData);
    }

    public int lcd_addExtVideo(String screenName, String objectIndex, byte alignment, int xPosition, int yPosition, byte width, byte height, String videoFilePath, IDTLCDData lcdData) {
        // width and height are bytes, forwarded unchanged.
        return sdkDevice.lcd_addExtVideo(screenName, objectIndex, alignment, xPosition, yPosition, width, height, videoFilePath, lcdData);
    }

    public String createFastEMVData(IDTEMVData emvData) {

        // Returns the device's string built from emvData.
        return sdkDevice.createFastEMVData(emvData);
    }

    public int forwardTransaction(WorldpayListener worldpayListener, String Path, String pubKey, boolean TestingFlag) {
        // The flag stays true for the whole gateway call and is cleared after it returns normally.
        WorldPay.inTransaction = true;
        // Path, pubKey and TestingFlag go to the static gateway method.
        int ret = WorldpayGateway.forwardTransaction(Path, pubKey, TestingFlag);
        WorldPay.inTransaction = false;
        return ret;
    }


}
