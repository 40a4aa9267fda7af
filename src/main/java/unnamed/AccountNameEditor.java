package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * {@link TextItem} whose text is edited in a modal {@link TextBox}. On
 * save the new value is written back with {@link #setText(String)} and a
 * {@link UiEvent} with id 41 is sent to the item's handler. The edit_acc
 * icon decorates the row while it is editable.
 */
public final class AccountNameEditor extends TextItem implements CommandListener {

	private Command saveCommand;
	private Command cancelCommand;
	private TextBox textBox;
	private String boxTitle;
	private int index;
	private final AnimatedIcon editIcon = new AnimatedIcon("edit_acc", 1);
	private Displayable previousScreen;

	public AccountNameEditor(String name, int index, String title, String text, Parent handler, MessagingNetwork network) {
		super(name, text, handler, network);
		this.boxTitle = title;
		this.index = index;
		this.setFocusable(true);
		this.setEditable(true);
	}

	public final void edit() {
		Display display = Display.getDisplay(AppMIDlet.getInstance());
		this.previousScreen = display.getCurrent();
		LayoutManager layout = LayoutManager.getInstance();
		this.saveCommand = new Command(layout.getText("%TXT_SAVE%"), Command.OK, 1);
		this.cancelCommand = new Command(layout.getText("%TXT_CANCEL%"), Command.CANCEL, 2);
		// an unset quicktext shows the placeholder, not as text to edit
		this.textBox = new TextBox(this.boxTitle, this.getText().equals(layout.getText("%TXT_QT_EMPTY%")) ? "" : this.getText(), 100, TextField.ANY);
		this.textBox.addCommand(this.saveCommand);
		this.textBox.addCommand(this.cancelCommand);
		this.textBox.setCommandListener(this);
		display.setCurrent(this.textBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.saveCommand) {
			this.setText(this.textBox.getString().replace('`', '\''));
			this.handler.handleEvent(new UiEvent(this, 41, null));
		}

		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.previousScreen);
		this.previousScreen = null;
		this.textBox = null;
		this.saveCommand = null;
		this.cancelCommand = null;
	}

	public final int getIndex() {
		return this.index;
	}

	public final void setEditable(boolean editable) {
		if (editable) {
			this.setIcon(this.editIcon);
		} else {
			this.setIcon((Drawable) null);
		}

	}
}
