/*
 * Prompt callback for Facebook signup. Both dismissing it and a failed command return to the main
 * accounts settings tab. On a failed command it also shows an alert with the given message, or the
 * default text when none is given.
 */
package com.ralnerex.messenger;

import unnamed.FormManager;
import unnamed.Prompt;

final class SignupFacebookListener
implements Prompt
{
private final MainCommandListener owner;

SignupFacebookListener(final MainCommandListener owner) {
super();
this.owner = owner;
}

public final void dismiss() {
MainCommandListener.navigatorOf(this.owner).setSettingsTab("settings_accounts", "settings_accounts_main");
}

public final boolean onCommand(final int n, final String s) {
// Command 2 is swallowed, returning false, only when hideSpinner reports true.
if (n == 2 && FormManager.getInstance().hideSpinner()) {
return false;
}
MainCommandListener.navigatorOf(this.owner).setSettingsTab("settings_accounts", "settings_accounts_main");
this.owner.showAlert("signup_fbconnect_error", MainCommandListener.resourcesOf(this.owner).getText("%TXT_FBCONNECT_TITLE_FAILED%"),
s == null || "".equals(s) ? MainCommandListener.resourcesOf(this.owner).getText("%TXT_FBCONNECT_FAILED%") : s);
return true;
}
}
