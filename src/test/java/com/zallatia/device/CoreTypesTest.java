package com.zallatia.device;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CoreTypesTest {
	@Test
	public void querySupportStatusGivesTheProfilesStatusAndUnsupportedForOthers() {
		StructConfigParameters profile = new StructConfigParameters();
		Map<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus> statuses = new HashMap<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus>();
		statuses.put(ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG, ReaderInfo.SupportStatus.SUPPORTED);
		profile.setSupportStatuses(statuses);

		assertEquals(ReaderInfo.SupportStatus.SUPPORTED, profile.querySupportStatus(ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG));
		assertEquals(ReaderInfo.SupportStatus.UNSUPPORTED, profile.querySupportStatus(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ));
	}

	@Test
	public void aClonedProfileKeepsItsStatusesWhenTheOriginalChanges() {
		StructConfigParameters profile = new StructConfigParameters();
		profile.getSupportStatuses().put(ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG, ReaderInfo.SupportStatus.SUPPORTED);
		StructConfigParameters copy = profile.clone();

		profile.getSupportStatuses().clear();

		assertEquals(ReaderInfo.SupportStatus.SUPPORTED, copy.querySupportStatus(ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG));
	}

	@Test
	public void errorCodeDescriptions() {
		assertEquals("Busy: the last command or card swipe has not finished", ErrorCodeInfo.getErrorCodeDescription(29696));
		assertEquals("Response data not in the expected form", ErrorCodeInfo.getErrorCodeDescription(0xEE60));
		assertEquals("The reader reported status 0x0A", ErrorCodeInfo.getErrorCodeDescription(0xEE0A));
		assertEquals("Unknown response code 12345", ErrorCodeInfo.getErrorCodeDescription(12345));
	}
}
