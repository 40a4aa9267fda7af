package unnamed;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * Multi-digit input field with constant width. Each of the digits can be
 * entered separately.
 * </p>
 */
public class DigitCellField extends BaseItem implements Selectable {

	protected final int cellHeight;

	protected int cellWidth;

	protected final TextItem labelItem;

	private TextItem hintItem;

	protected final StringBuffer digits;

	protected final int[] groupSizes;

	protected int totalCells;

	protected int cursorIndex = 0;

	/**
	 * Set to true if the field is to be validated, false if not.
	 */
	private boolean validate;

	/**
	 * Creates a digit input field with the specified number of cells.
	 * 
	 * @param name
	 *            the field name.
	 * @param title
	 *            the field title.
	 * @param style
	 *            the field style.
	 * @param cells
	 *            the cell configuration that describes the number of digits in
	 *            each group.
	 * @param numbers
	 *            the initial value of digits.
	 */
	public DigitCellField(final String name, final String title, final Parent style, final int[] cells, final String numbers) {
		super(name, style);
		this.groupSizes = cells;
		for (int i = 0; i < cells.length; i++) {
			totalCells += cells[i];
		}
		digits = new StringBuffer(totalCells);
		digits.append(numbers);
		LayoutManager layout = LayoutManager.getInstance();
		cellHeight = layout.getLineHeight(0);
		cellWidth = layout.getStringWidth("0", MessagingNetwork.unknownNetwork, 0) + 6;
		setStyle(0);
		setFocusable(true);
		paddingLeft = 4;
		paddingTop = 2;

		// Create the text item and add is to the container
		labelItem = new TextItem("", title, null);
		labelItem.setTextColor(0x666666);
		labelItem.setAlignment(1);
		labelItem.setFocusable(false);
		labelItem.paddingLeft = 0;
		addChild(labelItem);
	}

	public final void setWidth(final int pageWidth) {
		super.setWidth(pageWidth);
		layoutChildren();
		viewportHeight = labelItem.top + labelItem.height + cellHeight + 5;
		if (hintItem != null) {
			viewportHeight += hintItem.height + 2;
		}
		height = viewportHeight + 4;
	}

	public final void layoutChildren() {
		super.layoutChildren();
		if (hintItem != null) {
			hintItem.top = labelItem.top + labelItem.height + cellHeight + 5;
		}
	}

	public boolean passKeyToParent(final int code, final int game) {
		char c = keyToChar(code);
		if (Character.isDigit(c)) {
			// A digit key is being pressed
			if (validate) {
				FocusManager.recheck(this);
			}
			digits.setCharAt(cursorIndex, c);
			cursorIndex = (cursorIndex + 1) % totalCells;
			return false;
		} else if (game == Canvas.LEFT) {
			// The left key is being pressed
			cursorIndex = (cursorIndex - 1) < 0 ? (totalCells - 1) : (cursorIndex - 1);
			return false;
		} else if (game == Canvas.RIGHT) {
			// The right key is being pressed
			cursorIndex = (cursorIndex + 1) % totalCells;
			return false;
		}
		return true;
	}

	/**
	 * Converts the specified key code to a character.
	 * 
	 * @param code
	 *            the key code.
	 * @return the corresponding character.
	 */
	static char keyToChar(final int code) {
		char result = 'a';
		switch (code) {
			case Canvas.KEY_NUM0:
				result = '0';
				break;
			case Canvas.KEY_NUM1:
				result = '1';
				break;
			case Canvas.KEY_NUM2:
				result = '2';
				break;
			case Canvas.KEY_NUM3:
				result = '3';
				break;
			case Canvas.KEY_NUM4:
				result = '4';
				break;
			case Canvas.KEY_NUM5:
				result = '5';
				break;
			case Canvas.KEY_NUM6:
				result = '6';
				break;
			case Canvas.KEY_NUM7:
				result = '7';
				break;
			case Canvas.KEY_NUM8:
				result = '8';
				break;
			case Canvas.KEY_NUM9:
				result = '9';
				break;
		}
		return result;
	}

	/**
	 * Overrides paint() to draw each of the input cells.
	 */
	public void paint(final Graphics g) {
		super.paint(g);
		if (this instanceof EditField) {
			return;
		}

		int x = left + paddingLeft;
		int y = top + paddingTop + labelItem.height + 2;

		// Fill the field background if the field is active
		if (isScrollToFocus()) {
			LayoutManager.fillGradient(g, left, y - 2, width, cellHeight + 5, theme.getColor(LayoutManager.colorPalette6), theme.getColor(LayoutManager.colorPalette7));
		}

		// Draw each of the input cells
		LayoutManager layout = LayoutManager.getInstance();
		boolean cursorVisible = (MainCanvas.getElapsedMillis() & 0x200) == 0;
		for (int group = 0, drawIndex = 0; group < groupSizes.length; group++) {
			if (group > 0) {
				g.setColor(0x999999);
				g.drawLine(x - 6, y + cellHeight / 2, x - 3, y + cellHeight / 2);
			}
			for (int i = 0; i < groupSizes[group]; i++) {
				g.setColor(0xffffff);
				g.fillRect(x + 1, y + 1, cellWidth - 1, cellHeight - 1);
				g.setColor(isScrollToFocus() ? (drawIndex == cursorIndex && cursorVisible ? 0xFA5800 : 0x666666) : 0x666666);
				g.drawRect(x, y, cellWidth, cellHeight);
				if (isScrollToFocus() && drawIndex == cursorIndex && cursorVisible) {
					g.drawRect(x - 1, y - 1, cellWidth + 2, cellHeight + 2);
				}
				if (Character.isDigit(digits.charAt(drawIndex))) {
					layout.setTextColor(0x666666);
				} else {
					layout.setTextColor(0x999999);
				}
				layout.drawChar(g, digits.charAt(drawIndex++), x + 3, y);
				x += cellWidth + 3;
			}
			x += 6;
		}
	}

	public final int getPosition() {
		return labelItem.getPosition();
	}

	public final void setPosition(final int position) {
		labelItem.setPosition(position);
		if (position == 1) {
			setHighlighted(true);
		} else {
			setHighlighted(false);
			setErrorText(null);
		}
	}

	public final boolean isSelectable() {
		return validate;
	}

	public final void setEnabled(final boolean enable) {
		validate = enable;
	}

	public final void setErrorText(final String subtitle) {
		if (subtitle != null && subtitle.length() > 0) {
			if (hintItem == null) {
				hintItem = new TextItem("", subtitle, handler);
				hintItem.setFocusable(false);
				hintItem.setTextColor(0x9E0B0F);
				hintItem.setAlignment(1);
				hintItem.paddingLeft = 4;
				addChild(hintItem);
			} else {
				hintItem.setText(subtitle);
			}
			if (getParent() != null) {
				getParent().layoutChildren();
			}
		} else if (hintItem != null) {
			removeChild(hintItem);
			hintItem = null;
			if (getParent() != null) {
				getParent().layoutChildren();
			}
		}
	}
}
