/*
 * A widget base that draws its background, border and vertical scrollbar according to an integer
 * style code, and scrolls its content by pointer drags. setStyle sets padding (and sometimes the
 * left offset) for a style, then updateLayout derives contentWidth and viewportHeight from width,
 * height and padding, taking 4 pixels off the width when a scrollbar is shown. The geometry
 * setters and layoutChildren rerun updateLayout so these derived sizes stay current. paint fills
 * the style's background first, lets the superclass paint the rest, and then draws the scrollbar
 * on top.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor does not call setStyle, so a new item keeps style 0 with both paddings at 2
 * until setStyle is called.
 */
public class BaseItem extends Widget {
	/**
	 * lastPointerY holds the y coordinate of the last pointer event, and drags are measured
	 * against it; dragDistance adds up the absolute movement of a content drag so that a long drag
	 * is not passed on as a tap. The thumb fields are recomputed on each paint that draws a
	 * scrollbar.
	 */
	private int lastPointerY, dragDistance, scrollThumbOffset, scrollThumbLength;
    /**
     * scrollbarActive is kept by updateLayout and records whether the 4-pixel scrollbar strip is
     * currently taken off contentWidth.
     */
    private boolean scrollbarActive, scrollbarForced = false, drawBackground = false;
    protected int style = 0;
    /**
     * Shared by every instance and filled the first time any item takes style 6: indices 0 to 2
     * are the idle left, repeater and right pieces, and 3 to 5 are the hit set.
     */
    protected static Image[] buttonImages;
    private boolean borderSuppressed = false, highlighted;

    /**
     * Constructor for creating the base menu item object.
     * @param name ID obj.
     * @param handler the handler of the item's events.
     */
    public BaseItem(String name, Parent handler) {
        super(name, handler);
        setFocusable(false);
        // Both paddings start at 2 until setStyle overwrites them.
        paddingLeft = paddingTop = 2;
    }

    /**
     * Called to change the default style of the widget.
     * @param s the style of widget to use
     */
    public void setStyle(int s) {
        style = s;
        // Each case sets only the fields it names, so values left by an earlier style stay in
        // place; for example, style 5 does not reset paddingTop.
        switch (style) {
            case 0:
            case 1:
            case 15:
                paddingLeft = 0;
                paddingTop = 1;
                break;
            case 5:
            case 14:
                left = 4;
                paddingLeft = 6;
                break;
            case 6:
                // Loaded once and reused, and paint relies on all six entries being set whenever
                // style is 6.
                if (buttonImages == null) {
                    buttonImages = new Image[6];
                    LayoutManager display = LayoutManager.getInstance();
                    buttonImages[0] = display.getImage( "btn_blue_idle_left");
                    buttonImages[1] = display.getImage( "btn_blue_idle_repeater");
                    buttonImages[2] = display.getImage( "btn_blue_idle_right");
                    buttonImages[3] = display.getImage( "btn_blue_hit_left");
                    buttonImages[4] = display.getImage( "btn_blue_hit_repeater");
                    buttonImages[5] = display.getImage( "btn_blue_hit_right");
                }
                
                left = 0;
                paddingLeft = 20;
                paddingTop = 0;
                break;
            case 8:
                // Read once here, so a later change to isFocusable does not change the padding
                // until setStyle is called again.
                paddingLeft = (isFocusable() ? 8 : 3);
                paddingTop = 3;
                break;

            case 9:
            	paddingLeft = 0;
            	paddingTop = 0;
            	break;
            	
            case 10:
            	paddingLeft = paddingTop = 4;
            	left = 4;
            	break;
            case 11:
            	paddingLeft = paddingTop = 0;
            	break;            	

            default:
                break;
        }
        // Padding feeds the derived content sizes, so they are recomputed at once.
        updateLayout();
    }

    /**
     * Gets the style of the item.
     * @return the style constant.
     */
    public final int getStyle() {
        return style;
    }

