package unnamed;

final class WorkerThread extends Thread {

  private final MainCanvas mc;

  WorkerThread(MainCanvas mc) {
    this.mc = mc;
  }

  public final void run() {
    MainCanvas.initialize(this.mc);
  }
}
