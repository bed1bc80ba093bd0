/*
 * Tests the audio XML configuration path of an IDT_Device set to UniPay. Each test writes XML to a
 * temporary file, points the device at it and loads it. A proxy listener records every callback
 * name and its arguments in two lists kept in step by index, and the assertions scan those lists.
 * A good load must survive later failed loads, and its phone settings must be the ones a simulated
 * audio reader needs in order to connect.
 */
package com.zallatia.device.audiojack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.sim.AudioLink;
import com.zallatia.sim.SimulatedReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio XML configuration calls on a UniPay, as an application makes them through IDT_Device. */
@RunWith(RobolectricTestRunner.class)
public class AudioConfigJobTest {
    // settings unlike StructConfigParameters' defaults, so a connect only works if they are used;
    // the first phone that matches gives them, not the one after it
    private static final String XML = "<AudioConfigs version='4.2'><Phone manufacture='*' model='" + Build.MODEL + "'>"
            + "<ReaderConfig><baud>4800</baud><input_frq>44100</input_frq><output_frq>44100</output_frq>"
            + "</ReaderConfig></Phone><Phone manufacture='*' model='*'><ReaderConfig><baud>2400</baud>"
            + "</ReaderConfig></Phone></AudioConfigs>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * calls and args are appended together, so args.get(i) holds the arguments of calls.get(i).
     * Copy-on-write lists let the test read them while callbacks append.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private final List<Object[]> args = new CopyOnWriteArrayList<Object[]>();
    private AudioLink link;
    private IDT_Device device;

    @Before
    public void setUp() {
        // Every listener method, whatever its name, is recorded here and returns null.
        OnReceiverListener listener = (OnReceiverListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { OnReceiverListener.class }, (proxy, method, a) -> {
                    calls.add(method.getName());
                    args.add(a);
                    return null;
                });
        device = new IDT_Device(listener, RuntimeEnvironment.getApplication());
        assertTrue(device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY));
    }

    @After
    public void tearDown() {
        if (link != null) {
            link.unplug();
        }
        device.unregisterListen();
        device.release();
    }

    /**
     * Writes the text to a fresh file under the rule's temporary folder and returns its absolute
     * path for config_setXMLFileNameWithPath.
     */
    private String write(String xml) throws IOException {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(xml);
        w.close();
        return f.getAbsolutePath();
    }

    /** The application's file is loaded, its version reported, and device_connect uses its settings. */
    @Test
    public void loadedFileGivesTheProfileTheConnectUses() throws Exception {
        device.config_setXMLFileNameWithPath(write(XML));
        assertTrue(device.config_loadingConfigurationXMLFile(false));
        assertEquals("4.2", device.config_getXMLVersionInfo());

        // Mirrors the Build.MODEL phone entry of XML, 4800 baud and 44100, rather than the
        // catch-all entry's 2400.
        StructConfigParameters readerSide = new StructConfigParameters();
        readerSide.setBaudRate(4800);
        readerSide.setFrequenceInput(44100);
        device.registerListen();
        link = AudioLink.plug(new SimulatedReader(), readerSide);
        // Polls for up to 10 seconds and idles the main looper each round, so that callbacks
        // posted there can run.
        long end = System.currentTimeMillis() + 10000;
        while (!calls.contains("deviceConnected") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(calls.contains("deviceConnected"));
        // The earlier successful load must not have raised a failure callback.
        assertFalse(calls.contains("LoadXMLConfigFailureInfo"));
    }

    /**
     * A missing, broken or other-version file: false, LoadXMLConfigFailureInfo(1/2/3, why), the loaded file kept;
     * a file without this phone: its version taken, no settings, LoadXMLConfigFailureInfo(4, why).
     */
    @Test
    public void badFilesFailWithTheirIndexAndKeepTheLoadedOne() throws IOException {
        device.config_setXMLFileNameWithPath(write(XML));
        assertTrue(device.config_loadingConfigurationXMLFile(false));

        // A path in the temporary folder that was never created, which is the missing-file case.
        device.config_setXMLFileNameWithPath(new File(tmp.getRoot(), "none.xml").getAbsolutePath());
        assertFalse(device.config_loadingConfigurationXMLFile(false));
        // The unclosed elements make this file unparseable.
        device.config_setXMLFileNameWithPath(write("<AudioConfigs version='4.0'><Phone manufacture='*' model='*'>"));
        assertFalse(device.config_loadingConfigurationXMLFile(false));
        // Well-formed, but with version 3.9, which the load rejects.
        device.config_setXMLFileNameWithPath(write("<AudioConfigs version='3.9'/>"));
        assertFalse(device.config_loadingConfigurationXMLFile(false));

        // Joins each failure callback's index with + for a non-null reason or - for a null one, so
        // the three failures above give 1+2+3+.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).equals("LoadXMLConfigFailureInfo")) {
                seen.append(args.get(i)[0]).append(args.get(i)[1] != null ? "+" : "-");
            }
        }
        assertEquals("1+2+3+", seen.toString());
        assertEquals("4.2", device.config_getXMLVersionInfo());

        // A valid 4.0 file whose only phone matches neither manufacturer nor model here, so the
        // load fails yet its version replaces 4.2.
        device.config_setXMLFileNameWithPath(write("<AudioConfigs version='4.0'><Phone manufacture='x' model='y'>"
                + "<ReaderConfig/></Phone></AudioConfigs>"));
        assertFalse(device.config_loadingConfigurationXMLFile(false));
        assertEquals("4.0", device.config_getXMLVersionInfo());
        // lastIndexOf finds the newest failure callback, and its first argument is the index.
        assertEquals(4, args.get(calls.lastIndexOf("LoadXMLConfigFailureInfo"))[0]);
    }
}
