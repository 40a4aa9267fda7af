/*
 * Thread that makes the given chat entry the current screen and then sends the held file to it
 * through the chat screen, reporting on the given progress bar.
 */
package com.ralnerex.messenger;

import unnamed.ChatEntry;
import unnamed.ObjectHolder;
import unnamed.ProgressBar;

final class SendThread extends Thread {

    private final ChatEntry entry;
    private final ObjectHolder holder;
    private final ProgressBar progress;
    private final MainCommandListener owner;

    SendThread(MainCommandListener owner, ChatEntry entry, ObjectHolder holder, ProgressBar progress) {
        super();
        this.owner = owner;
        this.entry = entry;
        this.holder = holder;
        this.progress = progress;
    }

    public final void run() {
        MainCommandListener.sessionOf(owner).setCurrentScreen(entry);
        MainCommandListener.sessionOf(owner).getChatScreen().sendFile(holder, entry, progress);
    }
}
