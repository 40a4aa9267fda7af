/*
 * STAND-IN: the messaging gateway the messenger signs in to. The real gateway can't be had, so this
 * small working replacement keeps everything in memory: master users, their IM network accounts,
 * contacts and groups, presence, one-to-one and room messages (offline ones kept), rooms, files,
 * pictures, lifestream entries, tips, surveys, banners (an ad stand-in: it always serves one) and a
 * Facebook web sign-in stand-in. It speaks the client's two transports (socket lines and HTTP POST)
 * and pushes the server events to every client they concern. It also serves the language list and
 * files and the extra emoticon packs.
 *
 * Start: java stubs/src/gateway/Gateway.java [host] [socketPort] [httpPort] [dataDir]
 */
package gateway;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class Gateway {

	// the server events (codes 21 and 36 are fixed by the client)
	static final int EV_ACCOUNT = 1, EV_ACCOUNT_STATUS = 2, EV_ACCOUNT_REMOVED = 3, EV_GROUP = 4,
			EV_CONTACT = 5, EV_CONTACT_REMOVED = 6, EV_PRESENCE = 7, EV_MESSAGE = 8, EV_TYPING = 9,
			EV_BUZZ = 10, EV_AUTH_REQUEST = 11, EV_INVITATION = 12, EV_JOINED = 13, EV_LEFT = 14,
			EV_PICTURE = 15, EV_PROFILE = 16, EV_LIFESTREAM = 17, EV_SESSION_ENDED = 19,
			EV_NICK = 20, EV_DELIVERY_ERROR = 22, EV_BANNER = 23, EV_BATCH = 36;

	static final String NETWORKS = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,MYSPACE,HYVES";
	static final String[] TIPS = {
		"You can sort your contacts by name or by status in the settings.",
		"Hide your offline contacts to keep the list short.",
		"Quicktexts let you send often used phrases with a few keys.",
		"Sign in invisibly to see who is online without being seen.",
		"Send a photo from your phone to a contact from the chat options." };

	final String host;
	final int socketPort, httpPort;
	final File dataDir;
	final Hashtable masters = new Hashtable();      // lower-case name -> Master
	final Hashtable accounts = new Hashtable();     // "NET:user" -> NetAccount
	final Hashtable sessions = new Hashtable();     // cookie id -> Session
	final Hashtable rooms = new Hashtable();        // room id -> Vector of "NET:user"
	final Hashtable files = new Hashtable();        // key -> byte[]
	final Vector entries = new Vector();            // lifestream Entry
	final Hashtable fbTokens = new Hashtable();     // token -> Master (Facebook sign-in stand-in)
	public final Vector featureLogs = new Vector();
	public boolean updateAvailable;
	int counter = 1000;
	int tip = 0;

	public Gateway(String host, int socketPort, int httpPort, File dataDir) {
		this.host = host;
		this.socketPort = socketPort;
		this.httpPort = httpPort;
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String host = args.length > 0 ? args[0] : "localhost";
		int sp = args.length > 1 ? Integer.parseInt(args[1]) : 7700;
		int hp = args.length > 2 ? Integer.parseInt(args[2]) : 7701;
		File data = new File(args.length > 3 ? args[3] : "stubs/data");
		Gateway g = new Gateway(host, sp, hp, data);
		g.start(new ServerSocket(sp, 50, InetAddress.getByName(host)), new ServerSocket(hp, 50, InetAddress.getByName(host)));
		System.out.println("gateway: socket " + host + ":" + sp + ", http " + host + ":" + hp);
		synchronized (g) {
			g.wait();
		}
	}

	/** Starts both listeners on daemon threads. */
	public void start(ServerSocket socketServer, ServerSocket httpServer) {
		listen(socketServer, false);
		listen(httpServer, true);
	}

	/** Accepts the connections of one transport, each served on its own thread. */
	void listen(final ServerSocket server, final boolean http) {
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						daemon(new Runnable() {
							public void run() {
								if (http) {
									new HttpExchange(Gateway.this, s).serve();
								} else {
									new LineConnection(Gateway.this, s).serve();
								}
							}
						});
					}
				} catch (IOException e) {
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	synchronized String nextId(String prefix) {
		return prefix + (++counter);
	}

	static String key(String net, String user) {
		return net.toUpperCase() + ":" + user.toLowerCase();
	}

	// ---------------------------------------------------------------- requests

	/** Handles one request of a client and returns the answer; events go to the sessions' queues. */
	synchronized Answer handle(Hashtable req, Session session, boolean http) {
		String action = get(req, "e_action");
		Answer a = new Answer();
		if (action.equals("check")) {
			a.ok().put("e_status", "0").put("e_updateavailable", "" + updateAvailable)
				.put("e_update", "http://" + host + ":" + httpPort + "/update")
				.put("e_server", http ? host + ":" + httpPort : host).put("e_port", "" + socketPort);
		} else if (action.equals("handshake") || action.equals("ping") || action.equals("save_profile")) {
			a.ok();
			if (session != null && action.equals("save_profile")) {
				session.master.profile = get(req, "e_profile");
			}
		} else if (action.equals("poll")) {
			a.ok();
		} else if (action.equals("network_support")) {
			a.ok().put("e_networks", NETWORKS);
		} else if (action.equals("ea_availability")) {
			String u = get(req, "e_user");
			if (masters.get(u.toLowerCase()) == null && u.length() >= 3) {
				a.ok().put("e_available", "yes");
			} else {
				a.ok().put("e_available", "no").put("e_error", u.length() < 3 ? "USER_TOO_SHORT" : "USER_EXISTS");
			}
		} else if (action.equals("ea_create")) {
			String u = get(req, "e_user");
			if (masters.get(u.toLowerCase()) != null) {
				a.fail("USER_EXISTS");
			} else {
				Master m = new Master(u, get(req, "e_password"));
				m.email = get(req, "e_email");
				m.newsletter = "true".equals(req.get("e_newsletter"));
				m.gender = get(req, "e_gender");
				m.dob = get(req, "e_dob");
				masters.put(u.toLowerCase(), m);
				a = signIn(m, req, http);
			}
		} else if (action.equals("ea_login")) {
			Master m = (Master) masters.get(get(req, "e_user").toLowerCase());
			if (m == null || !m.password.equals(get(req, "e_password"))) {
				a.fail("Wrong username or password");
			} else {
				a = signIn(m, req, http);
			}
		} else if (action.equals("recover")) {
			Session s = findByHash(get(req, "e_hash"));
			if (s == null) {
				a.fail("SESSION_EXPIRED");
			} else {
				a.ok().put("set-cookie", "sid=" + s.id);
				a.session = s;
			}
		} else if (action.equals("ea_retrieve_password")) {
			Master m = (Master) masters.get(get(req, "e_user").toLowerCase());
			if (m == null) {
				a.fail("UNKNOWN_USER");
			} else {
				a.ok();
				System.out.println("gateway: password of " + m.name + " sent to " + m.email);
			}
		} else if (session == null) {
			a.fail("NOT_LOGGED_IN");
		} else {
			handleSignedIn(action, req, session, a);
		}
		if (a.values.get("e_time") == null) {
			a.put("e_time", "" + System.currentTimeMillis());
		}
		return a;
	}

	Answer signIn(Master m, Hashtable req, boolean http) {
		Session s = m.session;
		if (s != null) {
			sessions.remove(s.id);
			s.push(EV_SESSION_ENDED, "MASTER", "", new String[] {"reason", "You signed in on another phone."});
		}
		s = new Session(nextId("s"), m, http);
		m.session = s;
		m.hash = nextId("h");
		m.status = "HDN".equals(req.get("e_status")) ? "HDN" : "NLN";
		sessions.put(s.id, s);
		Answer a = new Answer().ok().put("e_hash", m.hash).put("set-cookie", "sid=" + s.id)
			.put("e_paid", "false").put("e_phone_uuid", req.get("e_phone_uuid") != null ? get(req, "e_phone_uuid") : nextId("uuid-"));
		a.session = s;
		return a;
	}

	void handleSignedIn(String action, Hashtable req, Session s, Answer a) {
		Master m = s.master;
		String net = get(req, "e_network").toUpperCase();
		NetAccount acc = net.equals("MASTER") ? null : findAccount(m, net, req);
		a.ok();
		if (action.equals("ea_get_profile")) {
			for (Enumeration e = m.accounts.elements(); e.hasMoreElements();) {
				NetAccount n = (NetAccount) e.nextElement();
				announce(n);
				if (n.signin && n.status != 2) {
					logIn(n, m.status);
				} else if (n.status == 2) {
					sendAccountState(n);
				}
			}
			s.push(EV_PROFILE, "MASTER", "", m.dob.length() == 0 ? new String[] {"email", m.email, "newsletter", "" + m.newsletter,
				"status", m.status, "pm", m.pm} : new String[] {"email", m.email, "newsletter", "" + m.newsletter,
				"gender", m.gender, "dob", m.dob, "status", m.status, "pm", m.pm});
			if (m.picture != null) s.push(EV_PICTURE, "MASTER", "", new String[] {"id", "", "url", fileUrl(m.picture)});
		} else if (action.equals("ea_update_profile")) {
			if (req.get("e_password") != null) m.password = get(req, "e_password");
			if (req.get("e_email") != null) m.email = get(req, "e_email");
			if (req.get("e_newsletter") != null) m.newsletter = "true".equals(req.get("e_newsletter"));
		} else if (action.equals("ea_add_login") || action.equals("ea_update_login") || action.equals("ea_update_and_login")) {
			String service = get(req, "e_service").toUpperCase();
			NetAccount n = m.find(service, get(req, "e_user"));
			if (n == null) {
				n = new NetAccount(m, service, get(req, "e_user"));
				m.accounts.addElement(n);
				accounts.put(key(service, n.user), n);
			}
			if (req.get("e_newuser") != null && get(req, "e_newuser").length() > 0) {
				logOut(n);
				accounts.remove(key(service, n.user));
				n.user = get(req, "e_newuser");
				accounts.put(key(service, n.user), n);
			}
			if (req.get("e_password") != null) n.password = get(req, "e_password");
			n.signin = !"false".equals(req.get("e_signin"));
			announce(n);
			if (n.signin || action.equals("ea_update_and_login")) {
				logIn(n, req.get("e_initial") != null ? get(req, "e_initial") : m.status);
			}
		} else if (action.equals("ea_remove_login")) {
			NetAccount n = m.find(get(req, "e_service").toUpperCase(), get(req, "e_user"));
			if (n != null) {
				logOut(n);
				m.accounts.removeElement(n);
				accounts.remove(key(n.net, n.user));
				s.push(EV_ACCOUNT_REMOVED, n.net, n.hash, new String[] {"user", n.user});
			}
		} else if (action.equals("ea_login_network")) {
			NetAccount n = m.find(get(req, "e_service").toUpperCase(), get(req, "e_user"));
			if (n != null) {
				logIn(n, get(req, "e_status"));
			}
		} else if (action.equals("logout")) {
			if (acc != null) {
				logOut(acc);
			} else if (net.equals("MASTER")) {
				for (Enumeration e = m.accounts.elements(); e.hasMoreElements();) {
					logOut((NetAccount) e.nextElement());
				}
				sessions.remove(s.id);
				m.session = null;
			}
		} else if (action.equals("status")) {
			if (net.equals("MASTER")) {
				m.status = get(req, "e_status");
				m.pm = get(req, "e_message");
				// the master presence applies to every online account (per-account requests only re-word it)
				for (Enumeration e = m.accounts.elements(); e.hasMoreElements();) {
					NetAccount n = (NetAccount) e.nextElement();
					if (n.status == 2) {
						n.presence = m.status;
						n.pm = m.pm;
						broadcastPresence(n);
					}
				}
			} else if (acc != null) {
				acc.presence = get(req, "e_status");
				acc.pm = get(req, "e_message");
				broadcastPresence(acc);
			}
		} else if (action.equals("screen")) {
			if (acc != null) {
				acc.nick = get(req, "e_screen");
				push(acc, EV_NICK, new String[] {"name", acc.nick});
				broadcastPresence(acc);
			}
		} else if (action.equals("feature_log")) {
			featureLogs.addElement(m.name + ": " + get(req, "e_log"));
			System.out.println("gateway: feature log " + m.name + ": " + get(req, "e_log"));
		} else if (action.equals("request_dyk")) {
			a.put("e_dyk", TIPS[tip++ % TIPS.length]);
		} else if (action.equals("request_survey")) {
			// each user is offered the survey once
			a.put("e_enabled", "" + !m.surveyed).put("e_url", "http://" + host + ":" + httpPort + "/survey").put("e_name", "Tell us what you think");
			m.surveyed = true;
		} else if (action.equals("get_banner")) {
			String id = nextId("b");
			a.put("e_timeout", "60").put("e_banner_id", id);
			s.push(EV_BANNER, "MASTER", "", new String[] {"slot", "LOGOUT".equals(req.get("e_area")) ? "1" : "0",
				"url", "http://" + host + ":" + httpPort + "/ad/" + id, "text", "Ad " + id + ": visit our sponsor"});
		} else if (action.equals("get_oauth_url")) {
			String token = nextId("t");
			fbTokens.put(token, m);
			a.put("e_url", "http://" + host + ":" + httpPort + "/fb/login?token=" + token);
		} else if (action.equals("transcode")) {
			a.binary = Transcoder.toForm(get(req, "e_html"), get(req, "e_url")).getBytes();
		} else if (action.equals("retrieve_file") || action.equals("proxy")) {
			byte[] data = (byte[]) files.get(fileKey(get(req, "e_url")));
			if (data == null && req.get("e_user") != null) {
				data = (byte[]) files.get(fileKey(get(req, "e_user")));
			}
			if (data == null) {
				a.fail("FILE_NOT_FOUND");
			} else {
				a.binary = data;
			}
		} else if (action.equals("set_picture")) {
			byte[] pic = Base64.getDecoder().decode(get(req, "e_data"));
			String k = nextId("pic");
			files.put(k, pic);
			m.picture = k;
			s.push(EV_PICTURE, "MASTER", "", new String[] {"id", "", "url", fileUrl(k)});
			for (Enumeration e = m.accounts.elements(); e.hasMoreElements();) {
				NetAccount n = (NetAccount) e.nextElement();
				for (Enumeration w = watchers(n).elements(); w.hasMoreElements();) {
					push((NetAccount) w.nextElement(), EV_PICTURE, new String[] {"id", n.user, "url", fileUrl(k)});
				}
			}
		} else if (acc == null) {
			a.fail("UNKNOWN_ACCOUNT");
		} else {
			handleNetwork(action, req, acc, a);
		}
	}

	NetAccount findAccount(Master m, String net, Hashtable req) {
		String hash = (String) req.get("e_hash");
		for (Enumeration e = m.accounts.elements(); e.hasMoreElements();) {
			NetAccount n = (NetAccount) e.nextElement();
			if (n.net.equals(net) && (hash == null || hash.equals(n.hash) || n.hash == null)) {
				return n;
			}
		}
		return null;
	}

	/** The requests of one network account. */
	void handleNetwork(String action, Hashtable req, NetAccount acc, Answer a) {
		String user = get(req, "e_user");
		if (action.equals("add_contact")) {
			NetAccount other = (NetAccount) accounts.get(key(acc.net, user));
			if (other == null || other == acc) {
				a.fail("INVALID_USER");
				return;
			}
			Contact c = acc.contact(other.user, true);
			c.group = get(req, "e_group");
			c.pending = !other.contacts.containsKey(acc.user.toLowerCase()) || ((Contact) other.contacts.get(acc.user.toLowerCase())).pending;
			sendContact(acc, other);
			if (c.pending) {
				other.authRequests.put(acc.user.toLowerCase(), acc.user);
				push(other, EV_AUTH_REQUEST, new String[] {"id", acc.user, "name", acc.displayName(), "message", acc.displayName() + " wants to add you"});
			}
		} else if (action.equals("accept_contact")) {
			NetAccount other = (NetAccount) accounts.get(key(acc.net, user));
			acc.authRequests.remove(user.toLowerCase());
			if (other != null && "true".equals(req.get("e_add"))) {
				Contact theirs = other.contact(acc.user, true);
				theirs.pending = false;
				acc.contact(other.user, true);
				sendContact(other, acc);
				sendContact(acc, other);
			} else if (other != null && "true".equals(req.get("e_block"))) {
				acc.contact(other.user, true).blocked = true;
				sendContact(acc, other);
			}
		} else if (action.equals("delete_contact")) {
			acc.contacts.remove(user.toLowerCase());
			push(acc, EV_CONTACT_REMOVED, new String[] {"id", user});
		} else if (action.equals("block_contact") || action.equals("unblock_contact")) {
			NetAccount other = (NetAccount) accounts.get(key(acc.net, user));
			Contact c = acc.contact(user, true);
			c.blocked = action.equals("block_contact");
			if (other != null) {
				sendContact(acc, other);
				if (other.contacts.containsKey(acc.user.toLowerCase())) {
					push(other, EV_PRESENCE, presenceOf(acc, other));
				}
			}
		} else if (action.equals("send_message")) {
			deliver(acc, user, null, get(req, "e_message"));
		} else if (action.equals("send_message_room")) {
			String room = get(req, "e_room");
			Vector members = (Vector) rooms.get(room);
			if (members == null) {
				deliver(acc, user, null, get(req, "e_message"));
			} else {
				for (Enumeration e = members.elements(); e.hasMoreElements();) {
					NetAccount n = (NetAccount) accounts.get(e.nextElement());
					if (n != null && n != acc) {
						push(n, EV_MESSAGE, new String[] {"from", acc.user, "name", acc.displayName(), "text", get(req, "e_message"), "room", room});
					}
				}
			}
		} else if (action.equals("typing") || action.equals("typing_room") || action.equals("buzz") || action.equals("buzz_room")) {
			int code = action.startsWith("typing") ? EV_TYPING : EV_BUZZ;
			String mode = req.get("e_mode") != null ? get(req, "e_mode") : "on";
			if (req.get("e_room") != null && rooms.get(get(req, "e_room")) != null) {
				String room = get(req, "e_room");
				for (Enumeration e = ((Vector) rooms.get(room)).elements(); e.hasMoreElements();) {
					NetAccount n = (NetAccount) accounts.get(e.nextElement());
					if (n != null && n != acc) {
						push(n, code, new String[] {"from", acc.user, "mode", mode, "room", room});
					}
				}
			} else {
				NetAccount n = (NetAccount) accounts.get(key(acc.net, user));
				if (n != null && !blocks(n, acc)) {
					push(n, code, new String[] {"from", acc.user, "mode", mode});
				}
			}
		} else if (action.equals("invite_contact")) {
			String room = get(req, "e_room");
			Vector members = (Vector) rooms.get(room);
			if (members == null) {
				members = new Vector();
				rooms.put(room, members);
			}
			// the inviter is in the room (an MSN room is named after its first invitee, so it may exist already)
			if (!members.contains(key(acc.net, acc.user))) {
				members.addElement(key(acc.net, acc.user));
			}
			String[] ids = split(user, ',');
			for (int i = 0; i < ids.length; ++i) {
				NetAccount n = (NetAccount) accounts.get(key(acc.net, ids[i]));
				if (n != null) {
					push(n, EV_INVITATION, new String[] {"room", room, "user", acc.user, "message", get(req, "e_message")});
				}
			}
		} else if (action.equals("accept_invitation")) {
			String room = get(req, "e_room");
			Vector members = (Vector) rooms.get(room);
			if (members == null) {
				a.fail("NO_SUCH_ROOM");
				return;
			}
			for (Enumeration e = members.elements(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				NetAccount n = (NetAccount) accounts.get(k);
				if (n != null) {
					push(n, EV_JOINED, new String[] {"room", room, "user", acc.user});
					push(acc, EV_JOINED, new String[] {"room", room, "user", n.user});
				}
			}
			if (!members.contains(key(acc.net, acc.user))) {
				members.addElement(key(acc.net, acc.user));
			}
		} else if (action.equals("decline_invitation")) {
			Vector members = (Vector) rooms.get(get(req, "e_room"));
			if (members != null) {
				for (Enumeration e = members.elements(); e.hasMoreElements();) {
					NetAccount n = (NetAccount) accounts.get(e.nextElement());
					if (n != null) {
						push(n, EV_MESSAGE, new String[] {"from", acc.user, "name", acc.displayName(), "text",
							req.get("e_message") != null ? get(req, "e_message") : "Declined.", "room", get(req, "e_room")});
					}
				}
			}
		} else if (action.equals("leave") || action.equals("leave_room")) {
			String room = req.get("e_room") != null ? get(req, "e_room") : user;
			Vector members = (Vector) rooms.get(room);
			if (members != null) {
				members.removeElement(key(acc.net, acc.user));
				for (Enumeration e = members.elements(); e.hasMoreElements();) {
					NetAccount n = (NetAccount) accounts.get(e.nextElement());
					if (n != null) {
						push(n, EV_LEFT, new String[] {"room", room, "user", acc.user});
					}
				}
				if (members.isEmpty()) {
					rooms.remove(room);
				}
			}
		} else if (action.equals("request_picture")) {
			NetAccount n = (NetAccount) accounts.get(key(acc.net, user));
			if (n != null && n.owner.picture != null) {
				push(acc, EV_PICTURE, new String[] {"id", n.user, "url", fileUrl(n.owner.picture)});
			}
		} else if (action.equals("send_file")) {
			String data = get(req, "e_data");
			if (data.length() != Integer.parseInt(get(req, "e_length"))) {
				a.fail("FILE_TRANSFER_SIZE_MISMATCH");
				return;
			}
			String k = nextId("file");
			files.put(k, Base64.getDecoder().decode(data));
			deliver(acc, user, null, "#file " + fileUrl(k));
		} else if (action.equals("enable_lifestream")) {
			acc.lifestream = "1".equals(req.get("e_enabled"));
			acc.lifestreamLimit = Integer.parseInt(req.get("e_limit") != null ? get(req, "e_limit") : "-1");
			if (acc.lifestream) {
				sendLifestream(acc);
			}
		} else if (action.equals("post_message")) {
			Entry en = new Entry(nextId("e"), acc, get(req, "e_message"));
			entries.addElement(en);
			publish(en);
		} else if (action.equals("comment") || action.equals("like")) {
			Entry en = null;
			for (int i = 0; i < entries.size(); ++i) {
				if (((Entry) entries.elementAt(i)).id.equals(get(req, "e_entry"))) {
					en = (Entry) entries.elementAt(i);
				}
			}
			if (en == null) {
				a.fail("NO_SUCH_ENTRY");
				return;
			}
			if (action.equals("comment")) {
				en.comments.addElement(new String[] {get(req, "e_comment"), "" + System.currentTimeMillis(), acc.displayName()});
			} else if ("1".equals(req.get("e_enabled"))) {
				if (!en.likes.contains(acc.displayName())) en.likes.addElement(acc.displayName());
			} else {
				en.likes.removeElement(acc.displayName());
			}
			publish(en);
		} else {
			a.fail("UNKNOWN_ACTION");
		}
	}

	// ---------------------------------------------------------------- state changes and events

	void announce(NetAccount n) {
		Session s = n.owner.session;
		if (s != null) {
			s.push(EV_ACCOUNT, n.net, n.hash == null ? "-" : n.hash, new String[] {"user", n.user, "service", n.net,
				"signin", "" + n.signin, "status", "" + n.status, "nick", n.nick == null ? "" : n.nick});
		}
	}

	void logIn(NetAccount n, String presence) {
		Session s = n.owner.session;
		if (s == null) {
			return;
		}
		n.status = 1;
		n.hash = nextId("a");
		n.presence = presence == null || presence.length() == 0 ? "NLN" : presence;
		s.push(EV_ACCOUNT_STATUS, n.net, n.hash, new String[] {"user", n.user, "status", "1"});
		n.status = 2;
		sendAccountState(n);
		broadcastPresence(n);
		for (Enumeration e = n.authRequests.elements(); e.hasMoreElements();) {
			NetAccount other = (NetAccount) accounts.get(key(n.net, (String) e.nextElement()));
			if (other != null) {
				push(n, EV_AUTH_REQUEST, new String[] {"id", other.user, "name", other.displayName(), "message", other.displayName() + " wants to add you"});
			}
		}
		for (Enumeration e = n.offline.elements(); e.hasMoreElements();) {
			push(n, EV_MESSAGE, (String[]) e.nextElement());
		}
		n.offline.removeAllElements();
	}

	/** The stored entries of the account and its contacts, newest first, up to the account's limit. */
	void sendLifestream(NetAccount acc) {
		int sent = 0;
		for (int i = entries.size() - 1; i >= 0 && (acc.lifestreamLimit < 0 || sent < acc.lifestreamLimit); --i) {
			Entry en = (Entry) entries.elementAt(i);
			if (en.author.net.equals(acc.net) && (en.author == acc || acc.contacts.containsKey(en.author.user.toLowerCase()))) {
				push(acc, EV_LIFESTREAM, en.event(acc));
				++sent;
			}
		}
	}

	/** Status, groups, contacts with their presence and, while its lifestream is on, its entries, of an account that is online. */
	void sendAccountState(NetAccount n) {
		push(n, EV_ACCOUNT_STATUS, new String[] {"user", n.user, "status", "2", "displayname", n.displayName()});
		for (Enumeration e = n.groups.keys(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			push(n, EV_GROUP, new String[] {"id", id, "name", (String) n.groups.get(id)});
		}
		for (Enumeration e = n.contacts.elements(); e.hasMoreElements();) {
			Contact c = (Contact) e.nextElement();
			NetAccount other = (NetAccount) accounts.get(key(n.net, c.id));
			if (other != null) {
				sendContact(n, other);
			}
		}
		if (n.lifestream) {
			sendLifestream(n);
		}
	}

	void logOut(NetAccount n) {
		if (n.status == 0) {
			return;
		}
		push(n, EV_ACCOUNT_STATUS, new String[] {"user", n.user, "status", "0"});
		n.status = 0;
		n.presence = "FLN";
		broadcastPresence(n);
		n.hash = null;
	}

	void sendContact(NetAccount to, NetAccount other) {
		Contact c = to.contact(other.user, false);
		if (c == null) {
			return;
		}
		String[] p = presenceOf(other, to);
		push(to, EV_CONTACT, new String[] {"id", other.user, "name", other.displayName(), "group", c.group,
			"status", c.pending ? "FLN" : p[5], "msg", c.pending ? "" : p[7], "text", statusText(c.pending ? "FLN" : p[5]), "blocked", "" + c.blocked,
			"avatar", other.owner.picture == null ? "" : fileUrl(other.owner.picture)});
	}

	/** The presence of an account as a contact sees it: blocked or unaccepted contacts see it offline. */
	String[] presenceOf(NetAccount n, NetAccount viewer) {
		Contact mine = n.contact(viewer.user, false);
		boolean hidden = n.status != 2 || "HDN".equals(n.presence) || mine == null || mine.blocked;
		return new String[] {"id", n.user, "name", n.displayName(), "status", hidden ? "FLN" : n.presence,
			"msg", hidden || n.pm == null ? "" : n.pm, "text", statusText(hidden ? "FLN" : n.presence)};
	}

	/** The status line the network gives with a presence code (the profile shows it). */
	static String statusText(String code) {
		String[] names = {"NLN", "Online", "AWY", "Away", "BSY", "Busy", "BRB", "Be right back", "PHN", "On the phone", "LUN", "Out to lunch"};
		for (int i = 0; i < names.length; i += 2) {
			if (names[i].equals(code)) {
				return names[i + 1];
			}
		}
		return "Offline";
	}

	void broadcastPresence(NetAccount n) {
		for (Enumeration e = watchers(n).elements(); e.hasMoreElements();) {
			NetAccount w = (NetAccount) e.nextElement();
			push(w, EV_PRESENCE, presenceOf(n, w));
		}
	}

	/** The online accounts that have n as an accepted contact. */
	Vector watchers(NetAccount n) {
		Vector v = new Vector();
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			NetAccount w = (NetAccount) e.nextElement();
			Contact c = w.contact(n.user, false);
			if (w != n && w.net.equals(n.net) && c != null && !c.pending && w.status == 2) {
				v.addElement(w);
			}
		}
		return v;
	}

	boolean blocks(NetAccount n, NetAccount sender) {
		Contact c = n.contact(sender.user, false);
		return c != null && c.blocked;
	}

	void deliver(NetAccount from, String to, String room, String text) {
		NetAccount n = (NetAccount) accounts.get(key(from.net, to));
		if (n == null) {
			push(from, EV_DELIVERY_ERROR, new String[] {"to", to, "error", "Unknown user"});
			return;
		}
		if (blocks(n, from)) {
			return;
		}
		String[] ev = {"from", from.user, "name", from.displayName(), "text", text};
		if (n.status == 2) {
			push(n, EV_MESSAGE, ev);
		} else {
			n.offline.addElement(new String[] {"from", from.user, "name", from.displayName(), "text", text,
				"time", "" + System.currentTimeMillis()});
		}
	}

	void publish(Entry en) {
		push(en.author, EV_LIFESTREAM, en.event(en.author));
		for (Enumeration e = watchers(en.author).elements(); e.hasMoreElements();) {
			NetAccount w = (NetAccount) e.nextElement();
			if (w.lifestream) {
				push(w, EV_LIFESTREAM, en.event(w));
			}
		}
	}

	void push(NetAccount n, int code, String[] params) {
		Session s = n.owner.session;
		if (s != null && n.hash != null) {
			s.push(code, n.net, n.hash, params);
		}
	}

	Session findByHash(String hash) {
		for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
			Session s = (Session) e.nextElement();
			if (s.master.hash != null && s.master.hash.equals(hash)) {
				return s;
			}
		}
		return null;
	}

	synchronized Session sessionFor(String cookie) {
		if (cookie == null) {
			return null;
		}
		int eq = cookie.indexOf('=');
		return (Session) sessions.get(eq >= 0 ? cookie.substring(eq + 1).trim() : cookie.trim());
	}

	String fileUrl(String k) {
		return "http://" + host + ":" + httpPort + "/file/" + k + ".jpg";
	}

	static String fileKey(String urlOrKey) {
		int slash = urlOrKey.lastIndexOf('/');
		String k = slash >= 0 ? urlOrKey.substring(slash + 1) : urlOrKey;
		return k.endsWith(".jpg") ? k.substring(0, k.length() - 4) : k;
	}

	static String get(Hashtable h, String k) {
		Object v = h.get(k);
		return v == null ? "" : (String) v;
	}

	static String[] split(String s, char c) {
		Vector v = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); ++i) {
			if (i == s.length() || s.charAt(i) == c) {
				if (i > start) v.addElement(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Several event lines as one code-36 batch: deflated (zlib) and Base64-coded. */
	static String batch(Vector lines, long time) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater());
			for (int i = 0; i < lines.size(); ++i) {
				out.write(((String) lines.elementAt(i) + "\n").getBytes("UTF-8"));
			}
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return EV_BATCH + ":" + time + ":MASTER:-:content=" + enc(Base64.getEncoder().encodeToString(bytes.toByteArray())) + ";";
	}

	// ---------------------------------------------------------------- resources (HTTP GET)

	byte[] resource(String path) throws IOException {
		if (path.startsWith("/languages/1.2/matrix.php")) {
			StringBuffer sb = new StringBuffer("<html><body>**start**\n");
			File[] langs = new File(dataDir, "languages").listFiles();
			if (langs != null) {
				Arrays.sort(langs);
				for (int i = 0; i < langs.length; ++i) {
					String n = langs[i].getName();
					if (n.endsWith(".txt")) {
						sb.append(languageName(langs[i])).append(" = ").append(n.substring(0, n.length() - 4)).append('\n');
					}
				}
			}
			return sb.append("</body></html>\n").toString().getBytes("UTF-8");
		}
		if (path.startsWith("/languages/1.2/")) {
			byte[] body = read(new File(new File(dataDir, "languages"), new File(path).getName()));
			return body == null ? null : concat("**start**\n".getBytes("UTF-8"), body);
		}
		if (path.startsWith("/emos/")) {
			return read(new File(new File(dataDir, "emos"), new File(path).getName()));
		}
		if (path.startsWith("/file/")) {
			synchronized (this) {
				return (byte[]) files.get(fileKey(path));
			}
		}
		return null;
	}

	/** The language's own name, from the xx_YY of its file name. */
	static String languageName(File f) {
		Locale l = new Locale(f.getName().substring(0, 2), f.getName().substring(3, 5));
		String n = l.getDisplayLanguage(l);
		return Character.toUpperCase(n.charAt(0)) + n.substring(1);
	}

	static byte[] read(File f) throws IOException {
		if (!f.isFile()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Facebook sign-in stand-in: a login form; a filled-in form adds an FBCONNECT account to the master. */
	synchronized String facebook(String path, Hashtable form) {
		String token = form.get("token") != null ? (String) form.get("token") : "";
		Master m = (Master) fbTokens.get(token);
		if (m == null) {
			return "<html><body><p>This sign-in link has expired.</p></body></html>";
		}
		if (form.get("email") == null || get(form, "email").length() == 0) {
			return "<html><body><p>Log in to Facebook</p><form action=\"http://" + host + ":" + httpPort
				+ "/fb/login\" method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + token + "\"/>"
				+ "<input type=\"text\" name=\"email\" value=\"\"/><input type=\"password\" name=\"pass\" value=\"\"/>"
				+ "<input type=\"submit\" name=\"login\" value=\"Log in\"/></form></body></html>";
		}
		// Any email and password are taken without a check, unlike Facebook's own login, which
		// verifies them. Removing the token here also means a second filled-in post with the same
		// token gets the expired page.
		fbTokens.remove(token);
		NetAccount n = m.find("FBCONNECT", get(form, "email"));
		if (n == null) {
			n = new NetAccount(m, "FBCONNECT", get(form, "email"));
			n.password = get(form, "pass");
			m.accounts.addElement(n);
			accounts.put(key("FBCONNECT", n.user), n);
		}
		n.signin = true;
		announce(n);
		logIn(n, m.status);
		return null;
	}

	// ---------------------------------------------------------------- model

	static class Master {
		String name, password, email = "", gender = "", dob = "", status = "NLN", pm = "", hash, picture, profile;
		boolean newsletter, surveyed;
		Vector accounts = new Vector();
		Session session;

		Master(String name, String password) {
			this.name = name;
			this.password = password;
		}

		NetAccount find(String net, String user) {
			for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
				NetAccount n = (NetAccount) e.nextElement();
				if (n.net.equals(net) && n.user.equalsIgnoreCase(user)) return n;
			}
			return null;
		}
	}

	static class NetAccount {
		final Master owner;
		final String net;
		String user, password = "", nick, hash, presence = "FLN", pm = "";
		boolean signin = true, lifestream = true;
		int status, lifestreamLimit = -1;
		Hashtable groups = new Hashtable();
		Hashtable contacts = new Hashtable();      // lower-case id -> Contact
		Hashtable authRequests = new Hashtable();  // lower-case id -> id
		Vector offline = new Vector();

		NetAccount(Master owner, String net, String user) {
			this.owner = owner;
			this.net = net;
			this.user = user;
			groups.put("g1", "Friends");
		}

		String displayName() {
			return nick != null && nick.length() > 0 ? nick : user;
		}

		Contact contact(String id, boolean create) {
			Contact c = (Contact) contacts.get(id.toLowerCase());
			if (c == null && create) {
				c = new Contact(id);
				contacts.put(id.toLowerCase(), c);
			}
			return c;
		}
	}

	static class Contact {
		final String id;
		String group = "g1";
		boolean blocked, pending;

		Contact(String id) {
			this.id = id;
		}
	}

	static class Entry {
		final String id;
		final NetAccount author;
		final String body;
		final long date = System.currentTimeMillis();
		Vector comments = new Vector();   // String[] {body, date, from}
		Vector likes = new Vector();

		Entry(String id, NetAccount author, String body) {
			this.id = id;
			this.author = author;
			this.body = body;
		}

		/** The entry as its reader gets it: "liked" tells whether he likes it, and likes.from lists the others. */
		String[] event(NetAccount reader) {
			StringBuffer x = new StringBuffer("<entry><from><name>").append(xml(author.displayName())).append("</name></from><body>")
				.append(xml(body)).append("</body><comments_count>")
				.append(comments.size()).append("</comments_count><comments>");
			for (int i = 0; i < comments.size(); ++i) {
				String[] c = (String[]) comments.elementAt(i);
				x.append("<comment><body>").append(xml(c[0])).append("</body><date>").append(c[1])
					.append("</date><from><name>").append(xml(c[2])).append("</name></from></comment>");
			}
			x.append("</comments><likes_count>").append(likes.size()).append("</likes_count><likes>");
			for (int i = 0; i < likes.size(); ++i) {
				if (!likes.elementAt(i).equals(reader.displayName())) x.append("<from><name>").append(xml((String) likes.elementAt(i))).append("</name></from>");
			}
			x.append("</likes><liked>").append(likes.contains(reader.displayName())).append("</liked></entry>");
			return new String[] {"id", id, "date", "" + date, "contact", author.user, "xml", x.toString()};
		}

		static String xml(String s) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : "" + c);
			}
			return b.toString();
		}
	}

	/** A signed-in client: its queue of event lines, sent on the socket or with the next poll. */
	static class Session {
		final String id;
		final Master master;
		final boolean http;
		final Vector queue = new Vector();

		Session(String id, Master master, boolean http) {
			this.id = id;
			this.master = master;
			this.http = http;
		}

		void push(int code, String f2, String f3, String[] params) {
			StringBuffer line = new StringBuffer().append(code).append(':').append(System.currentTimeMillis())
				.append(':').append(f2).append(':').append(f3 == null ? "-" : f3).append(':');
			for (int i = 0; i + 1 < params.length; i += 2) {
				line.append(params[i]).append('=').append(enc(params[i + 1])).append(';');
			}
			synchronized (queue) {
				queue.addElement(line.toString());
				queue.notifyAll();
			}
		}

		/** Takes the queued lines, waiting up to wait ms for one; several come as one batch. */
		Vector take(long wait) {
			synchronized (queue) {
				if (queue.isEmpty() && wait > 0) {
					try {
						queue.wait(wait);
					} catch (InterruptedException e) {
					}
				}
				Vector lines = new Vector();
				if (queue.size() > 1) {
					lines.addElement(batch(queue, System.currentTimeMillis()));
				} else if (queue.size() == 1) {
					lines.addElement(queue.elementAt(0));
				}
				queue.removeAllElements();
				return lines;
			}
		}
	}

	/** The answer to one request: its values, and binary content for files and transcoded forms. */
	static class Answer {
		final Hashtable values = new Hashtable();
		final Vector order = new Vector();
		byte[] binary;
		Session session;

		Answer put(String k, String v) {
			if (values.get(k) == null) order.addElement(k);
			values.put(k, v == null ? "" : v);
			return this;
		}

		Answer ok() {
			return put("e_result", "OK");
		}

		Answer fail(String error) {
			values.remove("e_result");
			order.removeElement("e_result");
			return put("e_result", "ERROR").put("e_error", error);
		}
	}

	// ---------------------------------------------------------------- transports

	/** Socket mode: lines "k=v;k=v;" in, "#k=v;...;" answers in request order, events pushed between them. */
	static class LineConnection {
		final Gateway g;
		final Socket socket;
		OutputStream out;
		Session session;

		LineConnection(Gateway g, Socket socket) {
			this.g = g;
			this.socket = socket;
		}

		void serve() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				daemon(new Runnable() {
					public void run() {
						pushEvents();
					}
				});
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				for (int c; (c = in.read()) >= 0;) {
					if (c != '\n') {
						line.write(c);
						continue;
					}
					String text = new String(line.toByteArray(), "ISO-8859-1");
					line.reset();
					if (text.trim().length() == 0) continue;
					Hashtable req = new Hashtable();
					String[] pairs = split(text, ';');
					for (int i = 0; i < pairs.length; ++i) {
						int eq = pairs[i].indexOf('=');
						if (eq > 0) req.put(pairs[i].substring(0, eq), dec(pairs[i].substring(eq + 1)));
					}
					if (session == null) session = g.sessionFor((String) req.get("Cookie"));
					synchronized (this) {
						Answer a = g.handle(req, session, false);
						if (a.session != null) session = a.session;
						StringBuffer sb = new StringBuffer("#");
						if (a.binary != null && "OK".equals(a.values.get("e_result"))) {
							a.put("e_length", "" + a.binary.length);
						}
						for (int i = 0; i < a.order.size(); ++i) {
							String k = (String) a.order.elementAt(i);
							sb.append(k).append('=').append(enc((String) a.values.get(k))).append(';');
						}
						out.write((sb + "\n").getBytes("UTF-8"));
						if (a.binary != null && "OK".equals(a.values.get("e_result"))) out.write(a.binary);
						out.flush();
						notifyAll();
					}
				}
			} catch (IOException e) {
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
				synchronized (this) {
					notifyAll();
				}
			}
		}

		void pushEvents() {
			while (!socket.isClosed()) {
				Session s;
				synchronized (this) {
					s = session;
					if (s == null) {
						try {
							wait(500);
						} catch (InterruptedException e) {
						}
						continue;
					}
				}
				Vector lines = s.take(1000);
				if (lines.isEmpty()) continue;
				synchronized (this) {
					try {
						for (int i = 0; i < lines.size(); ++i) out.write(((String) lines.elementAt(i) + "\n").getBytes("UTF-8"));
						out.flush();
					} catch (IOException e) {
						return;
					}
				}
			}
		}
	}

	/** HTTP mode: POST to the check URL or /dispatch, answers in headers, events in the body; GET for files. */
	static class HttpExchange {
		final Gateway g;
		final Socket socket;

		HttpExchange(Gateway g, Socket socket) {
			this.g = g;
			this.socket = socket;
		}

		void serve() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				String requestLine = readLine(in);
				if (requestLine == null) return;
				Hashtable headers = new Hashtable();
				for (String h; (h = readLine(in)) != null && h.length() > 0;) {
					int colon = h.indexOf(':');
					if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
				}
				String[] parts = split(requestLine, ' ');
				String method = parts[0], target = parts.length > 1 ? parts[1] : "/";
				// Only a Content-Length header sizes the body here. A chunked body, which HTTP/1.1
				// clients may send instead, carries no such header, so this stub reads it as empty
				// and leaves its bytes unread on the socket.
				int len = headers.get("content-length") != null ? Integer.parseInt((String) headers.get("content-length")) : 0;
				byte[] body = new byte[len];
				for (int off = 0; off < len;) {
					int n = in.read(body, off, len - off);
					if (n < 0) break;
					off += n;
				}
				String path = target, query = "";
				int q = target.indexOf('?');
				if (q >= 0) {
					path = target.substring(0, q);
					query = target.substring(q + 1);
				}
				String cookie = (String) headers.get("cookie");
				int semi = path.indexOf(';');
				if (semi >= 0) {
					if (cookie == null) cookie = path.substring(semi + 1);
					path = path.substring(0, semi);
				}
				Hashtable form = parseForm(query);
				Hashtable posted = parseForm(new String(body, "ISO-8859-1"));
				for (Enumeration e = posted.keys(); e.hasMoreElements();) {
					Object k = e.nextElement();
					form.put(k, posted.get(k));
				}
				if (path.startsWith("/fb/")) {
					String page = g.facebook(path, form);
					if (page == null) {
						respond(302, new String[] {"Location", "fbconn:done"}, new byte[0]);
					} else {
						respond(200, new String[] {"Content-Type", "text/html; charset=UTF-8"}, page.getBytes("UTF-8"));
					}
				} else if (method.equals("POST") && form.get("e_action") != null) {
					dispatch(path, form, cookie);
				} else {
					byte[] data = g.resource(path);
					if (data == null) {
						respond(404, new String[0], "not found\n".getBytes());
					} else {
						respond(200, new String[] {"Content-Type", path.endsWith(".txt") || path.endsWith(".php") ? "text/plain; charset=UTF-8" : "application/octet-stream"}, data);
					}
				}
			} catch (IOException e) {
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void dispatch(String path, Hashtable form, String cookie) throws IOException {
			Session s = g.sessionFor(cookie);
			if (s == null && form.get("sid") != null) s = g.sessionFor((String) form.get("sid"));
			if (path.equals("/dispatch") && "check".equals(form.get("e_action"))) s = null;
			Answer a = g.handle(form, s, true);
			byte[] body;
			if (a.binary != null && "OK".equals(a.values.get("e_result"))) {
				body = a.binary;
			} else {
				Session events = "poll".equals(form.get("e_action")) ? s : null;
				StringBuffer sb = new StringBuffer();
				if (events != null) {
					Vector lines = events.take(2000);
					for (int i = 0; i < lines.size(); ++i) sb.append(lines.elementAt(i)).append('\n');
				}
				body = sb.toString().getBytes("UTF-8");
			}
			String[] h = new String[a.order.size() * 2];
			for (int i = 0; i < a.order.size(); ++i) {
				String k = (String) a.order.elementAt(i);
				h[2 * i] = k.equals("set-cookie") ? "Set-Cookie" : k;
				h[2 * i + 1] = (String) a.values.get(k);
			}
			respond(200, h, body);
		}

		void respond(int status, String[] headers, byte[] body) throws IOException {
			StringBuffer sb = new StringBuffer("HTTP/1.0 ").append(status).append(status == 200 ? " OK" : status == 302 ? " Found" : " Not Found").append("\r\n");
			for (int i = 0; i + 1 < headers.length; i += 2) {
				sb.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
			}
			sb.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.write(body);
			out.flush();
		}

		static Hashtable parseForm(String s) {
			Hashtable h = new Hashtable();
			String[] pairs = split(s, '&');
			for (int i = 0; i < pairs.length; ++i) {
				int eq = pairs[i].indexOf('=');
				// Only the value is percent-decoded and the name is kept as sent, whereas the
				// URL-encoded form format decodes names too. A percent-encoded name therefore
				// would not match its plain key here.
				if (eq > 0) h.put(pairs[i].substring(0, eq), dec(pairs[i].substring(eq + 1)));
			}
			return h;
		}

		static String readLine(InputStream in) throws IOException {
			StringBuffer sb = new StringBuffer();
			for (int c; (c = in.read()) >= 0;) {
				if (c == '\n') return sb.toString();
				if (c != '\r') sb.append((char) c);
			}
			return sb.length() > 0 ? sb.toString() : null;
		}
	}
}

