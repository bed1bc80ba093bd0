/*
 * The SDK calls these methods to push card data, display prompts, EMV results, connection changes,
 * audio-jack auto-config progress and raw traffic to the application. An implementation must
 * provide every method, so events it does not use still need empty bodies. The two lcdDisplay
 * overloads differ only in the added language code and message ID.
 */
package com.zallatia.device;

/**
 * The callbacks through which the SDK reports to the application.
 */
public interface OnReceiverListener {
	void swipeMSRData(IDTMSRData card);

	void lcdDisplay(int mode, String[] lines, int timeout);

	void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId);

	void ctlsEvent(byte event, byte scheme, byte data);

	void emvTransactionData(IDTEMVData emvData);

	void deviceConnected();

	void deviceDisconnected();

	void timeout(int errorCode);

	void autoConfigCompleted(StructConfigParameters profile);

	void autoConfigProgress(int progressValue);

	void msgRKICompleted(String message);

	void ICCNotifyInfo(byte[] dataNotify, String strMessage);

	void msgBatteryLow();

	void LoadXMLConfigFailureInfo(int index, String strMessage);

	void msgToConnectDevice();

	void msgAudioVolumeAjustFailed();

	void dataInOutMonitor(byte[] data, boolean isIncoming);
}
