/*
 * Runs the demo activity against the simulated reader attached as a USB device, and checks what
 * its status view and language dialog show. start attaches the reader before the activity is built
 * and set up, so the demo finds it at launch. Tests then press the EMV start button, answer the
 * commands the reader records with V2 frames, and read the results from the status text. fragment
 * and findList locate the demo fragment and the dialog's list, and DemoStart uses them too.
 */
package com.zallatia.device.sdkdemo;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class UnifiedSDK_DemoTest {

    // language menu: mode 8, timeout 30 s, two entries (id, 0, language code, 0): English and French
    static final byte[] LANGUAGE_MENU =
            SimulatedReader.bytes("080000" + "1E00" + "00000000" + "0800" + "01004E00" + "02005200");
    // the transaction's result: card status, then the tags
    static final byte[] EMV_RESULT = SimulatedReader.bytes("00" + "9F0206000000000100" + "9F0306000000000000" + "9C0100"
            + "9A03250101" + "9F2103120000" + "5F2A020840" + "9F1A020840" + "95050000008000" + "9F270140"
            + "9F26081122334455667788" + "9F3602001A" + "82021980" + "8407A0000000031010");

    /** The reader's language menu during an EMV transaction, answered from the demo's dialog. */
    @Test
    public void languageMenuPickGoesToReaderAndTransactionCompletes() {
        // The start gets status 0x63 with no data and the language choice gets no answer, so the
        // test sends the reader's frames itself.
        SimulatedReader reader = new SimulatedReader().answer("6010", 0x63, null).noAnswer("6101");
        ActivityController<UnifiedSDK_Demo> controller = start(reader);
        UnifiedSDK_Demo activity = controller.get();
        UnifiedSDK_Demo.SdkDemoFragment fragment = fragment(activity);
        TextView status = activity.findViewById(R.id.txt_status);
        waitFor(() -> status.getText().toString().contains("Reader connected"));

        activity.findViewById(R.id.btn_start_emv).performClick();
        waitFor(() -> reader.lastReceived("6010") != null);
        reader.sendV2(0x61, 0x01, LANGUAGE_MENU);
        waitFor(() -> fragment.dlgLanguageMenu != null && fragment.dlgLanguageMenu.isShowing());
        Dialog dialog = fragment.dlgLanguageMenu;
        ListView list = findList(dialog.getWindow().getDecorView());
        // Entries are shown numbered from 1, in the menu's order.
        assertEquals("1. English", list.getAdapter().getItem(0));
        assertEquals("2. French", list.getAdapter().getItem(1));

        // Picks the second entry.
        list.performItemClick(null, 1, 1);
        waitFor(() -> reader.lastReceived("6101") != null);
        // The reply starts with the menu's mode, 8, and ends with the picked entry's id, 2.
        assertArrayEquals(new byte[] { 8, 1, 0, 2 }, reader.lastReceived("6101").data);
        assertFalse(dialog.isShowing());
        // Picking an entry closes the dialog and clears the field.
        assertNull(fragment.dlgLanguageMenu);

        reader.sendV2(0x60, 0x00, EMV_RESULT);
        waitFor(() -> status.getText().toString().contains("EMV result"));
        // Each tag of the result is shown on its own line, tag then hex value.
        assertTrue(status.getText().toString().contains("9F26: 1122334455667788\n"));
        assertTrue(status.getText().toString().contains("84: A0000000031010\n"));
        // After a successful result no start line is shown.
        assertFalse(status.getText().toString().contains("EMV start"));
        controller.pause().stop().destroy();
    }

    /** The reader refuses the start; the demo shows its code. */
    @Test
    public void refusedStartShowsTheCode() {
        // The reader refuses the start with status 0x0A.
        ActivityController<UnifiedSDK_Demo> controller = start(new SimulatedReader().answer("6010", 0x0A, null));
        TextView status = controller.get().findViewById(R.id.txt_status);
        waitFor(() -> status.getText().toString().contains("Reader connected"));
        controller.get().findViewById(R.id.btn_start_emv).performClick();
        // The reader's 0x0A shows as the low byte of the code 0xee0a.
        waitFor(() -> status.getText().toString().contains("EMV start: 0xee0a\n"));
        controller.pause().stop().destroy();
    }

    /** Starts the demo with the reader plugged in as a VP3300 on USB. */
    static ActivityController<UnifiedSDK_Demo> start(SimulatedReader reader) {
        // Attached before the activity is built, so the reader is present when the demo starts.
        UsbLink.attach(reader, 0x3530, true, true);
        return Robolectric.buildActivity(UnifiedSDK_Demo.class).setup();
    }

    static UnifiedSDK_Demo.SdkDemoFragment fragment(UnifiedSDK_Demo activity) {
        // The demo's fragment fills the activity's content view.
        return (UnifiedSDK_Demo.SdkDemoFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Depth-first search for the first ListView under v; returns null when there is none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
