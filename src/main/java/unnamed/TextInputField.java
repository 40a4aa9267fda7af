/*
 * Form item that shows a title over a value and, on fire, a digit key or pointer action 3,
 * replaces the current screen with a TextBox for editing. The OK command writes the typed text
 * back through setText, which handles masking, hint text, parent relayout and a change event.
 * previousDisplayable, textBox and both commands are set when the box opens and cleared by
 * commandAction. setPosition maps a state number to highlight, error text and an icon.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text input form item that edits its value in a separate text box.
 */
public class TextInputField extends BaseItem implements Selectable, CommandListener {

	private TextItem titleItem;

	private TextItem hintItem;

	protected PaddedField valueItem;

	/**
	 * Passed as the TextBox size limit, so setMaxLength only affects boxes opened after the call.
	 */
	private int maxLength = 100;

	private boolean masked = false;

	private String text = "";

	private String hint;

	private boolean editable = true;

	/**
	 * Set only by the OK command; read by isModified and cleared by resetChanged.
	 */
	private boolean changed = false;

	/**
	 * TextField constraint flags for the editor; once masked, PASSWORD is OR-ed in here and stays
	 * set.
	 */
	private int constraints;

	private Command okCommand;

	private Command cancelCommand;

	private TextBox textBox;

	/**
	 * Screen shown before the TextBox opened; commandAction puts it back.
	 */
	private Displayable previousDisplayable;

	/**
	 * User-defined data associated with this item.
	 */
	private Object userData;

	/**
	 * Set to true if the field is to be validated, false if not.
	 */
	private boolean validate;

	/**
	 * Creates a new TextInputField instance.
	 * 
	 * @param name
	 *            the field name.
	 * @param title
	 *            the field title.
	 * @param value
	 *            the initial value.
	 * @param style
	 *            the field style.
	 */
	public TextInputField(final String name, final String title, final String value, final Parent style) {
		super(name, style);
		setFocusable(true);
		scrollEnabled = false;
		paddingLeft = 0;
		paddingTop = 2;

		// Create the title item and add it to the container
		titleItem = new TextItem("", title, null);
		titleItem.setFocusable(false);
		titleItem.setTextColor(0x666666);
		titleItem.setAlignment(1);
		titleItem.paddingLeft = 4;
		addChild(titleItem);

		// Create the value item and add it to the container
		valueItem = new PaddedField("", value, null);
		valueItem.setFocusable(false);
		addChild(valueItem);

		// Set the initial field value
		setText(value);
	}

	public final void setTitleColor(final int color) {
		titleItem.setTextColor(color);
	}

	public final void setTitleStyle(final int style) {
		titleItem.setHighlightColor(style);
	}

	public final String getText() {
		return text;
	}

	public final void setText(final String value) {
		text = value;
		// When validation is on, each change is rechecked by FocusManager before the display is
		// updated.
		if (validate) {
			FocusManager.recheck(this);
		}
		// A non-empty value is shown in black, or as one '*' per character when masked ("abc"
		// shows "***"); otherwise the hint appears in grey, or nothing at all.
		if (value != null && value.length() > 0) {
			valueItem.setTextColor(0x000000);
			valueItem.setBackgroundColor(0x000000);
			valueItem.setAlignment(0);
			if (masked) {
				char[] chars = new char[value.length()];
				for (int i = 0; i < chars.length; i++) {
					chars[i] = '*';
				}
				valueItem.setText(new String(chars));
			} else {
				valueItem.setText(value);
			}
		} else if (hint != null && hint.length() > 0) {
			valueItem.setTextColor(0x999999);
			valueItem.setBackgroundColor(0x999999);
			valueItem.setAlignment(0);
			valueItem.setText(hint);
		} else {
			valueItem.setText("");
		}
		// The displayed text can change the value's height, so the parent must lay out again.
		if (getParent() != null) {
			getParent().layoutChildren();
		}
		// Fires event type 1 on every call, including from the constructor, setPasswordMode and
		// setHintText.
		handler.handleEvent(new UiEvent(this, 1, null));
	}

	/**
	 * Shows an error text below the field, or removes it.
	 * 
	 * @param subtitle
	 *            the error text, or null or empty to remove it.
	 */
	public final void setErrorText(final String subtitle) {
		// The error item is created on first use and reused; a null or empty text removes it, and
		// both paths relayout the parent.
		if (subtitle != null && subtitle.length() > 0) {
			if (hintItem == null) {
				hintItem = new TextItem("", subtitle, handler);
				hintItem.setFocusable(false);
				hintItem.setTextColor(0x9E0B0F);
				hintItem.setAlignment(1);
				hintItem.paddingLeft = 4;
				addChild(hintItem);
			} else {
				hintItem.setText(subtitle);
			}
			if (getParent() != null) {
				getParent().layoutChildren();
			}
		} else if (hintItem != null) {
			removeChild(hintItem);
			hintItem = null;
			if (getParent() != null) {
				getParent().layoutChildren();
			}
		}
	}

