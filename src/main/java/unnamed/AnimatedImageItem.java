package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.LayoutManager;

/*
 * One cell of the emoticon selector: an AnimatedImage centred in a cell of a set size, framed
 * while it has the focus. A tap sends event type 1 to the handler (the selector).
 */
public final class AnimatedImageItem extends BaseItem {

    private final AnimatedImage image;

    public AnimatedImageItem(String name, AnimatedImage image, Parent parent) {
        super(name, parent);
        this.image = image;
        scrollEnabled = false;
        setStyle(11);
    }

    // the cell is the image size plus a 2 pixel frame on each side
    public final void setImageSize(int w, int h) {
        setWidth(w + 4);
        setHeight(h + 4);
    }

    public final void pointerEvent(int x, int y, int eventType) {
        if (eventType == 3) {
            dispatchEvent(new UiEvent(this, 1, null));
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (isScrollToFocus()) {
            g.setColor(theme.getColor(LayoutManager.colorPalette6));
            g.fillRect(left, top, width, height);
            g.setColor(theme.getColor(LayoutManager.colorPalette7));
            g.drawRect(left, top, width - 1, height - 1);
        }
        image.draw(g, left + ((width - image.getWidth()) >> 1), top + ((height - image.getHeight()) >> 1),
                Graphics.TOP | Graphics.LEFT);
    }
}
