/*
 * A MessageAlert whose text is the language text %TXT_<key>% under the generic alert title.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;

public final class InfoPopup extends MessageAlert {
	public InfoPopup(String id, String textKey, int buttonType, Parent handler, Object data) {
		super(id, LayoutManager.getInstance().getText("%TXT_ALERT%"),
				LayoutManager.getInstance().getText("%TXT_" + textKey + "%"), "info", buttonType, handler, data);
	}
}
