/*
 * Loads a requested file's bytes on a background thread. For type 1 entries that pass the
 * FileBrowser size check, it also decodes them into an Image, and the outcome goes back through
 * notifyImageLoaded.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class DecodeThread
    extends Thread {

    private final FileNode request;
    private final FileBrowser owner;

    DecodeThread(FileBrowser owner, FileNode request) {
        this.owner = owner;
        this.request = request;
    }


    public final void run() {
        System.gc();

        long freeMemory = Runtime.getRuntime().freeMemory();
        // Both budgets come from free memory after gc; for example, 900000 free bytes allow
        // reading 150000 and decoding 100000.
        int readLimit = (int) (freeMemory / 6L);
        int decodeLimit = (int) (freeMemory / 9L);
        byte[] bytes;

        if ((bytes = FileBrowser.readFileBytesFor(this.owner, this.request, readLimit))
                != null) {
            Image image = null;

            if ((this.request.getType() == 1) && FileBrowser.isSmallJpeg(this.owner,
                    bytes, decodeLimit)) {
                try {
                    image = Image.createImage(bytes, 0, bytes.length);
                }

                catch (IllegalArgumentException e) {}
            }

            // Data that cannot be decoded leaves image null, but the bytes are still passed on.
            FileBrowser.notifyImageLoaded(this.owner, bytes, image);
            return;
        }

        // A failed read reports null bytes and a null image.
        FileBrowser.notifyImageLoaded(this.owner, null, null);
    }

}
