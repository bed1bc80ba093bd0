package com.zallatia.device.sdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        SimulatedReader reader = new SimulatedReader().answer("6010", 0x63, null).noAnswer("6101");
        UsbLink.attach(reader, 0x3530, true, true);
        ActivityController<UnifiedSDK_Demo> controller = Robolectric.buildActivity(UnifiedSDK_Demo.class).setup();
        UnifiedSDK_Demo activity = controller.get();
        UnifiedSDK_Demo.SdkDemoFragment fragment =
                (UnifiedSDK_Demo.SdkDemoFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> fragment.device.device_isConnected());
        print("started", activity, null);

        activity.findViewById(R.id.btn_start_emv).performClick();
        waitFor(() -> reader.lastReceived("6010") != null);
        // the reader asks for the language: mode 8, timeout 30 s, English and French
        reader.sendV2(0x61, 0x01, SimulatedReader.bytes("080000" + "1E00" + "00000000" + "0800" + "01004E00" + "02005200"));
        boolean menuShown = waitFor(() -> fragment.dlgLanguageMenu != null && fragment.dlgLanguageMenu.isShowing());
        Dialog menu = fragment.dlgLanguageMenu;
        print("button pressed, the reader's menu", activity, menu);
        if (!menuShown) {
            System.out.println("(the reader's menu did not show within 10 s)");
            controller.pause().stop().destroy();
            return;
        }

        ListView list = findList(menu.getWindow().getDecorView());
        list.performItemClick(null, 0, 0);
        waitFor(() -> reader.lastReceived("6101") != null);
        // the reader's answer: the transaction's data
        reader.sendV2(0x60, 0x00, SimulatedReader.bytes("00" + "9F0206000000000100" + "9C0100" + "9A03250101"
                + "5F2A020840" + "9F1A020840" + "95050000008000" + "9F270140" + "9F26081122334455667788"
                + "9F3602001A" + "82021980" + "8407A0000000031010" + "9F0306000000000000" + "9F2103120000"));
        waitFor(() -> text(activity).contains("EMV result"));
        print("line 1 picked, transaction done", activity, menu);
        controller.pause().stop().destroy();
    }

    private static void print(String step, Activity activity, Dialog dialog) {
        System.out.println("---- screen (" + step + ") ----");
        System.out.println("[" + activity.getTitle() + "]");
        System.out.println(text(activity).trim());
        if (dialog != null && dialog.isShowing()) {
            ListView list = findList(dialog.getWindow().getDecorView());
            System.out.println("  +-- dialog --");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  | " + list.getAdapter().getItem(i));
            }
        }
    }

    private static String text(Activity activity) {
        StringBuilder s = new StringBuilder();
        texts(activity.findViewById(android.R.id.content), s);
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v instanceof TextView) {
            s.append(v instanceof android.widget.Button ? "[ " + ((TextView) v).getText() + " ]" : ((TextView) v).getText())
                    .append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    private static ListView findList(View v) {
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

    /** Runs the UI thread until the condition holds; false after 10 s. */
    private static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