/** Turns a web page into the form XML the client draws: labels, inputs, buttons, links. */
class Transcoder {
	static String toForm(String html, String pageUrl) {
		StringBuffer x = new StringBuffer();
		String action = attr(tagAt(html, html.indexOf("<form")), "action");
		String method = attr(tagAt(html, html.indexOf("<form")), "method");
		x.append("<form action=\"").append(action == null ? pageUrl : action).append("\" method=\"")
			.append(method == null ? "get" : method).append("\">");
		int i = 0;
		while ((i = html.indexOf('<', i)) >= 0) {
			String tag = tagAt(html, i);
			int end = html.indexOf('>', i);
			if (end < 0) break;
			String lower = tag.toLowerCase();
			if (lower.startsWith("<p") || lower.startsWith("<label") || lower.startsWith("<h")) {
				int close = html.indexOf('<', end);
				// Character references such as &amp; in the text are copied into the label as they
				// stand, not decoded as a browser would show them.
				String text = close > end ? html.substring(end + 1, close).trim() : "";
				if (text.length() > 0) x.append("<label text=\"").append(text).append("\"/>");
			} else if (lower.startsWith("<input")) {
				String type = attr(tag, "type");
				if ("submit".equals(type)) {
					x.append("<button name=\"").append(attr(tag, "name")).append("\" text=\"").append(attr(tag, "value"))
						.append("\" type=\"submit\"/>");
				} else {
					x.append("<input type=\"").append(type == null ? "text" : type).append("\" name=\"").append(attr(tag, "name"))
						.append("\" text=\"").append(attr(tag, "name")).append("\" value=\"")
						.append(attr(tag, "value") == null ? "" : attr(tag, "value")).append("\"/>");
				}
			} else if (lower.startsWith("<a ")) {
				int close = html.indexOf('<', end);
				x.append("<link text=\"").append(html.substring(end + 1, close)).append("\" url=\"").append(attr(tag, "href")).append("\"/>");
			}
			i = end + 1;
		}
		return x.append("</form>").toString();
	}

	static String tagAt(String html, int start) {
		if (start < 0) return "";
		int end = html.indexOf('>', start);
		return end < 0 ? html.substring(start) : html.substring(start, end + 1);
	}

	static String attr(String tag, String name) {
		int i = tag.indexOf(name + "=\"");
		if (i < 0) return null;
		int start = i + name.length() + 2;
		// Only a double-quoted value is found, and the name must match in case. HTML also allows
		// single-quoted and unquoted values and case-insensitive attribute names, and those give
		// null here.
		return tag.substring(start, tag.indexOf('"', start));
	}
}
