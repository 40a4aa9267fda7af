/*
 * Runs tasks from the queue one after another on this thread and ends when nextTask returns null.
 */
package unnamed;

final class WorkerThread extends Thread {

  private final BackgroundTaskQueue queue;

  WorkerThread(BackgroundTaskQueue queue) {
    this.queue = queue;
  }

  public final void run() {
    Runnable task;
    while ((task = BackgroundTaskQueue.nextTask(this.queue)) != null) {
      task.run();
    }
  }
}
