package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessagingNetwork;

/*
 * The text input line under a chat tab when direct text input is on (DirectInputForm): the keypad
 * types into it directly, multi-tap style (a key pressed again within a second gives its next
 * character), the clear key (-8) deletes the last character. An embedded input takes no focus of
 * its own; its form hands it the keys. In participants mode (the participant list is shown
 * instead of the messages) it is hidden and takes no keys.
 */
public final class TextInput extends BaseItem {

    private static final String[] KEY_CHARS = { " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5",
            "mno6", "pqrs7", "tuv8", "wxyz9" };

    private final StringBuffer text = new StringBuffer();
    private boolean participantsMode;
    private int lastKey = -1;
    private int tapIndex;
    private int lastTapTime;

    public TextInput(String name, Parent parent) {
        super(name, parent);
        scrollEnabled = false;
        setStyle(10);
        setFocusable(true);
    }

    public final String getText() {
        return text.toString();
    }

    public final void setText(String value) {
        text.setLength(0);
        text.append(value);
        lastKey = -1;
    }

    public final void clear() {
        setText("");
    }

    public final void insert(String value) {
        text.append(value);
        lastKey = -1;
    }

    public final void setEmbedded(boolean embedded) {
        setFocusable(!embedded);
    }

    public final void setParticipantsMode(boolean participantsMode) {
        this.participantsMode = participantsMode;
    }

    public final boolean passKeyToParent(int keyCode, int keyType) {
        if (participantsMode) {
            return true;
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            String chars = KEY_CHARS[keyCode - Canvas.KEY_NUM0];
            int now = MainCanvas.getElapsedMillis();
            if (keyCode == lastKey && now - lastTapTime < 1000 && text.length() > 0) {
                tapIndex = (tapIndex + 1) % chars.length();
                text.setCharAt(text.length() - 1, chars.charAt(tapIndex));
            } else {
                tapIndex = 0;
                text.append(chars.charAt(0));
            }
            lastKey = keyCode;
            lastTapTime = now;
            return false;
        } else if (keyCode == -8 && text.length() > 0) {
            text.setLength(text.length() - 1);
            lastKey = -1;
            return false;
        }
        return true;
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        height = theme.getLineHeight(0) + 8;
        updateLayout();
    }

    public final void paint(Graphics g) {
        if (participantsMode) {
            return;
        }
        super.paint(g);
        // the end of the text is shown, with a blinking cursor after it
        String shown = text.toString();
        while (shown.length() > 0 && theme.getStringWidth(shown + "|", MessagingNetwork.unknownNetwork, 0) > contentWidth - 4) {
            shown = shown.substring(1);
        }
        if ((MainCanvas.getElapsedMillis() & 0x200) == 0) {
            shown = shown + "|";
        }
        theme.setTextColor(0x000000);
        theme.drawItems(g, new Object[] { shown }, left + paddingLeft + 2, top + 4, false, false, 0);
    }
}
