/*
 * Sign-in timeout: if the idle timer is still set and the navigator still shows screen index 12,
 * it disconnects and shows a timeout warning. The idle timer is cancelled on every run, whether or
 * not the timeout applied.
 */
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
        if (MainCommandListener.sessionOf(owner).getIdleTimer() != null && MainCommandListener.navigatorOf(owner).getCurrentIndex() == 12)
        {
            MainCommandListener.runDisconnect(owner);
            MainCommandListener.alertManagerOf(owner).show(new MessageAlert("sigin_timeout", MainCommandListener.resourcesOf(owner).getText("%TXT_TIMEOUT%"), MainCommandListener.resourcesOf(owner).getText("%TXT_SIGNIN_TIMEOUT%"), "warning", 0, owner, null));
        }
        MainCommandListener.sessionOf(owner).cancelIdleTimer();
    }
}
