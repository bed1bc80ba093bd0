/*
 * Hosts a single fragment that owns the reader object, sends the SDK's callbacks to a status text,
 * and answers the reader's language prompt. A button starts a fixed-amount EMV transaction on a
 * worker thread. Status, results and timeouts come back through the listener methods and are
 * appended via show. The language path runs lcdDisplay, then ShowLanguageMenu, then
 * LanguagePickListener, which replies to the reader and clears dlgLanguageMenu.
 */
package com.zallatia.device.sdkdemo;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;

import java.util.Map;

/**
 * The demo app's start: one screen that connects to a USB reader, starts an EMV transaction and
 * answers the reader's language menu.
 */
public class UnifiedSDK_Demo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new SdkDemoFragment()).commit();
        }
    }

    /**
     * Its callbacks come on the SDK's threads and go to the screen on the UI thread. It declares no
     * anonymous classes: ShowLanguageMenu is a class of its own.
     */
    public static class SdkDemoFragment extends Fragment implements OnReceiverListener {
        /** The reader's language menu (lcdDisplay mode 8). */
        static final int LCD_MODE_LANGUAGE_MENU = 8;

        /**
         * These two package-private fields are read and written by ShowLanguageMenu and
         * LanguagePickListener.
         */
        IDT_Device device;
        Dialog dlgLanguageMenu;
        private TextView txtStatus;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_sdk_demo, container, false);
            txtStatus = (TextView) view.findViewById(R.id.txt_status);
            view.findViewById(R.id.btn_start_emv).setOnClickListener(v -> startTransaction());
            // The null check keeps one device and one registration per fragment instance even when
            // its view is rebuilt.
            if (device == null) {
                device = new IDT_Device(this, getActivity());
                device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
                device.registerListen();
            }
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with registerListen in onCreateView; the guard covers a fragment destroyed
            // before any view was made.
            if (device != null) {
                device.unregisterListen();
            }
        }

        private void startTransaction() {
            show("EMV transaction started");
            // it waits for the reader's answer, so not on the UI thread
            new Thread(() -> {
                int ret = device.emv_startTransaction(1.00, 0.00, 0, 30, null, false);
                // 0xEE63: the reader's status 0x63, the transaction goes on
                if (ret != 0 && ret != 0xEE63) {
                    show("EMV start: 0x" + Integer.toHexString(ret));
                }
            }).start();
        }

        private void show(String text) {
            // getActivity is null once the fragment is detached, and then the message is dropped
            // instead of being posted.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> txtStatus.append(text + "\n"));
            }
        }

        public void deviceConnected() {
            show("Reader connected");
        }

        public void deviceDisconnected() {
            show("Reader disconnected");
        }

        public void lcdDisplay(int mode, String[] lines, int timeout) {
            show(TextUtils.join("\n", lines));
            // Every prompt is logged; only mode 8 also opens the pick dialog, and only while an
            // Activity is attached.
            if (mode == LCD_MODE_LANGUAGE_MENU && getActivity() != null) {
                getActivity().runOnUiThread(new ShowLanguageMenu(this, lines));
            }
        }

        /**
         * This overload is left empty, so prompts with a language code and message id show nothing
         * here.
         */
        public void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId) {
        }

        public void emvTransactionData(IDTEMVData emvData) {
            StringBuilder s = new StringBuilder("EMV result: " + emvData.result);
            // unencryptedTags may be null, and then only the result line is shown; otherwise each
            // entry becomes a line of key and hex value.
            if (emvData.unencryptedTags != null) {
                for (Map.Entry<String, byte[]> tag : emvData.unencryptedTags.entrySet()) {
                    s.append('\n').append(tag.getKey()).append(": ").append(Common.bytesToHex(tag.getValue()));
                }
            }
            show(s.toString());
        }

        public void timeout(int errorCode) {
            show("Timeout: 0x" + Integer.toHexString(errorCode));
        }

        /**
         * The remaining listener methods are required by OnReceiverListener and ignore their
         * events.
         */
        public void swipeMSRData(IDTMSRData card) {
        }

        public void ctlsEvent(byte event, byte scheme, byte data) {
        }

        public void autoConfigCompleted(StructConfigParameters profile) {
        }

        public void autoConfigProgress(int progressValue) {
        }

        public void msgRKICompleted(String message) {
        }

        public void ICCNotifyInfo(byte[] dataNotify, String strMessage) {
        }

        public void msgBatteryLow() {
        }

        public void LoadXMLConfigFailureInfo(int index, String strMessage) {
        }

        public void msgToConnectDevice() {
        }

        public void msgAudioVolumeAjustFailed() {
        }

        public void dataInOutMonitor(byte[] data, boolean isIncoming) {
        }
    }
}
