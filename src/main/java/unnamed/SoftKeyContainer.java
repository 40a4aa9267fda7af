package unnamed;

/**
 * Marker interface for the bottom soft-key bar. Adds nothing to
 * {@link PointerTarget}.
 *
 * @see SoftKeyBar
 */
public interface SoftKeyContainer extends PointerTarget {
}
