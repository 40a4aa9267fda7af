/*
 * Sends one text SMS through the Wireless Messaging API on its own thread, started anew by each
 * send call. The outcome goes to handler as a UiEvent from source, with code 99 on success or 100
 * on any exception. The event carries tag so the caller can tell sends apart, and handler runs on
 * this background thread. The connection is closed in finally, and close errors are ignored.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {
    
    private final String address;
    private final String message;
    private final Parent handler;
    private final Widget source;
    private final Object tag;
    
    SmsSender(String address, String message, Parent handler, Widget source, Object tag) {
        this.address = address;
        this.message = message;
        this.handler = handler;
        this.source = source;
        this.tag = tag;
    } //()

    public static void send(String address, String message, Widget source, Parent handler, Object tag) {
        new SmsSender(address, message, handler, source, tag).start();
    }

    // true when the phone can send SMS (WMA)
    public static boolean isAvailable() {
        try {
            // WMA is optional on MIDP devices, so its presence is probed by class name.
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
        
    public final void run() {
        // Targets port 5555 of the trimmed address.
        final String con = new StringBuffer().append("sms://").append(address.trim()).append(":5555").toString();
        MessageConnection c = null;
        try {
            c = (MessageConnection) Connector.open(con);
            TextMessage msg = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);
            c.send(msg);
            // 99: sent, 100: failed
            handler.handleEvent(new UiEvent(source, 99, tag));
        } catch (Exception e) {
            handler.handleEvent(new UiEvent(source, 100, tag));
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {}
            } //if
        } //try
    }
} //SmsSender
