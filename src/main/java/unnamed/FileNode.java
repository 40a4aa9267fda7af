package unnamed;

import java.util.Enumeration;

public final class FileNode {
	/**
	 * Shared by every node and created by whichever node is built first, so all child lists sort
	 * the same way.
	 */
	private static ItemComparator comparator;
	private String name;
	private final int type;
	private final FileNode parent;
	private MessageList children;
	private boolean dirty;

	public FileNode(FileNode parent, String name, int type) {
		this.parent = parent;
		this.name = name;
		this.type = type;
		if (comparator == null) {
			comparator = new PathComparator(this);
		}
	}

	public final String getName() {
		return this.name;
	}

	public final synchronized void addChild(FileNode childNode) {
		if (children == null) {
			children = new MessageList(comparator);
		}
		children.addSorted(childNode);
	}

	public final Enumeration elements() {
		// Returns null, not an empty enumeration, until a child has been added.
		return this.children == null ? null : this.children.elements();
	}

	public final boolean canExpand() {
		// Needs children already loaded and the node not marked dirty.
		return !this.isFile() && this.children != null && !this.dirty;
	}

	public final synchronized void refresh() {
		this.dirty = false;
		// Non-root nodes drop their children so they must be loaded again. Only the root keeps its
		// list and refreshes each child, which clears the grandchildren.
		if (parent != null) {
			this.children = null;
			return;
		}

		if (this.children != null) {
			Enumeration files;
			for (files = this.children.elements(); files.hasMoreElements(); ((FileNode) files.nextElement()).refresh()) {
			}
		}

	}

	public final boolean isFile() {
		return this.type != 0;
	}

	public final String toUrl() {
		String path = this.getPath();
		path = "file:///" + path;
		// Directory URLs always end in '/'.
		if (this.type == 0 && !path.endsWith("/")) {
			path = path + "/";
		}

		return path;
	}

	public final String getPath() {
		StringBuffer buffer = new StringBuffer();
		// No separator is inserted, so names must carry their own: "e:/" then "docs/" then "a.txt"
		// gives "e:/docs/a.txt".
		if (parent != null && parent.getPath() != null) {
			buffer.append(parent.getPath());
		}

		buffer.append(this.name);
		return buffer.toString();
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("File {");
		sb.append(" name: ");
		sb.append(this.name);
		sb.append(" path: ");
		sb.append(this.getPath());
		sb.append(" type: ");
		sb.append(this.type);
		sb.append(" isFile: ");
		sb.append(this.isFile());
		sb.append("}");
		return sb.toString();
	}

	public final FileNode getParent() {
		return this.parent;
	}

	public final int getType() {
		return this.type;
	}

	public final void markDirty(boolean includeChildren) {
		this.dirty = true;
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	static String nameOf(FileNode node) {
		return node.name;
	}
}
