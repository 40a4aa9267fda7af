package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1 and 2: first start, soft-key calibration, connection test with the language list, language download. */
public class StartTest {
	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	@Test
	public void firstRunCalibratesSoftKeysThenLoadsLanguages() throws Exception {
		waitForPanel(21);
		code(107);
		waitForPanel(22);
		screen().passKeyToParent(-6, 0);
		waitForPanel(23);
		screen().passKeyToParent(-7, 0);
		waitForPanel(7);
		assertEquals(-6, ctl().getSettings().getLeftKey());
		assertEquals(-7, ctl().getSettings().getRightKey());
	}
}