    /**
     * Updates the contentWidth and viewportHeight variables based on style. Also
     * determines if a vertical scrollbar will be needed.
     */
    protected void updateLayout() {
        // Each group takes a different border allowance from the box. For example, style 8 with
        // width 100, height 40, paddingLeft 8 and paddingTop 3 gives contentWidth 100-4-8 = 88 and
        // viewportHeight 40-4-3-2 = 31.
        switch (style) {
        case 0:
        case 1:
        case 9:
        case 11:
        case 13:
        case 15:
            contentWidth  = width - paddingLeft;
            viewportHeight = height - paddingTop;
            break;
        case 4:
        case 10:
        case 12:
            contentWidth  = width - 2*paddingLeft;
            viewportHeight = height - 2 - paddingTop;
            break;
        case 5:
        case 6:
        case 14:
            contentWidth  = width - 2 - paddingLeft;
            viewportHeight = height - 2 - paddingTop;
            break;
        case 8:
            contentWidth  = width - 4 - paddingLeft;
            viewportHeight = height - 4 - paddingTop - 2;
            break;
        default:
            contentWidth  = width - 2 - paddingLeft;
            viewportHeight = height - 2 - paddingTop;
            break;
        }

        // A scrollbar is needed when scrolling is enabled and the content is taller than a
        // positive viewport, or when it is forced and already active. With contentHeight 60 in the
        // 31-pixel viewport above, contentWidth drops from 88 to 84.
        if (scrollEnabled &&
            ((contentHeight > viewportHeight && viewportHeight > 0)
            || (scrollbarForced && scrollbarActive))) {
            scrollbarActive = true;
            contentWidth -= 4;
        }
        else scrollbarActive = false;
    }

    /**
     * Overwrites the super.layoutChildren method to take the scrollbar into
     * account when determining if one is needed.
     */
    public void layoutChildren() {
        // The superclass layout can change contentHeight, which may change whether a scrollbar is
        // needed and therefore the width that children are laid out in.
        super.layoutChildren();

        // If the layout changed and now a scrollbar is needed
        if (scrollEnabled && contentHeight > viewportHeight && viewportHeight > 0
                && !scrollbarActive) {
            // Recalculate
            updateLayout();
            // Content now overflows but the scrollbar strip is not yet taken, so the item lays out
            // again in the narrower width.
            layoutChildren();
        } else if (scrollEnabled && contentHeight < viewportHeight && scrollbarActive
                && !scrollbarForced) {
            // Recalculate
            updateLayout();
            // Content now fits and the scrollbar is not forced, so the strip is released and
            // children are laid out again in the wider width.
            layoutChildren();
        }
    }

    /**
     * Sets the absolute x-coordinate of this widget relative to its container.
     * @param l new left x-coordinate (absolute)
     */
    public final void setLeft(int l) {
        // The geometry setters all rerun updateLayout, so contentWidth, viewportHeight and the
        // scrollbar flag follow every move or resize.
        super.setLeft(l);
        updateLayout();
    }

    /**
     * Sets the absolute y-coordinate of this widget relative to its container.
     * @param t new top y-coordinate (absolute)
     */
    public final void setTop(int t) {
        super.setTop(t);
        updateLayout();
    }

    /**
     * Specifies the width of the this widget in pixel
     * @param w width of widget in pixels
     */
    public void setWidth(int w) {
        super.setWidth(w);
        updateLayout();
    }

    /**
     * Specifies the height of this widget in pixel.
     * @param h height of widget in pixels.
     */
    public void setHeight(int h) {
        super.setHeight(h);
        updateLayout();
    }

