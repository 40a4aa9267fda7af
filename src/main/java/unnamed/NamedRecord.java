package unnamed;

import java.util.Hashtable;

/**
 * <p>
 * Holds a table of entries and an associated name.
 * </p>
 */
public final class NamedRecord {

	/**
	 * Contains names and values for this item.
	 */
	private final Hashtable entries = new Hashtable();

	/**
	 * The name of the item.
	 */
	private String name;

	/**
	 * An integer associated with this item.
	 */
	private int count;

	/**
	 * Returns the list of entries attached to this item.
	 * 
	 * @return the entry list.
	 */
	public final Hashtable getEntries() {
		return entries;
	}

	/**
	 * Returns the name associated with this item.
	 * 
	 * @return the name value.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Sets the name associated with this item.
	 * 
	 * @param name
	 *            a name for this item.
	 */
	public final void setName(final String name) {
		this.name = name;
	}

	/**
	 * Returns the integer tag associated with this item.
	 * 
	 * @return the integer tag value.
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * Sets the integer tag associated with this item.
	 * 
	 * @param count
	 *            an integer tag for this item.
	 */
	public final void setCount(final int count) {
		this.count = count;
	}
}
