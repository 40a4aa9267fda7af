/*
 * Display item that shows an image downloaded in the background. setURL queues an ImageFetchTask
 * on a queue shared by all items. The task calls setImage or clearContent and then notifyUpdated,
 * which lays out the parent again under the controller's lock. url and image are guarded by the
 * item's own monitor, and layout by the controller lock. Style 15 items also turn taps and key 8
 * into an action event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RemoteImageItem extends BaseItem {

	/**
	 * One queue serves every instance, so clearQueue acts on all of them at once.
	 */
	private static final BackgroundTaskQueue loader = new BackgroundTaskQueue();

	private String url = null;

	private Image image = null;

	private boolean centered;

	public RemoteImageItem(final String name,final Parent parent) {
		this(name,parent,0);
		this.setFocusable(true);
		this.paddingLeft = this.paddingTop = 0;
	}

	public RemoteImageItem(final String name,final Parent parent,final int style) {
		super(name,parent);
		this.setStyle(style);
		this.setFocusable(true);
		this.paddingLeft = 0;
		this.paddingTop = style == 15 ? 3 : 0;
	}

	public static void clearQueue() {
		loader.clearQueue();
	}

	public final synchronized void setURL(final String url) {
		this.url = url;
		loader.enqueue(new ImageFetchTask(this));
	}

	/**
	 * Images no larger than 1x1 hide the item and make it unfocusable; for example, a 1x1 image
	 * hides it while a 2x1 image shows it.
	 */
	public final synchronized void setImage(final Image i) {
		this.image = i;
		final boolean p;
		this.setVisible(p = (i.getWidth() > 1 || i.getHeight() > 1));
		this.setFocusable(p);
	}

	public final void clearContent() {
		synchronized(this) {
			this.url = null;
			this.image = null;
		}
		synchronized(com.ralnerex.messenger.MessengerController.getInstance2().getLock()) {
			if(this.getParent() != null) this.getParent().layoutChildren();
		}
	}

	/**
	 * Height follows the image: a 40-pixel image gives a content height of 45 and a total of 49,
	 * and no image gives 5 and 9.
	 */
	public final void setWidth(final int width) {
		super.setWidth(width);
		this.layoutChildren();
		synchronized(this) {
			this.contentHeight = (this.image != null ? this.image.getHeight() : 0) + 5;
			this.height = this.contentHeight + 4;
		}
	}

	public final void paint(final Graphics g) {
		super.paint(g);
		if(this.image != null) {
			if(this.centered) {
				g.drawImage(this.image,this.left + (this.paddingLeft + this.contentWidth) / 2 - this.image.getWidth() / 2,this.top + (this.paddingTop + this.contentHeight) / 2,Graphics.VCENTER | Graphics.LEFT);
			}
			else {
				g.drawImage(this.image,this.left + this.paddingLeft,this.top + this.paddingTop,Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void setCentered(final boolean centered) {
		this.centered = centered;
	}

	/**
	 * For style 15, a tap (event 3) first focuses the item, and once isScrollToFocus holds it acts
	 * like key 8.
	 */
	public final void pointerEvent(final int x,final int y,final int event) {
		if(this.style == 15) {
			if(event == 3 && !this.isScrollToFocus()) {
				com.ralnerex.messenger.MessengerController.getInstance2().getDisplayManager().setFocus(this);
			}
			else if(event == 3 && this.isScrollToFocus()) {
				this.passKeyToParent(-1,8);
			}
		}
		else {
			super.pointerEvent(x,y,event);
		}
	}

	/**
	 * Style 15 items with a handler turn key 8 into event 1 and report it as consumed by returning
	 * false.
	 */
	public final boolean passKeyToParent(final int keyCode,final int key) {
		if(this.style == 15 &&
			key == 8 &&
			this.handler != null) {
			this.handler.handleEvent(new UiEvent(this,1,null));
			return false;
		}
		return super.passKeyToParent(keyCode,key);
	}

	static String getUrl(final RemoteImageItem item) {
		return item.url;
	}

	static void notifyUpdated(final RemoteImageItem item) {
		synchronized(item) {

		}
		synchronized(com.ralnerex.messenger.MessengerController.getInstance2().getLock()) {
			if(item.getParent() != null) item.getParent().layoutChildren();
		}
	}
}
