/*
 * Singleton that loads the app's UI resources and builds, measures and draws widgets and text from
 * them. init fills the image table from the packed /images.bin, parses /layout.xml and
 * /settings.xml, picks the plain and bold font size from the "fontsize" setting, then measures
 * font baselines. createComponent turns layout elements into Widget trees, and loadTextFile
 * supplies the %TXT_ strings that expandText substitutes into attributes. Text is handled as
 * arrays of parsed items (Strings, Integer colour changes and Drawables) in styles 0 plain, 1 bold
 * and 2 small, which the measuring, drawing and wrapping methods share. The current colour scheme
 * index picks entries from the palette arrays, and changing it refreshes every registered
 * MainScreen.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseItem;
import unnamed.CheckBox;
import unnamed.DetailScreen;
import unnamed.DigitCellField;
import unnamed.Drawable;
import unnamed.DropDown;
import unnamed.EditField;
import unnamed.EmoticonPicker;
import unnamed.MainCanvas;
import unnamed.AnimatedIcon;
import unnamed.MainScreen;
import unnamed.ImageItem;
import unnamed.Parent;
import unnamed.ProgressBar;
import unnamed.ProgressPanel;
import unnamed.RadioButton;
import unnamed.RecordStores;
import unnamed.RemoteImageItem;
import unnamed.Selectable;
import unnamed.LevelSelector;
import unnamed.StripedPanel;
import unnamed.TabBar;
import unnamed.TabPanel;
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.ScrollText;
import unnamed.TitledScreen;
import unnamed.VideoCapturePanel;
import unnamed.Widget;
import unnamed.WrappedTextSpinner;
import unnamed.XmlElement;
import unnamed.AvatarItem;

public final class LayoutManager {
    /**
     * Root of the parsed layout.xml and the default start of findElementById; null before init and
     * after clearLayout.
     */
    private XmlElement layoutRoot;

    /**
     * Every palette array below has seven entries, one per colour scheme; getColor reads
     * paletteArray[mode], so mode must stay within 0..6 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] colorPalette1 = new int[]{
        12117751, 16215731, 12046959, 12873463,
        16216686, 16762993, 5855577 };

    public static final int[] colorPalette2 = new int[]{
        16777215, 16777215, 16777215, 16777215,
        16777215, 16777215, 16777215 };

    public static final int[] colorPalette3 = new int[]{
        7525111, 16215731, 12046959, 12873463,
        16216686, 16762993, 5855577 };

    public static final int[] colorPalette4 = new int[]{
        14610935, 16366554, 14083502, 14530292,
        16102321, 16243889, 12632256 };

    public static final int[] colorPalette5 = new int[]{
       6336719, 13590680, 10137953, 10838223,
       13591392, 16757822, 5000268 };

    public static final int[] colorPalette6 = new int[]{
        7525111, 16215731, 12046959, 12873463,
        16216686, 16762993, 5855577 };

    public static final int[] colorPalette7 = new int[]{
       238319, 15663983, 9093912, 10617839,
       15668483, 16754949, 4013373 };

    public static final int[] colorPalette8 = new int[]{
       12117751, 16366554, 14083502, 14530292,
       16102321, 16243889, 12632256 };

    // menu background, one colour per colour scheme
    public static final int[] menuBackground = new int[]{
        15200255, 16771304, 15267028, 15592695,
        16770530, 16774612, 15132390 };

    // accent of the timed popups, one colour per colour scheme
    public static final int[] popupStyle = new int[]{
        3369420, 13382451, 6723891, 10053324,
        13395507, 16750848, 6710886 };

    /**
     * Field initialisers run before the constructor body, so the constructor can take heights and
     * sample widths from these defaults; init later replaces all three fonts.
     */
    private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // offset of the first drawn pixel row relative to the drawing position
    private int plainBaseline;
    // measured height of the plain font
    private int plainHeight;
    // measured height of the bold font
    private int boldHeight;
    /**
     * Same meaning as the fields above for the other styles; every baseline stays 0 until
     * updateFontMetrics measures it, and the heights then replace the values from Font.getHeight.
     */
    private int smallHeight, boldBaseline, smallBaseline;
    /**
     * Current drawing colour used by drawItems and drawChar; an Integer item in drawItems
     * overwrites it, so that colour carries over into later calls until setTextColor is called.
     */
    private int textColor;
    /**
     * Colour scheme index used by getColor; starts at 0 and changes only through applyColorScheme.
     */
    private int mode;

    /**
     * images maps names from images.bin to decoded images, settings maps the id to the value of
     * each settings.xml entry, and strings maps property keys (including their percent signs) to
     * localised text.
     */
    private Hashtable images, settings, strings;

    /**
     * MainScreen instances whose refreshLayout is called, in registration order, when the colour
     * scheme changes.
     */
    private Vector listeners;

    /**
     * Per style measurement state for measureFont: 0 not yet measured, 1 measured with the Latin
     * sample, 2 measured with the non-Latin sample.
     */
    private int[] measuredFlags = new int[]{0, 0, 0};

    /**
     * Static and filled once, by the first constructor run, from the constructor's guard below.
     */
    public static Object[] sampleItems; // the parsed "..." marker
    /**
     * Holds the total width of sampleItems in styles 0, 1 and 2, as getTotalWidth computes it in
     * the constructor.
     */
    public static int[] sampleHeights = new int[3];

    /**
     * Declared after sampleItems and sampleHeights so their static initialisers have already run
     * when this constructor writes into sampleHeights; placing it above them would leave that
     * array null at that point.
     */
    private final static LayoutManager instance = new LayoutManager();

    /**
     * images is not created here, only in init, so getImage and clearImages need init to have run
     * first.
     */
    private LayoutManager() {
        settings = new Hashtable();
        strings = new Hashtable();

        plainHeight = plainFont.getHeight();
        boldHeight = boldFont.getHeight();
        smallHeight = smallFont.getHeight();

        listeners = new Vector();

        if (sampleItems == null) {
            sampleItems = (new MarkupParser("...", null)).toArray(false);
            // Widths are taken with the default fonts, not the ones init later chooses from the
            // fontsize setting.
            sampleHeights[0] = getTotalWidth(sampleItems, 0);
            sampleHeights[1] = getTotalWidth(sampleItems, 1);
            sampleHeights[2] = getTotalWidth(sampleItems, 2);
        }
    }

    public static LayoutManager getInstance() {
        return instance;
    }

    public final void addListener(MainScreen listener) {
        listeners.addElement(listener);
    }

    /**
     * Sums of these widths give a line's width: Drawables report their own width, String width
     * depends on the style's font, and Integer colour markers take no space.
     */
    public final int getItemWidth(Object item, int style) {
        if (item instanceof Drawable) {
            return ((Drawable) item).getWidth();
        } else if (item instanceof Integer) {
            // Integer items only switch the drawing colour in drawItems, so they add nothing to a
            // line's width.
            return 0;
        } else if (item instanceof String) {
            switch (style) {
            case 0:
                return plainFont.stringWidth((String) item);
            case 1:
                return boldFont.stringWidth((String) item);
            case 2:
                return smallFont.stringWidth((String) item);
            }
        }
        return 0;
    }

    /**
     * Loads in a fixed order: images, layout, settings, then fonts; the fonts depend on settings,
     * so loadSettings must come before the fontsize lookup.
     */
    public final void init() {
        images = new Hashtable();

        InputStream in = null;
        // An IOException part-way through the image pack keeps the images already stored and falls
        // through to loading the layout.
        try {
            in = AppMIDlet.getInstance().getClass().getResourceAsStream("/images.bin");
            // Returning here, or at the header check below, ends init altogether after the finally
            // block, so layout, settings and fonts are then not loaded.
            if (in == null) {
                return;
            }
            DataInputStream dataIn = new DataInputStream(in);

            // Pack layout: a UTF header, two unsigned shorts (version, then image count), then per
            // image a UTF name, an int byte length and that many bytes of image data.
            String header = dataIn.readUTF();

            if (header.compareTo("IBIB") != 0) {
                return;
            }

            // Read only to advance the stream to the count.
            int version = dataIn.readUnsignedShort();
            int imagesCount = dataIn.readUnsignedShort();

            for (int i = 0; i < imagesCount; ++i) {
                String imageName = dataIn.readUTF();
                int imageSize = dataIn.readInt();

                byte buffer[] = new byte[imageSize];

                int offset = 0;
                int length = buffer.length;
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // whole image is in the buffer.
                while (length > 0) {
                    int read = dataIn.read(buffer, offset, length);

                    length -= read;
                    offset += read;
                }
                Image image = Image.createImage(buffer, 0, buffer.length);
                // A later image with the same name replaces the earlier one.
                images.put(imageName, image);
            }
        } catch (IOException exception) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exception) {
                }
            }
        }

        InputStream ins = null;
        try {
            // No catch here: an exception from opening or parsing the layout leaves init and
            // reaches the caller after the stream is closed.
            ins = getClass().getResourceAsStream("/layout.xml");
            InputStreamReader reader = new InputStreamReader(ins);
            // Qualified because the unqualified MarkupParser in this package is a different class,
            // the one that splits text into drawable items.
            layoutRoot = unnamed.MarkupParser.parse(reader);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException exception) {
                }
            }
        }

        loadSettings();

        int extraFontSize = 0;
        // fontsize must be present and a decimal integer, or parseInt throws; values other than 1
        // to 3 leave 0, which equals Font.SIZE_MEDIUM.
        switch (Integer.parseInt((String) settings.get("fontsize"))) {
        case 1:
            extraFontSize = Font.SIZE_SMALL;
            break;
        case 2:
            extraFontSize = Font.SIZE_MEDIUM;
            break;
        case 3:
            extraFontSize = Font.SIZE_LARGE;
            break;
        }

        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, extraFontSize);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, extraFontSize);
        // The small font keeps SIZE_SMALL whatever the setting.
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // measuredFlags starts at zero for every style, so the first init measures all three fonts
        // with the Latin sample.
        updateFontMetrics(true);
    }

    /**
     * Existing entries are overwritten by id but not cleared, so calling this again merges the
     * file into the current table.
     */
    public final void loadSettings() {
        InputStream ins = null;
        XmlElement xmlElem;
        try {
            ins = getClass().getResourceAsStream("/settings.xml");
            InputStreamReader reader = new InputStreamReader(ins);
            xmlElem = unnamed.MarkupParser.parse(reader);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException exception) {
                }
            }
        }

        // Expects a settings child under the parsed root; each of its children needs both an id
        // and a value attribute, since Hashtable rejects null keys and values.
        for (Enumeration e = (xmlElem.findChild("settings").getChildren()).elements(); e.hasMoreElements();) {
            XmlElement element = (XmlElement) e.nextElement();
            String id = element.getAttribute("id");
            String value = element.getAttribute("value");
            settings.put(id, value);
        }
    }

    /**
     * Merges key=value lines from a record store entry or from a jar resource into the strings
     * table, overwriting keys already there; returns false when no data was found or reading
     * failed.
     */
    public final boolean loadTextFile(String fileName, boolean readFromStore) {
        InputStream inputStream;
        inputStream = null;
        if (readFromStore) {
            byte[] resBytes = RecordStores.load(fileName);
            if (resBytes != null) {
                inputStream = new ByteArrayInputStream(resBytes);
            }
        } else {
            // The resource path is always rooted, e.g. "lang_en.txt" is read from "/lang_en.txt".
            inputStream = getClass().getResourceAsStream("/" + fileName);
        }

        try {
            if (inputStream != null) {
                LayoutManager.readProperties(inputStream, strings);
                return true;
            } else {
                return false;
            }
        } catch (IOException exception) {
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                }
            }
        }
    }

    /**
     * After this, findElementById with a null start element has no root to search.
     */
    public final void clearLayout() {
        layoutRoot = null;
    }

    /**
     * Replaces each %TXT_name% token in the attribute with its entry from strings, keyed with both
     * percent signs; a token with no entry is replaced by its name without the percent signs. For
     * example "Press %TXT_OK%" becomes "Press Fine" when strings maps "%TXT_OK%" to "Fine", and
     * "Press TXT_OK" otherwise.
     */
    public final String expandText(XmlElement element, String id) {
        String text = element.getAttributeOrEmpty(id);

        if (strings != null) {
            int i = 0;
            while (i < text.length()) {
                int startPos = text.indexOf("%TXT_", i);

                if (startPos < 0)
                    break;

                // The search starts at the underscore, four characters past the opening percent,
                // so it finds the closing percent; -1 means the token is unterminated and the rest
                // of the text is left as it is.
                int endPos = text.indexOf('%', startPos + 4);

                if (endPos <= 0)
                    break;

                String key = text.substring(startPos, endPos + 1);
                String replaceValue = (String) strings.get(key);

                if (replaceValue == null)
                    replaceValue = text.substring(startPos + 1, endPos);

                text = text.substring(0, startPos) + replaceValue + text.substring(endPos + 1);

                // Scanning resumes after the inserted text, so a replacement that itself contains
                // %TXT_ is not expanded again.
                i = startPos + replaceValue.length();
            }
        }

        return text;
    }

    /**
     * Returns the device locale with '-' replaced by '_', or en_GB when none is set.
     *
     * @return system locale
     */
    public static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            locale = "en_GB";
        }

        // For example "en-US" becomes "en_US".
        locale = locale.replace('-', '_');
        return locale;
    }

    /**
     * Unlike getText, a missing key yields the given default, which may be null.
     */
    public final String getString(String name, String defaultValue) {
        String text = (String) strings.get(name);

        if (text == null) {
            text = defaultValue;
        }

        return text;
    }

    /**
     * Missing keys fall back to the key itself, so untranslated text shows its key instead of
     * null.
     */
    public final String getText(String name) {
        return getString(name, name);
    }

    /**
     * After updateFontMetrics these are the measured ink heights plus margins, not Font.getHeight;
     * unknown styles use plain.
     */
    public final int getLineHeight(int style) {
        switch (style) {
        case 0:
        default:
            return plainHeight;
        case 1:
            return boldHeight;
        case 2:
            return smallHeight;
        }
    }

    public final Font getFont(int style) {
        switch (style) {
        case 0:
        default:
            return plainFont;
        case 1:
            return boldFont;
        case 2:
            return smallFont;
        }
    }

    /**
     * Reads lines split on '\n' or '\r' and stores each one's text before the first '=' as key and
     * the rest as value, both trimmed; e.g. "TXT_A = Hi = you" stores "TXT_A" -> "Hi = you". Lines
     * without '=' are skipped, and there is no comment syntax.
     */
    private static void readProperties(InputStream inputStream, Hashtable hashtable) throws IOException {
        String encodings[] = { "UTF-8", "utf-8", "UTF8", "utf8" };

        InputStreamReader streamReader = null;
        try {
            // Tries the UTF-8 names in turn until the platform accepts one, and falls back to the
            // default encoding if none is accepted.
            for (int i = 0; i < encodings.length; ++i) {
                try {
                    streamReader = new InputStreamReader(inputStream, encodings[i]);
                    break;
                } catch(UnsupportedEncodingException exception) {
                }
            }

            if (streamReader == null) {
                streamReader = new InputStreamReader(inputStream);
            }

            StringBuffer stringBuffer = new StringBuffer();

            while (true) {
                int symbol = streamReader.read();

                // End of stream is handled like a line end, so a last line without a trailing
                // newline is still stored; the blank line between '\r' and '\n' has no '=' and is
                // ignored.
                if ((symbol == '\n') || (symbol == '\r') || (symbol == -1)) {
                    String resultLine = stringBuffer.toString();

                    int lenTagValue = resultLine.indexOf('=');

                    if (lenTagValue >= 0) {
                        String key = resultLine.substring(0, lenTagValue).trim();
                        String value = resultLine.substring(lenTagValue + 1).trim();
                        hashtable.put(key, value);
                    }

                    // The buffer is emptied for the next line; the loop leaves only after the -1
                    // check below, once the last line has been flushed.
                    stringBuffer.delete(0, stringBuffer.length());

                } else
                    stringBuffer.append((char) symbol);

                if (symbol == -1)
                    break;
            }

        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException exception) {
                }
            }
        }
    }

    /**
     * Returns null for ids absent from settings.xml.
     */
    public final String getSetting(String id) {
        return (String) settings.get(id);
    }

    public final void clearImages() {
        images.clear();
    }

    /**
     * A name starting with "/" is loaded from the jar on each call, with ".png" appended when
     * missing, e.g. "/icons/tick" loads "/icons/tick.png"; other names are looked up in the images
     * table. Either path gives null when nothing is found.
     */
    public final Image getImage(String src) {
        Image image = null;

        if (src.startsWith("/")) {
            try {
                image = Image.createImage(src + (src.endsWith(".png") ? "" : ".png"));
            } catch (IOException e) {
            }

        } else {
            image = (Image) images.get(src);
        }

        return image;
    }

    /**
     * Repeats the image from left to right inside the column x to x+width at row y, then restores
     * the caller's clip.
     */
    public static void tileImageHorizontal(Image image, int x, int y, int width, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the existing clip, so tiles never draw outside the caller's
        // clip either.
        g.clipRect(x, clipY, width, clipHeight);

        // Runs one tile past the end so a partial tile covers the remainder; e.g. width 50 with a
        // 20 pixel image draws at x, x+20, x+40 and x+60, the last one wholly clipped away.
        for (int x2 = x; x2 < (x + width + image.getWidth()); x2 += image.getWidth()) {
            g.drawImage(image, x2, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Vertical counterpart of tileImageHorizontal, limited to the rows y to y+height.
     */
    public static void tileImageVertical(Image image, int x, int y, int height, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(clipX, y, clipWidth, height);

        for (int y2 = y; y2 < (y + height + image.getHeight()); y2 += image.getHeight()) {
            g.drawImage(image, x, y2, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static Image createGradientImage(int width, int height, int colorTop, int colorBottom) {
        return createGradientImage(width, height, colorTop, colorBottom, -1);
    }

    /**
     * lineColor -1 means no line; otherwise the top row is drawn in that colour and the gradient
     * fills the rows below.
     */
    public static Image createGradientImage(int width, int height, int colorTop, int colorBottom, int lineColor) {
        // Image.createImage rejects zero or negative sizes, so width is raised to at least 1.
        if (width < 1)
            width = 1;

        Image image = Image.createImage(width, height);

        fillGradient(image.getGraphics(), 0, 0, width, height, colorTop, colorBottom, lineColor);

        return image;
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int colorTop, int colorBottom) {
        fillGradient(g, x, y, width, height, colorTop, colorBottom, -1);
    }

    /**
     * Draws one horizontal line per row, each spanning width+1 pixels as drawLine includes both
     * ends.
     */
    private static void fillGradient(Graphics g, int x, int y, int width, int height, int colorTop, int colorBottom, int lineColor) {
        // Returning here also avoids dividing by zero when computing the steps.
        if (height == 0) {
            return;
        }

        // Each channel is placed in bits 16 to 23 so it becomes a fixed-point value with 16
        // fraction bits, which keeps fractional per-row steps from being lost.
        int r1 = (colorTop & 0x00FF0000);
        int g1 = (colorTop & 0x0000FF00) << 8;
        int b1 = (colorTop & 0x000000FF) << 16;

        int r2 = (colorBottom & 0x00FF0000);
        int g2 = (colorBottom & 0x0000FF00) << 8;
        int b2 = (colorBottom & 0x000000FF) << 16;

        // Example: top 0x000000, bottom 0xFF0000, height 4: rStep = 16711680/4 = 4177920, so the
        // rows get red 0, 63, 127 and 191; the bottom colour itself is reached only as a limit.
        int rStep = (r2 - r1) / height;
        int gStep = (g2 - g1) / height;
        int bStep = (b2 - b1) / height;

        int r = r1;
        int gValue = g1;
        int bValue = b1;

        int topLineDepth = 0;

        // The colour values are not advanced for the top line, so with a line the gradient starts
        // one row lower.
        if (lineColor != -1) {
            g.setColor(lineColor);
            g.drawLine(x, y, x + width, y);
            ++topLineDepth;
        }

        for (int i = topLineDepth; i < height; ++i) {
            g.setColor(r >> 16, gValue >> 16, bValue >> 16);

            int line_y = y + i;
            // Rows above y = 0 are skipped.
            if (line_y >= 0)
                g.drawLine(x, line_y, x + width, line_y);

            r += rStep;
            gValue += gStep;
            bValue += bStep;
        }
    }

    /**
     * Depth-first search in document order from element, or from layoutRoot when element is null;
     * returns the first element whose id matches, or null.
     */
    public final XmlElement findElementById(String id, XmlElement element) {
        if (element == null)
            element = layoutRoot;

        if (element.getAttributeOrEmpty("id").equals(id)) {
            return element;
        }

        // Each child's subtree is searched in full before the next child.
        Vector vector = element.getChildren();

        if (vector != null) {
            for (Enumeration e = vector.elements(); e.hasMoreElements();) {
                element = findElementById(id, (XmlElement) e.nextElement());
                if (element != null) {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * Maps the element's tag to a widget, applies its attributes, then builds its child elements
     * recursively and attaches them; unknown tags give null and their children are not built.
     */
    public final Widget createComponent(XmlElement element, Parent parent) {
        // set when the child elements were already consumed as options
        boolean doProcessChildren = false;
        Widget component = null;

        String type = element.getTagName();
        String id = element.getAttributeOrEmpty("id");
        String title = expandText(element, "title");
        String text = expandText(element, "text");
        boolean visible = true;
        String visibility = element.getAttributeOrEmpty("visibility");
        // Only the exact value "false" hides the widget; anything else, including absence, leaves
        // it visible.
        if (visibility.compareTo("false") == 0)
            visible = false;

        int textInd = -1;

        // Each "`n`" in text becomes a newline, e.g. "Line1`n`Line2" becomes two lines; titles are
        // not converted.
        while ((textInd = text.indexOf("`n`")) >= 0) {
            text = text.substring(0, textInd) + "\n" + text.substring(textInd + 3);
        }

        if (type.equals("chatline")) {
            component = new TextItem(id, text, parent, MessagingNetwork.unknownNetwork);
            ((TextItem) component).setPrefix(element.getAttributeOrEmpty("pre"));

        } else if (type.equals("checkbox")) {
            // info is only set when present, so an absent attribute leaves the checkbox default.
            CheckBox checkItem = new CheckBox(id, text, parent);
            if (element.hasAttribute("info")) {
            	checkItem.setInfo(expandText(element, "info"));
            }
            component = checkItem;

            // Colour attributes here and below go through Integer.parseInt, so they must be
            // decimal; anything else throws NumberFormatException.
            String titleFontColor = element.getAttributeOrEmpty("titlefontcolor");
            if (!"".equals(titleFontColor)) {
                ((CheckBox) component).setTitleFontColor(Integer.parseInt(titleFontColor));
            }

            String titleShadowColor = element.getAttributeOrEmpty("titleshadowcolor");

            if (!"".equals(titleShadowColor)) {
                ((CheckBox) component).setTitleShadowColor(Integer.parseInt(titleShadowColor));
            }

        } else if (type.equals("combobox")) {
            // Each child element contributes its text as one option, in document order; with no
            // children the options array stays null.
            Vector v = element.getChildren();

            String comboOptions[] = null;

            if (v != null) {
                comboOptions = new String[v.size()];

                int index = 0;

                for (Enumeration e = v.elements(); e.hasMoreElements();) {
                    XmlElement xmlElement = (XmlElement) e.nextElement();
                    comboOptions[index++] = expandText(xmlElement, "text");
                }
            }

            DropDown comboBox = new DropDown(id, title, comboOptions, parent);
            // Set because the child elements were used as options and must not also be built as
            // widgets below.
            doProcessChildren = true;
            component = comboBox;

            String titleFontColor = element.getAttributeOrEmpty("titlefontcolor");
            if (!"".equals(titleFontColor)) {
                comboBox.setTitleColor(Integer.parseInt(titleFontColor));
            }

            String titleShadowColor = element.getAttributeOrEmpty("titleshadowcolor");
            if (!"".equals(titleShadowColor)) {
                comboBox.setTitleStyle(Integer.parseInt(titleShadowColor));
            }

        } else if (type.equals("radiobutton")) {
            // Each child becomes an option with an expanded text and value; the children are
            // consumed here, as for combobox.
            Vector v = element.getChildren();

            RadioButton radioButton = new RadioButton(id, title, parent);
            doProcessChildren = true;
            component = radioButton;

            String titleFontColor = element.getAttributeOrEmpty("titlefontcolor");
            if (!"".equals(titleFontColor)) {
                radioButton.setTitleFontColor(Integer.parseInt(titleFontColor));
            }

            String titleShadowColor = element.getAttributeOrEmpty("titleshadowcolor");
            if (!"".equals(titleShadowColor)) {
                radioButton.setTitleShadowColor(Integer.parseInt(titleShadowColor));
            }

            if (v != null) {
                for (Enumeration e = v.elements(); e.hasMoreElements();) {
                    XmlElement xmlElement = (XmlElement) e.nextElement();
                    radioButton.addOption(expandText(xmlElement, "text"), expandText(xmlElement, "value"));
                }
            }

        } else if (type.equals("editbox")) {
            // Text attributes become the initial content, while default is shown through
            // setHintText.
            TextInputField textInputField = new TextInputField(id, title, text, parent);

            // special handler for password fields
            String passwordType = element.getAttributeOrEmpty("type");

            if (passwordType.equals("password")) {
                textInputField.setPasswordMode(true);
            }

            //title font color definition
            String titleFontColor = element.getAttributeOrEmpty("titlefontcolor");
            if (!"".equals(titleFontColor)) {
                textInputField.setTitleColor(Integer.parseInt(titleFontColor));
            }

            //title shadow color definition
            String titleStyle = element.getAttributeOrEmpty("titleshadowcolor");
            if (!"".equals(titleStyle)) {
                textInputField.setTitleStyle(Integer.parseInt(titleStyle));
            }

            // Placeholder value definition
            if (element.hasAttribute("default")) {
                textInputField.setHintText(expandText(element, "default"));
            }

            // max char definition, not applied on the lg_kp500 device
            if (element.hasAttribute("length")) {
                // The device name is lowercased before the comparison, so any letter case matches;
                // with no device setting the length limit is applied.
                String profileName = getSetting("device");
                if (profileName == null) profileName = "";
                else profileName = profileName.toLowerCase();
                if (!"lg_kp500".equals(profileName)) {
                    textInputField.setMaxLength(Integer.parseInt(element.getAttribute("length")));
                }
            }

            // editable definition
            if (element.hasAttribute("editable")) {
                // Only "true" makes the field editable; without the attribute the field keeps its
                // own default.
                textInputField.setEditable(element.getAttributeOrEmpty("editable").equals("true"));
            }

            // constraints definition
            if (element.hasAttribute("constraints")) {
                String constraint = element.getAttributeOrEmpty("constraints");

                // The numbers equal TextField.NUMERIC and TextField.PHONENUMBER; other constraint
                // values leave the field unchanged.
                if ("NUMERIC".equals(constraint)) {
                    textInputField.setConstraints(2);
                } else if ("PHONENUMBER".equals(constraint)) {
                    textInputField.setConstraints(3);
                }
            }

            component = textInputField;
        } else if (type.equals("emoticonselector")) {
           component = new EmoticonPicker(id, parent);
        } else if (type.equals("label") || type.equals("button") || type.equals("bluebutton")) {
            // Labels and both button kinds share this setup; the button branches below then
            // override style, focus and, for bluebutton, colour and font.
            TextItem textItem = new TextItem(id, text, parent);

            textItem.setFocusable(element.getAttributeOrEmpty("canfocus").equals("true"));
            textItem.setInline(element.getAttributeOrEmpty("singleline").equals("true"));
            textItem.setCentered(element.getAttributeOrEmpty("center").equals("true"));
            textItem.setPrefix(element.getAttributeOrEmpty("pre"));

            String style = element.getAttributeOrEmpty("style");

            if (style.equals("none"))
            	textItem.setStyle(11);

            // fonttype maps to 0, 1 or 2, the same numbering getFont uses for plain, bold and
            // small, and that value is passed to setAlignment.
            String fontType = element.getAttributeOrEmpty("fonttype");
            int align = 0;
            if (fontType.equals("bold"))
                align = 1;
            else if (fontType.equals("small"))
                align = 2;
            textItem.setAlignment(align);

            String fontColor = element.getAttributeOrEmpty("fontcolor");
            if (!"".equals(fontColor)) {
                textItem.setTextColor(Integer.parseInt(fontColor));
            }

            textItem.setTransparent(element.getAttributeOrEmpty("transparent").equals("false"));
            textItem.setHideFocusColors(element.getAttributeOrEmpty("hideFocusColors").equals("true"));

            String cursorX = element.getAttributeOrEmpty("cposx");
            if (!cursorX.equals("")) {
                textItem.setIndent(Integer.parseInt(cursorX));
            }

            // Set after the generic attributes, so a button is focusable even when canfocus is not
            // "true".
            if (type.equals("button")) {
                textItem.setStyle(5);
                textItem.setFocusable(true);

            } else if (type.equals("bluebutton")) {
                // bluebutton ignores fontcolor and fonttype: the text colour is forced to 0xffffff
                // and the value 1 is passed to setAlignment.
                textItem.setStyle(6);
                textItem.setTextColor(0xffffff);
                textItem.setAlignment(1);
                textItem.setFocusable(true);
            }

            component = textItem;
        } else if (type.equals("panel")) {
            // layout="center" sets mode 2, style none sets 11 and gradient sets 9; other values
            // keep the panel defaults.
            BaseItem panel = new BaseItem(id, parent);

            if (element.hasAttribute("layout")) {
                String value = element.getAttribute("layout");
                if (value.equals("center"))
                    panel.setLayoutMode(2);
            }

            String style = element.getAttributeOrEmpty("style");

            if (style.equals("none"))
            	panel.setStyle(11);

            else if (style.equals("gradient"))
            	panel.setStyle(9);

            panel.setInnerPanel(element.getAttributeOrEmpty("innerpanel").equals("true"));
            panel.setTransparent(element.getAttributeOrEmpty("transparent").equals("false"));
            component = panel;
        } else if (type.equals("multipanel")) {
            TitledScreen titlePanel = new TitledScreen(id, parent, title);
            if (element.hasAttribute("layout")) {
                String value = element.getAttribute("layout");
                if (value.equals("center"))
                    titlePanel.setLayoutMode(2);
            }

            component = titlePanel;

        } else if (type.equals("picturebox")) {
            // The image attribute is passed on as given, not resolved with getImage; border="none"
            // selects border style 1.
            ImageItem pictureBox = new ImageItem(id, element.getAttributeOrEmpty("image"), parent);
            if (element.getAttributeOrEmpty("border").equals("none")) {
                pictureBox.setBorderStyle(1);
            }
            component = pictureBox;

        } else if (type.equals("separator")) {
            component = new StripedPanel(id, parent);

        } else if (type.equals("slider")) {
            component = new LevelSelector(id, title, parent);

        } else if (type.equals("tabcontrol")) {
            component = new TabBar(id, parent);

        } else if (type.equals("progressbar")) {
            component = new ProgressBar(id, title, parent);

        } else if (type.equals("splash")) {
            Vector v = element.getChildren();
            // Having any child element turns on the progress panel; those children are still built
            // as widgets below, since doProcessChildren stays false.
            boolean hasProgressPanel = v != null && !v.isEmpty();

            ProgressPanel progressPanel = new ProgressPanel(hasProgressPanel, text, parent);
            String style = element.getAttributeOrEmpty("style");

            if (style.equals("gradient"))
                progressPanel.setStyle(9);

            // The text is expanded and placed on the panel's progress bar, whose text is then
            // shown.
            if (element.hasAttribute("progresstext")) {
                progressPanel.getProgressBar().setText(expandText(element, "progresstext"));
                progressPanel.setProgressTextVisible(true);
            }

            component = progressPanel;

        } else if (type.equals("multitab")) {
            String tabTitle = title;
            // shorttitle is taken literally, without %TXT_ expansion, and falls back to the
            // expanded title.
            if (element.hasAttribute("shorttitle")) {
                tabTitle = element.getAttribute("shorttitle");
            }

            component = new TabPanel(id, title, tabTitle, parent);

        } else if (type.equals("tabpage")) {
            String tabTitle = title;
            if (element.hasAttribute("shorttitle")) {
                tabTitle = element.getAttribute("shorttitle");
            }

            // When its parent element is a tabcontrol, this page is attached with addTab instead
            // of addChild.
            component = new DetailScreen(id, title, tabTitle, parent);

        } else if (type.equals("textscroll")) {
            component = new ScrollText(id, text, parent);
            ((ScrollText) component).setCentered(element.getAttributeOrEmpty("center").equals("true"));

        } else if (type.equals("numberfield")) {
            Vector digits = new Vector();
            String digitStr = null;
            // Reads digits_0, digits_1 and so on until the first index that is missing, so a gap
            // ends the list; e.g. digits_0="3" and digits_1="4" give {3, 4}.
            for (int i = 0; (digitStr = element.getAttribute("digits_" + i)) != null; i++) {
                digits.addElement(digitStr);
            }

            int indexes[] = new int[digits.size()];

            int index = 0;
            for (Enumeration e = digits.elements(); e.hasMoreElements();) {
                indexes[index] = Integer.parseInt((String) e.nextElement());
                ++index;
            }

            String initialContent = element.getAttributeOrEmpty("initialcontent");

            component = new DigitCellField(id, title, parent, indexes, initialContent);
        } else if (type.equals("datefield")) {
            Vector digits = new Vector();
            String digitStr = null;
            for (int i = 0; (digitStr = element.getAttribute("digits_" + i)) != null; i++) {
                digits.addElement(digitStr);
            }

            int indexes[] = new int[digits.size()];

            int index = 0;
            for (Enumeration e = digits.elements(); e.hasMoreElements();) {
                indexes[index] = Integer.parseInt((String) e.nextElement());
                ++index;
            }

            String initialContent = element.getAttributeOrEmpty("initialcontent");

            // The field receives only id, title, parent and initialcontent.
            component = new EditField(id, title, parent, initialContent);
        } else if (type.equals("picturelabel")) {
            // size is required: a missing attribute yields "" and parseInt throws.
            int pictureSize = Integer.parseInt(element.getAttributeOrEmpty("size"));

            component = new AvatarItem(id, text, parent, pictureSize);

            ((AvatarItem) component).setCentered(element.getAttributeOrEmpty("center").equals("true"));


        } else if (type.equals("spinner")) {
            int progressSize = Integer.parseInt(element.getAttributeOrEmpty("size"));

            int maxTextWidth = 0;

            component = new WrappedTextSpinner(id, text, parent);

        } else if (type.equals("viewfinderpanel")) {
            component = new VideoCapturePanel(id, parent);

            if (element.hasAttribute("layout")) {
                String value = element.getAttribute("layout");
                if (value.equals("center"))
                    component.setLayoutMode(2);
            }

            // The snapshot size is set only when both width and height are present.
            if (element.hasAttribute("width") && element.hasAttribute("height")) {
                int width = Integer.parseInt(element.getAttributeOrEmpty("width"));
                int height = Integer.parseInt(element.getAttributeOrEmpty("height"));

                ((VideoCapturePanel) component).setSnapshotSize(width, height);

            }

        } else if (type.equals("image")) {
            // src goes through getImage, so a leading "/" loads from the jar and other names come
            // from images.bin.
            component = new RemoteImageItem(id, parent, 15);

            ((RemoteImageItem) component).setImage(getImage(element.getAttributeOrEmpty("src")));
            ((RemoteImageItem) component).setCentered(element.getAttributeOrEmpty("center").equals("true"));
        }

        // Applied to every created widget whatever its type; a null component skips all of the
        // following steps.
        if (component != null)
            component.setVisible(visible);

        // Selectable widgets are enabled only when validate is exactly "true", so by default they
        // are disabled.
        if (component != null && component instanceof Selectable)
            ((Selectable) component).setEnabled("true".equals(element.getAttributeOrEmpty("validate")));

        if (component != null && !doProcessChildren) {
            Vector v = element.getChildren();

            if (v != null) {
                for (Enumeration e = v.elements(); e.hasMoreElements();) {
                    XmlElement childElem = (XmlElement) e.nextElement();
                    // Children receive the same parent argument as this element, and are then
                    // attached to the new component.
                    Widget comp = createComponent(childElem, parent);

                    if (comp != null) {
                        // A DetailScreen directly inside a TabBar is added as a tab; every other
                        // child goes through addChild.
                        if ((comp instanceof DetailScreen) && (component instanceof TabBar)) {
                            // special case: DetailScreen inside TabControl
                            TabBar panel = (TabBar) component;
                            DetailScreen detailsPanel = (DetailScreen) comp;
                            panel.addTab(detailsPanel, Integer.MAX_VALUE);
                        } else {
                            component.addChild(comp);
                        }
                    }
                }
            }
        }

        return component;
    }

    /**
     * Returns the row height: the style's line height raised to the tallest Drawable, with an
     * AnimatedIcon's outline inset added to its height.
     */
    public final int getRowHeight(Object[] items, int style) {
        int h = getLineHeight(style);
        int itemHeight = 0;

        for (int i = 0; i < items.length; ++i) {
            Object item = items[i];

            if (item instanceof Drawable) {
                itemHeight = ((Drawable) item).getHeight();

                if (item instanceof AnimatedIcon)
                    itemHeight += ((AnimatedIcon) item).getOutlineInset();
            }

            if (itemHeight > h)
                h = itemHeight;
        }

        return h;
    }

    public final int getTotalWidth(Object items[], int style) {
        return getRangeWidth(items, 0, items.length, style);
    }

    /**
     * Sums item widths from index a up to but not including b; b = -1 means to the end of the
     * array.
     */
    public final int getRangeWidth(Object[] items, int a, int b, int style) {
        if (b == -1)
            b = items.length;
            
        int width = 0;

        for (int i = a; i < b; ++i) {
            width += getItemWidth(items[i], style);
        }

        return width;
    }

    /**
     * Parses the string into markup items first, so markup occupies its drawn width and not the
     * width of its source characters.
     */
    public final int getStringWidth(String string, MessagingNetwork mnet, int style) {
        Object items[] = (new MarkupParser(string, mnet)).toArray(false);
        return getTotalWidth(items, style);
    }

    /**
     * A null array is passed on with an empty range, so the other overload only returns the line
     * height.
     */
    public final int drawItems(Graphics g, Object[] items, int x, int y, boolean hCenter, boolean vCenter, int style) {
        return drawItems(g, items, 0, items == null ? 0 : items.length, x, y, hCenter, vCenter, style);
    }

    /**
     * Draws items left to right on one row and returns the row height; x is the left edge, or the
     * centre when hCenter is set, and y is the row top, or its centre when vCenter is set.
     */
    public final int drawItems(Graphics g, Object[] items, int startIndex, int endIndex, int x, int y, boolean hCenter, boolean vCenter, int style) {
        if (endIndex == -1)
            endIndex = items.length;

        // The first pass raises h to the tallest Drawable in the range, so all items are aligned
        // within one common row height.
        int h = getLineHeight(style);

        if (items == null) {
            return h;
        }

        if (hCenter) {
            // Moving x left by half the range width centres the row on the given x.
            x -= getRangeWidth(items, startIndex, endIndex, style) / 2;
        }

        g.setFont(getFont(style));
        g.setColor(textColor);

        
        for (int i = startIndex; i < endIndex; ++i) {
            Object item = items[i];

            if (item instanceof Drawable) {
                int drawH = ((Drawable) item).getHeight();
                if (drawH > h) {
                    h = drawH;
                }
            }
        }

        for (int i = startIndex; i < endIndex; ++i) {
            Object item = items[i];
            String text;

            // The colour change persists in textColor after this call returns.
            if (item instanceof Integer) {
                textColor = ((Integer) item).intValue();
                g.setColor(textColor);

            } else if (item instanceof Drawable) {
                int drawableHeight = ((Drawable) item).getHeight();

                // Without vCenter, an item shorter than the row is centred in it; e.g. h 20 and an
                // icon 12 high puts its top at y+4. With vCenter, y is the item's middle.
                int firstDrawLine = vCenter ? (y - (drawableHeight >> 1)) : (drawableHeight == h ? y : (y + (h - drawableHeight) / 2));

                ((Drawable) item).draw(g, x, firstDrawLine, Graphics.TOP | Graphics.LEFT);

                x += ((Drawable) item).getWidth();

            } else if (item instanceof String) {
                int lineHeight = getLineHeight(style);

                int firstDrawLine = vCenter ? (y - (lineHeight >> 1)) : (lineHeight == h ? y : (y + (h - lineHeight) / 2));

                text = (String) item;
                int baseLine = 0;
                switch (style) {
                case 1:
                    baseLine = boldBaseline;
                    break;
                case 2:
                    baseLine = smallBaseline;
                    break;
                case 0:
                default:
                    baseLine = plainBaseline;
                }

                // Subtracting the measured baseline offset cancels the empty rows the font leaves
                // above its glyphs, so text lines up with the row top.
                g.drawString(text, x, firstDrawLine - baseLine, Graphics.TOP | Graphics.LEFT);

                x += getFont(style).stringWidth(text);
            }
        }

        return h;
    }

    /**
     * Always draws in the plain style.
     */
    public final int drawText(Graphics g, String text, int x, int y, boolean hCenter, boolean vCenter, MessagingNetwork mnet) {
        Object items[] = (new MarkupParser(text, mnet)).toArray(false);
        return drawItems(g, items, x, y, hCenter, vCenter, 0);
    }

    /**
     * Draws in the plain font and current textColor with no baseline adjustment, and returns the
     * plain line height.
     */
    public final int drawChar(Graphics g, char ch, int x, int y) {
        int style = 0;
        int h = getLineHeight(style);
        g.setFont(getFont(style));
        g.setColor(textColor);

        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);

        return h;
    }

    /**
     * Measures the text with markup parsing on.
     */
    public final String[] wrapText(String string, int width, MessagingNetwork mnet, int style) {
        return wrapText(string, width, mnet, style, true);
    }

    /**
     * Breaks text into lines narrower than width, breaking at newlines and at the first space of a
     * run; a span enclosed in backticks is kept whole. A word with no earlier break point on its
     * line is cut at the longest prefix that fits.
     */
    public final String[] wrapText(String string, int width, MessagingNetwork mnet, int style, boolean checkMarkup) {
        // Null or empty text, or a width of zero or less, gives a single empty line.
        if (string == null || string.length() == 0 || width <= 0) {
            return new String[] { "" };
        }

        // checkMarkup only affects this quick check; every width inside the loop below is measured
        // with markup parsing.
        int textWidth = checkMarkup ? getStringWidth(string, mnet, style) : getItemWidth(string, style);

        // Text that fits and has no line breaks is returned as a single line.
        if (textWidth <= width && string.indexOf('\n') == -1 && string.indexOf('\r') == -1) {
            return new String[] { string };
        }

        char[] chars = string.toCharArray();

        Vector lines = new Vector();

        // whiteSpace is false while inside a backtick span, and whiteSpaceBegin is the index of
        // the last backtick seen.
        boolean whiteSpace = true;
        int whiteSpaceBegin = -1;

        int startPos = -1;
        int prevBreakPos = -1;
        boolean virtualLine;

        // startPos is the index just before the current line and prevBreakPos the last break point
        // found to fit. Example with 6 px per character and width 40: "aaa bbb ccc" fits "aaa" at
        // the first space, overflows at the second and emits "aaa", then emits "bbb" and "ccc".
        outer:
        for (int i = 0, len = chars.length - 1; i <= len; ++i) {
            virtualLine = false;

            char c = chars[i];

            if (c == '\n' || c == '\r')
                virtualLine = true;

            if (c == '`') {
                whiteSpace = !whiteSpace;
                whiteSpaceBegin = i;
            }

            // A break candidate is a line break, a space following a character that is neither a
            // space nor a backtick, or the last character.
            if (virtualLine || (c == ' ' && ((i > 0) && (chars[i - 1] != '`') && (chars[i - 1] != ' '))) || i == len) {
                int candidateW = getStringWidth(string.substring(startPos + 1, i), mnet, style);

                // Widths must be strictly below width, so a line exactly width wide does not fit;
                // a final newline also adds an empty last line.
                if (i == len && getStringWidth(string.substring(startPos + 1), mnet, style) < width) {
                    lines.addElement(string.substring(startPos + 1, (virtualLine ? i : i + 1)));
                    prevBreakPos = i;

                    if (virtualLine)
                        lines.addElement("");

                } else if (candidateW < width && i != len) {
                    // For a "\r\n" or "\n\r" pair, the second character is turned into the first
                    // so the pair yields one line break and no empty line.
                    if (c == '\n') {
                        if (i != 0 && chars[i - 1] == '\r') {
                            chars[i] = '\r';
                        } else
                            lines.addElement(string.substring(startPos + 1, i));
                        startPos = i;
                    } else if (c == '\r') {
                        if (i != 0 && chars[i - 1] == '\n') {
                            chars[i] = '\n';
                        } else
                            lines.addElement(string.substring(startPos + 1, i));

                        startPos = i;
                    }

                    // Reached for a fitting space as well: it becomes the preferred break point
                    // for the current line.
                    prevBreakPos = i;

                } else {
                    // startPos equal to prevBreakPos means no break point has fit since the line
                    // began, so the text up to here is one overlong word.
                    if (startPos == prevBreakPos) {
                        // no break position on this line yet: search backwards for a cut that fits
                        int k = i;
                        // Walks k back one character at a time until the prefix fits; if k passes
                        // the line start, scanning resumes with the next character.
                        while (true) {
                            if (k < startPos + 1) {
                                continue outer;
                            }

                            // Crossing a backtick going backwards flips whiteSpace and finds the
                            // span's start, so a cut never lands inside a span.
                            if (chars[k] == '`') {
                                int prevWhiteSpaceBegin = whiteSpaceBegin;

                                whiteSpaceBegin = string.lastIndexOf('`', k - 1);
                                // A span that begins the line and cannot fit is left whole and the
                                // line restarts just before i.
                                if (whiteSpace && whiteSpaceBegin == (startPos + 1)) {
                                    whiteSpaceBegin = prevWhiteSpaceBegin;
                                    startPos = i - 1;
                                    prevBreakPos = i - 1;
                                    continue outer;
                                }

                                whiteSpace = !whiteSpace;
                            }

                            // Inside a span, k jumps to the span's opening backtick so the whole
                            // span moves to the next line.
                            if (!whiteSpace) {
                                k = whiteSpaceBegin;
                            }

                            candidateW = getStringWidth(string.substring(startPos + 1, k), mnet, style);

                            // The fitting prefix becomes a line, and scanning restarts at k so the
                            // remaining text starts a new line.
                            if (candidateW < width) {
                                lines.addElement(string.substring(startPos + 1, k));

                                startPos = k - 1;
                                prevBreakPos = k - 1;
                                i = k - 1;
                                whiteSpace = true;
                                whiteSpaceBegin = string.lastIndexOf('`', k - 1);
                                continue outer;
                            }

                            k--;
                        }
                    }

                    // The line ends before the break space, which is dropped; scanning resumes
                    // right after that space.
                    lines.addElement(string.substring(startPos + 1, prevBreakPos));

                    startPos = prevBreakPos;
                    i = prevBreakPos;
                }
            }
        }

        String result[] = new String[lines.size()];
        lines.copyInto(result);

        return result;
    }

    /**
     * Shrinks images wider than half the canvas to that width, keeping the aspect ratio; e.g.
     * canvas 240, image 200x100 gives 120x60. Narrower images are returned unchanged.
     */
    public static Image scaleToHalfWidth(Image img) {
        Image newImg = img;

        int newImgWidth = MainCanvas.getCanvasWidth() / 2;

        if (img.getWidth() > newImgWidth)
            newImg = scaleImage(img, newImgWidth, newImgWidth * img.getHeight() / img.getWidth());

        return newImg;
    }

    /**
     * Nearest-neighbour scaling sampling near each target pixel's centre; e.g. 4 to 2 pixels wide
     * reads source columns 1 and 3. Alpha is dropped in the result.
     */
    public static Image scaleImage(Image sourceImage, int targetWidth, int targetHeight) {
        // The image is returned unchanged when either dimension already matches, even if the other
        // one differs.
        if (sourceImage.getWidth() == targetWidth || sourceImage.getHeight() == targetHeight) {
            return sourceImage;
        }

        int[] targetRgb = new int[targetWidth * targetHeight];

        int[] rgb = new int[sourceImage.getWidth() * sourceImage.getHeight()];
        sourceImage.getRGB(rgb, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());

        for (int y = 0; y < targetHeight; ++y) {
            for (int x = 0; x < targetWidth; ++x) {
                // sw/(2*tw) offsets the sample towards the centre of the source cell that each
                // target pixel covers, using integer division.
                int _x = sourceImage.getWidth() / (targetWidth * 2) + x * sourceImage.getWidth() / targetWidth;
                int _y = sourceImage.getHeight() / (targetHeight * 2) + y * sourceImage.getHeight() / targetHeight;

                targetRgb[y * targetWidth + x] = rgb[_y * sourceImage.getWidth() + _x];
            }
        }

        return Image.createRGBImage(targetRgb, targetWidth, targetHeight, false);
    }

    /**
     * True only when the platform reports video capture support, lists snapshot encodings, and the
     * pictaking setting is "1".
     */
    public static boolean isPictureTakingSupported() {
        boolean result = false;

        String snapshotEncodings = System.getProperty("video.snapshot.encodings");

        if ("true".equals(System.getProperty("supports.video.capture"))
                && null != snapshotEncodings) {
            if ("1".equals(instance.getSetting("pictaking"))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Measures all three styles; a null result means that style was already measured with the same
     * sample, and its current values are kept.
     */
    public final void updateFontMetrics(boolean latinSample) {
        int[] metrics = measureFont(0, latinSample);

        if (metrics != null) {
            plainBaseline = metrics[0];
            plainHeight = metrics[1];
        }

        metrics = measureFont(1, latinSample);

        if (metrics != null) {
            boldBaseline = metrics[0];
            boldHeight = metrics[1];
        }

        metrics = measureFont(2, latinSample);

        if (metrics != null) {
            smallBaseline = metrics[0];
            smallHeight = metrics[1];
        }
    }

    private int[] measureFont(int style, boolean latinSample) {
        // already measured with the same sample text
        if (measuredFlags[style] != 0 && (measuredFlags[style] == 1) == latinSample) {
            return null;
        }

        // The flag is recorded before drawing, so later calls with the same sample return null at
        // once.
        measuredFlags[style] = latinSample ? 1 : 2;

        int coordTrick = 5;

        // Black text drawn 5 rows down on an image twice the font height plus 5, so glyphs drawn
        // above or below the nominal area are still captured.
        Image image = Image.createImage(150, (getFont(style).getHeight() << 1) + coordTrick);
        int height = image.getHeight();
        int width = image.getWidth();

        String sampleText;

        if (latinSample) {
            sampleText = "abdfgAGQ013&@!#%'";
        } else {
            sampleText = "abdfgAQ\u9396\u806f\u7d61\u4eba&@!#%'";
        }

        Graphics graphics = image.getGraphics();

        graphics.setColor(0);

        graphics.setFont(getFont(style));

        graphics.drawString(sampleText, 0, coordTrick, Graphics.TOP | Graphics.LEFT);

        int[] bits = new int[width * height];

        image.getRGB(bits, 0, width, 0, 0, width, height);

        boolean success;

        // The top-left pixel is taken as the background colour; rows containing any other colour
        // hold ink.
        int color = bits[0];
        int y1 = 0;
        success = false;

        // y1 is the first ink row from the top, and the next loop finds y2, the last one from the
        // bottom; with no ink both stay 0.
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if (bits[y * width + x] != color) {
                    success = true;
                    y1 = y;
                    break;
                }
            }
            if (success) {
                break;
            }
        }

        int y2 = 0;
        success = false;

        for (int y = height - 1; y >= 0; --y) {
            for (int x = 0; x < width; ++x) {
                if (bits[y * width + x] != color) {
                    success = true;
                    y2 = y;
                    break;
                }
            }
            if (success) {
                break;
            }
        }

        // Java ME Spec:
        // The vertical positioning of the text relative to the specified y is
        // undefined by this specification. Different implementations may draw
        // the text at slightly different positions in relation to the y
        // coordinate.
        int firstBaseLine = y1 - 2 - coordTrick; // 2 is spacing from border
        // Example: ink from row 8 to row 21 gives a baseline offset of 8-2-5 = 1 and a height of
        // 21-8+4 = 17, which is 14 ink rows plus 2 spare rows above and 1 below.
        int h = y2 - (y1 - 2) + 2;

        return new int[] { firstBaseLine, h };
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Setting the current mode again does nothing and notifies no listener.
     */
    public final void applyColorScheme(int newMode) {
        if (mode == newMode)
            return;

        mode = newMode;

        // Listeners are refreshed after mode is updated, so getColor already returns the new
        // scheme's colours during refreshLayout.
        for (int i = 0; i < listeners.size(); ++i) {
            ((MainScreen) listeners.elementAt(i)).refreshLayout();
        }
    }

    /**
     * Returns the entry of the given palette for the current colour scheme.
     */
    public final int getColor(int[] paletteArray) {
        return paletteArray[mode];
    }
}
