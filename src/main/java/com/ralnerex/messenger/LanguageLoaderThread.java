/*
 * Background thread that fetches the language list through the controller's LanguageDownloader and
 * tells the controller's command handler whether any language files were found, unless abort() was
 * called first.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import unnamed.ProgressPanel;

final class LanguageLoaderThread extends Thread
{
    private final MessengerController client;
    /**
     * Guarded by this object's lock and read once after the download finishes, so an abort after
     * that point does not stop the callback.
     */
    private boolean aborted;
    private final ProgressPanel progress;

    public LanguageLoaderThread(final MessengerController client, final ProgressPanel progress) {
        this.client = client;
        this.aborted = false;
        this.progress = progress;
    }

    public final synchronized void abort() {
        this.aborted = true;
    }

    @Override
    public final void run() {
        this.progress.getProgressBar().setProgress(0);
        final LanguageDownloader downloader = this.client.getLanguageDownloader();
        boolean found;
        try {
            downloader.parseMatrix(this.progress.getProgressBar());
            // Counts any file names already held by the downloader, since parseMatrix appends
            // without clearing.
            found = !downloader.getFileNames().isEmpty();
        }
        catch (IOException ex) {
            found = false;
        }
        catch (SecurityException ex) {
            found = false;
        }
        boolean aborted;
        synchronized (this) {
            aborted = this.aborted;
        }
        if (!aborted && found) {
            this.progress.getProgressBar().setProgress(100);
            try {
                // The short pause leaves the full progress bar visible before the callback runs.
                Thread.sleep(500L);
            }
            catch (InterruptedException ex) {}
        }
        if (!aborted) {
            MessengerController.commandHandlerOf(this.client).onLanguagesLoaded(found);
        }
    }
}
