/*
 * Orders the lifestream envelopes of a LifestreamManager by date, newest first.
 */
package unnamed;

public final class DateComparator implements ItemComparator {

	DateComparator(final LifestreamManager manager) {
	}

	public final int compare(final Object o1, final Object o2) {
		final long d1 = ((Envelope) o1).getDate();
		final long d2 = ((Envelope) o2).getDate();
		return d1 == d2 ? 0 : (d1 > d2 ? -1 : 1);
	}
}
