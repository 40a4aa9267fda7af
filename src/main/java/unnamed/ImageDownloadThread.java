// AvatarItem's plain HTTP download of its picture: the image key is the picture's address. The picture
// is scaled to the item's icon size; a failed download leaves the item without a key (default avatar).
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.LayoutManager;

/**
 * Each thread does one download and reports to AvatarItem through its static helpers.
 */
final class ImageDownloadThread extends Thread {

    private final AvatarItem item;

    ImageDownloadThread(AvatarItem item) {
        this.item = item;
    }

    public final void run() {
        // The key is read once. A failure clears the item's key only if it still equals this one,
        // so a key set meanwhile survives.
        String key = AvatarItem.getKey(this.item);
        HttpConnection connection = null;
        InputStream in = null;
        try {
            // The address goes through the operator hook before it is opened, and the extra
            // headers are added before openInputStream sends the request.
            connection = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(key));
            connection.setRequestMethod("GET");
            HandlerUI.Request(connection);
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Read in 512-byte chunks until the stream ends, since the length is not known
            // beforehand.
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            Image image = Image.createImage(data, 0, data.length);
            int size = AvatarItem.getSize(this.item);
            // Scaled to a square of the item's size and handed over with the key it was fetched
            // for.
            AvatarItem.loadImage(this.item, LayoutManager.scaleImage(image, size, size), key);
            AvatarItem.reset(this.item);
        } catch (IOException e) {
            this.item.clearIfKey(key);
        } catch (SecurityException e) {
            this.item.clearIfKey(key);
        } catch (IllegalArgumentException e) {
            // Thrown when the bytes cannot be decoded as an image.
            this.item.clearIfKey(key);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
