/*
 * Runs the bottom softkey bar with three slots: 0 left, 1 centre, 2 right. setSlot truncates a
 * label to a third of the canvas width, wraps it in colour markup and caches the parsed form in
 * renderedLines until the label changes. paint draws that cache over a prebuilt background image.
 * Taps in the bar's bottom band pick a slot by screen third, and hardware keys are compared with
 * leftKey and rightKey. Until those codes are known, handleKey learns them on navigator screens 22
 * and 23. activateSlot opens a SelectionMenu for a slot with an action list, or else sends a
 * UiEvent for a non-negative action id. In handleKey and activateSlot, false means consumed and
 * true means unhandled.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.MarkupParser;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bottom softkey bar. Three slots — left, center, right — each holding an
 * optional label plus an action id, an optional set of {@link UiEvent}
 * actions, and optional event data. Tapping a slot dispatches the
 * configured action (or opens a {@link SelectionMenu} of the actions when
 * the slot has an action list). The bar paints its own gradient background
 * and renders each label through {@link MarkupParser} for inline colour
 * control, drawing it with {@link LayoutManager}.
 *
 * <p>Hardware softkeys (left/right) are also handled here — see
 * {@link #handleKey(int)}.</p>
 */
public final class SoftKeyBar implements SoftKeyContainer {
	/**
	 * X position of each slot's label, set by setSlot and updateLayout.
	 */
	private final int[] textX;
	/**
	 * Top of the label text; handlePointer also treats it as the top of the tappable band.
	 */
	private int textY;
	/**
	 * Parsed markup per slot, drawn by paint; null for an empty slot.
	 */
	private final Object[][] renderedLines;
	/**
	 * Null marks an empty slot, and activateSlot ignores such a slot.
	 */
	private final String[] labels;
	private final Object[] userData;
	/**
	 * A negative id sends no event.
	 */
	private final int[] actionIds;
	/** Menu entries per slot, or null if the slot fires its single
	 *  action id. */
	private final UiEvent[][] actions;

	/**
	 * Line height plus 4; the background image and the divider lines use it.
	 */
	private int barHeight;

	private Image backgroundImage;

	/** Per-slot highlight flag; a non-zero value draws a highlight
	 *  behind the slot's label. */
	private int[] highlighted;

	private final MainScreen navigator;
	private final LayoutManager resources;
	private final com.ralnerex.messenger.MessengerController appHost;

	/**
	 * Codes are compared with incoming key codes in handleKey; a reported code of 0 is stored as
	 * -999.
	 */
	private int leftKey;
	private int rightKey;

	private boolean initialized = false;

	public SoftKeyBar(MainScreen navigator, com.ralnerex.messenger.MessengerController appHost) {
		this.appHost = appHost;
		this.navigator = navigator;
		this.resources = LayoutManager.getInstance();
		this.textX = new int[3];
		this.textY = MainCanvas.getCanvasHeight() - resources.getLineHeight(0) - 2;
		this.labels = new String[3];
		this.userData = new Object[3];
		this.highlighted = new int[3];
		this.renderedLines = new Object[3][];
		this.actionIds = new int[3];
		this.actions = new UiEvent[3][];
		this.barHeight = resources.getLineHeight(0) + 4;
		buildBackground();
	}

	/**
	 * Loads the left/right softkey codes: on "category" 3 devices from the
	 * saved settings (the bar stays uninitialized while none is saved),
	 * otherwise from the "leftkey"/"rightkey" settings.
	 */
	public final void init() {
		boolean isCategory3 = false;
		try {
			// A missing or non-numeric "category" throws NumberFormatException, which leaves this
			// false and takes the leftkey/rightkey path.
			isCategory3 = Integer.parseInt(resources.getSetting("category")) == 3;
		} catch (NumberFormatException ignored) {
		}

		if (isCategory3) {
			if (appHost.getSettings().getLeftKey() != 0) {
				leftKey = appHost.getSettings().getLeftKey();
				rightKey = appHost.getSettings().getRightKey();
				initialized = true;
			} else {
				initialized = false;
			}
		} else {
			leftKey = Integer.parseInt(resources.getSetting("leftkey"));
			rightKey = Integer.parseInt(resources.getSetting("rightkey"));
			initialized = true;
		}
	}

