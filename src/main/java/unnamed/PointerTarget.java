/*
 * Contract for items that take pointer events and report offsets and coordinate translations.
 */
package unnamed;

public interface PointerTarget {

	public void pointerEvent(int x, int y, int event);
	public int getOffsetY();
	public int getOffsetX();

	public int translateX(int x);
	public int translateY(int y);
}
