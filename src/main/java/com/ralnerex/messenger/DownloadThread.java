/*
 * Downloads one emoticon file over HTTP on its own thread and keeps it locally. The thread waits
 * on the shared downloader's monitor until no other download is marked busy, marks it busy, reads
 * the response into memory, and clears the flag and wakes waiters on each exit path. Cancellation
 * is polled while reading. A kept body is saved under the file name, recorded in settings and
 * marked loaded, and the parent gets event 31 on success or 32 on failure.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.HandlerUI;
import unnamed.Parent;
import unnamed.UiEvent;
import unnamed.RecordStores;

final class DownloadThread extends Thread {
  private final EmoticonDownloader downloader;
              private final String fileName;
              private final Parent parent;

    DownloadThread(EmoticonDownloader downloader, String fileName, Parent parent) {
            this.downloader = downloader;
            this.fileName = fileName;
            this.parent = parent;
  }

    public final void run() {
    InputStream inputStream = null;
    HttpConnection connection = null;

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    boolean stopped = false;
    // Only one download runs at a time
    synchronized (downloader) {
        // A loop rather than an if, so a woken thread rechecks the flag before going on;
        // interrupts are swallowed and the wait resumes.
        while (EmoticonDownloader.isBusy(downloader)) {
                try {
                  downloader.wait();
        } catch (InterruptedException ex) {
        }
    }
    EmoticonDownloader.setBusy(downloader, true);
    }

    try {
    connection = (HttpConnection)Connector.open(HandlerUI.QueryTheUrl(new StringBuffer().append(EmoticonDownloader.emosUrl).append(fileName).toString()));
    connection.setRequestMethod("GET");
    HandlerUI.Request(connection);
    inputStream = connection.openInputStream();

    int byteCount = 0, b;
    while ((b = inputStream.read()) != -1) {
            stream.write((char)b);
    // byteCount++ yields the old count, so cancellation is polled after the 1st, 51st, 101st byte
    // and so on, not on every byte.
    if (((byteCount++) % 50 == 0) && EmoticonDownloader.isCancelled(downloader)) {
                stopped = true;
                break;
    }
    }
    } catch (Throwable th) {
    if (inputStream != null) {
                  try {
            inputStream.close();
            } catch (Exception ignore) { }
    }
    if (connection != null) {
                  try {
            connection.close();
            } catch (Exception ignore) { }
    }

    // Clearing the flag here matters too, or threads queued behind a failed download would wait
    // forever.
    synchronized (downloader) {
      EmoticonDownloader.setBusy(downloader, false);
            downloader.notifyAll();
    }

    // Network and permission failures become event 32; other throwables propagate after cleanup.
    if (th instanceof IOException || th instanceof SecurityException) {
            parent.handleEvent(new UiEvent(null, 32, null));
            return;
    }
    if (th instanceof RuntimeException) throw (RuntimeException) th;
    throw (Error) th;
    }

    if (inputStream != null) {
            try {
      inputStream.close();
      } catch (Exception ignore) { }
    }
    if (connection != null) {
    try {
      connection.close();
      } catch (Exception ignore) { }
    }

    synchronized (downloader) {
    EmoticonDownloader.setBusy(downloader, false);
    downloader.notifyAll();
    }

    // A cancelled download ends silently, with no event, and its bytes are dropped.
    if (stopped || EmoticonDownloader.isCancelled(downloader)) return;

        byte[] bytes = stream.toByteArray();
    // A body of 500 bytes or fewer is reported as failure and never saved.
    if (bytes.length > 500) {
          if (RecordStores.save(fileName, bytes)) {
                MessengerController.getInstance2().getSettings().addFileName(fileName);
                    ImageLoader.setLoaded(fileName, true);
                      parent.handleEvent(new UiEvent(null, 31, null));
          } else {
                parent.handleEvent(new UiEvent(null, 32, null));
         }
    } else {
            parent.handleEvent(new UiEvent(null, 32, null));
    }
    try {
            stream.close();
    } catch (IOException ignore) { }
  }
}
