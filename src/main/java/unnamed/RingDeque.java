/*
 * Double-ended queue of non-null objects in a circular array; head indexes the first element and
 * tail the free slot after the last, so head equal to tail means empty. Each public method is
 * synchronized, and both add methods call grow() first to keep that free slot.
 */
package unnamed;

import java.util.NoSuchElementException;

/** A synchronized double-ended queue on a ring buffer that doubles its size whenever it is full. */
public final class RingDeque {
	// ==================================================================================
	// P R O P E R T I E S
	// ==================================================================================
	private Object[] elements;

	private int head;

	private int tail;

	// ==================================================================================
	// M E T H O D S
	// ==================================================================================

	private RingDeque(int aCapacity) {
		elements = new Object[aCapacity];
	}

	public RingDeque() {
		this(25);
	}

	public synchronized final void addLast(Object aObject) {
		if (aObject == null)
			throw new NullPointerException();
		// When only one slot is free, writing into it would move tail onto head and make the full
		// queue read as empty, so grow() doubles the array first.
		grow();
		elements[tail] = aObject;
		if (tail == elements.length - 1) // tail offset one from true location, like last empty slot.
			tail = 0;
		else
			tail++;
	}

	public synchronized final void addFirst(Object aObject) {
		if (aObject == null)
			throw new NullPointerException();
		grow();
		head--;
		if (head < 0)
			head = elements.length + head;
		elements[head] = aObject;
	}

	public synchronized final Object removeFirst() {
		if (head == tail)
			throw new NoSuchElementException();
		Object lElement = elements[head];
		elements[head] = null;
		if (head == elements.length - 1)
			head = 0;
		else
			head++;
		return lElement;
	}

	public synchronized final Object removeLast() {
		if (head == tail)
			throw new NoSuchElementException();
		// Tail points past the last element, so it is stepped back before reading.
		tail--;
		if (tail < 0)
			tail = elements.length + tail;
		Object lElement = elements[tail];
		elements[tail] = null;
		return lElement;
	}

	public synchronized final Object peekFirst() {
		if (head == tail)
			throw new NoSuchElementException();
		return elements[head];
	}

	public synchronized final void clear() {
		head = 0;
		tail = 0;
		for (int i = 0; i < elements.length; i++)
			elements[i] = null;
	}

	public synchronized final int size() {
		// With length 25, head 20 and tail 3 the difference is -17, giving size 8.
		int lDiff = tail - head;
		if (lDiff < 0)
			return elements.length + lDiff;
		return lDiff;
	}

	public synchronized final boolean isEmpty() {
		if (head == tail)
			return true;
		return false;
	}

	// called by public synchronized methods.
	private void grow() {
		if (head == (tail + 1) % elements.length) {
			Object[] lAlloc = new Object[elements.length << 1];
			if (tail == elements.length - 1) {
				// Here head is 0, so the elements keep their indices.
				System.arraycopy(elements, head, lAlloc, 0, tail);
			} else {
				System.arraycopy(elements, head, lAlloc, 0, elements.length - head);
				System.arraycopy(elements, 0, lAlloc, elements.length - head, tail);
				// Example: length 25, head 5, tail 4 copies 20 then 4 elements, so tail becomes 24
				// in the 50-slot array.
				tail = (elements.length - head) + tail;
			}
			head = 0;
			elements = lAlloc;
		}
	}
}
