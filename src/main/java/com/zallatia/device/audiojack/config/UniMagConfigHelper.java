/*
 * Picks the audio settings for the phone it runs on from a configuration file, keyed by the Build
 * manufacturer and model. setPathFileName chooses the file before loadingXMLFile reads it. The
 * parse result then passes three checks in order (opened, parsed, version). Only a result that
 * passes all three replaces the loaded version and settings, which getConfigParams and
 * getLoadedXmlVersion read back. Every failure is logged and reported to the listener with one of
 * the FAIL codes, and the listener may be null.
 */
package com.zallatia.device.audiojack.config;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import java.io.InputStream;

/**
 * Loads this phone's audio settings from the configuration file (see UmXmlParser): the file set by
 * setPathFileName, or the file shipped with the SDK (DEFAULT_CONFIG, a class-path resource) when no
 * path is set. Failures go to the listener's LoadXMLConfigFailureInfo.
 */
public class UniMagConfigHelper {
    private final static String TAG = "SDK::UniMagConfigHelper";

    /** the configuration file shipped with the SDK, next to this class on the class path */
    public static final String DEFAULT_CONFIG = "audio_config.xml";

    // codes given to LoadXMLConfigFailureInfo
    private static final int FAIL_OPEN = 1;
    private static final int FAIL_PARSE = 2;
    private static final int FAIL_VERSION = 3;
    private static final int FAIL_NO_PHONE = 4;

    private final OnReceiverListener listener;
    private final int versionMajor;
    private final int versionMinor;
    /**
     * Null until setPathFileName is given a path; while null, loading reads DEFAULT_CONFIG.
     */
    private String path = null;
    /**
     * This field and loadedXmlVersion keep the values of the last load that passed the version
     * check; a failed load leaves both alone.
     */
    private StructConfigParameters configParams = null;
    private String loadedXmlVersion = null;

    /**
     * A file is taken when its version is versionMajor.x with x at least versionMinor. The context
     * is accepted as callers pass it; the files are read without it.
     */
    public UniMagConfigHelper(OnReceiverListener listener, Context context, int versionMajor, int versionMinor) {
        this.listener = listener;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
    }

    public String getManufacture() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public void setPathFileName(String path) {
        this.path = path;
    }

    /**
     * Reads the file. True when it was read and its version taken, even if this phone is not in
     * it (getConfigParams is then null and the listener is told). On false nothing loaded changes.
     */
    public boolean loadingXMLFile(boolean verbose) {
        UmXmlParser.UMXmlParseResult res;
        if (path != null) {
            res = UmXmlParser.parseFile(path, getManufacture(), getModel(), verbose);
        } else {
            // The name has no leading slash, so it resolves in this class's package. A resource
            // that is not found becomes a result carrying only an error, so it goes through the
            // same checks as a parsed file.
            InputStream in = UniMagConfigHelper.class.getResourceAsStream(DEFAULT_CONFIG);
            if (in == null) {
                res = new UmXmlParser.UMXmlParseResult();
                res.error = "no shipped configuration file";
            } else {
                res = UmXmlParser.parse(in, getManufacture(), getModel(), verbose);
            }
        }
        // The checks run from the most basic failure upward, so each report names the first thing
        // that went wrong. For example, a file that could not be opened never reaches the template
        // or version checks.
        if (!res.fileExists) {
            return fail(FAIL_OPEN, res.error);
        }
        if (res.templates == null) {
            return fail(FAIL_PARSE, res.error);
        }
        if (!versionAccepted(res.version)) {
            return fail(FAIL_VERSION, "configuration file version " + res.version + " not supported, need "
                    + versionMajor + "." + versionMinor + " or later " + versionMajor + ".x");
        }
        loadedXmlVersion = res.version;
        configParams = res.phoneConfig;
        // No entry for this phone is reported but is not a failed load: fail's false is ignored,
        // the version stays recorded and true is returned with null settings.
        if (configParams == null) {
            fail(FAIL_NO_PHONE, "no configuration for " + getManufacture() + " " + getModel());
        }
        if (verbose) {
            UMLog.i(TAG, "loaded configuration file version " + loadedXmlVersion);
        }
        return true;
    }

    /** The settings for this phone from the last file loaded, or null. */
    public StructConfigParameters getConfigParams() {
        return configParams;
    }

    public String getLoadedXmlVersion() {
        return loadedXmlVersion;
    }

    /**
     * Compares only the first two dot-separated numbers. With versionMajor 1 and versionMinor 3,
     * "1.5" and "1.3.9" pass, "1" counts as 1.0 and fails, and "2.0" fails on the major. A
     * non-numeric part such as "1.x" fails through the caught NumberFormatException.
     */
    private boolean versionAccepted(String version) {
        if (version == null) {
            return false;
        }
        String[] parts = version.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
            return major == versionMajor && minor >= versionMinor;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private boolean fail(int code, String message) {
        UMLog.w(TAG, "load configuration: " + message);
        if (listener != null) {
            listener.LoadXMLConfigFailureInfo(code, message);
        }
        return false;
    }
}
