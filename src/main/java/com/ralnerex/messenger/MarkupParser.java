/*
 * Splits a display string into items for rendering: plain text runs as Strings, colours as
 * Integers, animated icons, and per-network emoticon icons. Each nextElement call consumes one
 * token at position; tags from the network's ImageLoader are tried first, then backtick codes, and
 * otherwise the text up to the nearest backtick or tag. toArray collects every token from the
 * start, and wrapText uses it with LayoutManager widths to cut a line to a maximum width and end
 * it with LayoutManager.sampleItems.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import unnamed.AnimatedIcon;

public final class MarkupParser implements Enumeration {

    private String text;
    private ImageLoader tagTable;
    private int position;
    /**
     * Text length, or -1 for null text so that hasMoreElements is false at once.
     */
    private int length;

    public MarkupParser(String text) {
        this(text, null);
    }

    public MarkupParser(String text, MessagingNetwork network) {
        super();
        this.text = text;
        tagTable = ImageLoader.forNetwork(network);
        position = 0;
        if (this.text != null) {
            length = this.text.length();
            return;
        } else {
            length = -1;
            return;
        }
    }

    public final boolean hasMoreElements() {
        if (position < length) {
            return true;
        } else
            return false;
    }

    public final Object nextElement() {
        if (position < length) {
            Vector tags = null;
            if (tagTable != null) {
                tags = tagTable.getTags();
                for (int i = 0; i < tags.size(); i++) {
                    // Tags are tried in the order ImageLoader lists them and the first prefix
                    // match wins, so a shorter tag listed first hides a longer one that starts
                    // with it.
                    if (text.startsWith((String) tags.elementAt(i), position)) {
                        position = position + ((String) tags.elementAt(i)).length();
                        return tagTable.getIcon(tags.elementAt(i));
                    }
                }

            }
            if (text.startsWith("`", position)) {
                int end = text.indexOf('`', position + 1);
                // An unclosed backtick code runs to the end of the text; position then passes
                // length and parsing stops.
                if (end < 0) {
                    end = length;
                }
                if (text.startsWith("c", position + 1)) {
                    // The colour is the hex text between 'c' and the closing backtick, so
                    // `cff0000` gives 16711680; non-hex text throws NumberFormatException.
                    String color = text.substring(position + 2, end);
                    position = end + 1;
                    return Integer.valueOf(color, 16);
                } else if (text.startsWith("v", position + 1)) {
                    position = end + 1;
                    return MessengerController.getInstance2().getVersion();
                } else if (text.startsWith("n", position + 1)) {
                    position = end + 1;
                    return "\n";
                } else if (text.startsWith("i", position + 1)) {
                    String iconId = text.substring(position + 2, end);
                    boolean loop = false;
                    int loopCount = 1;
                    int loopDelay = 0;
                    int extPos = iconId.indexOf('.');
                    // An id such as smile.3/100.png is read as loop count 3 and delay 100 and
                    // becomes smile.png; smile.3.png gives count 3 with looping on and also
                    // becomes smile.png; a '.' not followed by a digit leaves the id as it is,
                    // with count 1 and no looping.
                    if (extPos >= 0 && extPos + 1 < iconId.length() && Character.isDigit(iconId.charAt(extPos + 1))) {
                        for (extPos++; extPos < iconId.length() && iconId.charAt(extPos) >= '0' && iconId.charAt(extPos) <= '9'; extPos++);
                        loopCount = Integer.parseInt(iconId.substring(iconId.indexOf('.') + 1, extPos));
                        int slashPos = iconId.indexOf('/', extPos);
                        if (slashPos >= 0) {
                            for (extPos = slashPos + 1; extPos < iconId.length() && iconId.charAt(extPos) >= '0' && iconId.charAt(extPos) <= '9'; extPos++);
                            loopDelay = Integer.parseInt(iconId.substring(slashPos + 1, extPos));
                        } else {
                            loop = true;
                        }
                        iconId = iconId.substring(0, iconId.indexOf('.')) + iconId.substring(extPos);
                    }
                    AnimatedIcon icon = new AnimatedIcon(iconId, loopCount);
                    icon.setLooping(loop);
                    icon.setFrame(loopDelay);
                    position = end + 1;
                    return icon;
                } else {
                    // An unknown backtick code is consumed and yields an empty string.
                    position = end + 1;
                    return "";
                }
            }
            int end = text.indexOf('`', position);
            int tagEnd = -1;
            if (tagTable != null) {
                // tags was fetched above under the same tagTable check, so it is set here.
                for (int i = 0; i < tags.size(); i++) {
                    int next = text.indexOf((String) tags.elementAt(i), position);
                    if (next >= 0 && (next < tagEnd || tagEnd == -1)) {
                        tagEnd = next;
                    }
                }

            }
            // A text run stops at whichever comes first, the next backtick or the next tag;
            // "hi`n`there", for example, yields "hi", "\n" and "there".
            int next = tagEnd >= 0 ? tagEnd : end;
            if (tagEnd >= 0 && end >= 0) {
                next = tagEnd >= end ? end : tagEnd;
            }
            if (next < 0) {
                String result = text.substring(position);
                position = length;
                return result;
            } else {
                String result = text.substring(position, next);
                position = next;
                return result;
            }
        } else {
            throw new NoSuchElementException("StringParser");
        }
    }

    /**
     * Always parses from the start and restores position afterwards, so calling it in the middle
     * of an enumeration leaves that enumeration where it was.
     */
    public final Object[] toArray(boolean rTrim) {
        Vector vector = new Vector();
        int oldPosition = position;
        position = 0;
        while (hasMoreElements()) {
            vector.addElement(nextElement());
        }
        Object array[] = new Object[vector.size()];
        vector.copyInto(array);
        position = oldPosition;
        // With rTrim, trailing strings that trim to empty, "" and "\n" among them, are dropped one
        // at a time.
        while (rTrim && array.length > 0 && (array[array.length - 1] instanceof String) && ((String) array[array.length - 1]).trim().length() == 0) {
            Object trimmedArray[] = new Object[array.length - 1];
            System.arraycopy(array, 0, trimmedArray, 0, trimmedArray.length);
            array = trimmedArray;
        }
        return array;
    }

    public static Object[] wrapText(int screenType, LayoutManager layoutManager, int maxWidth, String line, MessagingNetwork network) {
        // Line breaks become spaces so that the result stays on one line.
        line = line.replace('\n', ' ');
        line = line.replace('\r', ' ');
        MarkupParser parser = new MarkupParser(line, network);
        Object items[] = parser.toArray(true);
        // Overflow plus room for the suffix: size exceeds sampleHeights[screenType] exactly when
        // the total width exceeds maxWidth.
        int size = layoutManager.getTotalWidth(items, screenType) + LayoutManager.sampleHeights[screenType] - maxWidth;
        if (items.length > 0 && size > LayoutManager.sampleHeights[screenType]) {
            int vertical = 0;
            int i = items.length - 1;
            // Walks back from the last item, dropping whole items until the overflow is covered or
            // cutting a string wide enough to cover it; with maxWidth 100, total 130 and
            // sampleHeights 12, size is 42, a trailing 20-wide icon is dropped leaving 22, and a
            // 50-wide string before it is cut to the longest prefix narrower than 28.
            do {
                if (i < 0) {
                    break;
                }
                if (size < 1) {
                    break;
                }
                int itemWidth = layoutManager.getItemWidth(items[i], screenType);
                if (size <= itemWidth && (items[i] instanceof String)) {
                    String text = (String) items[i];
                    Font font = layoutManager.getFont(screenType);
                    for (int position = text.length() - 1; position > 0; position--) {
                        // Shortens from the end until the prefix is narrower than itemWidth -
                        // size; setting size to -1 then ends the walk.
                        if (itemWidth - size <= font.substringWidth(text, 0, position)) {
                            continue;
                        }
                        items[i] = text.substring(0, position);
                        size = -1;
                        break;
                    }

                    i--;
                    continue;
                }
                vertical++;
                size -= itemWidth;
                i--;
            } while (true);
            // The array is resized only when the dropped count differs from the suffix length;
            // otherwise the suffix simply overwrites the dropped slots.
            if (vertical != LayoutManager.sampleItems.length) {
                Object tempItems[] = items;
                items = new Object[(items.length - vertical) + LayoutManager.sampleItems.length];
                System.arraycopy(tempItems, 0, items, 0, tempItems.length - vertical);
            }
            System.arraycopy(LayoutManager.sampleItems, 0, items, items.length - LayoutManager.sampleItems.length, LayoutManager.sampleItems.length);
        }
        return items;
    }

}
