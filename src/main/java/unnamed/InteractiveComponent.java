package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A simplified interface for components that are not regular Widget classes.
 * Instead of the overhead found in regular GUI components, you only have to
 * implement the methods below.
 */
public interface InteractiveComponent {
	// ==================================================================================
	//                            C O N T A I N E R
	// ==================================================================================

	/**
	 * Return identifier for component.
	 */
	public Object getTag();

	// ==================================================================================
	//                            R E P A I N T                                    
	// ==================================================================================

	/**
	 * redraw screen.
	 */
	public void paint(Graphics g);

	// ==================================================================================
	//                            E V E N T S
	// ==================================================================================

	// key handling; returns whether the key was handled.
	public boolean handleKey(int keyCode, int type);

	public void pointerEvent(int x, int y, int type);

	// ask component to update its graphics.
	public void refresh();

}
