package com.ralnerex.messenger;

import unnamed.FormManager;
import unnamed.Prompt;

final class FacebookConnectListener
implements Prompt
{
private final SignupScreen owner;

FacebookConnectListener(final SignupScreen owner) {
super();
this.owner = owner;
}

public final void dismiss() {
SignupScreen.getAccountState(this.owner).setFbConnected(true);
SignupScreen.getFormManager(this.owner).setFlag(12, true);
SignupScreen.getFormManager(this.owner).getFlow().refresh();
}

public final boolean onCommand(final int n, final String s) {
if (n == 2 && FormManager.getInstance().hideSpinner()) {
return false;
}
SignupScreen.getFormManager(this.owner).setFlag(18, false);
this.owner.showAlert("signup_fbconnect_error", SignupScreen.getLayoutManager(this.owner).getText("%TXT_FBCONNECT_TITLE_FAILED%"),
s == null || "".equals(s) ? SignupScreen.getLayoutManager(this.owner).getText("%TXT_FBCONNECT_FAILED%") : s);
return true;
}
}
