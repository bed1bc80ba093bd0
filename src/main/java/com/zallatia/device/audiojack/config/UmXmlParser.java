/*
 * parseFile opens the file and hands the stream to parse, which builds a DOM, collects every
 * ReaderConfig as a template and then searches the Phone elements for the caller's manufacturer
 * and model. readConfig turns one ReaderConfig into a StructConfigParameters, starting from that
 * class's defaults and overriding only the elements present, with intOf reading each number.
 * Failures are reported in the result's error field rather than thrown, and the stream is closed
 * on every path.
 */
package com.zallatia.device.audiojack.config;

import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the audio-jack configuration file:
 * <pre>
 * &lt;AudioConfigs version="4.0"&gt;
 *   &lt;Phone manufacture="samsung" model="SM-X"&gt;  (either attribute may be "*": any)
 *     &lt;ReaderConfig model="profile name"&gt;
 *       &lt;baud&gt;9600&lt;/baud&gt; &lt;input_frq&gt;48000&lt;/input_frq&gt; ... (the elements
 *       StructConfigParameters.toXMLString writes; a missing one keeps its default)
 *       &lt;support device="DEVICE_VP3300_AJ"&gt;SUPPORTED&lt;/support&gt;
 *     &lt;/ReaderConfig&gt;
 *   &lt;/Phone&gt;
 *   &lt;ReaderConfig model="..."&gt;...&lt;/ReaderConfig&gt;  (a template for no phone in particular)
 * &lt;/AudioConfigs&gt;
 * </pre>
 * Every ReaderConfig in the file, in file order, is a template. The phone's config is the first
 * ReaderConfig of the first Phone that matches the manufacturer and model (case ignored).
 */
public class UmXmlParser {
    private final static String TAG = "SDK::UmXmlParser";

    /**
     * A missing file gives fileExists false and null templates. A broken file gives fileExists
     * true, null templates and an error. A good file gives a non-null template list, which is
     * empty when the file has no ReaderConfig.
     */
    public static class UMXmlParseResult {
        /** false when the file could not be opened */
        public boolean fileExists;
        /** every ReaderConfig of the file; null when the file could not be read or parsed */
        public List<StructConfigParameters> templates;
        /** the config of the matching Phone, or null */
        public StructConfigParameters phoneConfig;
        /** the root element's version attribute, or null */
        public String version;
        /** why parsing failed, or null */
        public String error;
    }

    /**
     * The verbose flag only adds one info line after a good parse; it does not change the result.
     */
    public static UMXmlParseResult parseFile(String path, String manufacturer, String model, boolean verbose) {
        InputStream in;
        // FileNotFoundException is an IOException, so a missing or unreadable path lands in the
        // catch below.
        try {
            in = new FileInputStream(new File(path));
        } catch (IOException e) {
            // No stream was opened, so parse is never reached and templates stays null.
            UMXmlParseResult res = new UMXmlParseResult();
            res.fileExists = false;
            res.error = "cannot open " + path;
            UMLog.w(TAG, res.error);
            return res;
        }
        return parse(in, manufacturer, model, verbose);
    }

    /** Parses the stream and closes it; fileExists is true. */
    static UMXmlParseResult parse(InputStream in, String manufacturer, String model, boolean verbose) {
        UMXmlParseResult res = new UMXmlParseResult();
        res.fileExists = true;
        try {
            // The default factory is not namespace-aware; parse reads the whole stream into a DOM
            // before any element is looked up.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            // getAttribute returns no null for a missing attribute, so hasAttribute is what keeps
            // version null in that case.
            res.version = root.hasAttribute("version") ? root.getAttribute("version") : null;

            List<StructConfigParameters> templates = new ArrayList<StructConfigParameters>();
            // getElementsByTagName searches all descendants in document order, so the configs
            // inside Phones are templates too: one top-level config plus two Phones with one
            // config each gives three templates.
            NodeList configs = root.getElementsByTagName("ReaderConfig");
            for (int i = 0; i < configs.getLength(); i++) {
                templates.add(readConfig((Element) configs.item(i)));
            }

            // Unless both names are given, no phone is searched and phoneConfig stays null; the
            // templates are still returned.
            if (manufacturer != null && model != null) {
                NodeList phones = root.getElementsByTagName("Phone");
                // The loop stops at the first Phone that yields a config; a matching Phone with no
                // ReaderConfig is passed over and the search goes on.
                for (int i = 0; i < phones.getLength() && res.phoneConfig == null; i++) {
                    Element phone = (Element) phones.item(i);
                    if (matches(phone.getAttribute("manufacture"), manufacturer)
                            && matches(phone.getAttribute("model"), model)) {
                        // This is also a descendant search; only the first config under the Phone
                        // becomes phoneConfig, and any later ones are templates only.
                        NodeList own = phone.getElementsByTagName("ReaderConfig");
                        if (own.getLength() > 0) {
                            res.phoneConfig = readConfig((Element) own.item(0));
                        }
                    }
                }
            }
            res.templates = templates;
            if (verbose) {
                UMLog.i(TAG, "parsed version " + res.version + ": " + templates.size() + " configs, phone "
                        + manufacturer + "/" + model + (res.phoneConfig != null ? " found" : " not found"));
            }
        } catch (Exception e) {
            // a broken file: bad XML, a bad number, or an unknown reader or status name
            res.templates = null;
            // Clears the phone config too, since it may have been read before a later failure, so
            // a failed parse never returns part of a result.
            res.phoneConfig = null;
            res.error = "cannot parse: " + e;
            UMLog.w(TAG, res.error);
        } finally {
            try {
                // Runs on success and failure alike; a close failure is ignored because the result
                // is already built.
                in.close();
            } catch (IOException e) {
            }
        }
        return res;
    }

