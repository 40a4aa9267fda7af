package com.ralnerex.messenger;

import unnamed.FormManager;
import unnamed.Prompt;

final class SignupFacebookListener
implements Prompt
{
private final SignupScreen owner;

SignupFacebookListener(final SignupScreen owner) {
super();
this.owner = owner;
}

public final void dismiss() {
SignupScreen.getFormManager(this.owner).showScreen("settings_accounts", "settings_accounts_main");
}

public final boolean onCommand(final int n, final String s) {
if (n == 2 && FormManager.getInstance().hideSpinner()) {
return false;
}
SignupScreen.getFormManager(this.owner).showScreen("settings_accounts", "settings_accounts_main");
this.owner.showAlert("signup_fbconnect_error", SignupScreen.getLayoutManager(this.owner).getText("%TXT_FBCONNECT_TITLE_FAILED%"),
s == null || "".equals(s) ? SignupScreen.getLayoutManager(this.owner).getText("%TXT_FBCONNECT_FAILED%") : s);
return true;
}
}
