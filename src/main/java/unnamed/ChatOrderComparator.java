/*
 * Orders contacts by the time of their last chat, newest first.
 */
package unnamed;

public final class ChatOrderComparator implements ItemComparator {

	public final int compare(final Object o1, final Object o2) {
		final long t1 = ((ChatEntry) o1).getTimestamp();
		final long t2 = ((ChatEntry) o2).getTimestamp();
		return t1 == t2 ? 0 : (t1 > t2 ? -1 : 1);
	}
}
