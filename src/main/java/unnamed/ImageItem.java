package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.LayoutManager;

/*
 * A still picture (layout.xml <picturebox>, photo previews, the picture of a chat image line):
 * an Image, given or taken by name from the LayoutManager, drawn at the left or centred
 * (setAlignment with Graphics.HCENTER), with a thin frame unless the border style is 1 (none).
 * It takes no focus. Without an image it has no height.
 */
public final class ImageItem extends BaseItem {

    private Image image;
    private int alignment = Graphics.LEFT;
    private int borderStyle = 0;

    public ImageItem(String name, Image image, Parent parent) {
        super(name, parent);
        this.image = image;
        scrollEnabled = false;
        setStyle(11);
    }

    public ImageItem(String name, String imageName, Parent parent) {
        this(name, LayoutManager.getInstance().getImage(imageName), parent);
    }

    public final void setImage(Image image) {
        this.image = image;
        setWidth(width);
    }

    public final void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public final void setBorderStyle(int borderStyle) {
        this.borderStyle = borderStyle;
    }

    // one pixel above and below the picture for the frame
    public final void setWidth(int w) {
        super.setWidth(w);
        viewportHeight = image != null ? image.getHeight() + 2 : 0;
        height = viewportHeight + paddingTop;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (image != null) {
            int x = left + paddingLeft + 1;
            if ((alignment & Graphics.HCENTER) != 0) {
                x = left + paddingLeft + ((contentWidth - image.getWidth()) >> 1);
            }
            int y = top + paddingTop + 1;
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            if (borderStyle != 1) {
                g.setColor(0x666666);
                g.drawRect(x - 1, y - 1, image.getWidth() + 1, image.getHeight() + 1);
            }
        }
    }
}
