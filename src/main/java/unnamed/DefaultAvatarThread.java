// Draws AvatarItem's default picture (a grey figure on a light square of the item's icon size) for an
// item that has no picture of its own.
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DefaultAvatarThread extends Thread {

    private final AvatarItem item;

    DefaultAvatarThread(AvatarItem item) {
        this.item = item;
    }

    public final void run() {
        int size = AvatarItem.getSize(this.item);
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        g.setColor(0xE8E8E8);
        g.fillRect(0, 0, size, size);
        g.setColor(0xA0A0A0);
        g.fillArc(size * 3 / 10, size / 8, size * 2 / 5, size * 2 / 5, 0, 360);
        g.fillArc(size / 8, size * 3 / 5, size * 3 / 4, size * 4 / 5, 0, 180);
        synchronized (this.item) {
            AvatarItem.setPlaceholder(this.item, image);
        }
    }
}
