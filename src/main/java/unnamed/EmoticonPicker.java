/*
 * Shows the images of an emoticon set as a grid of cells under a title and, when the set has a
 * download package, adds a "download more" row at the bottom. rebuildItems fills the children from
 * ImageLoader's image set, and layoutChildren places them in centred rows. The arrow keys in
 * passKeyToParent move selectedIndex, which indexes the children rather than items. Pressing fire,
 * or tapping the cell that is already selected, sends the chosen shortcut to the handler as a
 * UiEvent with code 1, or starts the download flow from the download row unless a download is
 * already running.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.ImageLoader;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.MessengerController;

public final class EmoticonPicker extends TitledScreen implements Parent {

	// config
	private MessagingNetwork emoticonSet;
    /**
     * Pixels left between cells in a row and between rows.
     */
    private int gap = 4;
	// layout
	private Vector items = new Vector();
    /**
     * Set by layoutChildren from contentWidth; cellWidth and cellHeight are the largest image item
     * sizes found by rebuildItems.
     */
    private int columns;
    private int cellWidth;
    private int cellHeight;
    // state
    private int selectedIndex;
    private TextItem downloadItem;
    /**
     * While true, key moves and taps skip the download row, and pressing fire on it does nothing.
     */
    private boolean downloading = false;
    
	private DetailScreen listener;

    /**
     * Layout mode 1 and the padding values are passed to the base class as they are; the download
     * row is built once here and reused by every rebuild.
     */
    public EmoticonPicker(String name, Parent parent) {
        super(name, parent, LayoutManager.getInstance().getText("%TXT_PICK_EMOTICON%"));
        setLayoutMode(1);
        paddingLeft = 6;
        paddingTop = 2;
        // create hardcoded "download more" label
        downloadItem = new TextItem("download", LayoutManager.getInstance().getText("%TXT_DOWNLOAD_MORE%") + "`idownload`", this);
        downloadItem.setStyle(5);
        downloadItem.setFocusable(false);
    }

	/**
	 * Skips the rebuild when the same set is shown and its image count still equals items.size();
	 * a set whose image count changed is rebuilt.
	 */
	public final void setEmoticonSet(MessagingNetwork emoticonSet, final DetailScreen listener) {
		this.listener = listener;
		if (emoticonSet == this.emoticonSet && ImageLoader.getImageSet(emoticonSet).getImages().size() == items.size()) {
			// already showing
			return;
		}
		this.emoticonSet = emoticonSet;
		rebuildItems();
	}

    public final MessagingNetwork getEmoticonSet() {
		return emoticonSet;
	}

	public final void layoutChildren() {
        // Requires contentWidth of at least cellWidth + gap so that columns is positive. Example:
        // contentWidth 100, cellWidth 19 and gap 4 give 100 / 23 = 4 columns.
        columns = contentWidth / (cellWidth + gap);
        contentHeight = (cellHeight + gap) * (getChildren().size() / columns);
        if (getChildren().contains(getTitleItem())) {
        	contentHeight += (getTitleItem().getHeight() + 2); // 2 extra padding
        	getTitleItem().setLeft(0);
        	getTitleItem().setTop(0);
        	getTitleItem().setWidth(contentWidth);
        }
        // A partly filled last row still adds a full row of height.
        if (getChildren().size() % columns != 0) {
        	contentHeight +=  cellHeight + gap;
        }
        if (getChildren().contains(downloadItem)) {
        	contentHeight += cellHeight + 2 * gap;
        }
        // The last row has no gap below it.
        contentHeight -= gap; // remove gap from last row
        int allcellsWidth = (columns * cellWidth) + ((columns - 1) * gap);
        // With 4 columns of 19 pixels, allcellsWidth is 76 + 12 = 88, so x = (100 - 88) >> 1 = 6
        // centres the grid.
        int x = (contentWidth - allcellsWidth) >> 1;
        int y = 0;
        if (getChildren().contains(getTitleItem())) {
        	y = getTitleItem().getHeight() + 2; // 2 extra padding
        }
        // Content shorter than the viewport is centred vertically; a viewport of 200 and content
        // of 120 add 40 to y.
        if (contentHeight <= viewportHeight) {
            y += (viewportHeight - contentHeight) >> 1;
        }
    	int remainingCols = columns;
    	Enumeration en = getChildren().elements();
    	while (en.hasMoreElements()) {
    		Widget item = (Widget) en.nextElement();
    		if (item != getTitleItem()) {
    			// The download row starts its own line one blank row below the images and spans
    			// the whole grid width.
    			if (item == downloadItem) {
    				// reset x to center and leave an extra row gap above
    		        x = (contentWidth - allcellsWidth) >> 1;
    				y += cellHeight + 2 * gap;
    		    	remainingCols = columns;
    				item.setLeft(x);
    		        item.setTop(y);
    				item.setWidth(allcellsWidth);
    		        y += item.getHeight() + gap;
    			} else {
    				item.setLeft(x);
    				item.setTop(y);
    			}
		        x += cellWidth + gap;
				remainingCols--;
				// After columns cells, x returns to the left edge and y moves down one row.
				if (remainingCols == 0) {
			        x = (contentWidth - allcellsWidth) >> 1;
		            y += (cellHeight + gap);
		            remainingCols = columns;
				}
    		}
        }
	}
	
    /**
     * Selecting the current index again re-centres it in case the layout has moved it.
     */
    public final void setScrollToFocus(final boolean focus) {
        super.setScrollToFocus(focus);
        if (focus) {
            // scroll in case layout changes
            selectItem(selectedIndex);
        }        
    }

    /**
     * The picker stays focusable whatever the argument is.
     */
    public final void setFocusable(final boolean enabled) {
    	super.setFocusable(true);
    }
    
    public final String getSelectedShortcut() {
        // The title takes child index 0, so one is subtracted to reach items; selectedIndex 3 with
        // a title maps to items[2].
        return ((AnimatedImage) items.elementAt(selectedIndex - (getChildren().contains(getTitleItem()) ? 1 : 0))).getText(emoticonSet);
    }

    /**
     * Moves the focus flag from the old child to the new one, scrolls the new one to the middle of
     * the view and repaints. The title is skipped by recursing to the next index, and an index
     * past the last child is stored without selecting anything.
     */
    private void selectItem(final int index) {
        if (index < getChildren().size()) {
        	Widget item = (Widget) getChildren().elementAt(index);
        	if (item == getTitleItem()) {
        		selectItem(index + 1);
        		return;
        	}
        }
        if (selectedIndex < getChildren().size()) {
        	Widget item = (Widget) getChildren().elementAt(selectedIndex);
        	item.setScrollToFocus(false);
        }
        selectedIndex = index;
        if (selectedIndex < getChildren().size()) {
        	Widget item = (Widget) getChildren().elementAt(selectedIndex);
        	item.setScrollToFocus(true);
            scrollToCenter(item.top + (item.height >> 1));
            MessengerController.getInstance2().getDisplayManager().repaint();
            MessengerController.getInstance2().getDisplayManager().updateSoftKeys();
        }
    }
    
    public final boolean isDownloadSelected() {
    	return getChildren().elementAt(selectedIndex) == downloadItem;
    }

    /**
     * A null source with code 2 asks for a rebuild; code 1 from an image or the download row is a
     * tap, and tapping the already selected child acts like pressing fire.
     */
    public final void handleEvent(final UiEvent event) {
        if (event.getSource() == null && event.getCode() == 2) {
            // rebuild items, to reflect any changes to emoticon set
            rebuildItems();
        } else if (event.getSource() instanceof AnimatedImageItem) {
            if (event.getCode() == 1) {
                // select item
                int c = 0;
                final Enumeration en = getChildren().elements();
                while (en.hasMoreElements()) {
                    final Widget item = (Widget) en.nextElement();
                    if (item.equals(event.getSource())) {
                        if (selectedIndex != c ) {
                            selectItem(c);
                        } else {
                            // click on focused item is like pressing center
                            passKeyToParent(-1, Canvas.FIRE);
                        }
                        break;
                    }
                    c++;
                }
            }
        } else if (event.getSource() == downloadItem) {
            if (event.getCode() == 1) {
                // select item
                int c = 0;
                final Enumeration en = getChildren().elements();
                while (en.hasMoreElements()) {
                    final Widget item = (Widget) en.nextElement();
                    if (item.equals(event.getSource())) {
                        // While downloading, a tap cannot move the selection onto the download
                        // row.
                        if (selectedIndex != c && ! this.downloading) {
                            selectItem(c);
                        } else if (selectedIndex == c) {
                            // click on focused item is like pressing center
                            passKeyToParent(-1, Canvas.FIRE);
                        }
                        break;
                    }
                    c++;
                }
            }
        }
    }

    /**
     * Worked example with a title, 10 images at children 1 to 10, the download row at 11 and 4
     * columns. UP from the download row goes to 10 - (9 % 4) = 9, the first cell of the last image
     * row. UP from 2 goes below first and wraps to the download row. DOWN from 9 passes the end
     * and also lands on the download row.
     */
    public final boolean passKeyToParent(final int keyCode, final int keyType) {
        int nextSelectedIndex = selectedIndex;
        final int first = getChildren().contains(getTitleItem()) ? 1 : 0;
        if (keyType == Canvas.LEFT) {
            // previous item
            nextSelectedIndex--;
            if (nextSelectedIndex < first) {
                nextSelectedIndex = getChildren().size() - 1;
            }
        } else if (keyType == Canvas.RIGHT) {
            // next item
            nextSelectedIndex ++;
            if (nextSelectedIndex >= getChildren().size()) {
                // Wrapping to 0 lands on the title, which selectItem skips to the first image.
                nextSelectedIndex = 0;
            }
        } else if (keyType == Canvas.UP) {
            // previous row
            if (getChildren().elementAt(selectedIndex) == downloadItem) {
            	nextSelectedIndex--;
            	nextSelectedIndex = nextSelectedIndex - ((nextSelectedIndex - first) % columns);
            } else {
            	nextSelectedIndex-= columns;
            }
            if (nextSelectedIndex < first) {
            	if (getChildren().contains(downloadItem)) {
            		nextSelectedIndex = getChildren().size() - 1;
            	} else {
                	// round up number of items to last column
                	nextSelectedIndex += (((getChildren().size() - first) / columns) * columns) + columns;
                    if (nextSelectedIndex >= getChildren().size()) {
                        // equal to last item of previous row
                    	nextSelectedIndex -= columns;
                    }
            	}
            }
        } else if (keyType == Canvas.DOWN) {
            // next row
            if (getChildren().elementAt(selectedIndex) == downloadItem) {
            	// DOWN from the download row goes to 0, which selectItem moves past the title.
            	nextSelectedIndex = 0;
            } else {
            	nextSelectedIndex+= columns;
            }
            if (nextSelectedIndex >= getChildren().size()) {
            	if (getChildren().contains(downloadItem)) {
            		nextSelectedIndex = getChildren().size() - 1;
            	} else {
                	// Without a download row, DOWN from 9 of 11 gives ((13 - 1) % 4) + 1 = 1, the
                	// same column in the first row.
                	nextSelectedIndex = ((nextSelectedIndex - first) % columns) + first;
            	}
            }
        } else if (keyType == Canvas.FIRE) {
            // select
            if (getChildren().elementAt(selectedIndex) == downloadItem) {
                if (! this.downloading ) {
                    // Switches to panel 16 and starts a size check on this set's download package.
                    MessengerController.getInstance2().getDisplayManager().switchPanel(16, true);
                    MessengerController.getInstance2().getEmoticonDownloader().startSizeCheck(MessengerController.getInstance2().getEventHandler(), ImageLoader.getDownloadPackage(emoticonSet));
                }
            } else {
            	// notify the owner of the chosen emoticon
                handler.handleEvent(new UiEvent(this, 1, getSelectedShortcut()));
            }
        }
        // move focus
        if (nextSelectedIndex != selectedIndex) {
            selectItem(nextSelectedIndex);
        }
        // A move that lands on the download row during a download repeats the same key to step
        // past it; the items check stops the repeat when no image is left to land on.
        if (downloading && isDownloadSelected() && !items.isEmpty()
        		&& (keyType == Canvas.UP || keyType == Canvas.LEFT || keyType == Canvas.RIGHT || keyType == Canvas.DOWN)) {
        	// if downloading and a move selected the download item, avoid selecting it and move to next item
        	return passKeyToParent(keyCode, keyType);
        } else {
        	// In every other case the key is reported as not handled.
        	return false;
        }
    }

    /**
     * The first selectItem clears the focus flag on the old children before they are removed. The
     * second one, after the children are added, skips the title and selects the first image.
     */
    private synchronized void rebuildItems() {
        // select first element
        selectItem(0);
        // remove children.
        removeAllChildren();
        // reset sizes.
        cellWidth = 0;
        cellHeight = 0;
        // add items
        addChild(getTitleItem());
        items = ImageLoader.getImageSet(emoticonSet).getImages();
        for (int n = 0; n < items.size(); n++) {
            AnimatedImageItem item = new AnimatedImageItem("", (AnimatedImage) items.elementAt(n), this);
            item.setFocusable(false);
            // Every image is asked for 19 by 19, and the cell size is then taken as the largest
            // width and height found.
            item.setImageSize(19, 19);
            addChild(item);
            if (item.width > cellWidth) {
                cellWidth = item.width;
            }
            if (item.height > cellHeight) {
                cellHeight = item.height;
            }
        }
        // if any downloadable packages, add hardcoded "download more"
        if (ImageLoader.getDownloadPackage(emoticonSet) != null) {
            // The download row is always added last, so passKeyToParent can treat the last child
            // as the download row when it is present.
            addChild(downloadItem);
        }
        // select first element
        selectItem(0);
    }

	public final DetailScreen getListener() {
		return this.listener;
	}

	/**
	 * Acts only when the value changes; starting a download moves the selection off the download
	 * row to the first image.
	 */
	public final void setDownloading(final boolean value) {
		if (this.downloading != value) {
			this.downloading = value;
			if (downloading) {
				downloadItem.setPrefix("`ispinner_s.7` ");
				downloadItem.setText(LayoutManager.getInstance().getText("%TXT_DOWNLOADING_EMO%"));
				if (isDownloadSelected()) {
					selectItem(0);
				}
			} else {
				downloadItem.setPrefix("");
				downloadItem.setText(LayoutManager.getInstance().getText("%TXT_DOWNLOAD_MORE%") + "`idownload`");
			}
		}
	}
	
}
