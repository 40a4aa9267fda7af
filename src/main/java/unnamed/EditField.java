/*
 * Implements a date entry made of three digit groups: day, month and year. They share one digit
 * buffer, with a cursor index walking through it. Digit keys write at the cursor, enforce limits
 * for each position and jump to the next group when a digit can only be a units digit. Left and
 * right move between groups, zero-padding a lone digit first. The center key or a tap opens a
 * numeric TextBox for the current group, and commandAction validates the result, writes it back
 * and restores the previous screen. paint draws each group as a framed box with a blinking focus
 * frame.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.MessengerController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditField
    extends DigitCellField
    implements CommandListener {

    /**
     * Holds the system text editor while it is shown, and returnScreen holds the displayable to
     * restore when it closes; commandAction clears both.
     */
    private TextBox editor;
    private Command okCommand;
    private Command cancelCommand;
    private Displayable returnScreen;
    /**
     * Index of the group being edited: 0 is day, 1 is month, 2 is year.
     */
    private int currentField = 0;

    public EditField(String id, String text, Parent style, String initialValue) {
        super(id, text, style, new int[]{2, 2, 4}, initialValue);
        // Each cell is as wide as the letter M plus 2 pixels, so every digit fits.
        this.cellWidth = LayoutManager.getInstance().getStringWidth("M",
                                            MessagingNetwork.unknownNetwork,
                                            0)
                             + 2;
    }


    public final boolean passKeyToParent(int key, int gameAction) {
        char ch;

        // Any digit marks the field as changed before the position checks run.
        if (Character.isDigit(ch = keyToChar(key))) {
            if (isSelectable()) {
                FocusManager.notifyChanged(this);
            }

            switch (cursorIndex) {
                case 0 :
                    // A day tens digit of 4 to 9 cannot start a valid day, so it becomes the units
                    // digit with a leading zero (5 gives 05) and the cursor jumps two cells to the
                    // month.
                    if (ch > '3') {
                        this.digits.setCharAt(this.cursorIndex, '0');
                        this.digits.setCharAt(this.cursorIndex + 1, ch);
                        this.cursorIndex = (this.cursorIndex + 2) % this.totalCells;
                        updateFieldFromCursor();
                        return false;
                    }
                    break;
                case 1 :
                    // After a tens digit of 3, the day units may only be 0 or 1; for example 32 is
                    // rejected, true is returned and nothing is written.
                    if (this.digits.charAt(this.cursorIndex - 1) == '3' && ch > '1') {
                        return true;
                    }
                    break;
                case 2 :
                    // A month tens digit above 1 is padded the same way (7 gives 07) and the
                    // cursor moves on to the year.
                    if (ch > '1') {
                        this.digits.setCharAt(this.cursorIndex, '0');
                        this.digits.setCharAt(this.cursorIndex + 1, ch);
                        this.cursorIndex = (this.cursorIndex + 2) % this.totalCells;
                        updateFieldFromCursor();
                        return false;
                    }
                    break;
                case 3 :
                    // After a 1, the month units digit must be 0 to 2.
                    if (this.digits.charAt(this.cursorIndex - 1) == '1' && ch > '2') {
                        return true;
                    }
                    break;
                case 4 :
                    // The year cannot start with 0.
                    if (ch < '1') {
                        return true;
                    }
                    break;
                case 5 :
                    // A year starting with 1 must have 9 as its second digit, in line with the
                    // 1900 minimum in validateField.
                    if (this.digits.charAt(this.cursorIndex - 1) == '1' && ch < '9') {
                        return true;
                    }
                    break;
            }

            // An accepted digit is written, the cursor steps one cell with wrap-around, and the
            // current group is recomputed from it.
            this.digits.setCharAt(this.cursorIndex, ch);
            this.cursorIndex = (this.cursorIndex + 1) % this.totalCells;
            updateFieldFromCursor();
            return false;
        }

        if (gameAction
                == 2) {    // Left
            // At a group's first cell, left leaves the group only if it is valid or a lone digit
            // can be zero-padded; it never moves before the day group, and an invalid year stays
            // put. Inside a group, left just steps the cursor back.
            if (this.currentField << 1 == this.cursorIndex) {
                if (isFieldValid(this.currentField)) {
                    retreatField();
                    return false;
                } else if (this.currentField != 2) {
                    if (zeroPadField(this.currentField)) {
                        retreatField();
                        return false;
                    }

                    return true;
                }
            } else {
                this.cursorIndex = (this.cursorIndex - 1) % this.totalCells;
            }
        } else if (gameAction == 5) {    // Right
            // Right moves to the next group when the current one is valid, wrapping from year to
            // day. An unfinished day or month is zero-padded first, and an invalid year blocks the
            // move.
            if (isFieldValid(this.currentField)) {
                advanceField();
                return false;
            } else if (this.currentField != 2) {
                if (zeroPadField(this.currentField)) {
                    advanceField();
                    return false;
                }

                return true;
            }
        } else if ((gameAction == 1) || (gameAction == 6)) {    // Up or down
            // Up or down refills an invalid group with its placeholder letters, unless a lone
            // digit could be zero-padded.
            if (!isFieldValid(this.currentField) && !zeroPadField(key)) {
                switch (this.currentField) {
                    case 0 :
                        writeField(0, "DD");
                        break;
                    case 1 :
                        writeField(1, "MM");
                        break;
                    case 2 :
                        writeField(2, "YYYY");
                        break;
                }
            }
        } else if (gameAction == 8) {    // Center
            // The current screen is saved because the TextBox replaces it on the display.
            this.returnScreen =
                Display.getDisplay(AppMIDlet.getInstance()).getCurrent();

            LayoutManager util = LayoutManager.getInstance();
            String platform = util.getSetting("device");
            // The device setting is compared in lower case; for that one model key, the editor's
            // maximum size is raised by one below.
            boolean isLgKp500 = "lg_kp500".equals(platform == null ? "" : platform
                .
                toLowerCase());
            // Non-numeric content, such as placeholder letters, opens the editor empty instead of
            // prefilled.
            String value = getValue(this.currentField);

            try {
                Integer.parseInt(value);
            }

            catch (Exception e) {
                value = null;
            }

            switch (this.currentField) {
                case 0 :
                    // Each editor is limited to its group's digit count: 2, 2 or 4.
                    this.editor =
                        new TextBox(util.getText("%TXT_DAY%"), value,
                                    this.groupSizes[0], TextField.NUMERIC);
                    break;
                case 1 :
                    this.editor =
                        new TextBox(util.getText("%TXT_MONTH%"), value,
                                    this.groupSizes[1], TextField.NUMERIC);
                    break;
                case 2 :
                    this.editor =
                        new TextBox(util.getText("%TXT_YEAR%"), value,
                                    this.groupSizes[2], TextField.NUMERIC);
                    break;
            }

            if (isLgKp500) {
                this.editor.setMaxSize(this.editor.getMaxSize() + 1);
            }

            // The OK and Cancel commands are created once and reused for every editor.
            this.okCommand =
                (this.okCommand == null) ? (new Command(util.getText("%TXT_OK%"),
                    Command.OK, 1)) : this.okCommand;
            this.cancelCommand = (this.cancelCommand == null) ? (new Command(util.getText("%TXT_CANCEL%"), Command.CANCEL, 2)) : this.cancelCommand;
            this.editor.addCommand(this.okCommand);
            this.editor.addCommand(this.cancelCommand);
            this.editor.setCommandListener(this);
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.editor);
        }

        return true;
    }


    private void advanceField() {
        // Moves to the next group, wrapping from year back to day, and puts the cursor on that
        // group's first cell.
        this.currentField = (this.currentField + 1) % this.groupSizes.length;
        syncCursorToField();
    }


    private void retreatField() {
        // Does nothing at the day group, so moving back never wraps to the year.
        if (this.currentField > 0) {
            this.currentField = (this.currentField - 1) % this.groupSizes.length;
            syncCursorToField();
            return;
        }
    }


    private boolean zeroPadField(int fieldType) {
        boolean rs = false;
        // A group's first cell is at twice its index (0, 2 or 4), which matches the 2-2-4 layout.
        // If that cell holds a digit and the next does not, the digit moves right behind a zero;
        // for example 1M becomes 01 and true is returned.
        int index = this.currentField << 1;
        char ch;

        if (Character.isDigit(ch = this.digits.charAt(index))
            &&!Character.isDigit(this.digits.charAt(index + 1))) {
            this.digits.setCharAt(index, '0');
            this.digits.setCharAt(index + 1, ch);
            rs = true;
        }

        return rs;
    }


    private static boolean validateField(int fieldType, String value) {
        try {
            // Text that is not numeric, including placeholder letters, fails to parse and counts
            // as invalid. A day must be 1 to 31, a month 1 to 12 and a year at least 1900; any
            // other group index passes.
            int intField = Integer.parseInt(value);

            switch (fieldType) {
                case 0 :
                    return intField > 31 || intField < 1 ? false : true;
                case 1 :
                    return intField > 12 || intField < 1 ? false : true;
                case 2 :
                    return intField < 1900 ? false : true;
                default :
                    return true;
            }
        }

        catch (Exception e) {
            return false;
        }
    }


    private boolean isFieldValid(int fieldType) {
        return validateField(fieldType, getValue(fieldType));
    }


    private String getValue(int fieldType) {
        switch (fieldType) {
            case 0 :
                // Fixed slices of the buffer: day is cells 0-1, month is 2-3 and year is 4-7.
                return this.digits.toString().substring(0, 2);
            case 1 :
                return this.digits.toString().substring(2, 4);
            case 2 :
                return this.digits.toString().substring(4, 8);
            default :
                return null;
        }
    }


    private void writeField(int fieldType, String value) {
        int fieldStart;
        int fieldEnd;
        int index;

        // Writing starts at the current group's first cell and runs for the full length of value,
        // so value has to be exactly the group's size.
        fieldStart = this.currentField << 1;
        fieldEnd = fieldStart;

        for (index = 0; index < value.length(); index++) {
            this.digits.setCharAt(fieldEnd, value.charAt(index));
            fieldEnd++;
        }
    }


    private void syncCursorToField() {
        this.cursorIndex = this.currentField << 1;
    }


    private void updateFieldFromCursor() {
        int fieldStart;
        int index;

        // Finds the group holding the cursor from the running group ends 2, 4 and 8. For example,
        // cursor 3 is below 4, so group 1 becomes current. A cursor at 8 or beyond leaves
        // currentField unchanged.
        for (index = (fieldStart = 0); index < this.groupSizes.length;
                index++) {
            fieldStart += this.groupSizes[index];

            if (this.cursorIndex < fieldStart) {
                this.currentField = index;
                return;
            }
        }
    }


    public final void paint(Graphics graphics) {
        super.paint(graphics);

        int startX = this.left + this.paddingLeft;
        int groupStartY = this.top + this.paddingTop + this.labelItem.height
                          + 2;
        LayoutManager util;

        // When isScrollToFocus is true, the strip behind the groups gets the palette gradient;
        // otherwise the cursor is reset to the start of the current group.
        if (isScrollToFocus()) {
            LayoutManager.fillGradient(graphics, this.left, groupStartY - 2,
                                       this.width, this.cellHeight + 5,
                                       theme.getColor(LayoutManager.colorPalette6),
                                       theme.getColor(LayoutManager.colorPalette7));
            util = LayoutManager.getInstance();
        } else {
            syncCursorToField();
            util = LayoutManager.getInstance();
        }

        // Bit 0x200 of the elapsed time flips every 512 ms, which makes the focus frame blink.
        boolean cursorVisible = (MainCanvas.getElapsedMillis() & 0x200) == 0;
        int groupSum = 0;

        for (int group = 0; group < this.groupSizes.length; group++) {
            int digitsInGroup = this.groupSizes[group];
            // Frame width of a group; with cellWidth 8, the year box is 4 * 8 + 2 = 34 pixels.
            int fieldWidth = digitsInGroup * this.cellWidth + 2;

            // Clean background
            graphics.setColor(0xffffff);
            graphics.fillRect(startX + 1,
                              groupStartY + 1,
                              fieldWidth - 1,
                              this.cellHeight - 1);
            graphics.setColor(isScrollToFocus()
                              ? ((this.currentField == group) && cursorVisible
                                 ? 0xfa5800
                                 : 0x666666)
                              : 0x666666);
            graphics.drawRect(startX, groupStartY, fieldWidth, this.cellHeight);

            // Draw focus rect
            if (isScrollToFocus() && (this.currentField == group) && cursorVisible) {
                // A second rectangle one pixel outside the first thickens the frame of the focused
                // group.
                graphics.drawRect(startX - 1,
                                  groupStartY - 1,
                                  fieldWidth + 2,
                                  this.cellHeight + 2);
            }

            startX += 4;

            // Draw characters
            for (int i = 0; i < digitsInGroup; i++) {
                // The cursor cell is drawn orange, real digits dark grey and placeholder letters
                // light grey.
                if (isScrollToFocus() && (groupSum == this.cursorIndex)) {
                    util.setTextColor(0xfa5800);
                } else if (Character.isDigit(this.digits.charAt(groupSum))) {
                    util.setTextColor(0x666666);
                } else {
                    util.setTextColor(0x999999);
                }

                util.drawChar(graphics, this.digits.charAt(groupSum++), startX,
                              groupStartY);
                startX += this.cellWidth;
            }

            // Adding 4, then n * cellWidth, then 6 places the next frame 8 pixels after the end of
            // a frame that is n * cellWidth + 2 wide.
            startX += 6;
        }
    }


    public final void pointerEvent(int x, int y, int event) {
        MessengerController.getInstance2().getDisplayManager().setFocus(this);

        // Tap zones follow the group widths: day runs to two cells past the left padding plus 2,
        // month runs two more cells plus 8, and anything further right is the year.
        int firstGroupWidth = 2 * this.cellWidth;

        if (x < this.left + this.paddingLeft + 2 + firstGroupWidth) {
            this.currentField = 0;
        } else if (x < this.left + this.paddingLeft + 2 + firstGroupWidth
                        + 2 * this.cellWidth + 8) {
            this.currentField = 1;
        } else {
            this.currentField = 2;
        }

        // Event 3 opens the editor for the tapped group through the center-key path.
        if (event == 3) {
            passKeyToParent(-1, 8);
            return;
        }
    }


    public final void commandAction(Command cmd, Displayable display) {
        // Input longer than the group is cut to fit. A year shorter than 4 digits, or any value
        // that fails validation, returns early and leaves the editor on screen.
        if (cmd.getCommandType() == Command.OK) {
            String str = this.editor.getString();
            int maxLength = this.groupSizes[this.currentField];

            if (str.length() > maxLength) {
                str = str.substring(0, maxLength);
                this.editor.setString(str);
            }

            if ((this.currentField == 2) && (str.length() < 4)) {
                return;
            }

            if ((this.currentField == 0) || (this.currentField == 1)) {
                if (str.length() < 2) {
                    // A lone day or month digit gets a leading zero before validation; for example
                    // 7 becomes 07.
                    str = "0" + str;
                }
            }

            if (!validateField(this.currentField, str)) {
                return;
            }

            if (isSelectable()) {
                FocusManager.notifyChanged(this);
            }

            writeField(this.currentField, str);
            advanceField();
        }

        // Reached after a successful OK or after any other command, such as Cancel; the previous
        // screen is restored and the editor is dropped.
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.returnScreen);
        this.returnScreen = null;
        this.editor = null;
    }

}
