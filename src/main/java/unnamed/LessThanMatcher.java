package unnamed;

/**
 * Matches the '<' character (60); ends a text run in {@link MarkupParser}.
 */
final class LessThanMatcher implements CharMatcher {
	public final boolean matches(int ch) {
		return ch == 60;
	}

}
