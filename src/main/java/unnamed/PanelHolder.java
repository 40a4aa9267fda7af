/*
 * One panel of MainScreen: the widget tree built by LayoutManager from the layout.xml element with
 * the panel's id, the item that gets the focus when the panel is shown, and the header: the
 * element's "title" text, hidden when the element has header="false".
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;

public final class PanelHolder {
	private final BaseItem root;
	private final String headerText;
	private final boolean panelVisible;
	private Widget focusItem;

	public PanelHolder(String name, Parent handler) {
		LayoutManager layout = LayoutManager.getInstance();
		XmlElement element = layout.findElementById(name, null);
		root = (BaseItem) layout.createComponent(element, handler);
		headerText = layout.expandText(element, "title");
		panelVisible = !"false".equals(element.getAttributeOrEmpty("header"));
	}

	public BaseItem getRoot() {
		return root;
	}

	public void setFocusItem(Widget item) {
		focusItem = item;
	}

	// the stored focus item, else the first focusable visible item of the panel
	public Widget getDefaultItem() {
		if (focusItem != null) {
			return focusItem;
		}
		Widget item = root;
		while ((item = item.getNextFocus(true)) != root && (!item.isFocusable() || !item.isVisible())) {
		}
		return item;
	}

	public String getHeaderText() {
		return headerText;
	}

	public boolean isPanelVisible() {
		return panelVisible;
	}
}
