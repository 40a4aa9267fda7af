/*
 * Background job that downloads the image at a RemoteImageItem's URL with a GET request and
 * decodes the bytes into an Image. On any failure the item's URL and image are cleared. In either
 * case the connection is closed and notifyUpdated makes the item's parent lay out again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageFetchTask implements Runnable {
	private final RemoteImageItem item;

	ImageFetchTask(final RemoteImageItem item) {
		super();
		this.item = item;
	}

	public final void run() {
		CookieHttpConnection conn = null;
		try {
			(conn = new CookieHttpConnection(RemoteImageItem.getUrl(this.item))).setRequestMethod("GET");

			conn.setRequestProperty("User-Agent","Mozilla/5.0 (SymbianOS/9.2; U; Series60/3.1 NokiaE71-1/100.07.76; Profile/MIDP-2.0 Configuration/CLDC-1.1 ) AppleWebKit/413 (KHTML, like Gecko) Safari/413");

			conn.setRequestProperty("Cache-Control","no-store, no-cache, no-transform");

			conn.setRequestProperty("Connection","keep-alive");

			byte[] temp;
			final Image image = Image.createImage(temp = conn.getContent(),0,temp.length);
			this.item.setImage(image);
		}
		catch(final Exception ee) {
			this.item.clearContent();
		}finally {
			if(conn != null) {
				try {
					conn.close();
				}
				catch(final Exception ee) {}
			}
			RemoteImageItem.notifyUpdated(this.item);
		}
	}
}
