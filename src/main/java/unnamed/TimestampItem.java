/*
 * Focusable item showing a header line, optional body text and a relative age such as "5 minutes
 * ago" worked out from the server time. The age text is set at construction and redone during
 * paint at most once per minute of canvas time. Focus state is passed to the child text items
 * before the base class paints them. The body goes in at child index 1, between header and time
 * label, and the height ends at the time label's bottom.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController;

import javax.microedition.lcdui.Graphics;

public class TimestampItem extends BaseItem {

    private final long timestamp;
    private final TextItem header;
    private final TextItem timeLabel;
    private Widget content;
    /**
     * Starts at 0, so the first refresh comes only once the canvas clock passes one minute; before
     * that the text from the constructor is shown.
     */
    private long lastRefresh;
    private Parent screen;

    public TimestampItem(String headerText, long timestamp, Parent screen) {
        super("", screen);
        this.timestamp = timestamp;
        this.screen = screen;
        this.header = new TextItem("", "", screen);
        this.header.setAlignment(1);
        this.header.setFocusable(false);
        this.addChild(this.header);
        this.timeLabel = new TextItem("", this.formatElapsed(), screen);
        this.timeLabel.setFocusable(false);
        this.timeLabel.setAlignment(2);
        this.timeLabel.setTextColor(0x666666);
        this.addChild(this.timeLabel);
        this.header.setText(headerText);
        this.scrollEnabled = false;
        this.setStyle(3);
        this.setFocusable(true);
    }

    public final void setIcon(AnimatedIcon icon) {
        this.header.setIcon(icon);
    }

    /**
     * Server time is parsed as a decimal millisecond count. Example: 7,500,000 ms ago is 7500 s,
     * under 86400, so 7500/3600 = 2 hours. A timestamp in the future gives a negative age and so
     * the just-now text.
     */
    private String formatElapsed() {
        long now = Long.parseLong(MessengerController.getInstance2().getChatScreen().getServerTime());
        long elapsed = (now - this.timestamp) / 1000L;
        String ret;
        if (elapsed < 60L) {
            ret = " " + theme.getText("%TXT_JUST_NOW%");
        } else if (elapsed < 3600L) {
            ret = (elapsed / 60L) + " " + theme.getText("%TXT_MINUTES_AGO%");
        } else if (elapsed < 86400L) {
            ret = (elapsed / 3600L) + " " + theme.getText("%TXT_HOURS_AGO%");
        } else {
            ret = (elapsed / 86400L) + " " + theme.getText("%TXT_DAYS_AGO%");
        }
        return ret;
    }

    public void paint(Graphics g) {
        long ts = MainCanvas.getElapsedMillis();
        if (ts - this.lastRefresh > 1000L * 60) {
            this.timeLabel.setText(this.formatElapsed());
            this.lastRefresh = ts;
        }
        // Focus state is copied to the children only while focus colours are shown.
        if (!this.isHideFocusColors()) {
            this.header.setScrollToFocus(this.isScrollToFocus());
            this.timeLabel.setScrollToFocus(this.isScrollToFocus());
            if (this.content instanceof TextItem) {
                ((TextItem) this.content).setScrollToFocus(this.isScrollToFocus());
            }
        }
        super.paint(g);
    }

    /**
     * Any pointer event focuses the item; type 3 is also passed on as firedKey 8.
     */
    public void pointerEvent(int x, int y, int type) {
        if (this.isFocusable()) {
            MessengerController.getInstance2().getDisplayManager().setFocus(this);
        }

        if (type == 3) {
            this.passKeyToParent(-1, 8);
        }
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        this.layoutChildren();
        // Height follows the time label's bottom plus 2, and 4 more for the outer height.
        this.viewportHeight = this.timeLabel.getY() + this.timeLabel.getHeight() + 2;
        this.height = this.viewportHeight + 4;
    }

    /**
     * Replaces any previous body, so at most one content child exists; null only removes it.
     */
    private void setContentItem(Widget content) {
        if (this.content != null) {
            this.removeChild(this.content);
        }
        this.content = content;
        if (content != null) {
            this.insertChild(content, 1);
        }
    }

    public final void setBody(String bodyText, int maxLines) {
        // Null, empty or whitespace-only text removes the body.
        if (bodyText == null || "".equals(bodyText.trim())) {
            this.setContentItem(null);
        } else {
            TextItem ti = new TextItem("", "", this.screen);
            ti.setInline(false);
            ti.setFocusable(false);
            ti.setMaxLines(maxLines);
            this.setContentItem(ti);
            ti.setText(bodyText);
        }
    }
}
