package unnamed;

public interface PointerTarget {

	public void pointerEvent(int x, int y, int event);
	public int getWidth2();
	public int getHeight2();

	public int translateX(int x);
	public int translateY(int y);
}
