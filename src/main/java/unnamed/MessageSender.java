/*
 * A thread that takes a snapshot from the owning video panel. Only if one was captured does it
 * stop the player, send event 94 with the text and the snapshot while holding the controller's
 * lock, and then clear the panel's capturing state.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController;

final class MessageSender extends Thread {

    private final String message;
    private final VideoCapturePanel owner;

    MessageSender(VideoCapturePanel owner, String text) {
        this.owner = owner;
        this.message = text;
    }

    public final void run() {
        VideoCapturePanel.captureSnapshot(owner);
        if(owner.getSnapshotImage() != null) {
             owner.stopPlayer();
        final MessengerController controller = MessengerController.getInstance2();
        synchronized (controller.getLock()) {
            controller.getEventHandler().handleEvent(new UiEvent(owner, 94, message, owner.getSnapshotImage()));
        }
        VideoCapturePanel.clearCapturing(owner, false);
        }    }
}
