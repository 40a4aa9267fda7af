/*
 * Focusable check box that paints its own square box, with a label TextItem indented past it and
 * an optional hint label below. Key code 8, or a pointer event of type 3, flips the checked state
 * while enabled and sends event type 1 to the handler. Pointer events of type 1 or 2 clear
 * tapPending, which stops scrollParentToSelf until the next key or other pointer event sets it
 * again. setEnabled swaps the label icon and text colour, and the constructor calls it once so the
 * enabled skin is applied at start.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController;
import javax.microedition.lcdui.Graphics;

public final class CheckBox
		extends BaseItem
		implements Selectable {
	private boolean checked;
	private boolean enabled = true;
	private AnimatedIcon enabledSkin;
	private AnimatedIcon disabledSkin;
	private int boxSize;
	private TextItem label;
	private TextItem hintLabel;
	private boolean notifyOnChange;
	private Object value;
	private boolean tapPending = true;

	public CheckBox(String name,
					String title,
					Parent style) {
		this(name, title, 1, style);
	}

	public CheckBox(String name,
					String title,
					int align,
					Parent style) {
		// Delegates with no skins.
		this(name, title, align, null, null, style);
	}

	public CheckBox(String name,
					String title,
					int align,
					AnimatedIcon enabledSkin,
					AnimatedIcon disabledSkin,
					Parent style) {
		super(name, style);
		this.setFocusable(true);
		this.scrollEnabled = false;
		this.boxSize = 9;
		this.paddingLeft = 0;
		this.enabledSkin = enabledSkin;
		this.disabledSkin = disabledSkin;
		this.label = new TextItem("", title, null);
		this.label.setFocusable(false);
		this.label.setTextColor(0);
		this.label.setAlignment(align);
		this.label.paddingLeft = 4;
		// Indenting by boxSize + 4 starts the label text past the painted box.
		this.label.setIndent(this.boxSize + 4);
		this.addChild(this.label);
		this.setChecked(false);
		this.setEnabled(true);
	}

	protected final void updateLayout() {
		super.updateLayout();
		this.label.setWidth(this.width);
		// With width 200 this is 200 - 9 + 4 = 195.
		this.label.contentWidth = this.width - this.boxSize + 4;
	}

	public final void setChecked(boolean checked) {
		// When notifyOnChange is set and the state really changes, the label position is reset to
		// 0 before the new state is stored.
		if (this.notifyOnChange && this.checked != checked) {
			this.setPosition(0);
		}

		this.checked = checked;
	}

	public final void pointerEvent(int x, int y, int eventType) {
		this.tapPending = true;
		// tapPending is set first and then cleared for types 1 and 2, so only those types hold
		// back the scroll.
		if (eventType == 1 || eventType == 2) {
			this.tapPending = false;
		}

		if (this.isFocusable()) {
			MessengerController.getInstance2().getDisplayManager().setFocus(this);
		}

		// Type 3 goes through the key path, so pointer and key toggles share one route.
		if (eventType == 3) {
			this.passKeyToParent(-1, 8);
		}

	}

	public final void setTitleFontColor(int color) {
		this.label.setTextColor(color);
	}

	public final void setTitleShadowColor(int color) {
		this.label.setHighlightColor(color);
	}

	protected final void scrollParentToSelf() {
		if (this.tapPending) {
			super.scrollParentToSelf();
		}

	}

	public final boolean passKeyToParent(int keyCode,
										 int logicalKeyCode) {
		this.tapPending = true;
		// Returning false marks key 8 as used. A disabled box returns true and leaves the key to
		// its parent.
		if (logicalKeyCode == 8 && this.enabled) {
			this.setChecked(!this.checked);
			if (this.handler != null) {
				this.dispatchEvent(new UiEvent(this, 1, null));
			}

			return false;
		} else {
			return true;
		}
	}

	public final void setTitle(String name) {
		if (name != null) {
			this.label.setText(name);
		}

	}

	public final void setWidth(int newTotalWidth) {
		super.setWidth(newTotalWidth);
		this.layoutChildren();
		if (this.hintLabel != null) {
			// The hint label, when present, sits below the label and sets the bottom edge.
			this.viewportHeight = this.hintLabel.top + this.hintLabel.height + 2;
		} else {
			this.viewportHeight = this.label.top + this.label.height + 2;
		}

		this.height = this.viewportHeight + 4;
	}

	public final void paint(Graphics g) {
		// The label's focus look follows isScrollToFocus() before the children are painted.
		this.label.setScrollToFocus(this.isScrollToFocus());
		super.paint(g);
		int checkX = this.left + this.paddingLeft + 4;
		// Centres the box on the label: a 15 px label with boxSize 9 gives an offset of 3.
		int checkY = this.top + this.paddingTop + this.label.top + (this.label.height - this.boxSize) / 2;
		g.setColor(16777215);
		g.fillRect(checkX, checkY, this.boxSize, this.boxSize);
		g.setColor(6710886);
		// MIDP drawRect covers width + 1 pixels, so the border surrounds the boxSize fill.
		g.drawRect(checkX, checkY, this.boxSize, this.boxSize);
		// With boxSize 9 the mark is a 6 px square from offset 2. Lines along its top and left
		// edges use one colour and lines along its bottom and right edges use another; every
		// colour depends on enabled.
		if (this.checked) {
			g.setColor(this.enabled ? 8311881 : 10066329);
			g.fillRect(checkX + 2, checkY + 2, this.boxSize - 3, this.boxSize - 3);
			g.setColor(this.enabled ? 11394950 : 6710886);
			g.drawLine(checkX + 2, checkY + 2, checkX + 2 + this.boxSize - 4, checkY + 2);
			g.drawLine(checkX + 2, checkY + 2, checkX + 2, checkY + 2 + this.boxSize - 5);
			g.setColor(this.enabled ? 5030928 : 10066329);
			g.drawLine(checkX + 2, checkY + 2 + this.boxSize - 4, checkX + 2 + this.boxSize - 4, checkY + 2 + this.boxSize - 4);
			g.drawLine(checkX + 2 + this.boxSize - 4, checkY + 3, checkX + 2 + this.boxSize - 4, checkY + 3 + this.boxSize - 5);
		}

	}

	public final boolean isChecked() {
		return this.checked;
	}

	/**
	 * Reports the notifyOnChange flag.
	 */
	public final boolean isSelectable() {
		return this.notifyOnChange;
	}

	public final void setNotifyOnChange(boolean notify) {
		this.notifyOnChange = notify;
	}

	public final void setTitle2(String name) {
	}

	public final void setInfo(String hint) {
		if (this.hintLabel == null) {
			// Created once, with the handler current at that time; later calls only replace the
			// text. The indent matches the label so the two line up.
			this.hintLabel = new TextItem("", hint, this.handler);
			this.hintLabel.setFocusable(false);
			this.hintLabel.setAlignment(2);
			this.hintLabel.setTextColor(10066329);
			this.hintLabel.paddingLeft = 4;
			this.hintLabel.paddingTop = 0;
			this.hintLabel.setIndent(this.boxSize + 4);
			this.addChild(this.hintLabel);
		} else {
			this.hintLabel.setText(hint);
		}

	}

	public final int getPosition() {
		return this.label.getPosition();
	}

	/**
	 * Position lives in the label TextItem; this item only forwards it.
	 */
	public final void setPosition(int position) {
		this.label.setPosition(position);
	}

	public final Object getUserData() {
		return this.value;
	}

	public final void setUserData(Object userData) {
		this.value = userData;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			// Skins are applied only when supplied, but the label colour is always set.
			if (this.enabledSkin != null) {
				this.label.setIcon(this.enabledSkin);
			}

			this.setTitleFontColor(0);
		} else {
			if (this.disabledSkin != null) {
				this.label.setIcon(this.disabledSkin);
			}

			this.setTitleFontColor(8421504);
		}

	}

	public final boolean isEnabled() {
		return this.enabled;
	}
}
