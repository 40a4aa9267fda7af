package unnamed;

import javax.microedition.lcdui.Canvas;

/*
 * A lifestream entry: the TimestampItem of one Envelope (sender name, age, body). FIRE on it
 * sends the Envelope to the handler (code 1), which opens the entry's details.
 */
public class View extends TimestampItem {

    private final Envelope envelope;

    public View(Envelope envelope, Parent screen) {
        super(envelope.getExtra("from.name"), envelope.getDate(), screen);
        this.envelope = envelope;
    }

    public final Envelope getEnvelope() {
        return this.envelope;
    }

    public boolean passKeyToParent(int keyCode, int keyType) {
        if (keyType == Canvas.FIRE) {
            this.dispatchEvent(new UiEvent(this, 1, this.envelope));
            return false;
        }
        return super.passKeyToParent(keyCode, keyType);
    }
}
