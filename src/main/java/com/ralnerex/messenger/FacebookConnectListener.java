/*
 * Prompt callback for a Facebook connect attempt. Dismissing it marks the session online, switches
 * to panel 12 and starts progress on the accounts panel. A command shows a failure alert after
 * switching to panel 18.
 */
package com.ralnerex.messenger;

import unnamed.FormManager;
import unnamed.Prompt;

final class FacebookConnectListener
implements Prompt
{
private final MainCommandListener owner;

FacebookConnectListener(final MainCommandListener owner) {
super();
this.owner = owner;
}

public final void dismiss() {
MainCommandListener.sessionOf(this.owner).setOnline(true);
MainCommandListener.navigatorOf(this.owner).switchPanel(12, true);
MainCommandListener.navigatorOf(this.owner).getAccountsPanel().startProgress();
}

public final boolean onCommand(final int n, final String s) {
// Command 2 is swallowed, and false is returned, only when hideSpinner reports true; otherwise the
// failure alert uses s, or the default text when s is null or empty.
if (n == 2 && FormManager.getInstance().hideSpinner()) {
return false;
}
MainCommandListener.navigatorOf(this.owner).switchPanel(18, false);
this.owner.showAlert("signup_fbconnect_error", MainCommandListener.resourcesOf(this.owner).getText("%TXT_FBCONNECT_TITLE_FAILED%"),
s == null || "".equals(s) ? MainCommandListener.resourcesOf(this.owner).getText("%TXT_FBCONNECT_FAILED%") : s);
return true;
}
}
