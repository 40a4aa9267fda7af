package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: first start, soft-key calibration, connection test with the language list. */
public class StartTest {
	@Test
	public void firstRunCalibratesSoftKeysAndListsTheLanguages() throws Exception {
		toWelcome("English");
		assertEquals(-6, ctl().getSettings().getLeftKey());
		assertEquals(-7, ctl().getSettings().getRightKey());
		assertEquals(2, ctl().getEventQueue().getFileNames().size());
	}
}
