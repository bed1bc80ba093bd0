/*
 * Runs the demo activity under Robolectric with the simulated reader on USB and prints the screen
 * at each step. It walks an EMV start, the reader's language menu and the transaction's result.
 * Reader frames are sent by hand after each command the reader records, and waitFor pumps the main
 * looper so the demo's UI updates show. It reuses the start, fragment and findList helpers and the
 * LANGUAGE_MENU and EMV_RESULT data from UnifiedSDK_DemoTest.
 */
package com.zallatia.device.sdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the program: UnifiedSDK_Demo under Robolectric, with the simulated reader (a VP3300 on
 * USB) plugged in, and prints what the screen shows as the user starts an EMV transaction and
 * answers the reader's language menu. Not a test (surefire's default patterns leave it out):
 * mvn -B -q test -Dtest=DemoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class DemoStart {

    @Test
    public void start() {
        // The start is answered with status 0x63 and no data, and the language choice is never
        // answered, so the rest comes from the frames sent below.
        SimulatedReader reader = new SimulatedReader().answer("6010", 0x63, null).noAnswer("6101");
        ActivityController<UnifiedSDK_Demo> controller = UnifiedSDK_DemoTest.start(reader);
        UnifiedSDK_Demo activity = controller.get();
        UnifiedSDK_Demo.SdkDemoFragment fragment = UnifiedSDK_DemoTest.fragment(activity);
        // The waits return false on timeout and the run goes on regardless, except for the menu.
        waitFor(() -> fragment.device.device_isConnected());
        print("started", activity, null);

        activity.findViewById(R.id.btn_start_emv).performClick();
        waitFor(() -> reader.lastReceived("6010") != null);
        // the reader asks for the language
        reader.sendV2(0x61, 0x01, UnifiedSDK_DemoTest.LANGUAGE_MENU);
        boolean menuShown = waitFor(() -> fragment.dlgLanguageMenu != null && fragment.dlgLanguageMenu.isShowing());
        Dialog menu = fragment.dlgLanguageMenu;
        print("button pressed, the reader's menu", activity, menu);
        // Without the menu the item click below cannot be made, so the activity is torn down and
        // the run ends.
        if (!menuShown) {
            System.out.println("(the reader's menu did not show within 10 s)");
            controller.pause().stop().destroy();
            return;
        }

        ListView list = UnifiedSDK_DemoTest.findList(menu.getWindow().getDecorView());
        // Picks the first entry.
        list.performItemClick(null, 0, 0);
        waitFor(() -> reader.lastReceived("6101") != null);
        // the reader's answer: the transaction's data
        reader.sendV2(0x60, 0x00, UnifiedSDK_DemoTest.EMV_RESULT);
        waitFor(() -> text(activity).contains("EMV result"));
        print("line 1 picked, transaction done", activity, menu);
        controller.pause().stop().destroy();
    }

    /**
     * Prints the title and every text on screen, plus each list entry while the dialog shows.
     */
    private static void print(String step, Activity activity, Dialog dialog) {
        System.out.println("---- screen (" + step + ") ----");
        System.out.println("[" + activity.getTitle() + "]");
        System.out.println(text(activity).trim());
        if (dialog != null && dialog.isShowing()) {
            ListView list = UnifiedSDK_DemoTest.findList(dialog.getWindow().getDecorView());
            System.out.println("  +-- dialog --");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  | " + list.getAdapter().getItem(i));
            }
        }
    }

    /**
     * Collects the text of every TextView under the content view, depth first, one per line.
     */
    private static String text(Activity activity) {
        StringBuilder s = new StringBuilder();
        texts(activity.findViewById(android.R.id.content), s);
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v instanceof TextView) {
            // Buttons are bracketed so they can be told apart from labels.
            s.append(v instanceof android.widget.Button ? "[ " + ((TextView) v).getText() + " ]" : ((TextView) v).getText())
                    .append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /** Runs the UI thread until the condition holds; false after 10 s. */
    private static boolean waitFor(BooleanSupplier condition) {
        boolean held = Recorder.waitUntil(condition, 10000);
        // Idles even when the wait timed out, so the next print sees the latest UI.
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }
}
