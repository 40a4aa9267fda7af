/*
 * Background thread that downloads one language through LanguageDownloader while filling the
 * progress bar of the progress panel at navigator panel 8.
 */
package com.ralnerex.messenger;

import unnamed.ProgressBar;
import unnamed.ProgressPanel;

final class ConnectThread extends Thread {

    private final String language;
    private final MainCommandListener owner;
    private final LanguageDownloader downloader;

    ConnectThread(MainCommandListener owner, LanguageDownloader downloader, String language) {
        super();
        this.owner = owner;
        this.downloader = downloader;
        this.language = language;
    }

    public final void run() {
        ProgressPanel dialog = (ProgressPanel) MainCommandListener.navigatorOf(owner).getPanel(8).getRoot();
        ProgressBar progressBar = dialog.getProgressBar();
        // An out-of-memory error goes to the canvas handler and leaves the bar where it stopped;
        // only a normal return sets it to 100.
        try {
            downloader.fetchLanguage(owner, language, progressBar);
        } catch (OutOfMemoryError e) {
            MainCommandListener.sessionOf(owner).getCanvas().handleOutOfMemory();
            return;
        }
        progressBar.setProgress(100);
    }
}
