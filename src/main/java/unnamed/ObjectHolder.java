/*
 * Holds one object reference; reading, writing and clearing it are each synchronized on the
 * holder.
 */
package unnamed;

public final class ObjectHolder {
	private Object value;
	public ObjectHolder(final Object value) {
		this.value = value;
	}
	public final synchronized void setValue(final Object value) {
		this.value = value;
	}
	public final synchronized Object getValue() {
		return this.value;
	}
	public final synchronized void clear() {
		this.value = null;
	}
}
