/*
 * A BaseItem that renders text, with an optional prefix and side icon, as rows of parsed markup
 * items. layoutText wraps prefix plus text with LayoutManager into textLines, one item array per
 * line, and also builds wrappedLines, a single row used when the item is inline. setText, setIcon
 * and setWidth run that layout and then size the item from whichever layout is active. paint draws
 * the active layout in a colour chosen from focus, hover, position and highlight settings.
 * pointerEvent and passKeyToParent turn focus and activation into UiEvents dispatched to the
 * handler.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.MessengerController;
import javax.microedition.lcdui.Graphics;

public class TextItem extends BaseItem {
    /**
     * Prepended to the text before wrapping; setPrefix does not run the layout again, so a new
     * prefix applies from the next setText, setIcon or width change.
     */
    private String prefix = "";
    private Drawable icon;
    private int textColor = 0x000000;
    private int backgroundColor = 0xFFFFFF;
    /**
     * -1 means no highlight copy is drawn under the text.
     */
    private int highlightColor = -1;
    private boolean hovered;

    protected MessagingNetwork network;
    private String text;
    protected Object[][] wrappedLines;
    protected Object[][] textLines;
    protected int wrappedHeight;
    protected int textHeight;

    /**
     * -1 means no line limit; other values cut the wrapped lines in layoutText.
     */
    private int maxLines = -1;
    /**
     * -1 means the height follows the laid-out text; any other value is used as the height as it
     * stands.
     */
    private int fixedHeight = -1;
    private boolean inline = false;
    private boolean pressed = false;
    private boolean centered = false;
    protected int indent = 0;
    private final LayoutManager resources;
    /**
     * Position 1 paints unfocused text in the fixed colour 0x9E0B0F instead of textColor.
     */
    private int position = 0;
    protected int alignment = 0;
    /**
     * Set by layoutText to the measured single line plus indent and icon space, or to the whole
     * content width when the text wraps.
     */
    private int textWidth;

    public TextItem(String id, String text, Parent parent) {
        this(id, text, parent, MessagingNetwork.unknownNetwork);
    }

    /**
     * Starts in style 3 with 8 pixels of left padding and no rich-text network unless one is
     * given.
     */
    public TextItem(String id, String text, Parent parent, MessagingNetwork network) {
        super(id, parent);
        this.text = text;

        setStyle(3);
        this.paddingLeft = 8;
        this.resources = LayoutManager.getInstance();
        this.network = network;
    }

    /**
     * Layout runs again only when the new width differs from the old one. The height is reset on
     * every call: wrappedHeight when inline, otherwise textHeight, plus 3, unless a fixed height
     * is set.
     */
    public void setWidth(int maxWidth) {
        int oldWidth = this.width;
        super.setWidth(maxWidth);

        if(oldWidth != maxWidth) {
            if(this instanceof Button) {
                ((Button)this).layoutText();
            }
            else {
                layoutText();
            }

            if(isScrollToFocus()) {
                updateChildren();
            }
        }

        if(this.fixedHeight == -1) {
            setHeight((this.inline ? this.wrappedHeight : this.textHeight) + 3);
        }
        else {
            setHeight(this.fixedHeight);
        }

    }

    public final void setStyle(int layout) {
        super.setStyle(layout);
        // Style 6 makes the item one button image high plus 4 and inline, so it is drawn from the
        // single wrapped row.
        if(layout == 6) {
            this.fixedHeight =
                buttonImages[0].getHeight() + 4;
            this.inline = true;
        }

    }

    public final void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * A null network falls back to MessagingNetwork.unknownNetwork before the text is laid out.
     */
    public final void setRichText(String text, MessagingNetwork network) {
        this.network = network == null ?
            MessagingNetwork.unknownNetwork : network;
        setText(text);
    }

    /**
     * Always lays out and resizes again, then refreshes icon states through updateChildren.
     */
    public final void setText(String text) {
        this.text = text;
        layoutText();
        if(this.fixedHeight == -1) {
            setHeight((this.inline ? this.wrappedHeight : this.textHeight) + 3);
        }
        else {
            setHeight(this.fixedHeight);
        }

        updateChildren();
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
        layoutText();
        updateChildren();
    }

    protected void layoutText() {
        // Reserves the icon width plus 7 pixels and wraps prefix plus text into the width left
        // after indent and that space.
        int gfxSize = this.icon != null ? this.icon.getWidth() + 7 : 0;
        String[] lines =
            resources.wrapText(new StringBuffer().append(this.prefix).
            append(this.text).toString(), this.contentWidth - this.indent - gfxSize,
                this.network, this.alignment);

        // cut to the line limit and end the last line with an ellipsis
        if(this.maxLines != -1 && this.maxLines < lines.length) {
            // Example: maxLines 2 with four wrapped lines keeps two. A last line "Hello world" (11
            // characters) keeps 11 - 4 = 7 and becomes "Hello w...", while a last line of 4
            // characters or fewer is left without an ellipsis.
            String[] array = new String[this.maxLines];
            System.arraycopy(lines, 0, array, 0, array.length);
            lines = array;
            int length;
            if((length =
                array[lines.length - 1].length() - 4) > 0) {
                lines[lines.length - 1] =
                    new StringBuffer().append(
                    lines[lines.length - 1].substring(0, length)).append("...").
                        toString();
            }
        }

        // Each line is parsed into an item array for the network, and textHeight is the sum of
        // their row heights.
        this.textLines = new Object[lines.length][];
        this.textHeight = 0;

        for(int i = 0; i < lines.length; ++i) {
            this.textLines[i] =
                new com.ralnerex.messenger.MarkupParser(lines[i],
                this.network).toArray(true);
            this.textHeight +=
                this.resources.getRowHeight(this.textLines[i], this.alignment);
        }

        // For wrapped text the inline row is built from the unwrapped text: prefix items followed
        // by MarkupParser.wrapText output. The width is further reduced by sampleHeights for the
        // alignment and by the prefix width, and the row height is raised to the icon height where
        // needed.
        if(lines.length > 1) {
            int wrapWidth;
            wrapWidth =
                this.contentWidth - this.indent -
                LayoutManager.sampleHeights[this.alignment]
                - this.resources.getStringWidth(this.prefix, this.network,
                    this.alignment) - gfxSize;
            Object[] items =
                com.ralnerex.messenger.MarkupParser.wrapText(this.alignment,
                this.resources, wrapWidth, this.text, this.network);
            this.wrappedLines = new Object[1][];
            Object[] prefixItems;
            int prefixLength;
            prefixItems =
                new com.ralnerex.messenger.MarkupParser(this.prefix,
                    this.network).toArray(false);
            prefixLength = prefixItems.length;
            this.wrappedLines[0] = new Object[prefixLength + items.length];
            System.arraycopy(prefixItems, 0, this.wrappedLines[0], 0,
                prefixLength);
            System.arraycopy(items, 0, this.wrappedLines[0], prefixLength,
                items.length);
            this.wrappedHeight =
                                this.resources.getRowHeight(this.wrappedLines[0],
                                this.alignment);
            if(this.icon != null) {
                                this.wrappedHeight =
                                    Math.max(this.icon.getHeight(),
                                    this.wrappedHeight);
            }

            this.textWidth = this.contentWidth;

        }
        else {
            // A single line serves as both layouts: wrappedLines shares the textLines array, and
            // the height is at least the icon height.
            if(this.icon != null) {
                this.textHeight = Math.max(this.icon.getHeight(), this.textHeight);
            }

            this.wrappedLines = this.textLines;
            this.wrappedHeight = this.textHeight;
            this.textWidth =
                this.resources.getTotalWidth(this.wrappedLines[0],
                this.alignment) + this.indent + gfxSize;
        }

    }

    /**
     * Sets each AnimatedIcon in the active layout, and the side icon unless the style is 4, to
     * state 1 while isScrollToFocus holds and to 0 otherwise. In those styles the side icon is
     * cast to AnimatedIcon without a check.
     */
    public void updateChildren() {
        super.updateChildren();
        int iconState;
        iconState = this.isScrollToFocus() ? 1 : 0;
        if(this.inline && this.wrappedLines != null) {
            for(int i = 0; i < this.wrappedLines[0].length; ++i) {
                if(this.wrappedLines[0][i] instanceof AnimatedIcon) {
                    ((AnimatedIcon)this.wrappedLines[0][i])
                        .setState(iconState);
                }
            }
        }
        else if(this.textLines != null) {
            for(int i = 0; i < this.textLines.length; ++i) {
                for(int j = 0; j < this.textLines[i].length; ++j) {
                    if(this.textLines[i][j] instanceof AnimatedIcon) {
                        ((AnimatedIcon)this.textLines[i][j]).setState(iconState);
                    }
                }
            }
        }

        if(this.icon != null && this.style != 4) {
            ((AnimatedIcon)this.icon).setState(iconState);
        }

    }

    /**
     * With style 14 and focusable, a type 3 event focuses the item and activates it through
     * passKeyToParent(-1, 8). Otherwise a type 3 event, or a type 1 event on styles 5 and 6, only
     * takes focus while isScrollToFocus does not hold. Once it holds, type 3 activates, and type 1
     * on styles 5 and 6 dispatches a UiEvent with null data. So an unfocused style 5 item needs
     * two type 1 events: the first one focuses it.
     */
    public void pointerEvent(int x, int y, int type) {
        if(this.style == 14 && this.isFocusable()) {
            if(type == 3) {
                MessengerController.getInstance2().getDisplayManager().setFocus(this);
                passKeyToParent(-1, 8);
            }
        }
        else {
            if((type == 3 || type ==
                1 &&
                (this.style == 5 || this.style == 6)) &&
                !isScrollToFocus() && isFocusable()) {
                MessengerController.getInstance2().getDisplayManager().setFocus(this);
                return;
            }

            if(type == 3 && isScrollToFocus()) {
                this.passKeyToParent(-1, 8);
                return;
            }

            if(type == 1 &&
                (this.style == 5 || this.style == 6)) {
                this.dispatchEvent(new UiEvent(this, 1, null));
            }
        }

    }

    public boolean passKeyToParent(int keyCode, int keyType) {
        // Key type 8 is consumed when a handler is set: it dispatches a UiEvent carrying the text
        // and returns false without reaching BaseItem. Other keys go to BaseItem.
        if(keyType == 8 && this.handler != null) {
            this.dispatchEvent(new UiEvent(this, 1,
                this.text));
            return false;
        }
        return super.passKeyToParent(keyCode, keyType);
    }

    public void paint(Graphics g) {
        super.paint(g);
        int textColor;
        // With hidden focus colours the base textColor is used. While isScrollToFocus holds or the
        // item is hovered, the colour is 0x29ADE7 for style 6 and backgroundColor otherwise. In
        // any other case it is textColor, or 0x9E0B0F at position 1.
        textColor = this.textColor;
        if(this.isHideFocusColors()) {
            this.resources.setTextColor(this.textColor);
        }
        else if(this.isScrollToFocus() || hovered) {
            textColor = this.style == 6 ?
                0x29ADE7 : this.backgroundColor;
            this.resources.setTextColor(textColor);
        }
        else {
            if(this.position == 1) {
                textColor = 0x9E0B0F;
            }
            this.resources.setTextColor(textColor);
        }

        int rowY;
        rowY = this.top + this.paddingTop;
        // A fixed-height item starts drawing at half its height, and drawItems is told the height
        // is fixed.
        if(this.fixedHeight != -1) {
            rowY += this.fixedHeight / 2;
        }

        Object[][] lines;
        if((lines = this.inline ? this.wrappedLines : this.textLines) != null) {
            int highlightShift;
            highlightShift = 0;
            for(int i = 0; i < lines.length; ++i) {
                // draw the highlight copy first, then the text shifted by one pixel
                if(this.highlightColor != -1 && textColor == this.textColor) {
                    // The highlight is drawn only while the chosen colour is still the base
                    // textColor, so focus, hover and position 1 suppress it. From the first
                    // highlighted line on, highlightShift stays 1 and rowY gains an extra pixel
                    // for each line.
                    this.resources.setTextColor(this.highlightColor);
                    if(this.style == 6 && this.centered) {
                        this.resources.drawItems(g, lines[i],
                            this.left + (this.paddingLeft + this.contentWidth) / 2,
                            rowY, this.centered, this.fixedHeight != -1,
                            this.alignment);
                    }
                    else if(this.centered) {
                        this.resources.drawItems(g, lines[i],
                            this.left + this.paddingLeft + this.indent +
                            (this.contentWidth >> 1), rowY, this.centered,
                            this.fixedHeight != -1, this.alignment);
                    }
                    else {
                        this.resources.drawItems(g, lines[i],
                            this.left + this.paddingLeft + this.indent, rowY,
                            this.centered, this.fixedHeight != -1, this.alignment);
                    }

                    this.resources.setTextColor(textColor);
                    ++rowY;
                    highlightShift = 1;
                }

                // In style 6 centred text is placed at left + (paddingLeft + contentWidth) / 2.
                // Other centred text adds half the content width to the left edge plus indent, and
                // plain text starts at left + paddingLeft + indent. rowY advances by the height
                // drawItems returns.
                if(this.style == 6 && this.centered) {
                    rowY +=
                        this.resources.drawItems(g, lines[i],
                        this.left + (this.paddingLeft + this.contentWidth) / 2 + highlightShift,
                        rowY, this.centered, this.fixedHeight != -1,
                        this.alignment);
                }
                else if(this.centered) {
                    rowY +=
                        this.resources.drawItems(g, lines[i],
                        this.left + this.paddingLeft + this.indent +
                        (this.contentWidth >> 1) + highlightShift, rowY, this.centered,
                        this.fixedHeight != -1, this.alignment);
                }
                else {
                    rowY +=
                        this.resources.drawItems(g, lines[i],
                        this.left + this.paddingLeft + this.indent + highlightShift, rowY,
                        this.centered, this.fixedHeight != -1, this.alignment);
                }
            }

        }

        if(this.icon != null) {
            // The icon sits 2 pixels in from the right of the content area and is centred
            // vertically: a viewport 30 high and an icon 16 high put it (30 - 16) >> 1 = 7 below
            // top plus paddingTop.
            this.icon.draw(g, this.left + this.paddingLeft + this.contentWidth -
                this.icon.getWidth() - 2, this.top +
                this.paddingTop + (this.viewportHeight - this.icon.getHeight() >> 1),
                Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * @return the text
     */
    public final String getText() {
        return this.text;
    }

    public final void setPrefix(String prefix) {
        // This setter and those below only store their value. Prefix, indent, fixed height, inline
        // and alignment take effect on the next setText, setIcon or width change.
        this.prefix = prefix;
    }

    /**
     * @return the textColor
     */
    public final int getTextColor() {
        return this.textColor;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void setIndent(int indent) {
        this.indent = indent;
    }

    // a fixed height item is one line high, its text centred in it
    public final void setFixedHeight(boolean fixed) {
        // The line height is taken for the alignment set when this is called; a later setAlignment
        // does not change it.
        this.fixedHeight = fixed ? resources.getLineHeight(this.alignment) + 4 : -1;
    }

    public final void setInline(boolean inline) {
        this.inline = inline;
    }

    /**
     * @return the centered
     */
    public final boolean isCentered() {
        return this.centered;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public final int getTextWidth() {
        // Reflects the last layoutText run.
        return this.textWidth;
    }

    public final void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public final void setHovered(boolean hovered) {
        this.hovered = hovered;
    }
}
