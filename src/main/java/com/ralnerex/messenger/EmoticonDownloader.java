/*
 * Starts emoticon size-check and download threads for a base emoticon URL. Those threads share
 * this object's busy flag through the static accessors, and they lock on this instance so that
 * only one of them works at a time.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AppConfig;
import unnamed.Parent;

public final class EmoticonDownloader
{
/**
 * Built once at class load from the configured resource URL plus "/emos/"; callers append the
 * emoticon name.
 */
public static final String emosUrl;
/**
 * Read and written by the worker threads while they hold this instance's monitor.
 */
private volatile boolean busy;

static {
emosUrl = new StringBuffer().append(AppConfig.getInstance().getResourceUrl()).append("/emos/").toString();
}

public EmoticonDownloader() {
super();
this.busy = false;
new Vector();
new Vector();
}

// a download is never cancelled
private synchronized boolean isCancelled() {
return false;
}

public final void startSizeCheck(final Parent parent, final String s) {
new EmoticonDownloadThread(this, s, parent).start();
}

public final void startDownload(final Parent parent, final String s) {
new DownloadThread(this, s, parent).start();
}

/**
 * Static accessors let the download thread classes reach the private flag.
 */
static boolean isBusy(final EmoticonDownloader emoticonDownloader) {
return emoticonDownloader.busy;
}

static boolean setBusy(final EmoticonDownloader emoticonDownloader, final boolean busy) {
return emoticonDownloader.busy = busy;
}

static boolean isCancelled(final EmoticonDownloader emoticonDownloader) {
return emoticonDownloader.isCancelled();
}
}
