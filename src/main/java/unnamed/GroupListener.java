package unnamed;

/** Told when a group of the contact tree changes. */
public interface GroupListener {
	void onGroupChanged(boolean structural);
}