	private void buildBackground() {
		// Fills the bar with 3355443, then stacks two gradients at its bottom; with barHeight 20
		// the lower strip spans y 10–20 and the upper y 5–10.
		Image lowerGradient = LayoutManager.createGradientImage(MainCanvas.getCanvasWidth(), this.barHeight / 2, 1973790, 0);
		Image upperGradient = LayoutManager.createGradientImage(MainCanvas.getCanvasWidth(), this.barHeight / 4, 3355443, 1973790);
		this.backgroundImage = Image.createImage(MainCanvas.getCanvasWidth(), this.barHeight);
		Graphics graphics = this.backgroundImage.getGraphics();
		graphics.setColor(3355443);
		graphics.fillRect(0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
		graphics.drawImage(lowerGradient, 0, this.barHeight - lowerGradient.getHeight(), 20);
		graphics.drawImage(upperGradient, 0, this.barHeight - upperGradient.getHeight() - lowerGradient.getHeight(), 20);
	}

	/**
	 * A null label takes the clearing branch of setSlot; action ids and lists stay stored, but
	 * activateSlot skips a slot without a label.
	 */
	public final void clearAll() {
		this.setSlot(0, null, -1, null);
		this.setSlot(1, null, -1, null);
		this.setSlot(2, null, -1, null);
	}

	public final boolean isInitialized() {
		return this.initialized;
	}

	public final void setSlot(int slot, String label, int actionId, UiEvent[] slotActions, Object data) {
		// A null label or an empty action array clears the slot.
		if (label != null && (slotActions == null || slotActions.length != 0)) {
			int maxWidth = MainCanvas.getCanvasWidth() / 3;
			// Labels wider than a third are cut to the first wrapped line plus "."; on a 240-wide
			// canvas the limit is 80, and the wrap width is 80 minus the width of ".".
			if (this.resources.getStringWidth(label, MessagingNetwork.unknownNetwork, 0) > maxWidth) {
				label = this.resources.wrapText(label, maxWidth - this.resources.getStringWidth(".", MessagingNetwork.unknownNetwork, 0), MessagingNetwork.unknownNetwork, 0)[0] + ".";
			}

			// Markup, position and parsed lines are rebuilt only when the text changes, while the
			// action fields below are updated on every call.
			if (!label.equals(this.labels[slot])) {
				this.labels[slot] = label;
				String markup;
				if (slot == 0) {
					markup = "`c" + Integer.toHexString(0xFFFFFF) + "`" + label;
					this.textX[slot] = 2;
				} else if (slot == 1) {
					markup = "`c" + Integer.toHexString(0x999999) + "`" + label;
					// Subtraction binds tighter than >>, so this is (canvasWidth - markupWidth) /
					// 2; e.g. 240 and 60 give 90. Width is measured on the markup, colour prefix
					// included.
					this.textX[slot] = MainCanvas.getCanvasWidth() - this.resources.getStringWidth(markup, MessagingNetwork.unknownNetwork, 0) >> 1;
				} else {
					markup = "`c" + Integer.toHexString(0xFFFFFF) + "`" + label;
					this.textX[slot] = MainCanvas.getCanvasWidth() - this.resources.getStringWidth(markup, MessagingNetwork.unknownNetwork, 0) - 2;
				}

				// The single-type import of com.ralnerex.messenger.MarkupParser takes precedence
				// over the same-package class of that name.
				this.renderedLines[slot] = new MarkupParser(markup).toArray(false);
			}

			this.actionIds[slot] = actionId;
			this.actions[slot] = slotActions;
			this.userData[slot] = data;
		} else {
			this.labels[slot] = null;
			this.renderedLines[slot] = null;
			this.userData[slot] = null;
			this.highlighted[slot] = 0;
		}
	}

	public final void setSlot(int slot, String label, int actionId, UiEvent[] slotActions) {
		this.setSlot(slot, label, actionId, slotActions, null);
	}

	/**
	 * Rebuilds the background and the x positions from the stored labels after a size change;
	 * cached renderedLines, barHeight and textY bookkeeping in onResize are not touched here.
	 */
	public final void updateLayout() {
		this.buildBackground();
		this.textY = MainCanvas.getCanvasHeight() - this.resources.getLineHeight(0) - 2;
		this.textX[0] = 2;
		String centerMarkup = "`c" + Integer.toHexString(0xA9CBEC) + "`" + this.labels[1];
		this.textX[1] = MainCanvas.getCanvasWidth() - this.resources.getStringWidth(centerMarkup, MessagingNetwork.unknownNetwork, 0) >> 1;
		String rightMarkup = "`c" + Integer.toHexString(0xFFFFFF) + "`" + this.labels[2];
		this.textX[2] = MainCanvas.getCanvasWidth() - this.resources.getStringWidth(rightMarkup, MessagingNetwork.unknownNetwork, 0) - 2;
	}

	public final void pointerEvent(int x, int y, int type) {
		this.handlePointer(x, y, type);
	}

	public final boolean handlePointer(int x, int y, int type) {
		boolean handled = false;
		// Only pointer type 1 at or below textY counts.
		if (type == 1 && y >= this.textY) {
			// Left third: left slot
			if (x < (MainCanvas.getCanvasWidth() / 3)) {
				// Keys not known yet: treat the tap as a left key press
				if (!this.initialized) {
					handled = !this.handleKey(this.leftKey);
				} else {
					handled = true;
					this.activateSlot(0);
				}
			} else if (x > (MainCanvas.getCanvasWidth() << 1) / 3) {
				// Right third: right slot, same as above with the right key
				if (!this.initialized) {
					handled = !this.handleKey(this.rightKey);
				} else {
					handled = true;
					this.activateSlot(2);
				}
			} else {
				// Middle third: center slot
				handled = !this.activateSlot(1);
			}
			
			if (handled) {
				MainScreen.dragTarget = this;
			}
		}
		
		return handled;
	}

	/**
	 * Before initialization, screens 22 and 23 capture the pressed code; other screens return true
	 * untouched.
	 */
	public final boolean handleKey(int keyCode) {
		if (!this.initialized) {
			// Screen 22 learns the left key code, screen 23 the right one
			if (this.navigator.getCurrentIndex() == 22) {
				if (keyCode == 0) {
					// Stores a 0 as -999, so a saved left key is non-zero, which init's category-3
					// check needs to consider a key saved.
					keyCode = -999;
				}

				this.leftKey = keyCode;
				this.appHost.getSettings().setLeftKey(keyCode);
				this.activateSlot(0);
			} else {
				if (this.navigator.getCurrentIndex() != 23) {
					return true;
				}

				if (keyCode == 0) {
					keyCode = -999;
				}

				this.rightKey = keyCode;
				this.appHost.getSettings().setRightKey(keyCode);
				// Both keys are saved and initialized is set only once the right key is learned.
				this.appHost.getSettings().saveSettings();
				this.initialized = true;
				this.activateSlot(2);
			}
			return false;
		} else {
			if (keyCode == this.leftKey) {
				this.activateSlot(0);
				return false;
			}

			if (keyCode == this.rightKey) {
				this.activateSlot(2);
				return false;
			}
		}

		return true;
	}

	public final boolean activateCenter() {
		return this.activateSlot(1);
	}

	final boolean activateSlot(int slot) {
		if (this.labels[slot] != null) {
			if (this.actions[slot] != null) {
				// Menu titles come from each action's data, cast to String; the menu is 80% of the
				// canvas width, e.g. 192 on a 240-wide screen.
				String[] titles = new String[this.actions[slot].length];

				for (int index = 0; index < titles.length; ++index) {
					titles[index] = (String) this.actions[slot][index].getData();
				}

				SelectionMenu menu;
				(menu = new SelectionMenu("", titles, this.actions[slot], this.appHost.getEventHandler(), true, 0, this.navigator)).setItemWidth(MainCanvas.getCanvasWidth() * 80 / 100);
				menu.setAnchor(1);
				this.navigator.dispatchInput(menu);
				return false;
			}

			if (this.actionIds[slot] >= 0) {
				this.appHost.getEventHandler().handleEvent(new UiEvent(this.navigator, this.actionIds[slot], this.labels[slot], this.userData[slot]));
				return false;
			}
		}

		return true;
	}

	/**
	 * Recomputes height, textY and background; label x positions are recomputed by updateLayout.
	 */
	public final void onResize() {
		this.barHeight = this.resources.getLineHeight(0) + 4;
		this.textY = MainCanvas.getCanvasHeight() - this.resources.getLineHeight(0) - 2;
		this.buildBackground();
	}

	public final int getBarHeight() {
		return this.barHeight;
	}

	public final void paint(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, MainCanvas.getCanvasHeight() - this.barHeight, 20);
		graphics.setColor(0);
		graphics.drawLine(0, MainCanvas.getCanvasHeight() - this.barHeight, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight() - this.barHeight);
		graphics.setColor(6513507);
		graphics.drawLine(0, MainCanvas.getCanvasHeight() - this.barHeight + 1, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight() - this.barHeight + 1);

		for (int slot = 0; slot < 3; ++slot) {
			if (this.renderedLines[slot] != null) {
				// The highlight spans a third of the width plus 4, starting 2 pixels left of the
				// label.
				if (this.highlighted[slot] != 0) {
					LayoutManager.fillGradient(graphics, this.textX[slot] - 2, MainCanvas.getCanvasHeight() - this.barHeight + 2, MainCanvas.getCanvasWidth() / 3 + 4, this.barHeight - 2, 6316128, 5066061);
				}

				this.resources.drawItems(graphics, this.renderedLines[slot], this.textX[slot], this.textY, false, false, 0);
			}
		}

	}

	/**
	 * Coordinates are ignored; all three flags are reset.
	 */
	public final void clearHighlight(int x, int y) {
		for (int slot = 0; slot < 3; ++slot) {
			this.highlighted[slot] = 0;
		}
	}

	public final int getCenterActionId(int slot) {
		return this.actionIds[1];
	}

	/**
	 * The bar works in screen coordinates, so translation is the identity and both offsets are 0.
	 */
	public final int translateX(int x) {
		return x;
	}

	public final int translateY(int y) {
		return y;
	}

	public final int getOffsetX() {
		return 0;
	}

	public final int getOffsetY() {
		return 0;
	}

}
