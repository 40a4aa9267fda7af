/*
 * Drives the app into its out-of-memory handling and waits for the screen titled Out of memory. It
 * then finds that screen's Upgrade command and fires it through the screen's own listener. The
 * test passes when the download page is opened and no controller instance remains.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Job 32: the out-of-memory exit screen. */
public class OutOfMemoryTest {
	/**
	 * Invokes a no-argument method declared on Displayable by reflection, and setAccessible lets
	 * it reach the method even if it is not public.
	 */
	static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}

	@Test
	public void showsExitAndUpgradeAndUpgradeOpensTheDownloadPageAndExits() throws Exception {
		start();
		ctl().getCanvas().handleOutOfMemory();
		final Display display = Display.getDisplay(AppMIDlet.getInstance());
		// The screen appears asynchronously, so the title is polled rather than read straight
		// after handleOutOfMemory.
		waitFor("the out-of-memory screen", new Condition() {
			public boolean holds() {
				return "Out of memory".equals(display.getCurrent().getTitle());
			}
		});
		Displayable form = display.getCurrent();
		Vector commands = (Vector) call(form, "getCommands");
		assertEquals(2, commands.size());
		Command upgrade = (Command) commands.elementAt(0);
		// The test does not rely on the order of the two commands, so it takes the second one when
		// the first is not Upgrade.
		if (!"Upgrade".equals(upgrade.getLabel())) upgrade = (Command) commands.elementAt(1);
		assertEquals("Upgrade", upgrade.getLabel());
		((CommandListener) call(form, "getCommandListener")).commandAction(upgrade, form);
		waitForOpened("http://get.messenger.example/index.php?&v=0.94&reason=oom&dev=generic");
		assertFalse("the app has exited", MessengerController.isInstanceCreated());
	}
}
