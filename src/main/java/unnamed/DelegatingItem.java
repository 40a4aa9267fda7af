package unnamed;

import com.ralnerex.messenger.PresenceStatus;

/**
 * <p>
 * Delegates chat list calls to the specified target. Allows the focus item to
 * be overridden.
 * </p>
 */
public final class DelegatingItem extends ChatEntry {

	/**
	 * Object from which calls are delegated.
	 */
	private final ChatEntry target;

	/**
	 * Item to use for focus requests.
	 */
	private RecentChatList focusItem;

	/**
	 * Creates a delegating item for the specified target and focus item.
	 * 
	 * @param target
	 *            the object to delegate calls to.
	 * @param focusItem
	 *            the item returned for focus requests.
	 */
	DelegatingItem(final ChatEntry target, final RecentChatList focusItem) {
		super(target.getStyle(), target.getTitle());
		this.focusItem = focusItem;
		this.target = target;
	}

	/**
	 * Returns the object to which method calls are delegated.
	 * 
	 * @return the delegation target.
	 */
	public final ChatEntry getTarget() {
		return target;
	}

	public final void attach(final NodeGroup section) {
		target.attach(section);
	}

	public final void detach(final NodeGroup section) {
		target.detach(section);
	}

	public final void refresh() {
		target.refresh();
	}

	public final String getTitle() {
		return target.getTitle();
	}

	public final Account getStyle() {
		return target.getStyle();
	}

	public final String getHint() {
		return target.getHint();
	}

	public final boolean isVisible() {
		return target.isVisible();
	}

	public final void setName(String name) {
		target.setName(name);
	}

	public final void setAttributes(PresenceStatus attrs) {
		target.setAttributes(attrs);
	}

	public final PresenceStatus getAttributes() {
		return target.getAttributes();
	}

	public final void setStamp(long stamp) {
		target.setStamp(stamp);
	}

	public final long getStamp() {
		return target.getStamp();
	}

	public final String getCaption() {
		return target.getCaption();
	}

	public final void setCaption(String caption) {
		target.setCaption(caption);
	}

	public final String getSubtitle() {
		return target.getSubtitle();
	}

	public final void setSubtitle(String subtitle) {
		target.setSubtitle(subtitle);
	}

	public final boolean isEnabled() {
		return target.isEnabled();
	}

	public final void setEnabled(boolean enabled) {
		target.setEnabled(enabled);
	}

	public final IdNamePair getLayout() {
		return target.getLayout();
	}

	public final void setLayout(IdNamePair layout) {
		target.setLayout(layout);
	}

	public final String getKey() {
		return target.getKey();
	}

	public final void setActive(boolean active) {
		target.setActive(active);
	}

	public final void remove(NodeGroup section) {
		target.remove(section);
	}

	public final NodeGroup getFocusItem() {
		return focusItem;
	}

	public final int getIndex() {
		return target.getIndex();
	}

	public final void setData(ChatEntryData data) {
		target.setData(data);
	}

	public final void setVisible(boolean visible) {
		target.setVisible(visible);
	}

	public final boolean isDirty() {
		return target.isDirty();
	}

	public final long getSerial() {
		return target.getSerial();
	}

	public final void setSerial(long serial) {
		target.setSerial(serial);
	}

	public final boolean equals(final Object other) {
		if (other == null || !(other instanceof DelegatingItem)) {
			return false;
		}
		return target.equals(((DelegatingItem) other).target);
	}

	public final int hashCode() {
		return target.hashCode();
	}
}
