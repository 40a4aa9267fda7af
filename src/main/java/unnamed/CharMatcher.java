package unnamed;

/**
 * Predicate over {@code int}-typed character values used by
 * {@link MarkupParser}'s tokeniser to find the end of a token.
 */
public interface CharMatcher {
	boolean matches(int ch);
}
