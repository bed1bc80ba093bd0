/*
 * Unit checks of IDTechCommon's TLV and hex helpers and of Shared's check for the USE CHIP READER
 * prompt, with no device involved.
 */
package com.ralridex.tbd.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralridex.tbd.lib.common.IDTechCommon;
import com.zallatia.sim.SimulatedReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The TLV/hex helpers and the "USE CHIP READER" prompt detection. */
public class SharedTest {

    @Test
    public void tlvHelpersSplitPlainAndMaskedTags() {
        // FF8101 with length 0A wraps the ten bytes that follow, the 5A entry, which is expected
        // under "masked" while 9F02 lands under "tags"; processTLVUnencrypted returns the plain
        // tags alone.
        byte[] tlv = SimulatedReader.bytes("9F0206000000000100" + "FF81010A" + "5A084111110000001111");
        Map<String, Map<String, byte[]>> split = IDTechCommon.processTLV(tlv);
        assertEquals("000000000100", IDTechCommon.bytesToHex(split.get("tags").get("9F02")));
        assertEquals("4111110000001111", IDTechCommon.bytesToHex(split.get("masked").get("5A")));
        assertEquals("000000000100", IDTechCommon.bytesToHex(IDTechCommon.processTLVUnencrypted(tlv).get("9F02")));
    }

    @Test
    public void useChipReaderMatchesOnlyThatSingleLine() {
        List<String> log = new ArrayList<String>();
        // Only one exact upper-case line matches; an extra line, other casing, a null array or a
        // null element are all rejected.
        assertTrue(Shared.handle_lcdDisplay_UseChipReader(new String[] { "USE CHIP READER" }, log::add));
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(new String[] { "USE CHIP READER", "" }, log::add));
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(new String[] { "Use chip reader" }, log::add));
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(null, log::add));
        assertFalse(Shared.handle_lcdDisplay_UseChipReader(new String[] { null }, log::add));
        // Five calls leave only two log entries, the second an error entry, so most rejections
        // write nothing.
        assertEquals(2, log.size());
        assertTrue(log.get(1).startsWith("lcdDisplay: error"));
    }
}
