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
MainCommandListener.getAccountState(this.owner).setFbConnected(true);
MainCommandListener.getFormManager(this.owner).setFlag(12, true);
MainCommandListener.getFormManager(this.owner).getFlow().refresh();
}

public final boolean onCommand(final int n, final String s) {
if (n == 2 && FormManager.getInstance().hideSpinner()) {
return false;
}
MainCommandListener.getFormManager(this.owner).setFlag(18, false);
this.owner.showAlert("signup_fbconnect_error", MainCommandListener.getLayoutManager(this.owner).getText("%TXT_FBCONNECT_TITLE_FAILED%"),
s == null || "".equals(s) ? MainCommandListener.getLayoutManager(this.owner).getText("%TXT_FBCONNECT_FAILED%") : s);
return true;
}
}
