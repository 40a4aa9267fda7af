package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.LayoutManager;

public final class WrappedTextSpinner extends BaseItem {

    private String text;
    private int extraLines = 2;
    private final Drawable spinner;
    private Font font;
    private Vector lines;

    public WrappedTextSpinner(final String name, final String text, Parent parent) {
    	super(name, parent);
        spinner = new AnimatedIcon("spinner", 7);
        // init font
        font = LayoutManager.getInstance().getFont(2);
        // init lines vector
        lines = new Vector();

        this.text = text;
	}

	public final void paint(Graphics g) {
		// relayout before drawing, so that line breaking is up to date
		// break the text into lines that fit the width
		int height = this.viewportHeight - (spinner.getHeight() + font.getHeight() * extraLines);
		String text = this.text;
		int width = this.contentWidth - paddingLeft;
		final Font fnt = this.font;
		Vector lines = new Vector();
		int indexes = 0;
		int linesCount = 0;
		int addIndex = 0;
		while (true) {
			int endIndex = 0;
			while ( indexes + endIndex < text.length()) {
				// add word to line
				if (fnt.stringWidth(text.substring(indexes, indexes + endIndex)) > width) {
					endIndex -= addIndex;
					// a first word wider than the line stays whole on it
					if (endIndex == 0) {
						endIndex = addIndex;
					}
					break;
				}

				addIndex = 0;
				// find space
				while (text.charAt(indexes + endIndex + addIndex) != ' ') {
					addIndex++;
					if (indexes + endIndex + addIndex == text.length() ) {
						addIndex--;
						break;
					}
				}
				// if no space found, add at least one char
				if (addIndex == 0) {
					addIndex = 1;
				}
				endIndex += addIndex;
			}
			
			lines.addElement(text.substring(indexes, indexes + endIndex));
			indexes += endIndex;
			linesCount++;
			// drop the line that no longer fits the available height
			if (linesCount > height / fnt.getHeight()) {
				lines.removeElementAt(lines.size() - 1);
				break;
			}
			if (indexes >= text.length()) {
				break;
			}
		}

		this.lines = lines;
		// calc reqHeight, because at resize time we don't have lines to calc, and they
		// will be calc'ed in paint()
        int reqHeight = spinner.getHeight() + font.getHeight() * (this.lines.size() + extraLines);
        int availHeight = getParent().getHeight() - ((paddingTop + top) - getParent().getY());
        
        int x = paddingLeft + left + ((contentWidth - spinner.getWidth()) / 2);
        int y = getParent().getY() + ((availHeight - reqHeight) / 2);
		
        spinner.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
        
        g.setFont(font);
        g.setColor(0x00000000);
        x = paddingLeft + left;
        y = y + (spinner.getHeight() + font.getHeight() * extraLines);
        for (int n = 0; n < lines.size(); n++) {
            String text2 = (String) lines.elementAt(n);
            int x2 = x + ((contentWidth / 2) - (font.stringWidth(text2) / 2));
            int y2 = y + (n * font.getHeight());
            g.drawString(text2, x2, y2, Graphics.TOP | Graphics.LEFT);
        }
	}
	
	public final void setWidth(int parentWidth) {
	    super.setWidth(parentWidth);
	    this.layoutChildren();
	    synchronized (this) {
	        // calc height relative to parent height.
	        viewportHeight = getParent().getHeight() - ((paddingTop + top) - getParent().getY()) - 4; // 4 = kludge
	        height = viewportHeight + 4;
	    }
	}
	
}
