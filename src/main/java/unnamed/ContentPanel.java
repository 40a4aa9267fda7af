package unnamed;

// container nested inside regular widgets for overriding events.
final class ContentPanel extends BaseItem {
	// ==================================================================================
	//                            M E T H O D S
	// ==================================================================================

	private ContentPanel(Parent aParent) {
		super("ex_panel_content_name", aParent);
		setStyle(11);
	}

	public final void scrollToCenter(int aPixels) {
		int lY = top + getParent().top + getParent().getParent().top;
		getParent().getParent().scrollToCenter(lY + aPixels);
	}

	public final boolean onKeyPress(int aKeycode, int aType)	{
		// bubble repeated keys up to parent on this level; don't handle
		if (aType == 2 && getParent() != null)
			return getParent().passKeyToParent(aKeycode, aType);
		return super.onKeyPress(aKeycode, aType);
	}

	ContentPanel(String aName, Parent aParent) {
		this(aParent);
	}
	
}
