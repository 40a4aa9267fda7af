/*
 * The wrapped contact-list text of one ChatItem, kept until the item changes or the width does.
 */
package unnamed;

public final class ItemTextCache {
	private final ChatItem item;
	private Object[] lines;
	private int width;
	private boolean indent;

	public ItemTextCache(final ChatItem item) {
		this.item = item;
	}

	public final Object[] getItems(final int width, final boolean indent, final int padding) {
		if (this.lines == null || this.width != width || this.indent != indent) {
			this.lines = ListCache.wrapLabel(this.item, width - padding, indent);
			this.width = width;
			this.indent = indent;
		}
		return this.lines;
	}

	public final void resetDirty() {
		this.lines = null;
	}
}
