/*
 * Runs FileBrowser.populateFrom for one request on its own thread, so the caller is not blocked.
 */
package unnamed;

final class LoadThread
    extends Thread {

    private final FileNode request;
    private final FileBrowser owner;

    LoadThread(FileBrowser owner, FileNode request) {
        this.owner = owner;
        this.request = request;
    }


    public final void run() {
        FileBrowser.populateFrom(this.owner, this.request);
    }

}
