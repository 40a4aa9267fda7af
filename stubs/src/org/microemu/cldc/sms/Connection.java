/*
 * STAND-IN: the SMS network. MicroEmulator opens "sms://" through the class of this name, and its own
 * one returns no connection; this plain stand-in takes the text messages the phone sends, keeps them
 * in SENT and prints them, as if the network had delivered them. It receives nothing.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	/** Every message sent, as "address: text". */
	public static final Vector SENT = new Vector();

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		return new TextMessage() {
			private String addr = to;
			private String text;

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String t) {
				text = t;
			}

			public String getAddress() {
				return addr;
			}

			public Date getTimestamp() {
				return null;
			}

			public void setAddress(String a) {
				addr = a;
			}
		};
	}

	public int numberOfSegments(Message m) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in receives nothing");
	}

	public void send(Message m) throws IOException {
		if (m.getAddress() == null) {
			throw new IOException("no address");
		}
		String line = m.getAddress() + ": " + ((TextMessage) m).getPayloadText();
		SENT.addElement(line);
		System.out.println("sms: " + line);
	}

	public void setMessageListener(MessageListener l) throws IOException {
		throw new IOException("the SMS stand-in receives nothing");
	}

	public void close() {
	}
}
