package com.zallatia.device.audiojack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.config.UniMagConfigHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniMagConfigHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // codes given to LoadXMLConfigFailureInfo
    private final List<Integer> failures = new ArrayList<Integer>();
    private UniMagConfigHelper helper;

    @Before
    public void setUp() {
        OnReceiverListener listener = (OnReceiverListener) Proxy.newProxyInstance(
                OnReceiverListener.class.getClassLoader(), new Class<?>[] {OnReceiverListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("LoadXMLConfigFailureInfo")) {
                            failures.add((Integer) args[0]);
                        }
                        return null;
                    }
                });
        helper = new UniMagConfigHelper(listener, RuntimeEnvironment.getApplication(), 4, 0);
    }

    private String write(String xml) throws IOException {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(xml);
        w.close();
        return f.getAbsolutePath();
    }

    @Test
    public void shippedFileGivesThisPhoneItsSettings() {
        assertTrue(helper.loadingXMLFile(false));
        StructConfigParameters cfg = helper.getConfigParams();
        assertEquals("4.0", helper.getLoadedXmlVersion());
        assertEquals(9600, cfg.getBaudRate());
        assertEquals(48000, cfg.getFrequenceInput());
        assertEquals(ReaderInfo.SupportStatus.SUPPORTED, cfg.querySupportStatus(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void firstMatchingPhoneWinsAndAnUnlistedPhoneLoadsWithoutSettings() throws IOException {
        String model = helper.getModel();
        helper.setPathFileName(write("<AudioConfigs version='4.2'>"
                + "<Phone manufacture='*' model='" + model + "'><ReaderConfig><baud>4800</baud></ReaderConfig></Phone>"
                + "<Phone manufacture='*' model='*'><ReaderConfig><baud>2400</baud></ReaderConfig></Phone>"
                + "</AudioConfigs>"));
        assertTrue(helper.loadingXMLFile(false));
        assertEquals(4800, helper.getConfigParams().getBaudRate());

        helper.setPathFileName(write("<AudioConfigs version='4.0'><Phone manufacture='x' model='y'>"
                + "<ReaderConfig/></Phone></AudioConfigs>"));
        assertTrue(helper.loadingXMLFile(false));
        assertNull(helper.getConfigParams());
        assertEquals("4.0", helper.getLoadedXmlVersion());
        assertEquals(Integer.valueOf(4), failures.get(0));
    }
}
