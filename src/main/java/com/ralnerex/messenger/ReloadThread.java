/*
 * Thread that registers the owner as a FileBrowser listener and then re-browses the current
 * directory, so the owner is already listening when browse runs.
 */
package com.ralnerex.messenger;

import unnamed.FileBrowser;
import unnamed.FileNode;

final class ReloadThread extends Thread {

    private final MainCommandListener owner;

    ReloadThread(MainCommandListener owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        FileBrowser.getInstance().addListener(owner);
        FileNode currentdir = FileBrowser.getInstance().getCurrent();
        FileBrowser.getInstance().browse(currentdir);
    }
}
