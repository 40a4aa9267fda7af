/*
 * The lifestream feed view (tab "lifestream_main"): one MessageBodyItem per Envelope of the feed,
 * newest first as the feed keeps them, under a button to post one's own status (post_lifestream_button). The feed calls requestRefresh (any thread; the rebuild runs
 * on the UI thread through CallbackRunner) and onResume (after an item came in).
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Display;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerController;

public final class LifestreamPanel extends BaseItem {
	private final LifestreamManager feed;

	public LifestreamPanel(String id, LifestreamManager feed, Parent handler) {
		super(id, handler);
		this.feed = feed;
		feed.addListener(this);
		rebuildFrom(this);
	}

	public void requestRefresh() {
		Display.getDisplay(AppMIDlet.getInstance()).callSerially(new CallbackRunner(this));
	}

	public void onResume() {
		rebuildFrom(this);
	}

	static void rebuildFrom(LifestreamPanel panel) {
		MainScreen screen = MessengerController.getInstance2().getDisplayManager();
		Widget focused = panel.getParent() != null ? screen.getFocusedItem() : null;
		Envelope kept = focused instanceof View ? ((View) focused).getEnvelope() : null;
		panel.removeAllChildren();
		TextItem post = new TextItem("post_lifestream_button", com.ralnerex.messenger.LayoutManager.getInstance().getText("%TXT_STATUSMESSAGE%"), panel.handler);
		post.setStyle(5);
		post.setFocusable(true);
		panel.addChild(post);
		Widget target = post;
		for (Enumeration e = panel.feed.getItems().elements(); e.hasMoreElements();) {
			Envelope envelope = (Envelope) e.nextElement();
			MessageBodyItem item = new MessageBodyItem(envelope, panel.handler);
			item.setFocusable(true);
			panel.addChild(item);
			if (envelope.equals(kept)) {
				target = item;
			}
		}
		panel.layoutChildren();
		// the new items take the focus of the old ones: the post it was on, else the post button
		if (panel.getParent() != null && panel.getParent().getChildren().contains(panel)) {
			((DetailScreen) panel.getParent()).setFocusedItem(target);
			screen.setFocus(target);
		}
	}
}
