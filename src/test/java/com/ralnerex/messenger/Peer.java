package com.ralnerex.messenger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Test helper: a second user of the gateway stand-in, speaking the socket protocol directly, so that
 * a test can chat with the app, invite it, ask for its authorization and watch what reaches the other side.
 */
public final class Peer {
	private final Socket socket;
	private final OutputStream out;
	private final Vector answers = new Vector();
	/** The event lines received, decoded: code, f2, f3 and the params. */
	public final Vector events = new Vector();
	private String cookie;
	public String hash;
	/** The network user name after signIn. */
	public String user;

	public Peer() throws Exception {
		socket = new Socket("localhost", AppHarness.socketPort);
		out = socket.getOutputStream();
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		Thread t = new Thread() {
			public void run() {
				try {
					for (String line; (line = in.readLine()) != null;) {
						take(line);
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void take(String line) throws Exception {
		Hashtable h = new Hashtable();
		String[] head = line.startsWith("#") ? null : line.split(":", 5);
		String params = head == null ? line.substring(1) : head[4];
		for (String pair : params.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) h.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (head != null && head[0].equals("36")) {
			byte[] zipped = java.util.Base64.getDecoder().decode((String) h.get("content"));
			java.io.InputStream z = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(zipped));
			BufferedReader r = new BufferedReader(new InputStreamReader(z, "UTF-8"));
			for (String l; (l = r.readLine()) != null;) {
				take(l);
			}
			return;
		}
		synchronized (this) {
			if (head == null) {
				answers.addElement(h);
			} else {
				h.put("code", head[0]);
				h.put("f2", head[2]);
				h.put("f3", head[3]);
				events.addElement(h);
			}
			notifyAll();
		}
	}

	/** Sends a request (pairs of key and value) and returns its answer. */
	public synchronized Hashtable send(String... pairs) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8")).append(';');
		}
		if (cookie != null) sb.append("Cookie=").append(URLEncoder.encode(cookie, "UTF-8")).append(';');
		int before = answers.size();
		out.write((sb + "\n").getBytes("UTF-8"));
		out.flush();
		long end = System.currentTimeMillis() + 10000;
		while (answers.size() == before && System.currentTimeMillis() < end) wait(100);
		Hashtable a = (Hashtable) answers.lastElement();
		if (a.get("set-cookie") != null) cookie = (String) a.get("set-cookie");
		return a;
	}

	/** Signs up (or in) as user, adds a network account and waits until it is online. */
	public Peer signIn(String user, String net, String netUser) throws Exception {
		Hashtable a = send("e_action", "ea_create", "e_user", user, "e_password", "pw", "e_network", "MASTER");
		if (!"OK".equals(a.get("e_result"))) send("e_action", "ea_login", "e_user", user, "e_password", "pw", "e_network", "MASTER");
		send("e_action", "ea_add_login", "e_user", netUser, "e_password", "pw", "e_service", net, "e_network", "MASTER", "e_signin", "true");
		hash = (String) waitForEvent("2", "status", "2").get("f3");
		this.user = netUser;
		return this;
	}

	/** Waits for an event of the code whose param key has the value (key null: any). */
	public synchronized Hashtable waitForEvent(String code, String key, String value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < events.size(); i++) {
				Hashtable h = (Hashtable) events.elementAt(i);
				if (code.equals(h.get("code")) && (key == null || value.equals(h.get(key)))) {
					events.removeElementAt(i);
					return h;
				}
			}
			wait(100);
		}
		throw new AssertionError("peer got no event " + code + " " + key + "=" + value + "; has " + events);
	}

	public void close() throws Exception {
		socket.close();
	}
}
