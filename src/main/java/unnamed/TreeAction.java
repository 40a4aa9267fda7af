package unnamed;

/** An entry of the contact tree that does something of its own when opened. */
public interface TreeAction {
	void activate();
}
