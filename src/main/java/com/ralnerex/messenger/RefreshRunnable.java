/*
 * Re-sends the login for a user, first clearing the chat screen's queue when the auto-clear
 * setting is on.
 */
package com.ralnerex.messenger;

final class RefreshRunnable implements Runnable {

    private final User user;

    RefreshRunnable(MainCommandListener owner, User user) {
        super();
        this.user = user;
    }

    public final void run() {
        if (MessengerController.getInstance2().getSettings().isAutoClearEnabled()) {
            MessengerController.getInstance2().getChatScreen().clearQueue();
        }
        MessengerController.getInstance2().getChatScreen().sendLogin(user);
    }
}
