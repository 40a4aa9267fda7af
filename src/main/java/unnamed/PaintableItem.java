package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Chat item that can be painted.
 */
public interface PaintableItem extends ChatItem {

	/**
	 * Draws the chat item.
	 * 
	 * @param g
	 *            the graphics device.
	 */
	void draw(Graphics g);

	/**
	 * Returns the vertical space taked by the item.
	 * 
	 * @return the item height in pixels.
	 */
	int getHeight();

	/**
	 * Sets the width available for this field.
	 */
	void setWidth(int width);

	/**
	 * Opens the ad behind this field.
	 */
	void openAd();

	/**
	 * Highlights or unhighlights this chat item.
	 * 
	 * @param selected
	 *            true to highlight the item, false to unhighlight it.
	 */
	void setScrollToFocus(boolean selected);
}
