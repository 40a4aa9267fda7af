/*
 * Thread that hands the held object to the chat screen's setPicture, so that call runs off the
 * caller's thread.
 */
package com.ralnerex.messenger;

import unnamed.ObjectHolder;

final class NotifyThread extends Thread {

    private final ObjectHolder holder;
    private final MainCommandListener owner;

    NotifyThread(MainCommandListener owner, ObjectHolder holder) {
        super();
        this.owner = owner;
        this.holder = holder;
    }

    public final void run() {
        MainCommandListener.sessionOf(owner).getChatScreen().setPicture(holder);
    }
}
