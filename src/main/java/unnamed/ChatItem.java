/*
 * Contract for list entries that expose a listener, an Icon model, an index and visibility.
 */
package unnamed;

public interface ChatItem {
	void setListener(ListCache listener);

	NodeGroup getModel();

	int getIndex();

	boolean isVisible();
}