	/**
	 * Changes the title of the field.
	 * 
	 * @param title
	 *            the title string to set.
	 */
	public final void setTitle(final String title) {
		if (title != null) {
			titleItem.setText(title);
		}
	}

	public void setWidth(final int newWidth) {
		super.setWidth(newWidth);
		layoutChildren();
		// The bottom edge comes from the error item if shown, else the value item, plus 2 px; the
		// total height adds 4 more.
		if (hintItem != null) {
			viewportHeight = hintItem.top + hintItem.height + 2;
		} else {
			viewportHeight = valueItem.top + valueItem.height + 2;
		}
		height = viewportHeight + 4;
	}

	/**
	 * Turns on masking of the field contents.
	 * 
	 * @param set
	 *            ignored; the field is always masked.
	 */
	public final void setPasswordMode(final boolean set) {
		// The argument is not read; re-running setText redraws the current value as asterisks.
		masked = true;
		setText(text);
	}

	public void pointerEvent(final int x, final int y, final int action) {
		// Action 3 is handled as a fire press, which opens the editor, then event type 2 is sent.
		if (action == 3) {
			passKeyToParent(-1, Canvas.FIRE);
			if (handler != null) {
				handler.handleEvent(new UiEvent(this, 2, null));
			}
		}
	}

	public boolean passKeyToParent(final int code, final int game) {
		// Only when editable and the key is FIRE or 0–9 does the editor open; returning false
		// consumes the key, and other keys return true.
		if (editable && (game == Canvas.FIRE || (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9))) {
			Display display = Display.getDisplay(AppMIDlet.getInstance());
			previousDisplayable = display.getCurrent();
			LayoutManager layout = LayoutManager.getInstance();
			okCommand = new Command(layout.getText("%TXT_OK%"), Command.OK, 1);
			cancelCommand = new Command(layout.getText("%TXT_CANCEL%"), Command.CANCEL, 2);
			if (masked) {
				constraints |= TextField.PASSWORD;
			}
			String initialValue = text;
			// If the text equals "********" or the localized click-here text, the editor starts
			// empty instead of holding that text.
			if ((text != null) && ((text.equals("********")) || (text.equals(LayoutManager.getInstance().getText("%TXT_CLICKHERE_PM%"))))) {
				initialValue = "";
			}

			textBox = new TextBox(titleItem.getText(), initialValue, maxLength, constraints);
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(this);
			display.setCurrent(textBox);
			return false;
		}
		return true;
	}

	public void paint(final Graphics g) {
		valueItem.setScrollToFocus(isScrollToFocus());
		super.paint(g);
	}

	public void commandAction(final Command cmd, final Displayable d) {
		if (cmd == okCommand) {
			// Unmasked input has backticks turned into apostrophes ("it`s" becomes "it's"); masked
			// input is stored as typed.
			String str = textBox.getString();
			if (masked) {
				setText(str);
			} else {
				setText(str.replace('`', '\''));
			}
			changed = true;
		}
		// Runs for both OK and Cancel, so cancelling leaves the text unchanged but still restores
		// the screen and drops the box.
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplayable);
		previousDisplayable = null;
		textBox = null;
		okCommand = null;
		cancelCommand = null;
	}

	public final PaddedField getValueItem() {
		return valueItem;
	}

	public final void setMaxLength(final int max) {
		maxLength = max;
	}

	public final int getPosition() {
		return titleItem.getPosition();
	}

	public final void setPosition(final int position) {
		titleItem.setPosition(position);
		// Position 1 highlights the field with the not-ok icon; 2 and 3 clear highlight and error
		// text and show the ok icon or the spinner; any other value also removes the icon.
		if (position == 1) {
			valueItem.setIcon(new AnimatedIcon("input_notok", 1));
			setHighlighted(true);
		} else if (position == 2) {
			setHighlighted(false);
			setErrorText(null);
			valueItem.setIcon(new AnimatedIcon("input-ok", 1));
		} else if (position == 3) {
			setHighlighted(false);
			setErrorText(null);
			valueItem.setIcon(new AnimatedIcon("spinner_s", 7));
		} else {
			setHighlighted(false);
			setErrorText(null);
			valueItem.setIcon((Drawable) null);
		}
	}

	public final Object getUserData() {
		return userData;
	}

	public final void setUserData(final Object data) {
		userData = data;
	}

	public final boolean isEditable() {
		return editable;
	}

	public final void setEditable(final boolean enabled) {
		editable = enabled;
	}

	public final void setConstraints(final int keys) {
		constraints = keys;
	}

	/**
	 * Returns the flag set by setEnabled, which also turns on rechecking in setText.
	 */
	public final boolean isSelectable() {
		return validate;
	}

	public final void setEnabled(final boolean enable) {
		validate = enable;
	}

	public final void setHintText(final String hintText) {
		this.hint = hintText;
		setText(text);
	}

	public final boolean isModified() {
		return changed;
	}

	public final void resetChanged(final boolean reset) {
		// The argument is not read; the flag is always cleared.
		changed = false;
	}
}
