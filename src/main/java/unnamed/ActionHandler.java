/*
 * Declares callbacks for a changed NodeGroup and for acting on a ChatEntry.
 */
package unnamed;

/** Action handler for NodeGroup. */
public interface ActionHandler extends ItemComparator {

	public abstract void onChange(NodeGroup aItem);

	public abstract void handleAction(ChatEntry aItem, MessageList aParent, NodeGroup aFocusItem);

}
