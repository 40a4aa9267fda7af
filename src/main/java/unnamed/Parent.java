package unnamed;

/**
 * The receiver of a widget's events: a widget hands each {@link UiEvent}
 * to its parent, up to the listener that acts on it.
 */
public interface Parent {
	void handleEvent(UiEvent e);
}
