package unnamed;

import java.util.Calendar;
import java.util.Date;

import com.ralnerex.messenger.MessagingNetwork;

/*
 * A chat line: one message in a chat tab. The sender (a ChatEntry, a participant id String, the
 * own Account, or null for a notice) is the user data. The status tells its place in the chat:
 * 5 = first line of a contact's block, 0 = a further line of it, 4/3 = the same for own lines,
 * 7 = notice, 6 = offline-messages notice, 1/2 = offline message lines. The first line of a block
 * starts with the sender's name, a line with a sent time (offline messages) with that time.
 * ChatImageLine adds a picture below the text, shown while the line is expanded (focused).
 */
public class Button extends TextItem {

    // height of the laid out content (text, plus what a subclass adds in layoutContent)
    protected int totalHeight;
    // user ids to fetch a shared file with: the sending participant's, else the contact's (or own)
    protected String fallbackKey;
    protected String defaultKey;
    private int status;
    private final long timestamp;

    public Button(String text, Parent parent, MessagingNetwork network, int status, Object sender, long timestamp) {
        super("", text, parent, network);
        this.status = status;
        this.timestamp = timestamp;
        setUserData(sender);
        if (sender instanceof ChatEntry) {
            defaultKey = ((ChatEntry) sender).getId();
        } else if (sender instanceof Account) {
            defaultKey = ((Account) sender).getUser();
        } else if (sender instanceof String) {
            fallbackKey = (String) sender;
        }
        setFocusable(status != 6 && status != 7);
        initLayout();
    }

    // sets the look for the status: notices grey, block starts with the sender's name
    protected final void initLayout() {
        Object sender = getUserData();
        StringBuffer prefix = new StringBuffer();
        if (timestamp > 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(timestamp));
            int m = c.get(Calendar.MINUTE);
            prefix.append('(').append(c.get(Calendar.HOUR_OF_DAY)).append(m < 10 ? ":0" : ":").append(m).append(") ");
        }
        if (status == 5) {
            prefix.append(sender instanceof ChatEntry ? ((ChatEntry) sender).getDisplayName() : String.valueOf(sender)).append(": ");
        } else if (status == 4) {
            prefix.append(theme.getText("%TXT_YOU%")).append(": ");
        }
        setPrefix(prefix.toString());
        setTextColor(status == 6 || status == 7 ? 0x666666 : 0x000000);
    }

    public final int getStatus() {
        return status;
    }

    // a line that becomes the first of a block gets the sender's name
    public final void setStatus(int status) {
        this.status = status;
        initLayout();
        setText(getText());
    }

    public final boolean isExpanded() {
        return isScrollToFocus();
    }

    // lays out the content below the text; a subclass adds its parts to totalHeight
    protected void layoutContent() {
        totalHeight = textHeight + 3;
        height = totalHeight;
    }

    public void setWidth(int width) {
        super.setWidth(width);
        layoutContent();
    }

    // the expanded content follows the focus, so the chat is laid out again
    public void updateChildren() {
        super.updateChildren();
        layoutContent();
        if (getParent() != null) {
            getParent().layoutChildren();
        }
    }
}
