/*
 * Draws one row for either a contact or a plain title. The row has a gradient background, a
 * traffic icon on the right with short-lived incoming and outgoing markers, a presence icon, and
 * the name followed by status text. setTitle and setContact parse the text, measure it and fix
 * either a starting text position or a scroll start time. paintRow reads those fields on every
 * repaint and moves wide text left once until it has passed. While a contact is shown the row is
 * registered as that contact's listener, and it detaches before switching to another contact or to
 * a title.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MarkupParser;
import com.ralnerex.messenger.User;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactRow {

    /**
     * Height in pixels, including a 4-pixel shadow strip at the bottom; midY is half of it and is
     * the vertical anchor for text.
     */
    private int rowHeight;
    private int textX;
    private int midY;
    /**
     * Parsed markup items for the name and the status; when nameLines is null, paintRow draws only
     * the background and traffic icons and returns false.
     */
    private Object[] nameLines;
    private Object[] statusLines;
    private AnimatedIcon statusIcon;
    private String user;
    private String statusText;
    /**
     * Presence style key the current statusIcon was built from; setContact compares against it so
     * the icon is recreated only when presence changes.
     */
    private String statusKey;
    private int nameWidth;
    private int statusWidth;
    private int iconWidth;
    /**
     * Left edge of the text clip: 32 for a plain title, 42 for a contact, which leaves room for
     * the status icon drawn just left of it.
     */
    private int textLeft;
    /**
     * Canvas width minus 36; this is the right edge of the text clip, and the traffic icons are
     * drawn to the right of it.
     */
    private int availableWidth;
    /**
     * Elapsed-millis time when scrolling began; set to -1 once the text has scrolled past and been
     * parked at textLeft.
     */
    private int scrollStart;
    /**
     * Elapsed-millis deadlines up to which the incoming and outgoing markers are drawn.
     */
    private int incomingUntil;
    private int outgoingUntil;
    private final LayoutManager util;
    private final MainScreen owner;
    private final Image incomingIcon;
    private final Image outgoingIcon;
    private final Image trafficIcon;
    private User contact = null;
    private boolean expanded = false;
    private boolean visible = true;

    public ContactRow(MainScreen owner) {
        this.owner = owner;
        this.util = LayoutManager.getInstance();
        this.incomingIcon = this.util.getImage("incoming");
        this.outgoingIcon = this.util.getImage("outgoing");
        this.trafficIcon = this.util.getImage("traffic");
        updateRowHeight();
    }


    public final void updateRowHeight() {
        // Uses the style-1 line height with a 14-pixel minimum, plus the 4-pixel shadow; a line
        // height of 12 gives 18 and midY 9.
        this.rowHeight = Math.max(14, this.util.getLineHeight(1)) + 4;
        this.midY = this.rowHeight / 2;
    }


    public final void setTitle(String title) {
        // Any attached contact is dropped first, so it stops calling this row back and no status
        // parts are painted; this happens even when the method returns early below.
        if (this.contact != null) {
            this.contact.removeListener(this);
            this.contact = null;
            this.statusLines = null;
            this.statusWidth = this.iconWidth = 0;
            this.statusKey = this.statusText = "";
            this.statusIcon = null;
        }

        // No re-layout happens for a null title, for the text already shown, or while the owner
        // reports a disconnect.
        if ((title == null) || title.equals(this.user)
                || this.owner.isDisconnected()) {
            return;
        }

        this.user = title;
        this.nameLines = new MarkupParser(title).toArray(false);
        this.textLeft = 32;
        updateWidth();
        this.nameWidth = this.util.getTotalWidth(this.nameLines, 1);
        // A name that fits is centred in the text area. For example, available width 204, textLeft
        // 32 and name width 100 give textX = 32 + (172 - 100) / 2 = 68. Otherwise only the scroll
        // start is recorded and paintRow computes textX.
        if (this.nameWidth < this.availableWidth - this.textLeft) {
            this.textX = this.textLeft
                         + ((((this.availableWidth - this.textLeft)
                              - this.nameWidth) >> 1));
        } else {
            this.scrollStart = MainCanvas.getElapsedMillis();
        }
    }


    public final void setContact(User contact) {
        if (contact != null) {
            // Detach from the previous contact only if it is a different object, then attach to
            // the new one.
            if (this.contact != null && this.contact != contact) {
                this.contact.removeListener(this);
            }
            this.contact = contact;
            this.contact.setListener(this);

            if (this.contact != null) {
                String user = this.contact.getUser();
                String text = this.contact.getPmText(true);
                String key = this.contact.getPresence().getStyleKey();

                // When the name, status text and presence key all match what is laid out, nothing
                // is redone, so repeated listener callbacks are cheap.
                if ((user == null) || (user.equals(this.user)
                                       && text.equals(this.statusText)
                                       && key.equals(this.statusKey))
                        || this.owner.isDisconnected()) {
                    return;
                }

                this.statusText = text;
                this.user = user;

                // The animated icon is rebuilt only when the presence key changes.
                if (!key.equals(this.statusKey)) {
                    this.statusKey = key;
                    this.statusIcon = new AnimatedIcon(key, 1);
                }

                this.nameLines = new MarkupParser(this.user).toArray(false);
                this.statusLines = new MarkupParser(this.statusText).toArray(false);
                this.textLeft = 42;
                this.updateWidth();

                if (this.statusIcon != null) {
                    this.iconWidth = this.statusIcon.getWidth() + 3;
                } else {
                    this.iconWidth = 0;
                }

                // The extra 3 pixels separate the name from the status text, which paintRow draws
                // at textX + nameWidth.
                this.nameWidth = this.util.getTotalWidth(this.nameLines, 1) + 3;
                this.statusWidth = this.util.getTotalWidth(this.statusLines, 0);

                // Unlike a title, a contact line that fits is left-aligned at textLeft rather than
                // centred.
                if (this.nameWidth + this.statusWidth
                        < this.availableWidth - this.textLeft) {
                    this.textX = this.textLeft;
                } else {
                    this.scrollStart = MainCanvas.getElapsedMillis();
                }
            }

            return;
        } else {
            // A null contact clears the row through setTitle with an empty title.
            setTitle("");
            return;
        }
    }


    public final boolean handleKey(int id) {
        // Key id 8 acts only when a contact is attached: it opens the settings tab, collapses the
        // row and gives focus back to the contacts list. Every key is reported as handled.
        if ((id == 8)
                // Middle key
                && (this.contact != null)) {
            this.owner.regenerateSettings();
            this.owner.setSettingsTab("settings_ea",
                                  "settings_ea_main");

            this.expanded = false;
            this.owner.getContactsList().setFocused(true);
            this.owner.getContactsList().refreshView();
            this.owner.updateSoftKeys();
        }

        return true;
    }


    public final boolean paintRow(Graphics graphics) {
        // Expanded rows use the palette gradient. Other rows use a fixed light gradient, plus a
        // 4-pixel shadow strip that begins one pixel above the end of the body.
        if (expanded) {
            LayoutManager.fillGradient(graphics, 0, 0, MainCanvas.getCanvasWidth(),
                                       this.rowHeight,
                                       this.util.getColor(LayoutManager.colorPalette6),
                                       this.util.getColor(LayoutManager.colorPalette7));
        } else {
            LayoutManager.fillGradient(graphics, 0, 0, MainCanvas.getCanvasWidth(),
                                       this.rowHeight - 4, 0xffffff, 0xcbc9ca);
            LayoutManager.fillGradient(graphics, 0, this.rowHeight - 4 - 1,
                                       MainCanvas.getCanvasWidth(), 4, 0xcbc9ca,
                                       0xf7f7f7);
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the vertical offset centres a 15-pixel-high
        // icon.
        graphics.drawImage(this.trafficIcon, this.availableWidth + 2,
                           (this.rowHeight - 15) / 2, 20);

        // The outgoing marker sits below the incoming one, offset by the incoming icon's height,
        // and shows for one second after markOutgoing.
        if (this.outgoingUntil > MainCanvas.getElapsedMillis()) {
            graphics.drawImage(this.outgoingIcon,
                               this.availableWidth + 2
                               + this.trafficIcon.getWidth(),
                               ((this.rowHeight - 15) / 2)
                               + this.incomingIcon.getHeight(), 20);
        }

        if (this.incomingUntil > MainCanvas.getElapsedMillis()) {
            graphics.drawImage(this.incomingIcon,
                               this.availableWidth + 2
                               + this.trafficIcon.getWidth(),
                               (this.rowHeight - 15) / 2, 20);
        }

        if (this.nameLines != null) {
            // Scroll text that does not fit until it has passed once
            if ((this.nameWidth + this.statusWidth
                    >= this.availableWidth - this.textLeft)
                    && (this.scrollStart != -1)) {
                // delta is zero or negative, so the text starts at the canvas centre and moves
                // left one pixel every 25 ms. On a 240-pixel canvas after 2000 ms, textX is 120 -
                // 80 = 40. Once its right end passes textLeft, the text is parked there and
                // scrolling stops until the next layout records a new start.
                int delta = this.scrollStart - MainCanvas.getElapsedMillis();

                this.textX = (MainCanvas.getCanvasWidth() / 2) + (delta / 25);
                if (this.textX + this.nameWidth + this.statusWidth
                        < this.textLeft) {
                    this.textX = this.textLeft;
                    this.scrollStart = -1;
                }
            }

            // Clipping to the text area keeps scrolling text off the icon column and the traffic
            // icons.
            graphics.setClip(this.textLeft, 0,
                             this.availableWidth - this.textLeft,
                             this.rowHeight);
            this.util.setTextColor(0);
            this.util.drawItems(graphics, this.nameLines, this.textX,
                                this.midY - 1, false, true, 1);

            if (this.statusLines != null) {
                // Status text is white on the darker expanded gradient and grey otherwise.
                this.util.setTextColor(this.expanded ? 0xffffff : 0x666666);
                this.util.drawItems(graphics, this.statusLines,
                                    this.textX + this.nameWidth, this.midY - 1,
                                    false, true, 0);
            }

            if (this.statusIcon != null) {
                // The status icon gets its own clip, iconWidth wide and ending at textLeft.
                graphics.setClip(this.textLeft - this.iconWidth, 0,
                                 this.iconWidth, this.rowHeight);
                this.statusIcon.draw(graphics,
                                    this.textLeft - this.iconWidth,
                                    (this.rowHeight - this.statusIcon.getHeight()) / 2
                                    - 1, 20);
            }

            return true;
        }

        // false tells the caller that nothing beyond the background and traffic icons was drawn.
        return false;
    }


    public final int getHeight() {
        // A hidden row takes no vertical space.
        return this.visible ? this.rowHeight : 0;
    }


    public final void refresh() {
        updateWidth();
        String title = this.user;
        this.user = null; // lay the row out again for the new width

        // A contact row is rebuilt from its contact; otherwise the saved title is laid out again.
        if (this.contact != null) {
            setContact(this.contact);
            return;
        }

        setTitle(title);
    }


    private void updateWidth() {
        this.availableWidth = MainCanvas.getCanvasWidth() - 36;
    }


    public final void markIncoming() {
        // Shows the incoming marker for 1000 ms from now; a repeat call restarts the window.
        this.incomingUntil = MainCanvas.getElapsedMillis() + 1000;
    }


    public final void markOutgoing() {
        this.outgoingUntil = MainCanvas.getElapsedMillis() + 1000;
    }


    public final boolean isExpanded() {
        return this.expanded;
    }


    public final void setExpanded(boolean flag) {
        this.expanded = flag;
    }


    public final void setVisible(boolean flag) {
        this.visible = flag;
    }


    public final boolean isVisible() {
        return this.visible;
    }

}
