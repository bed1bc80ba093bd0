/*
 * Static helpers that query a VP3300 reader and the SDK's global IDT_Device flags; the EMV and
 * contactless checks both derive from whether a chip card sits in the slot, so they always
 * disagree.
 */
package com.ralridex.tbd.lib;

import com.zallatia.device.ICCReaderStatusStruct;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_VP3300;

public class IDTechManager {

    public static boolean isCardSeated(IDT_VP3300 idTech) {

        // Zero from the status call means success; any other result is read as no card seated.
        ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
        int result = idTech.icc_getICCReaderStatus(iccStatus);
        if (result != 0) { return false; } else { return iccStatus.cardSeated; }

    }
    public static boolean willStartEMVTransaction(IDT_VP3300 idTech) {
        return isCardSeated(idTech);
    }
    public static boolean willStartCTLSTransaction(IDT_VP3300 idTech) {
        return !isCardSeated(idTech);
    }

    public static boolean isIDTechSDKReady() {
        if (IDT_Device.readyForCardSwipe && IDT_Device.isCommandRunning) { return true; } else { return false; }
    }

    // Sets the SDK's maximum loop count; non-positive values fall back to 1.
    public static void setLoopNumForAction(int maxLoopNum) {
        IDT_Device.maxLoopNum = maxLoopNum > 0 ? maxLoopNum : 1;
    }
}
