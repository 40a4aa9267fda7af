/*
 * Text entry screen that reports what the user chose to a Parent listener as UiEvents and then
 * shows returnScreen again. The mode set by setTarget (0), setEnvelope (1) or setMode (2) decides
 * the event codes that Send and Back produce and the maximum text length. Emoticon and quick-text
 * commands only notify the listener and return. After every command the controller's canvas is put
 * back into full-screen mode.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class ComposeBox extends TextBox implements CommandListener {

    private final Command sendCommand;
    private final Command sendAltCommand;
    private Command insertEmoticonCommand;
    private Command insertQuickTextCommand;
    private final Command backCommand;
    private Parent listener;
    private Displayable returnScreen;
    private Account account;
    private ChatEntry contact;
    private String tag;
    private Envelope draft;
    private Ticker ticker;
    private int mode;


    public ComposeBox(Parent listener, Displayable returnScreen) {
        // Starts with room for 1024 characters, the limit that setTarget also uses.
        super("Compose", null, 1024, TextField.ANY);

        this.listener = listener;
        this.returnScreen = returnScreen;
        this.mode = 0;

        this.setCommandListener(this);

        LayoutManager layoutManager = LayoutManager.getInstance();
        this.sendCommand = new Command(layoutManager.getText("%TXT_SEND%"), Command.OK, 1);
        // Send is added twice, as an OK and as a BACK command, and commandAction treats both
        // alike.
        this.sendAltCommand = new Command(layoutManager.getText("%TXT_SEND%"), Command.BACK, 1);
        this.insertEmoticonCommand = new Command(layoutManager.getText("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 2);
        this.insertQuickTextCommand = new Command(layoutManager.getText("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 3);
        this.backCommand = new Command(layoutManager.getText("%TXT_BACK%"), Command.SCREEN, 4);

        this.addCommand(this.sendCommand);
        this.addCommand(this.sendAltCommand);
        this.addCommand(this.backCommand);
        this.addCommand(this.insertEmoticonCommand);
        this.addCommand(this.insertQuickTextCommand);

        this.ticker = new Ticker("");
        setTicker(this.ticker);
    }

    /**
     * The emoticon and quick-text branches do not return, but their commands match no branch
     * below, so only the text read and the full-screen reset follow. Send gives event 4, 6 or 8
     * with the text, and Back gives 5, 7 or 9, for modes 0, 1 and 2.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == this.insertEmoticonCommand) {
            this.listener.handleEvent(new UiEvent(null, 2, null));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        } else if (cmd == this.insertQuickTextCommand) {
            this.listener.handleEvent(new UiEvent(null, 3, null));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
        }
        // The text is read for every command; null becomes empty so a Send event always carries a
        // string.
        String text = this.getString();
        if (text == null) {
            text = "";
        }
        // every ` becomes '
        text = text.replace('`', '\'');
        if (this.mode == 0) {
            if (cmd == this.sendCommand || cmd == this.sendAltCommand) {
                this.listener.handleEvent(new UiEvent(null, 4, text));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
            } else if (cmd == this.backCommand) {
                this.listener.handleEvent(new UiEvent(null, 5, null));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
            }
        } else if (this.mode == 1) {
            if (cmd == this.sendCommand || cmd == this.sendAltCommand) {
                this.listener.handleEvent(new UiEvent(null, 6, text));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
            } else if (cmd == this.backCommand) {
                this.listener.handleEvent(new UiEvent(null, 7, null));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
            }
        } else if (this.mode == 2) {
            if (cmd == this.sendCommand || cmd == this.sendAltCommand) {
                this.listener.handleEvent(new UiEvent(null, 8, text));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
            } else if (cmd == this.backCommand) {
                this.listener.handleEvent(new UiEvent(null, 9, null));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnScreen);
            }
        }
        // back to full screen
        MessengerController.getInstance2().getCanvas().setFullScreenMode(true);
    }

    public void insertText(String s) {
        // Appends at the end of the text, whatever the cursor position.
        this.setString(this.getString() + s);
    }

    public void setTickerText(String titletext) {
        this.ticker.setString(titletext);
    }

    /**
     * Drops any chat target, switches to mode 1 and allows up to 8000 characters.
     */
    public void setEnvelope(Envelope draft) {
        this.draft = draft;
        this.account = null;
        this.contact = null;
        this.tag = null;
        this.mode = 1;
        this.setMaxSize(8000);
    }

    public Envelope getEnvelope() {
        return this.draft;
    }

    /**
     * Drops any draft, switches to mode 0 and sets the limit back to 1024 characters.
     */
    public void setTarget(Account account, ChatEntry contact, String tag) {
        this.account = account;
        this.contact = contact;
        this.tag = tag;
        this.draft = null;
        this.mode = 0;
        this.setMaxSize(1024);
    }

    public String getTag() {
        return this.tag;
    }

    public ChatEntry getContact() {
        return this.contact;
    }

    public Account getAccount() {
        return this.account;
    }

    /**
     * Switches to mode 2 with a 420-character limit; target and draft fields stay as they were.
     */
    public void setMode(int mode) {
        this.mode = 2;
        this.setMaxSize(420);
    }
}
