/*
 * Shows a picture message as a chat line. The label says whether the picture was sent or received,
 * and one extra child sits below the inherited content: a picture fetched by a text key, a picture
 * passed in directly, or a download button. The text constructor keeps the trimmed key and shows
 * the download button until loadImage builds an AvatarItem for it, either called directly or
 * through share. A static list shared by all lines records which ones hold a loaded picture, so
 * loadImage can drop older pictures when memory runs low.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;

public final class ChatImageLine extends Button {

    private String text;
    private AvatarItem image;
    private ImageItem imageView;
    private TextItem downloadButton;
    private boolean hasImage = false;
    private boolean shared = false;
    /**
     * Lines holding a loaded picture, oldest first: loadImage appends to the back and evicts from
     * the front, so pictures are dropped in the order they were loaded.
     */
    private static Vector loadedLines = new Vector();

    public ChatImageLine(Parent parent, MessagingNetwork network, int status, Object sender, long timestamp, String text) {
        // Status 3 or 4 picks the %TXT_YOU_SNT_IMG% text and any other status picks
        // %TXT_YOU_REC_IMG%; the trimmed key follows in parentheses, and a null text throws
        // NullPointerException.
        super(((status == 3 || status == 4) ? LayoutManager.getInstance().getText("%TXT_YOU_SNT_IMG%") : LayoutManager.getInstance().getText("%TXT_YOU_REC_IMG%")) + " \n(" + text.trim() + ") ", parent, network, status, sender, timestamp);
        this.text = text.trim();
        this.downloadButton = new TextItem("pcl_dl_button", theme.getText("%TXT_DOWNLOAD%"), parent);
        downloadButton.setStyle(5);
        initLayout();
    }

    public ChatImageLine(Parent parent, MessagingNetwork network, int status, Object sender, long timestamp, Image picture) {
        super((status == 3 || status == 4) ? LayoutManager.getInstance().getText("%TXT_YOU_SNT_IMG%") : LayoutManager.getInstance().getText("%TXT_YOU_REC_IMG%"), parent, network, status, sender, timestamp);
        // A picture 1 pixel wide or high, or smaller, gets no view, but hasImage is still set, so
        // hasContent reports true.
        if (picture != null && picture.getWidth() > 1 && picture.getHeight() > 1) {
            imageView = new ImageItem("chatlineimage", picture, parent);
            imageView.setStyle(11);
            imageView.setFocusable(false);
            imageView.setParent(this);
        }
        hasImage = true;
        initLayout();
    }

    /**
     * Stacks the first existing child under the inherited height with 2 pixels above and below, so
     * a loaded picture takes the download button's place. Example: totalHeight 40 and a 60-pixel
     * picture place it at paddingTop + 42 and leave totalHeight at 104.
     */
    protected final void layoutContent() {
        super.layoutContent();
        if (image != null) {
            image.setWidth(contentWidth);
            image.setLeft(paddingLeft);
            image.setTop(paddingTop + 2 + totalHeight);
            totalHeight += 2 + image.getHeight() + 2;
        } else if (imageView != null) {
            imageView.setWidth(contentWidth);
            imageView.setLeft(paddingLeft);
            imageView.setTop(paddingTop + 2 + totalHeight);
            totalHeight += 2 + imageView.getHeight() + 2;
        } else if (downloadButton != null) {
            downloadButton.setWidth(contentWidth);
            downloadButton.setLeft(paddingLeft);
            downloadButton.setTop(paddingTop + 2 + totalHeight);
            totalHeight += 2 + downloadButton.getHeight() + 2;
        }
        if (isExpanded()) {
            height = totalHeight;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (isExpanded()) {
            // Children are positioned relative to this line, so the origin is moved here and
            // restored afterwards.
            g.translate(left, top);
            if (image != null) {
                image.paint(g);
            } else if (imageView != null) {
                imageView.paint(g);
            } else if (downloadButton != null) {
                downloadButton.paint(g);
            }
            g.translate(-left, -top);
        }
    }

    /**
     * Does nothing once a picture is held or when there is no key. After a forced collection it
     * evicts the oldest lines' pictures while less than 30% of the heap is free, for example 20
     * free of 100. Each evicted line is laid out again together with its parent, so it shows its
     * download button again.
     */
    public final void loadImage() {
        if (image == null && text != null) {
            Runtime rt = Runtime.getRuntime();
            rt.gc();
            // free images of older lines while less than 30% of memory is free
            while (((rt.freeMemory() * 100L) / rt.totalMemory()) < 30L && loadedLines.size() != 0) {
                ChatImageLine obj = (ChatImageLine) loadedLines.firstElement();
                if (obj.image != null) {
                    obj.image.clearIfKey(null);
                    loadedLines.removeElement(obj);
                    obj.image = null;
                    obj.layoutContent();
                    obj.getParent().layoutChildren();
                }
                rt.gc();
            }
            loadedLines.addElement(this);
            // The picture gets half the content width. Layout runs before setImage so the line
            // first grows to the empty item, and the key is loaded with fallbackKey, or defaultKey
            // when that is null.
            image = new AvatarItem("chatlineimage", "", null, contentWidth / 2);
            image.resetImage();
            image.setCtcEnabled(false);
            image.attachLabel();
            image.setFocusable(false);
            image.setParent(this);
            layoutContent();
            getParent().layoutChildren();
            image.setImage(text, fallbackKey != null ? fallbackKey : defaultKey);
        }
    }

    public final boolean isShared() {
        return shared;
    }

    // the user asked for the picture behind the link: load it
    public final void share() {
        shared = true;
        loadImage();
    }

    /**
     * False only for a line built from text whose picture has not been requested yet.
     */
    public final boolean hasContent() {
        if (image == null && !hasImage) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isFileLink(String text) {
        if (text.trim().startsWith("#file ")) {
            return true;
        }
        return false;
    }

    /**
     * Lays out this line and then its parent, so the lines below move when this one changes size.
     */
    public final void layoutChildren() {
        super.layoutChildren();
        layoutContent();
        getParent().layoutChildren();
    }
}