    private static boolean matches(String pattern, String value) {
        // "*" matches anything; otherwise case is ignored, so a file attribute of "Samsung"
        // matches the caller's "samsung".
        return "*".equals(pattern) || pattern.equalsIgnoreCase(value);
    }

    private static StructConfigParameters readConfig(Element e) {
        // The new instance supplies the defaults, so baud stays 9600 and both frequencies 48000
        // unless their elements are present.
        StructConfigParameters c = new StructConfigParameters();
        if (e.hasAttribute("model")) {
            c.setModelNumber(e.getAttribute("model"));
        }
        c.setBaudRate(intOf(e, "baud", c.getBaudRate()));
        c.setFrequenceInput(intOf(e, "input_frq", c.getFrequenceInput()));
        c.setFrequenceOutput(intOf(e, "output_frq", c.getFrequenceOutput()));
        c.setRecordBufferSize(intOf(e, "rec_buff_size", c.getRecordBufferSize()));
        c.setRecordReadBufferSize(intOf(e, "rec_read_buffer_size", c.getRecordReadBufferSize()));
        // The short and byte fields are parsed as int and then cast, which keeps only the low
        // bits: shuttle_channel 200 becomes -56.
        c.setVolumeLevelAdjust((short) intOf(e, "volume_adjust", c.getVolumeLevelAdjust()));
        c.setDirectionOutputWave((short) intOf(e, "dir_output_wave", c.getDirectionOutputWave()));
        c.setUseVoiceRecognition((short) intOf(e, "use_voice_recognition", c.getUseVoiceRecognition()));
        c.setShuttleChannel((byte) intOf(e, "shuttle_channel", c.getShuttleChannel()));
        c.setPowerupWhenSwipe((short) intOf(e, "powerup_when_swipe", c.getPowerupWhenSwipe()));
        c.setPowerupLastBeforeCMD((short) intOf(e, "powerup_last_before_cmd", c.getPowerupLastBeforeCMD()));
        c.setForceHeadsetPlug((short) intOf(e, "force_headset", c.getForceHeadsetPlug()));
        c.setReverseAudioEvents((short) intOf(e, "reverse_audio_events", c.getReverseAudioEvents()));
        Map<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus> statuses =
                new HashMap<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus>();
        // Unlike intOf, this finds support elements at any depth. The device and status names are
        // trimmed and must match enum constants exactly, or valueOf throws and the whole parse
        // fails.
        NodeList support = e.getElementsByTagName("support");
        for (int i = 0; i < support.getLength(); i++) {
            Element s = (Element) support.item(i);
            // A device listed twice keeps its later status, because put replaces the earlier one.
            statuses.put(ReaderInfo.DEVICE_TYPE.valueOf(s.getAttribute("device").trim()),
                    ReaderInfo.SupportStatus.valueOf(s.getTextContent().trim()));
        }
        // setSupportStatuses copies the map, so this local map is not kept by the profile.
        c.setSupportStatuses(statuses);
        return c;
    }

    // the number in the first child element of that name, or def when there is none
    private static int intOf(Element parent, String name, int def) {
        // Only direct children are checked, so a nested element with the same name is ignored, and
        // the first match wins; for example, <baud> 19200 </baud> trims to 19200.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                // Text that is not a number throws NumberFormatException, which parse turns into
                // its error result.
                return Integer.parseInt(n.getTextContent().trim());
            }
        }
        return def;
    }
}
