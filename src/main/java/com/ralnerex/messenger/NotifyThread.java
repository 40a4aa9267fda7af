package com.ralnerex.messenger;

import unnamed.ObjectHolder;

final class NotifyThread extends Thread {

    private final ObjectHolder holder;
    private final MainMidlet owner;

    NotifyThread(MainMidlet owner, ObjectHolder holder) {
        super();
        this.owner = owner;
        this.holder = holder;
    }

    public final void run() {
        MainMidlet.getController(owner).getChatScreen().send(holder);
    }
}
