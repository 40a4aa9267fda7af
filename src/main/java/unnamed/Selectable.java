package unnamed;

/** A form field whose input can be checked: valid or not, shown as enabled or not. */
public interface Selectable {
	boolean isSelectable();

	void setEnabled(boolean enabled);
}
