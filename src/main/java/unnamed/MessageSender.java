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
        owner.captureSnapshot();
        if(owner.peekImage() != null) {
             owner.stopPlayer();
        final MessengerController controller = MessengerController.getInstance();
        synchronized (controller.getLock()) {
            controller.getEventHandler().post(new UiEvent(owner, 94, message, owner.getSnapshotImage()));
        }
        owner.clearCapturing(false);
        }    }
}
