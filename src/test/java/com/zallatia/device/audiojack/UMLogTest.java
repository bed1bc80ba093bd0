/*
 * Checks UMLog's file logging in the app storage directory. An AutoConfig log is written and
 * closed first. A second log opened under another prefix must then hold both info and error lines,
 * even with verbose off. Deleting by that prefix must remove only that log and stop any further
 * writes to it.
 */
package com.zallatia.device.audiojack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.Common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UMLogTest {
	@After
	public void closeLog() {
		// Closes the log after each test so an open file is not carried into the next one.
		UMLog.close();
	}

	@Test
	public void savedLinesGoToAFileInTheAppStorageAndDeleteRemovesOnlyThatPrefix() throws Exception {
		File dir = Common.getDir_externalOrSandbox(RuntimeEnvironment.getApplication());
		UMLog.setEnableVerbose(false);
		UMLog.open(dir, "AutoConfig");
		UMLog.i("AutoConfig", "<ReaderConfig/>");
		UMLog.close();
		UMLog.open(dir, "IDT_Log_Txt_");
		UMLog.i("SDK", "saved while verbose is off");
		UMLog.e("SDK", "an error");

		File[] logs = dir.listFiles((d, name) -> name.startsWith("IDT_Log_Txt_"));
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("I/SDK: saved while verbose is off"));
		assertTrue(text.contains("E/SDK: an error"));

		// deleting the open file also stops saving to it
		assertEquals(1, UMLog.deleteLogs(dir, "IDT_Log_Txt_"));
		// After the delete this line must not create a file with the prefix again, which the next
		// assertion checks.
		UMLog.i("SDK", "not saved");
		assertEquals(0, dir.listFiles((d, name) -> name.startsWith("IDT_Log_Txt_")).length);
		assertEquals(1, dir.listFiles((d, name) -> name.startsWith("AutoConfig")).length);
	}
}
