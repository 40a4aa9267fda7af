/*
 * A modal alert: an icon and title, a text and any added items (photo, progress bar, ad). Its
 * buttons are the soft keys; each sends UiEvent(main screen, code, label, data) to the event
 * handler, which hands the codes to MainCommandListener.handleAlertResult for this alert's id.
 * Types: 0 OK (6); 1 yes/no (8/9); 2 yes/no (6/7); 4 cancel (7); 5 connection test failed
 * (go to 50, retry 47, quit 54); 6 photo send/retake/cancel (6/53/7); 7 OK/don't warn again
 * (6/10); 8 yes/visit ad/no (8/11/9); 9 camera/cancel/file (12/7/13).
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;

public class MessageAlert extends PopupItem {
	private static final int[][] CODES = { { -1, 6, -1 }, { 8, -1, 9 }, { 6, -1, 7 }, { -1, -1, -1 },
			{ -1, -1, 7 }, { 50, 47, 54 }, { 6, 53, 7 }, { -1, 6, 10 }, { 8, 11, 9 }, { 12, 7, 13 } };
	private static final String[][] LABELS = { { null, "%TXT_OK%", null }, { "%TXT_YES%", null, "%TXT_NO%" },
			{ "%TXT_YES%", null, "%TXT_NO%" }, { null, null, null }, { null, null, "%TXT_CANCEL%" },
			{ "%TXT_GOTO%", "%TXT_RETRY%", "%TXT_QUIT%" }, { "%TXT_SEND%", "%TXT_RETRY%", "%TXT_CANCEL%" },
			{ null, "%TXT_OK%", "%TXT_DONTSHOWAGAIN%" }, { "%TXT_YES%", "%TXT_VISITAD%", "%TXT_NO%" },
			{ "%TXT_CAMERA%", "%TXT_CANCEL%", "%TXT_FILE%" } };
	private final int buttonType;

	public MessageAlert(String id, String title, String text, String icon, int buttonType, Parent handler, Object data) {
		super(id, handler, MessengerController.getInstance2().getDisplayManager());
		setColors(0xffffff, 0xffffff, 0xffffff, 0, 0x333333, theme.getColor(LayoutManager.popupStyle), 0);
		this.buttonType = buttonType;
		setUserData(data);
		TextItem titleItem = new TextItem("title", "`i" + icon + "` " + title, handler);
		titleItem.setAlignment(1);
		titleItem.setFocusable(false);
		addChild(titleItem);
		TextItem textItem = new TextItem("text", text, handler);
		textItem.setFocusable(false);
		addChild(textItem);
		setLeft(4);
		setWidth(MainCanvas.getCanvasWidth() - 8);
	}

	public boolean addSoftKeys(SoftKeyBar keys) {
		for (int slot = 0; slot < 3; slot++) {
			String label = LABELS[buttonType][slot];
			keys.setSlot(slot, label == null ? null : theme.getText(label), CODES[buttonType][slot], null, getUserData());
		}
		return true;
	}

	// FIRE answers with the centre button; the alert holds every key
	public boolean handleKey(int keyCode, int type) {
		if (type == Canvas.FIRE) {
			owner.getSoftKeys().activateCenter();
		}
		return false;
	}
}
