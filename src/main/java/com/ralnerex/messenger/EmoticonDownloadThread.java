/*
 * Background thread that checks the size of one emoticon file before it is downloaded. It shares a
 * busy flag with its EmoticonDownloader, so checks for the same owner run one at a time. It opens
 * the emoticon URL and reads the content length. It then sends the callback one UiEvent, with code
 * 33, 34 or 35 depending on that length and the free record-store capacity.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.HandlerUI;
import unnamed.Parent;
import unnamed.RecordStores;
import unnamed.UiEvent;

final class EmoticonDownloadThread extends Thread {
	private final String emoticonName;
	private final Parent callback;
	private final EmoticonDownloader owner;

	EmoticonDownloadThread(final EmoticonDownloader owner, final String emoticonName, final Parent callback) {
		super();
		this.owner = owner;
		this.emoticonName = emoticonName;
		this.callback = callback;
	}

	public final void run() {

		HttpConnection connection = null;

		// Waiting on the owner's monitor stops a second thread from entering while another holds
		// the busy flag; the flag is set before the lock is released.
		synchronized (this.owner) {
			while (EmoticonDownloader.isBusy(this.owner)) {
				try {
					this.owner.wait();
				} catch (InterruptedException ex) {
				}
			}

			EmoticonDownloader.setBusy(this.owner, true);
		}

		try {
			final HttpConnection connection2 = connection = (HttpConnection) Connector
					.open(HandlerUI.QueryTheUrl(
							new StringBuffer().append(EmoticonDownloader.emosUrl)
									.append(this.emoticonName).toString()));
			HandlerUI.Request(connection2);

			// HttpConnection reports -1 when the length is unknown, so that case falls into the n
			// < 1 branch.
			final int n = (int) connection2.getLength();

			final int testCapacity = RecordStores.testCapacity();

			// Example: length 2000 with capacity 1500 sends code 33; length 1000 with capacity
			// 1500 sends code 34 carrying {1000, 1500}.
			if (n < 1) {
				this.callback.handleEvent(new UiEvent(null, 35, null));
			} else if (testCapacity < n) {
				this.callback.handleEvent(new UiEvent(null, 33, null));
			} else {
				this.callback.handleEvent(new UiEvent(null, 34, new int[]{
						n, testCapacity}));
			}

		} catch (IOException ex2) {

			this.callback.handleEvent(new UiEvent(null, 35, null));

		} catch (SecurityException ex3) {

			this.callback.handleEvent(new UiEvent(null, 35, null));

		} finally {

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex4) {
				}
			}
			// Clearing the flag and calling notifyAll in finally wakes the waiting threads even
			// after a failure.
			synchronized (this.owner) {
				EmoticonDownloader.setBusy(this.owner, false);
				this.owner.notifyAll();
			}
		}
	}
}
