// The photo picker's file browser (JSR-75 FileConnection): lists a directory's sub-directories and
// image files on a LoadThread and reads a chosen image on a DecodeThread, and hands both results to
// the MainCommandListener.
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MainCommandListener;

/**
 * A single instance keeps the directory being shown. Listing and decoding run on their own
 * threads, and those threads call back through the static helpers below.
 */
public final class FileBrowser {

    private static FileBrowser instance;
    /**
     * The directory last passed to browse. It starts as a node with no parent, which populateFrom
     * lists from the file-system roots.
     */
    private FileNode current;
    /**
     * Only one listener is kept, and a later addListener replaces it. populateFrom and
     * notifyImageLoaded call it directly, so it must be set before browse or selectFile is used.
     */
    private MainCommandListener listener;

    private FileBrowser() {
        // the root lists the file systems (e:/, c:/, ...)
        this.current = new FileNode(null, "", 0);
    }

    public static synchronized FileBrowser getInstance() {
        if (instance == null) {
            instance = new FileBrowser();
        }
        return instance;
    }

    /**
     * True only when the device reports a FileConnection API version.
     */
    public static boolean isFileBrowsingEnabled() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public final void addListener(MainCommandListener listener) {
        this.listener = listener;
    }

    public final FileNode getCurrent() {
        return this.current;
    }

    public final void browse(FileNode directory) {
        // The current directory changes at once, before its listing has loaded.
        this.current = directory;
        new LoadThread(this, directory).start();
    }

    public final void selectFile(FileNode file) {
        new DecodeThread(this, file).start();
    }

    // lists the directory unless its listing is still valid, then shows it
    static void populateFrom(FileBrowser browser, FileNode directory) {
        // When canExpand is true the directory is shown without touching the file system;
        // otherwise refresh runs first, and the directory is listed only if elements is then null.
        if (!directory.canExpand()) {
            directory.refresh();
            if (directory.elements() == null) {
                try {
                    Enumeration names;
                    FileConnection connection = null;
                    // A node without a parent is listed from the registry of roots instead of
                    // being opened as a URL.
                    if (directory.getParent() == null) {
                        names = FileSystemRegistry.listRoots();
                    } else {
                        connection = (FileConnection) Connector.open(directory.toUrl(), Connector.READ);
                        names = connection.list();
                    }
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        int type = typeOf(name);
                        // Names that typeOf rejects are left out, so the listing holds only
                        // sub-directories and images.
                        if (type != -1) {
                            directory.addChild(new FileNode(directory, name, type));
                        }
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException e) {
                } catch (SecurityException e) {
                }
            }
        }
        // Reached after a failed listing too, so the listener always gets the directory with
        // whatever children it has.
        browser.listener.showFileListing(directory);
    }

    // 0 directory, 1 JPEG, 2 other image, -1 not shown
    private static int typeOf(String name) {
        // Case is ignored, so "IMG.JPG" gives 1. Directory names as listed end with a slash, so
        // "DCIM/" gives 0.
        String lower = name.toLowerCase();
        if (lower.endsWith("/")) {
            return 0;
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return 1;
        } else if (lower.endsWith(".png") || lower.endsWith(".gif")) {
            return 2;
        }
        return -1;
    }

    // the file's bytes, or null when it cannot be read or is larger than limit
    static byte[] readFileBytesFor(FileBrowser browser, FileNode file, int limit) {
        FileConnection connection = null;
        InputStream in = null;
        try {
            connection = (FileConnection) Connector.open(file.toUrl(), Connector.READ);
            long size = connection.fileSize();
            // A negative (unknown) size or one over the limit returns null before any byte is
            // read.
            if (size < 0 || size > limit) {
                return null;
            }
            byte[] bytes = new byte[(int) size];
            in = connection.openInputStream();
            int read = 0;
            int n = 0;
            // A read may return fewer bytes than asked for, so this loops until the array is full
            // or the stream ends.
            while (read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) != -1) {
                read += n;
            }
            return bytes;
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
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

    // true when the JPEG's decoded pixels (4 bytes each) fit in limit; its size is read from the SOF segment
    static boolean isSmallJpeg(FileBrowser browser, byte[] bytes, int limit) {
        // Starts after the two-byte start-of-image marker and walks the segments. Each segment is
        // 0xFF, a marker byte, then a big-endian length that counts its own two bytes, so the next
        // segment starts 2 + length further on.
        int i = 2;
        while (i + 8 < bytes.length && (bytes[i] & 0xFF) == 0xFF) {
            int marker = bytes[i + 1] & 0xFF;
            // These markers start a frame header. After the length and a precision byte come
            // height, then width: for 640x480, 640*480*4 = 1228800 is compared with limit.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                int height = ((bytes[i + 5] & 0xFF) << 8) | (bytes[i + 6] & 0xFF);
                int width = ((bytes[i + 7] & 0xFF) << 8) | (bytes[i + 8] & 0xFF);
                return width * height * 4 <= limit;
            }
            i += 2 + (((bytes[i + 2] & 0xFF) << 8) | (bytes[i + 3] & 0xFF));
        }
        // Reached when the data ends or the marker chain breaks before any frame header is found.
        return false;
    }

    static void notifyImageLoaded(FileBrowser browser, byte[] bytes, Image image) {
        // Runs on the decoding thread and hands over both the raw bytes and the decoded image.
        browser.listener.handleImageData(bytes, image);
    }
}
