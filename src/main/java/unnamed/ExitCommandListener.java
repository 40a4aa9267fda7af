/*
 * Handles two commands. Exit asks the MIDlet to quit. Upgrade first asks the platform to open a
 * download page tagged with the device setting from LayoutManager, then quits. Any exception from
 * building or opening that request is swallowed so the exit still happens.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ExitCommandListener implements CommandListener {

  private final Command exitCommand;
  private final Command upgradeCommand;

  ExitCommandListener(MainCanvas mc, Command exitCommand, Command upgradeCommand) {
    this.exitCommand = exitCommand;
    this.upgradeCommand = upgradeCommand;
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
    if (paramCommand == this.exitCommand) {
      AppMIDlet.getInstance().requestExit();
    } else if (paramCommand == this.upgradeCommand) {
      try {
        AppMIDlet.getInstance().platformRequest(HandlerUI.QueryTheUrl("http://get.messenger.example/index.php?&v=0.94&reason=oom&dev=" +
            LayoutManager.getInstance().getSetting("device")));
      } catch (Exception localException) {
      }
      AppMIDlet.getInstance().requestExit();
    }
  }
}
