/*
 * Shows a picture in a bordered square under a text label, and starts fetching the picture the
 * first time it is painted with a key set. paint() chooses what to draw from state shared under
 * this object's lock (image, placeholder, imageKey, placeholderShown, requested): a loaded image,
 * a default picture, or an iconSize box with a spinner. A fetch starts once per key, through the
 * chat connection's file or proxy request or a download thread. Results come back through
 * onImageData or the static helpers, which keep an image only if its key still matches, then ask
 * the parent to lay out again.
 */
package unnamed;

import com.ralnerex.messenger.EventDispatcher;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvatarItem extends BaseItem {

    /**
     * Side in pixels of the square picture box; loaded images are scaled to it, and it is the
     * minimum picture height while nothing is loaded.
     */
    private final int iconSize;
    private Image image;
    private Image placeholder;
    private String imageKey;
    private String imageUrl;
    /**
     * Set by paint when a fetch starts, so later paints for the same key do not start another;
     * cleared when the key changes, is cleared, or a load finishes.
     */
    private boolean requested;
    private final Drawable spinner;
    /**
     * When true and no key is set, paint draws the spinner box instead of starting a
     * default-picture thread; resetImage sets it.
     */
    private boolean placeholderShown;
    private ChatEntry contact;
    private TextItem label;
    private String text;
    private boolean ctcEnabled;
    /**
     * When true the label has been removed from the children, and setWidth and paint leave no room
     * for it.
     */
    private boolean attached;
    private boolean centered;

    public AvatarItem(String name, String text, Parent parent, int iconSize) {
        super(name, parent);
        this.requested = false;
        this.placeholderShown = false;
        this.attached = false;
        this.centered = false;
        this.iconSize = iconSize;
        this.text = text;
        this.setStyle(0);
        this.setFocusable(true);
        this.paddingLeft = 0;
        this.paddingTop = 2;
        this.label = new TextItem("", text, null);
        this.label.setFocusable(false);
        this.label.paddingLeft = 4;
        this.addChild(this.label);
        // The label gets a suffix when file browsing or picture taking is available on the device.
        this.setCtcEnabled(FileBrowser.isFileBrowsingEnabled() || LayoutManager.isPictureTakingSupported());
        // the loading animation
        this.spinner = new AnimatedIcon("spinner", 7);
    }

    /**
     * The label text is always rebuilt from the original text, so repeated calls never stack the
     * suffix.
     */
    public void setCtcEnabled(boolean ctcEnabled) {
        this.ctcEnabled = ctcEnabled;
        this.label.setText(ctcEnabled ? this.text + " (" + LayoutManager.getInstance().getText("%TXT_CTC%") + ")" : this.text);
    }

    public boolean isEditable() {
        return this.ctcEnabled;
    }

    /**
     * Removing the label stops the base class from laying it out and painting it; the attached
     * flag makes height and paint offsets skip it as well.
     */
    public void attachLabel() {
        this.removeChild(this.label);
        this.attached = true;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Height is the label block (unless attached) plus the picture height plus 5, and 4 more for
     * the outer height. Example: label top 2 and height 14, iconSize 32, no image and a 16 px
     * spinner give imgHeight 32, viewportHeight 16+32+5 = 53, height 57.
     */
    public void setWidth(int width) {
        super.setWidth(width);
        this.layoutChildren();
        synchronized (this) {
            int imgHeight;
            if (this.image != null) {
                imgHeight = this.image.getHeight();
            } else if (this.placeholder != null) {
                imgHeight = this.placeholder.getHeight();
            } else {
                imgHeight = this.spinner.getHeight();
            }
            // Only the spinner case is raised to iconSize, because drawPlaceholder always draws a
            // full iconSize box around the spinner.
            if (this.image == null && this.placeholder == null && imgHeight < this.iconSize) {
                imgHeight = this.iconSize;
            }
            this.viewportHeight = (this.attached ? 0 : this.label.top + this.label.height) + imgHeight + 4 + 1;
            this.height = this.viewportHeight + 4;
        }
    }

    /**
     * Switches a keyless item to the spinner box and drops any default picture. Unlike the other
     * relayout paths, this takes the controller's lock while still holding this one.
     */
    public synchronized void resetImage() {
        this.placeholderShown = true;
        this.placeholder = null;
        synchronized (MessengerController.getInstance2().getLock()) {
            if (this.getParent() != null) {
                this.getParent().layoutChildren();
            }
        }
    }

    /**
     * An unchanged key leaves all state alone but still relayouts. A new key drops the loaded
     * image and allows a new fetch; the default picture is kept only when the new key is null and
     * placeholderShown is false, so it stays on screen.
     */
    public void setImageKey(String imageKey) {
        synchronized (this) {
            if (this.imageKey == null || !this.imageKey.equals(imageKey)) {
                this.imageKey = imageKey;
                this.image = null;
                this.requested = false;
                if (imageKey != null || this.placeholderShown) {
                    this.placeholder = null;
                }
            }
        }
        synchronized (MessengerController.getInstance2().getLock()) {
            if (this.getParent() != null) {
                this.getParent().layoutChildren();
            }
        }
    }

    /**
     * The URL is stored before the key so the fetch started by the next paint can use it; it is
     * stored even when the key is unchanged.
     */
    public void setImage(String imageKey, String imageUrl) {
        this.imageUrl = imageUrl;
        this.setImageKey(imageKey);
    }

    public synchronized String getImageKey() {
        return this.imageKey;
    }

    public void setContact(ChatEntry contact) {
        this.contact = contact;
    }

    public ChatEntry getContact() {
        return this.contact;
    }

    /**
     * A null argument clears everything; otherwise only a matching key is cleared, so a late
     * result for an old key cannot wipe a newer one. The parent is relaid out only when something
     * was cleared.
     */
    public void clearIfKey(String imageKey) {
        boolean cleared = false;
        synchronized (this) {
            if (imageKey == null || imageKey.equals(this.imageKey)) {
                this.imageKey = null;
                this.image = null;
                this.placeholder = null;
                this.requested = false;
                this.placeholderShown = false;
                cleared = true;
            }
        }
        if (cleared) {
            synchronized (MessengerController.getInstance2().getLock()) {
                if (this.getParent() != null) {
                    this.getParent().layoutChildren();
                }
            }
        }
    }

    /**
     * Used after a load: lets a later key fetch again and relayouts the parent so setWidth
     * recomputes the height from the new image.
     */
    private void resetRequest() {
        synchronized (this) {
            this.requested = false;
            this.placeholderShown = false;
        }
        synchronized (MessengerController.getInstance2().getLock()) {
            if (this.getParent() != null) {
                this.getParent().layoutChildren();
            }
        }
    }

    /**
     * Drops the image when the key changed after the fetch began.
     */
    private synchronized void setLoadedImage(Image image, String imageKey) {
        if (imageKey != null && imageKey.equals(this.imageKey)) {
            this.placeholder = null;
            this.image = image;
        }
    }

    /**
     * With firedKey 8, the suffix enabled and a handler, sends a type-1 UiEvent and returns false
     * so the key goes no further; otherwise returns true.
     */
    public boolean passKeyToParent(int key, int firedKey) {
        if (firedKey == 8 && this.ctcEnabled && this.handler != null) {
            this.handler.handleEvent(new UiEvent(this, 1, null));
            return false;
        }
        return true;
    }

    /**
     * Action 1 focuses the item when it is focusable and not already in scroll-to-focus state;
     * action 3 while in that state acts like firedKey 8.
     */
    public void pointerEvent(int x, int y, int action) {
        if (action == 1 && !this.isScrollToFocus() && this.isFocusable()) {
            MessengerController.getInstance2().getDisplayManager().setFocus(this);
        } else if (action == 3 && this.isScrollToFocus()) {
            this.passKeyToParent(-1, 8);
        }
    }

    public void paint(Graphics g) {
        // Label colour and highlight follow the focus state each paint, before the base class
        // draws the children.
        this.label.setAlignment(1);
        if (this.isScrollToFocus()) {
            this.label.setTextColor(0xFFFFFF);
            this.label.setHighlighted(true);
            this.label.updateChildren();
        } else {
            this.label.setTextColor(0x666666);
            this.label.setHighlighted(false);
            this.label.updateChildren();
        }
        super.paint(g);

        // targetX, targetY: where the picture is drawn
        int targetY = this.top + this.paddingTop + (this.attached ? 0 : (this.label.height + 2));
        int targetX;
        if (this.centered) {
            // Centered placement starts from half the width and is moved left by half the picture
            // width below; for width 240 and a 32 px image, targetX becomes 104.
            targetX = this.width / 2;
        } else {
            targetX = this.left + this.paddingLeft + 4;
        }

        synchronized (this) {
            if (this.image != null) {
                if (this.centered) {
                    targetX -= this.image.getWidth() / 2;
                }
                // The image is drawn 1 px inside its border, so the rectangle of size width+1 by
                // height+1 frames it exactly.
                g.drawImage(this.image, targetX + 1, targetY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x666666);
                g.drawRect(targetX, targetY, this.image.getWidth() + 1, this.image.getHeight() + 1);
            } else if (this.imageKey == null) {
                if (this.placeholderShown) {
                    this.drawPlaceholder(g, targetX, targetY);
                } else if (this.placeholder == null) {
                    // Nothing is drawn in this paint. While placeholder stays null and
                    // placeholderShown false, each paint here starts another thread.
                    new DefaultAvatarThread(this).start();
                } else {
                    if (this.centered) {
                        targetX -= this.placeholder.getWidth() / 2;
                    }
                    g.drawImage(this.placeholder, targetX, targetY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x666666);
                    g.drawRect(targetX, targetY, this.placeholder.getWidth() + 1, this.placeholder.getHeight() + 1);
                }
            } else {
                // draws the placeholder and fetches the picture; paint() runs again as data comes in, so the fetch starts only while requested is false
                this.drawPlaceholder(g, targetX, targetY);
                if (!this.requested) {
                    this.requested = true;
                    LayoutManager lm = LayoutManager.getInstance();
                    // Device family settings decide whether the proxy route may be tried.
                    boolean isS60OrLg = lm.getSetting("series").startsWith("S60") || lm.getSetting("device").startsWith("lg");
                    MessengerController lc = MessengerController.getInstance2();
                    MessengerConnection msnr = lc.getChatScreen();

                    // Three routes: with a URL and a connection, registers as file listener and
                    // asks for an iconSize jpg; on S60 or lg devices in connection mode 2,
                    // registers as proxy listener and requests by key; otherwise a download
                    // thread.
                    if (this.imageUrl != null && msnr != null) {
                        EventDispatcher ed = lc.getCommandHandler();
                        ed.addFileListener(this);
                        msnr.retrieveFile(this.imageKey, this.imageUrl, this.iconSize, "jpg");
                    } else if (isS60OrLg && msnr != null && msnr.getConnectionMode() == 2) {
                        EventDispatcher ed = lc.getCommandHandler();
                        ed.addProxyListener(this);
                        msnr.requestProxy(this.imageKey);
                    } else {
                        new ImageDownloadThread(this).start();
                    }
                }
            }
        }
    }

    /**
     * White-filled square with a grey iconSize border and the spinner centred in it; with iconSize
     * 32 and a 16 px spinner, the spinner is offset 8 px on each axis.
     */
    private void drawPlaceholder(Graphics g, int targetX, int targetY) {
        if (this.centered) {
            targetX -= this.iconSize / 2;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(targetX + 1, targetY + 1, this.iconSize - 1, this.iconSize - 1);
        g.setColor(0x666666);
        g.drawRect(targetX, targetY, this.iconSize, this.iconSize);
        this.spinner.draw(g, targetX + (this.iconSize - this.spinner.getWidth()) / 2, targetY + (this.iconSize - this.spinner.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Data of 10 bytes or fewer, or for a key that is no longer current, is ignored. Data that
     * cannot be decoded clears the key, which sends the next paint down the default-picture path.
     * resetRequest runs only after a successful load, outside this lock.
     */
    public void onImageData(byte[] data, String imageKey) {
        boolean loaded = false;
        try {
            synchronized (this) {
                if (imageKey != null && imageKey.equals(this.imageKey) && data != null && data.length > 10) {
                    Image image = Image.createImage(data, 0, data.length);
                    this.image = LayoutManager.scaleImage(image, this.iconSize, this.iconSize);
                    loaded = true;
                }
            }
        } catch (IllegalArgumentException e) {
            this.clearIfKey(imageKey);
        }
        if (loaded) {
            this.resetRequest();
        }
    }

    /**
     * Static helpers let other classes in the package reach the private state; setPlaceholder
     * stores without taking the lock and returns the image.
     */
    static Image setPlaceholder(AvatarItem item, Image image) {
        return item.placeholder = image;
    }

    static String getKey(AvatarItem item) {
        return item.imageKey;
    }

    static int getSize(AvatarItem item) {
        return item.iconSize;
    }

    static void loadImage(AvatarItem item, Image image, String key) {
        item.setLoadedImage(image, key);
    }

    static void reset(AvatarItem item) {
        item.resetRequest();
    }
}
