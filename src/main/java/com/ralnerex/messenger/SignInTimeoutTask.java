package com.ralnerex.messenger;

import java.util.TimerTask;

import unnamed.MessageDialog;

final class SignInTimeoutTask extends TimerTask {

    private final MainMidlet owner;

    SignInTimeoutTask(MainMidlet owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        if (MainMidlet.getController(owner).getIdleTimer() != null && MainMidlet.getScreenManager(owner).getCurrentScreenId() == 12)
        {
            MainMidlet.stopSignIn(owner);
            MainMidlet.getDialogManager(owner).showDialog(new MessageDialog("sigin_timeout", MainMidlet.getLayoutManager(owner).getText("%TXT_TIMEOUT%"), MainMidlet.getLayoutManager(owner).getText("%TXT_SIGNIN_TIMEOUT%"), "warning", 0, owner, null));
        }
        MainMidlet.getController(owner).cancelIdleTimer();
    }
}
