package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/*
 * Static validation of forms (e.g. the sign-up panel): a field that should be validated
 * (Selectable.isSelectable(), layout.xml validate="true") is checked when the focus leaves it;
 * once checked it is checked again on every change. A check marks the field ok (2) or not ok (1).
 * A text field must not be empty; "email" must be an e-mail address, "password2" must repeat
 * "password"; a digit field must have all its digits.
 */
public final class FocusManager {

    // the fields checked since the last reset
    private static final Vector checked = new Vector();

    private FocusManager() {
    }

    // a login address such as an MSN or GTalk id: name@domain
    public static boolean isValid(String address) {
        int at = address.indexOf('@');
        return at > 0 && at < address.length() - 1 && address.indexOf(' ') == -1;
    }

    public static boolean isValidEmail(String email) {
        int at = email.indexOf('@');
        int dot = email.lastIndexOf('.');
        return isValid(email) && email.indexOf('@', at + 1) == -1 && dot > at + 1 && dot < email.length() - 1;
    }

    // checks every field to validate inside the form; returns the first invalid one, or null
    public static Widget findInvalidField(Widget parent) {
        Widget invalid = null;
        for (Enumeration e = parent.getChildren().elements(); e.hasMoreElements();) {
            Widget child = (Widget) e.nextElement();
            Widget found;
            if (child instanceof Selectable && ((Selectable) child).isSelectable()) {
                startChecking((Selectable) child);
                found = check((Selectable) child) ? null : child;
            } else {
                found = findInvalidField(child);
            }
            if (invalid == null) {
                invalid = found;
            }
        }
        return invalid;
    }

    // the field changed: check it again if it was checked before
    public static void recheck(Selectable field) {
        if (checked.contains(field)) {
            check(field);
        }
    }

    // the focus left the field: check it from now on
    public static void startChecking(Selectable field) {
        if (!checked.contains(field)) {
            checked.addElement(field);
        }
        // a filled-in user name is also checked with the server (ea_availability → setUsername)
        if (check(field) && "username".equals(((Widget) field).getName())) {
            com.ralnerex.messenger.MessengerController app = com.ralnerex.messenger.MessengerController.getInstance2();
            app.resetAccounts(); // a connection, as codes 58 and 65 make sure of
            app.getChatScreen().requestAvailability(((TextInputField) field).getText().trim());
        }
    }

    public static void notifyChanged(EditField field) {
        recheck(field);
    }

    public static void reset() {
        checked.removeAllElements();
    }

    private static boolean check(Selectable field) {
        boolean ok = true;
        if (field instanceof TextInputField) {
            TextInputField input = (TextInputField) field;
            String text = input.getText() == null ? "" : input.getText().trim();
            Widget password = input.getParent() == null ? null : input.getParent().findChildByName("password");
            if ("email".equals(input.getName())) {
                ok = isValidEmail(text);
            } else if ("password2".equals(input.getName()) && password instanceof TextInputField) {
                ok = text.length() > 0 && text.equals(((TextInputField) password).getText());
            } else {
                ok = text.length() > 0;
            }
            input.setPosition(ok ? 2 : 1);
        } else if (field instanceof DigitCellField) {
            DigitCellField cells = (DigitCellField) field;
            for (int i = 0; i < cells.totalCells; i++) {
                ok &= i < cells.digits.length() && Character.isDigit(cells.digits.charAt(i));
            }
            cells.setPosition(ok ? 2 : 1);
        }
        return ok;
    }
}
