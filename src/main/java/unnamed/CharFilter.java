/*
 * Stateful matcher that flips its quote state on each '"', then matches '>' anywhere and a space
 * only outside quotes.
 */
package unnamed;

// Matches '>' and spaces outside double quotes.
final class CharFilter implements CharMatcher {
  private boolean inQuotes = false;

  public final boolean matches(int paramInt) {
    if (paramInt == 34) {
      this.inQuotes = (!this.inQuotes);
    }
    if ((paramInt == 62) || ((paramInt == 32) && (!this.inQuotes))) {
      return true;
    }
    return false;
  }
}
