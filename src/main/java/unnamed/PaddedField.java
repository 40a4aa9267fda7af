/*
 * Text item with style 4, background color 0, left padding 8 and top padding 3, plus 4 pixels
 * added to its height on each setWidth.
 */
package unnamed;

public final class PaddedField extends TextItem {

    public PaddedField(String name, String label, Parent handler)
    {
        super(name,label,null);
        setStyle(4);
        setBackgroundColor(0);
        paddingLeft = 8;
        paddingTop = 3;
    }//>>

    public final void setWidth(int width) {
        super.setWidth(width);
        setHeight(height + 4);
    }

}//PaddedField
