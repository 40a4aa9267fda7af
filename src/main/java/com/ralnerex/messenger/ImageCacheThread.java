/*
 * Worker that loads AnimatedImage objects queued by enqueue on one shared thread. Once the queue
 * is drained, while free memory is below 5120 bytes, it releases loaded images, removing those
 * whose release returns true. The worker exits when nothing new has arrived after a 200 ms pause,
 * and the next enqueue starts a fresh one.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AnimatedImage;

final class ImageCacheThread
implements Runnable
{
private Thread worker;
private Vector pending;
private Vector loaded;

private ImageCacheThread() {
super();
this.pending = new Vector();
this.loaded = new Vector();
}

public static synchronized ImageCacheThread getInstance() {
if (ImageCacheThread.instance == null) {
ImageCacheThread.instance = new ImageCacheThread();
}
return ImageCacheThread.instance;
}

public final void run() {
while (true) {
while (!this.pending.isEmpty()) {
final AnimatedImage animatedImage = (AnimatedImage)this.pending
.firstElement();
animatedImage.load();

this.pending.removeElement(animatedImage);
this.loaded.addElement(animatedImage);
}
System.gc();
// The loop runs only while free memory stays under 5120 bytes, so low-memory conditions trigger
// the releases.
for (int i = 0; i < this.loaded.size() && Runtime.getRuntime()
.freeMemory() < 5120L; ++i) {
final AnimatedImage animatedImage2;
if ((animatedImage2 = (AnimatedImage)this.loaded.elementAt(i))
.release()) {

this.loaded.removeElement(animatedImage2);
System.gc();
}
}
try {
Thread.sleep(200L);
}
catch (InterruptedException ex) {
}
// Checking emptiness under the same lock as enqueue means an image added after this check finds
// worker null and starts a new thread.
synchronized (this) {
if (this.pending.isEmpty()) {
this.worker = null;
return;
}
}
}
}

protected final synchronized void enqueue(final AnimatedImage animatedImage) {
this.pending.addElement(animatedImage);
if (this.worker == null) {
this.worker = new Thread(this);
this.worker.start();
}
}
  private static ImageCacheThread instance;
}