    /**
     * Overwrites the super.pointerEvent method so that dragging on the scrollbar
     * or on the content scrolls this item.
     */
    public void pointerEvent(int x, int y, int pointerType) {
    	// Content drags go ahead only when this widget is null, is this item, or cannot scroll
    	// itself.
    	Widget focus = MessengerController.getInstance2().getDisplayManager().getFocusedItem();
        // Dragging the scrollbar
        if (scrollEnabled &&
                x > paddingLeft + contentWidth - 2 &&
                contentHeight > viewportHeight && contentHeight > 0) {

            // Type 1 only records the starting y, and type 2 moves the scroll position.
            if (pointerType == 1) {
                lastPointerY = y;
            } else if (pointerType == 2) {
                // Moving down on the bar scrolls forward at twice the pointer distance: 10 pixels
                // down adds 20 to scrollTarget.
                scrollTarget += (y - lastPointerY) << 1;
                lastPointerY = y;

                // scrollTarget stays within 0 to contentHeight - viewportHeight; for content 400
                // tall in a 100-pixel viewport, that is 0 to 300.
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                    return;
                }
                else if (scrollTarget > contentHeight - viewportHeight) {
                    scrollTarget = contentHeight - viewportHeight;
                }
            }
            
        }
        // Dragging the content
        else if (scrollEnabled && pointerType == 2 
        		&& contentHeight > viewportHeight && contentHeight > 0
        		&& (focus == null || focus == this || (focus!=null && !focus.canScroll()))) {
            // Dragging the content moves it with the finger, so the scroll position changes
            // opposite to the pointer, one pixel per pixel.
            scrollTarget -= (y - lastPointerY);
            dragDistance += Math.abs(y - lastPointerY);
            lastPointerY = y;

            if (scrollTarget < 0) {
                scrollTarget = 0;
                return;
            }
            else if (scrollTarget > contentHeight - viewportHeight) {
                scrollTarget = contentHeight - viewportHeight;
                return;
            }
        }
        else {
            // Any event that is not a scroll drag lands here, such as a press, a release, or a
            // drag when nothing overflows.
            lastPointerY = y;
            // Only pass the event on if it was not a drag
            if (dragDistance < 5) {
            	super.pointerEvent(x, y, pointerType);
            }
            dragDistance = 0;
        }
    }

    /**
     * Paints the base item based on current style. Take the paddingLeft, paddingTop,
     * contentWidth, and viewportHeight variables into account.
     * @param g Graphics instance to paint with.
     */
    public void paint(Graphics g) {
        // Start by painting the background
        switch (style) {
            // Styles 0, 1 and 11 fill the white background only when asked to.
            case 0:
            case 1:
            case 11:
                if (drawBackground) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(left, top, width, height);
                }
                break;
            case 2:
                g.setColor(14803427);
                g.drawRect(left, top, width - 1, height - 1);

                // The inner fill uses a theme colour while isScrollToFocus() holds.
                g.setColor(isScrollToFocus() ? 
                		theme.getColor(LayoutManager.colorPalette6) : 0xFFFFFF);
                g.fillRect(left + 1, top + 1, width - 2, height - 2);
                break;
            case 3:
            case 7:
            case 15:
                if (drawBackground || isScrollToFocus()) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(left, top, width, height);
                }

                // The focus gradient covers the whole box unless the border is suppressed.
                if (isScrollToFocus() && !borderSuppressed) {
                	LayoutManager.fillGradient(g, left, top, width, height, 
                        theme.getColor(LayoutManager.colorPalette6),
                        theme.getColor(LayoutManager.colorPalette7));
                }

                break;
            case 4:
            case 12:
                // These styles highlight by the parent's state, not their own, and use a fixed
                // grey gradient while the parent is a DropDown whose option list is showing.
                if (getParent() != null && getParent().isScrollToFocus()) { 
                    if (getParent() instanceof DropDown && ((DropDown)getParent()).getOptionList().isVisible()) {
                        LayoutManager.fillGradient(g, left, top, width, height, 0xB0B0B0, 0x5C5C5C);
                    } else {
                        LayoutManager.fillGradient(g, left, top, width, height, 
                        theme.getColor(LayoutManager.colorPalette6),
                        theme.getColor(LayoutManager.colorPalette7));
                	}                	
                }
                
                // The balloon spans the content area plus a margin. With left 0, paddingLeft 4,
                // contentWidth 80 and height 30, it starts at x 0, y top+2, and is 87 wide and 25
                // high.
                int balloonLeft = left + paddingLeft - 4;
                int balloonTop = top + 2;
                int balloonWidth = contentWidth + 7;
                int balloonHeight = height - 5;
                
                // Paint balloon
                {
                	g.setColor(0xFFFFFF);
                	g.fillRect(balloonLeft + 1, balloonTop + 1,
                			balloonWidth - 1, balloonHeight - 1);
                	
                	g.setColor(0x666666);
                	
                	// Style 4 draws a full rectangle, while style 12 draws four sides that stop
                	// short of each corner to round it.
                	if (style==4) {
                		g.drawRect(balloonLeft, balloonTop, balloonWidth, balloonHeight);
                	} else {
                        
                        // Outline without the corner pixels
                        g.drawLine(balloonLeft+2, balloonTop, balloonLeft + balloonWidth - 2, balloonTop);
                        g.drawLine(balloonLeft+2, balloonTop + balloonHeight, 
                                balloonLeft + balloonWidth - 2, balloonTop+ balloonHeight);
                        g.drawLine(balloonLeft, balloonTop+2, balloonLeft, balloonTop + balloonHeight-2);
                        g.drawLine(balloonLeft+balloonWidth, balloonTop+2, 
                        		balloonLeft+balloonWidth, balloonTop + balloonHeight-2);
                	}
                }
                break;
                
            case 6:
		        int buttonWidth = width;
		        int buttonLeft = left;
		        // For a TextItem the button is the text width plus 40. When centred, it starts at
		        // (parent width - button width)/2 - 2: a 100-pixel text in a 240-pixel parent
		        // gives width 140 and x 48.
		        if (this instanceof TextItem) {
		        	buttonWidth = ((TextItem)this).getTextWidth() + 40;
		            if (((TextItem)this).isCentered()) {
		            	buttonLeft = (getParent().getWidth() - buttonWidth )/2-2;
		            }
		        }
		
		        if (isScrollToFocus()) {
		            LayoutManager.fillGradient(g, left, top, width, height - 2, 
		                theme.getColor(LayoutManager.colorPalette6),
		                theme.getColor(LayoutManager.colorPalette7));
		        } 
		        
                    //Select a set of buttons
                    int firstImage = 0;
                    // The focused item uses the hit images at indices 3 to 5 instead of the idle
                    // set at 0 to 2.
                    if (isScrollToFocus()) {
                        firstImage = 3;
                    }
                    
                    int leftWidth = buttonImages[firstImage].getWidth();
                    int rightWidth = buttonImages[firstImage + 2].getWidth();

                    g.drawImage(buttonImages[firstImage], buttonLeft, top + 2, Graphics.LEFT | Graphics.TOP);
                    
                    // The middle piece is tiled across the width that the two end caps leave, and
                    // the right cap is drawn right after it.
                    LayoutManager.tileImageHorizontal(buttonImages[firstImage + 1], 
                    		buttonLeft + leftWidth, top + 2, 
                    		buttonWidth - leftWidth - rightWidth, g);
                    g.drawImage(buttonImages[firstImage + 2], 
                            buttonLeft + leftWidth + (buttonWidth - leftWidth - rightWidth), 
                            top + 2, Graphics.LEFT | Graphics.TOP);
                break;
                
        
            case 5:
            case 14:
                int startColor, endColor;
                // The gradient uses theme colours while isScrollToFocus() holds, and fixed greys
                // otherwise.
                if (isScrollToFocus()) {
                    startColor = theme.getColor(LayoutManager.colorPalette6);
                    endColor = theme.getColor(LayoutManager.colorPalette7);
                }
                else {
                    startColor = 0xFEFEFE;
                    endColor = 0xBEBEBE;
                }

                int shapeWidth = width;

		        if (this instanceof TextItem) {
		        	// A TextItem shrinks the shape to its text width plus 10; other items use the
		        	// full width.
		        	shapeWidth = 10 + ((TextItem)this).getTextWidth();
		        }
		        
                LayoutManager.fillGradient(g, left + 1, top + 1, 
                        shapeWidth - 3, height - 2, startColor, endColor);

		        g.setColor(isScrollToFocus() ? 0x000000 : 0x666666);
		        // Outline with cut corners
		        g.drawLine(left + 0, top + 2, left + 2, top + 0);
		        g.drawLine(left + 3, top + 0, left + shapeWidth - 3, top + 0);
		        g.drawLine(left + shapeWidth - 3, top + 0, left + shapeWidth - 2, top + 1);
		        g.drawLine(left + 0, top + 3, left + 0, top + height - 3);
		        g.drawLine(left + shapeWidth - 1, top + 2, left + shapeWidth - 1, top + height - 4);
		        g.drawLine(left + 1, top + height - 2, left + 2, top + height - 1);
		        g.drawLine(left + 3, top + height - 1, left + shapeWidth - 3, top + height - 1);
		        g.drawLine(left + shapeWidth - 1, top + height - 3, left + shapeWidth - 3, top + height - 1);
                
                break;

            case 8:
                if (drawBackground) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(left, top, width, height);
                }

                // The highlight box and its offset edge lines are drawn only when the item is both
                // focusable (isFocusable) and has scroll focus.
                if (isFocusable() && isScrollToFocus()) {
                    g.setColor(15726071);
                    g.fillRect(left + 4,top + 2, paddingLeft + contentWidth-4, height-4);

                    g.setColor(7196919);
                    g.drawRect(left + 4,top + 2, paddingLeft + contentWidth-4, height-4);


                    g.setColor(10066329);
                    g.drawLine(left + paddingLeft + contentWidth + 1,
                               top + 3,
                               left + paddingLeft + contentWidth + 1,
                               top + height - 1);
                
                    g.drawLine(left + 5,
                               top + height - 1,
                               left + paddingLeft + contentWidth + 1,
                               top + height - 1);
                }
            	break;
            case 9:
                g.setColor(0xFFFFFF);
                g.fillRect(left, top, width, height);
                // The gradient band is a third of the height and is shifted up by the
                // scrollThumbOffset left by the last paint that drew a scrollbar.
                LayoutManager.fillGradient(g, left, top - scrollThumbOffset,
                        width, height/3, 
                        theme.getColor(LayoutManager.colorPalette1), 
                        theme.getColor(LayoutManager.colorPalette2));                
            	break;

            case 10:
                if (drawBackground || isScrollToFocus()) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(left, top, width, height);
                }

                if (isScrollToFocus() && !borderSuppressed) {
                	// Unlike style 3, the gradient starts 4 pixels left of left.
                	LayoutManager.fillGradient(g, left - 4, top, width, height, 
                        theme.getColor(LayoutManager.colorPalette6),
                        theme.getColor(LayoutManager.colorPalette7));
                }

                // The inner field spans contentWidth from left, between 2-pixel margins at top and
                // bottom.
                g.setColor(14737632);
                g.fillRect(left, top + 2, contentWidth, height - 4);
                g.setColor(0x666666);
                g.drawRect(left, top + 2, contentWidth, height - 5);
                break;
                
            case 13:
                if (drawBackground || isScrollToFocus()) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(left, top, width, height);
                }

                // When an ExpandablePanel is open, the whole area is filled with a theme colour,
                // and the focus gradient covers only the height of its child named
                // "ex_panel_title_name".
                boolean expanded = (this instanceof ExpandablePanel 
                		&& ((ExpandablePanel)this).isExpanded());
                
                int panelHeight = height;
                
                if (expanded) {
                   	panelHeight = findChildByName("ex_panel_title_name").height;
                    
                    g.setColor(theme.getColor(LayoutManager.colorPalette8));
                	g.fillRect(left, top, width, height + 2);                	
                }
                
                
                if (isScrollToFocus() && !borderSuppressed) {
                	g.setColor(0xFFFFFF);
                	LayoutManager.fillGradient(g, left, top, width, panelHeight, 
                        theme.getColor(LayoutManager.colorPalette6),
                        theme.getColor(LayoutManager.colorPalette7));
                }
                
                break;

            default:
                break;
        }

        // Children and content are painted after the background and before the scrollbar, so the
        // scrollbar stays on top.
        super.paint(g);

        // Draws a scrollbar if necessary
        if (scrollEnabled && ((contentHeight > viewportHeight && contentHeight != 0)
                ||
                (scrollbarForced && scrollbarActive && contentHeight > viewportHeight))) {

            int scrollRange = contentHeight - viewportHeight;

            // The thumb length is in proportion to the visible share of the content. With
            // viewportHeight 100 and contentHeight 400, the length is 100*100/400 = 25, and at
            // scrollTarget 150 the offset is (100-25)*150/300 = 37.
            scrollThumbLength = viewportHeight*viewportHeight/contentHeight;

            // The length has a floor of one sixteenth of the canvas height, which is 20 on a
            // 320-pixel canvas; the offset below is computed with the floored length.
            if (scrollThumbLength < (MainCanvas.getCanvasHeight() >> 4)) {
                scrollThumbLength = MainCanvas.getCanvasHeight() >> 4;
            }

            scrollThumbOffset = (viewportHeight - scrollThumbLength)*
              scrollTarget/scrollRange;

            // The track is 5 pixels wide at the right edge, and the 3-pixel thumb is drawn inside
            // it, one pixel down from the top.
            g.setColor(0xFFFFFF);
            g.fillRect(left + width - 5, top, 5, height);

            g.setColor(0xACACAC);
            
            g.drawLine(left + width - 5, top, left + width - 5, top + height);
            g.drawLine(left + width - 5, top, left + width - 1, top);
            g.drawLine(left + width - 1, top, left + width - 1, top + height);
            
            g.setColor(0x000000);            
            g.fillRect(left + width - 4,
                       top + 1 + scrollThumbOffset,
                       3,
                       scrollThumbLength);
        }
    }
    
    /**
     * Sets whether the background will be drawn as white or transparent.
     * @param drawBackground true to draw the background, false otherwise.
     */
    public final void setTransparent(boolean drawBackground) {
        // Read by paint for styles 0, 1, 3, 7, 8, 10, 11, 13 and 15.
        this.drawBackground = drawBackground;
    }
    
    /**
     * forces a vertical scrollbar onto this item.
     * @param forced true to force the scrollbar, false to release it.
     */
    public final void setScrollbarForced(boolean forced) {
        this.scrollbarForced = forced;
    }

    /**
     * @return true if the focus colours (border gradient) are suppressed
     */
    public final boolean isHideFocusColors() {
        return borderSuppressed;
    }

    /**
     * @param suppressBorder the suppressBorder to set
     */
    public final void setHideFocusColors(boolean suppressBorder) {
        // When set, styles 3, 7, 10, 13 and 15 skip their focus gradient.
        this.borderSuppressed = suppressBorder;
    }

    /**
     * An inner panel does not scroll by itself; the panel around it scrolls.
     * @param inner true for an inner panel
     */
    public final void setInnerPanel(boolean inner) {
        scrollEnabled = !inner;
    }

    /**
     * @return the highlighted
     */
    public final boolean isHighlighted() {
        return highlighted;
    }

    /**
     * @param highlighted the highlighted to set
     */
    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
