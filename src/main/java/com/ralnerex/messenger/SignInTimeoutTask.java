package com.ralnerex.messenger;

import java.util.TimerTask;

import unnamed.MessageAlert;

final class SignInTimeoutTask extends TimerTask {

    private final MainCommandListener owner;

    SignInTimeoutTask(MainCommandListener owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        if (MainCommandListener.getController(owner).getIdleTimer() != null && MainCommandListener.getScreenManager(owner).getCurrentScreenId() == 12)
        {
            MainCommandListener.stopSignIn(owner);
            MainCommandListener.getDialogManager(owner).showDialog(new MessageAlert("sigin_timeout", MainCommandListener.getLayoutManager(owner).getText("%TXT_TIMEOUT%"), MainCommandListener.getLayoutManager(owner).getText("%TXT_SIGNIN_TIMEOUT%"), "warning", 0, owner, null));
        }
        MainCommandListener.getController(owner).cancelIdleTimer();
    }
}
