/*
 * Non-focusable bar whose fill covers progress percent of the content width, with an optional
 * centered label above a bordered track. Without a label it uses style 2 and layout mode 1, so its
 * children are not stacked. The label constructor switches to style 0 and mode 0 so the label is
 * laid out. Once setSpinner is called, paint draws the spinner in place of the fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.LayoutManager;

public final class ProgressBar extends BaseItem {

    private TextItem label;
    private int progress;
    private AnimatedIcon spinner;
    
    public ProgressBar(String name, Parent style) {
        super(name, style);
        setFocusable(false);
        setStyle(2);
        setLayoutMode(1);
        scrollEnabled = false;
        left = 6;
    }
    
    public ProgressBar(String name, String label, Parent style) {
        this(name, style);
        setStyle(0);
        setLayoutMode(0);
        createLabel(label);
    }
    
    public final void setText(String text) {
        if (label == null) createLabel(text);
        else label.setText(text);
    } //setText
    
    private void createLabel(String text) {
        label = new TextItem("", text, null);
        label.setFocusable(false);
        label.paddingLeft = 0;
        label.setTextColor(0);
        label.setCentered(true);
        addChild(label);
    } //createLabel

    public final void setWidth(int width) {
        // 12 pixels are taken off the width, 6 for each side, matching left = 6.
        super.setWidth(width - 6 - 6);
        
        if (label != null) {
            layoutChildren();
            // This needs the laid-out label, so layoutChildren runs first; the viewport ends 3
            // pixels under the label and the height adds 4.
            viewportHeight = label.top + label.height + 2 + 1;
            height = viewportHeight + 4;
        } 
    } //setWidth

    public final void paint(Graphics g) {
        super.paint(g);

        // With a label and contentWidth 103, progress 50 gives (103 - 3) * 50 / 100 = 50 pixels.
        int filledLen = (contentWidth - (label == null ? 2 : 3)) * progress / 100;
        int py = label == null ? top + paddingTop : top + label.top + label.height + 2 + 2;
        final int indicatorHeight = 3;

        if (label != null) {
            // background
            g.setColor(14078940);
            g.drawRect(left + paddingLeft, py - 2, contentWidth, indicatorHeight + 3);
            g.setColor(16777215);
            g.fillRect(left + paddingLeft + 1, py - 1, contentWidth - 1, indicatorHeight + 2);
        } //if

        if (spinner != null) {
            spinner.draw(g, left + paddingLeft + (contentWidth - spinner.getWidth()) / 2, py - 2, Graphics.TOP | Graphics.LEFT);
            // The spinner replaces the fill, so the indicator is not drawn.
            return;
        }
        // indicator
        g.setColor(theme.getColor(LayoutManager.colorPalette7));
        if (label != null) {
            g.fillRect(left + paddingLeft + 2, py, filledLen, indicatorHeight);
        } else {
            // Without a label the fill is as tall as the viewport.
            g.fillRect(left + paddingLeft + 1, py, filledLen, viewportHeight);
        } //if
    } //paint

    // shows an endless spinner of about the given size instead of the progress
    public final void setSpinner(int size) {
        spinner = new AnimatedIcon(size < 16 ? "spinner_s" : "spinner", 7);
    }

    public final void setProgress(int value) {
        this.progress = value;
    }
    
    public final void notifyPrimary() {
        // handler must be set; the event code is 1 here and 2 in notifySecondary.
        handler.handleEvent(new UiEvent(this, 1, null));
    }
    
    public final void notifySecondary() {
        handler.handleEvent(new UiEvent(this, 2, null));
    }
} //ProgressBar
