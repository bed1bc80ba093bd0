/*
 * Detects the reader's single-line "USE CHIP READER" display prompt, reporting the match or any
 * failure through the supplied log callback.
 */
package com.ralridex.tbd.lib;

import java.util.function.Consumer;

public class Shared {

    private final static String SWIPE_MSG_USECHIPREADER = "USE CHIP READER";


    public static boolean handle_lcdDisplay_UseChipReader(String[] theStrings, Consumer<String> log) {
        try {
            if (theStrings == null) { return false; }
            if (theStrings.length != 1) { return false; }
            String maybeUSE_CHIP_READER = theStrings[0];
            // The match is exact and case-sensitive; a null element throws and is caught below,
            // giving false.
            if (!maybeUSE_CHIP_READER.equals(SWIPE_MSG_USECHIPREADER)) { return false; }
            log.accept("lcdDisplay: USE CHIP READER caught... probably a swipe?");
            return true;
        } catch (Exception e) {
            log.accept("lcdDisplay: error: " + e.getMessage());
            return false;
        }
    }

}
