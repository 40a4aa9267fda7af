/*
 * A menu text item that passes a pointer event of type 1 to its parent as a FIRE key press.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MenuButton extends TextItem {

    public MenuButton(String name, String text, Parent parent) {
    	super(name, text, parent);
    }

    public final void pointerEvent(int x, int y, int type) {
        if(type == 1) {
            passKeyToParent(-1, Canvas.FIRE);
        }
    }
}
