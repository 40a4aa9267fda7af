/*
 * Callback of every MessengerConnection: turns the server events (lines "code:time:f2:f3:params"; the
 * gateway stand-in in stubs/ sends the same codes) and the connection's results into changes of the accounts, contacts, chats and
 * alerts, and restarts the connection when asked.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import unnamed.Account;
import unnamed.AdModel;
import unnamed.AvatarItem;
import unnamed.ChatEntry;
import unnamed.DetailScreen;
import unnamed.DropDown;
import unnamed.Envelope;
import unnamed.FormManager;
import unnamed.IdNamePair;
import unnamed.MainScreen;
import unnamed.MarkupParser;
import unnamed.MessageAlert;
import unnamed.MessengerConnection;
import unnamed.NodeGroup;
import unnamed.TextCodec;
import unnamed.TextInputField;
import unnamed.UiEvent;
import unnamed.VideoCapturePanel;

/**
 * handleEvent and the typing timer both run under the controller's lock, so a timer resetting a
 * tab title never interleaves with an event changing the same lists.
 */
public final class EventDispatcher {
	// event codes (f2 = network or MASTER, f3 = the account's session hash); 21, the keep-alive, and
	// 36, the batch, are the connection's own
	public static final int EV_ACCOUNT = 1;
	public static final int EV_ACCOUNT_STATUS = 2;
	public static final int EV_ACCOUNT_REMOVED = 3;
	public static final int EV_GROUP = 4;
	public static final int EV_CONTACT = 5;
	public static final int EV_CONTACT_REMOVED = 6;
	public static final int EV_PRESENCE = 7;
	public static final int EV_MESSAGE = 8;
	public static final int EV_TYPING = 9;
	public static final int EV_BUZZ = 10;
	public static final int EV_AUTH_REQUEST = 11;
	public static final int EV_INVITATION = 12;
	public static final int EV_JOINED = 13;
	public static final int EV_LEFT = 14;
	public static final int EV_PICTURE = 15;
	public static final int EV_PROFILE = 16;
	public static final int EV_LIFESTREAM = 17;
	public static final int EV_SERVER_ALERT = 18;
	public static final int EV_SESSION_ENDED = 19;
	public static final int EV_NICK = 20;
	public static final int EV_DELIVERY_ERROR = 22;
	public static final int EV_BANNER = 23;

	private final MessengerController controller;
	private final LayoutManager texts;
	// image key -> Vector of AvatarItems waiting for retrieve_file / proxy data
	private final Hashtable imageListeners = new Hashtable();
	// chat tab -> the mark of its latest typing notice
	private final Hashtable typing = new Hashtable();

	public EventDispatcher(MessengerController controller) {
		this.controller = controller;
		this.texts = LayoutManager.getInstance();
	}

	/**
	 * The parameters are copied into a private table first, so later changes the caller makes to
	 * shared do not reach this handler.
	 */
	public final void handleEvent(int code, String network, String hash, Hashtable shared) {
		Hashtable p = new Hashtable();
		for (Enumeration e = shared.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			p.put(key, shared.get(key));
		}
		MainScreen screen = controller.getDisplayManager();
		NodeGroup list = controller.getMessageList();
		synchronized (controller.getLock()) {
			// acc may be null here; it is found only when f3 is a non-empty hash that an account
			// already stores.
			Account acc = findAccount(hash);
			// Codes 1 to 3 find their account by user and network, so they pass without one. From
			// code 4 on, an unknown hash drops the event unless f2 is MASTER. For example, a
			// contact event (5) with an unknown hash from network MSN is ignored.
			if (acc == null && code > EV_ACCOUNT_REMOVED && !"MASTER".equals(network)) {
				return;
			}
			String id = (String) p.get("id");
			// A contact is looked up only when both the account and an id exist; otherwise it
			// stays null for every case below.
			ChatEntry contact = acc != null && id != null ? list.findContact(id, acc) : null;
			switch (code) {
			case EV_ACCOUNT: {
				String user = (String) p.get("user");
				String service = (String) p.get("service");
				String nick = (String) p.get("nick");
				MessagingNetwork net = MessagingNetwork.findByText(service);
				// Three lookups are tried in order: an account held under the nick (or the network
				// name) for this user, then an existing account with the same user and network,
				// and otherwise a new account named after the nick or the service.
				acc = controller.takeSessionByKey(nick != null ? nick : net.toString(), user);
				if (acc == null) {
					acc = controller.findSession(user, net);
				}
				if (acc == null) {
					acc = new Account(net, user);
					acc.setNickname(nick != null ? nick : service);
				}
				// Sign-in stays on unless the event carries the exact text "false"; a missing
				// value also turns it on.
				acc.setAutoConnect(!"false".equals(p.get("signin")));
				if (p.get("status") != null) {
					acc.setStatus(Integer.parseInt((String) p.get("status")));
				}
				// A reused account is already in the list, so it is not added a second time.
				if (!controller.getSessions().contains(acc)) {
					controller.addSession(acc);
				}
				break;
			}
			case EV_ACCOUNT_STATUS: {
				acc = controller.findSession((String) p.get("user"), MessagingNetwork.findByText(network));
				if (acc == null) {
					break;
				}
				// Here f3 is the session hash. Storing it is what lets findAccount route later
				// events to this account. An empty f3 leaves the previous hash in place.
				if (hash.length() > 0) {
					acc.setStatusText(hash);
				}
				if (p.get("displayname") != null) {
					setDisplayName(acc, (String) p.get("displayname"));
				}
				// status must be present and numeric. 1 marks the account as connecting, and 2
				// loads its recent chats. Any other value, 0 for example, drops its contacts, tabs
				// and lifestream items but keeps its row.
				int status = Integer.parseInt((String) p.get("status"));
				acc.setConnecting(status == 1);
				acc.setStatus(status);
				if (status == 2) {
					RecentChats.getInstance().loadContactChats(acc);
				} else if (status != 1) {
					updateAccount(acc, true);
				}
				if (p.get("error") != null) {
					showAlert(acc.getQualifiedUser() + ": " + p.get("error"), false);
				}
				break;
			}
			case EV_ACCOUNT_REMOVED:
				acc = controller.findSession((String) p.get("user"), MessagingNetwork.findByText(network));
				if (acc != null) {
					// keep is false here, so the account's row also leaves the accounts panel.
					removeAccount(acc, false);
				}
				break;
			case EV_GROUP:
				// A known group id is not added again, so a repeated group event keeps the first
				// name.
				if (acc.findGroup(id) == null) {
					acc.addGroup(new IdNamePair(id, (String) p.get("name")));
				}
				break;
			case EV_CONTACT: {
				// An unknown id creates a new entry; a known one is overwritten field by field,
				// and missing fields become null.
				boolean added = contact == null;
				if (added) {
					contact = new ChatEntry(acc, id);
				}
				// A contact without a name shows its id.
				contact.setName(p.get("name") != null ? (String) p.get("name") : id);
				contact.setPresence(PresenceStatus.fromCode((String) p.get("status")));
				contact.setPersonalMessage((String) p.get("msg"));
				contact.setStatusText((String) p.get("text"));
				contact.setAvatarKey((String) p.get("avatar"));
				contact.setBlocked("true".equals(p.get("blocked")));
				// a contact of no group or of an unknown one is shown under "Contacts" in the groups view
				IdNamePair group = acc.findGroup(p.get("group") != null ? (String) p.get("group") : "");
				contact.setContact(group != null ? group : new IdNamePair("", texts.getText("%TXT_CONTACTS%")));
				list.addItem(contact);
				// Only contacts seen for the first time go into the recent chats.
				if (added) {
					RecentChats.getInstance().addOrUpdateChat(contact);
				}
				break;
			}
			case EV_CONTACT_REMOVED:
				if (contact != null) {
					controller.removeContact(contact);
				}
				break;
			case EV_PRESENCE:
				if (contact != null) {
					// The previous presence is kept so the listener can compare it with the new
					// one.
					PresenceStatus old = contact.getPresence();
					contact.setPresence(PresenceStatus.fromCode((String) p.get("status")));
					// Unlike EV_CONTACT, missing fields here leave the stored values untouched.
					if (p.get("msg") != null) {
						contact.setPersonalMessage((String) p.get("msg"));
					}
					if (p.get("name") != null) {
						contact.setName((String) p.get("name"));
					}
					if (p.get("text") != null) {
						contact.setStatusText((String) p.get("text"));
					}
					list.addItem(contact);
					((MainCommandListener) controller.getEventHandler()).onBuddyStatusChanged(contact, old, acc);
				}
				break;
			case EV_MESSAGE: {
				String from = (String) p.get("from");
				String room = (String) p.get("room");
				ChatEntry sender = list.findContact(from, acc);
				// With spim blocking on, a one-to-one message from someone not in the list is
				// dropped. Room messages always pass.
				if (sender == null && room == null && controller.getSettings().isBlockSpim()) {
					break;
				}
				// The tab is keyed by the room for room messages and by the sender otherwise, and
				// it is created if missing.
				DetailScreen chat = conversationOf(acc, from, room);
				// The sender is either a listed ChatEntry or, for unknown senders, a plain name
				// string.
				Object who = sender != null ? (Object) sender : (Object) nameOf(from, acc, (String) p.get("name"));
				if (room == null) {
					// An arriving message ends the typing dots, but only in one-to-one chats.
					showTyping(chat, nameOf(from, acc, null), false);
				}
				// A message with a time is shown as an offline message with that timestamp.
				if (p.get("time") != null) {
					screen.addOfflineMessage(chat, p.get("text"), who, Long.parseLong((String) p.get("time")));
				} else {
					screen.addMessage(chat, p.get("text"), who);
				}
				// The tab is highlighted unless screen index 0 is showing with this chat selected.
				// A listed sender is also marked as having new messages.
				if (screen.getCurrentIndex() != 0 || screen.getTabBar().getSelectedScreen() != chat) {
					chat.setHighlighted(true);
					if (sender != null) {
						sender.setNewMessages(true);
					}
				}
				RecentChats.getInstance().addChat(sender);
				SoundPlayer sound = SoundPlayer.getInstance();
				sound.play(sound.getPlayer("message"));
				sound.vibrate();
				break;
			}
			case EV_TYPING: {
				String from = (String) p.get("from");
				DetailScreen chat = screen.findConversation(acc, from);
				// Typing notices are ignored in rooms and never open a tab; only an existing
				// one-to-one tab shows them.
				if (chat != null && p.get("room") == null) {
					showTyping(chat, nameOf(from, acc, null), "on".equals(p.get("mode")));
				}
				break;
			}
			case EV_BUZZ: {
				String from = (String) p.get("from");
				screen.addMessage(conversationOf(acc, from, (String) p.get("room")), "`c808080`" + nameOf(from, acc, null) + " "
						+ texts.getText("%TXT_BUZZ%"), null);
				SoundPlayer.getInstance().vibrate();
				break;
			}
			case EV_AUTH_REQUEST: {
				// The asker is a temporary entry that is not put in the list. It travels as the
				// alert's data, so the event handler can act on the answer.
				ChatEntry asker = new ChatEntry(acc, id);
				asker.setName(p.get("name") != null ? (String) p.get("name") : id);
				show(new MessageAlert("new", texts.getText("%TXT_AUTH_REQUEST%"), asker.getDisplayName() + " (" + id + ")"
						+ (p.get("message") != null ? ": " + p.get("message") : ""), "question", 1, controller.getEventHandler(), asker));
				break;
			}
			case EV_INVITATION: {
				// The handler answering the invitation gets the account, the room and the inviter
				// through this table.
				Hashtable data = new Hashtable();
				data.put("session", acc);
				data.put("room", p.get("room"));
				data.put("user", p.get("user"));
				show(new MessageAlert("invitation", texts.getText("%TXT_INVITATION%"), nameOf((String) p.get("user"), acc, null)
						+ (p.get("message") != null ? ": " + p.get("message") : ""), "question", 1, controller.getEventHandler(), data));
				break;
			}
			case EV_JOINED: {
				String user = (String) p.get("user");
				DetailScreen chat = conversationOf(acc, user, (String) p.get("room"));
				// The join notice and the soft-key refresh happen only when addParticipant returns
				// true.
				if (((ChatSession) chat.getUserData()).addParticipant(user, (String) p.get("room"))) {
					// a chat of more than two offers its participants and an invite
					screen.updateSoftKeys();
					screen.addMessage(chat, "`c808080`" + nameOf(user, acc, null) + " " + texts.getText("%TXT_JOINEDROOM%"), null);
				}
				break;
			}
			case EV_LEFT: {
				String user = (String) p.get("user");
				// Unlike a join, a leave never creates a tab; a room without one is ignored.
				DetailScreen chat = screen.findConversation(acc, (String) p.get("room"));
				if (chat != null) {
					((ChatSession) chat.getUserData()).removeParticipant(user);
					screen.updateSoftKeys();
					screen.addMessage(chat, "`c808080`" + nameOf(user, acc, null) + " " + texts.getText("%TXT_LEFTROOM%"), null);
				}
				break;
			}
			case EV_PICTURE:
				// acc can be null here only for a MASTER event, which sets the user's own picture
				// in the settings panel; otherwise the url becomes the contact's avatar key.
				if (acc == null) {
					((AvatarItem) screen.findSettingsItem("settings_ea_main").findChildByName("picture")).setImage((String) p.get("url"),
							(String) p.get("url"));
				} else if (contact != null) {
					contact.setAvatarKey((String) p.get("url"));
				}
				break;
			case EV_PROFILE: {
				User user = controller.getCurrentUser();
				if (p.get("email") != null) {
					user.setEmail((String) p.get("email"));
				}
				// The newsletter flag becomes false unless the value is exactly "true". A gender
				// keeps only its first character.
				user.setNewsletter("true".equals(p.get("newsletter")));
				String gender = (String) p.get("gender");
				if (gender != null && gender.length() > 0) {
					user.setGender(gender.charAt(0));
				}
				String dob = (String) p.get("dob");
				if (dob != null) {
					// The birth date is split at the first and the last '-'. For a 10-character
					// value with dashes at 2 and 5, the day is characters 0 to 1, the month 3 to
					// 4, and the year 6 to 9.
					int first = dob.indexOf('-');
					int last = dob.lastIndexOf('-');
					user.setBirthDay(Integer.parseInt(dob.substring(0, first)));
					user.setBirthMonth(Integer.parseInt(dob.substring(first + 1, last)));
					user.setBirthYear(Integer.parseInt(dob.substring(last + 1)));
				}
				if (p.get("status") != null) {
					user.setPresence(PresenceStatus.fromCode((String) p.get("status")));
				}
				user.setPmText((String) p.get("pm"), true);
				controller.fillAccountForms();
				// the profile answers ea_get_profile, which follows a successful master sign-in
				controller.cancelIdleTimer();
				controller.setOnline(true);
				screen.showHome();
				// The tip is requested only when tips are enabled, while the survey request is
				// always sent.
				if (controller.getSettings().isShowTips()) {
					controller.getChatScreen().requestDyk();
				}
				controller.getChatScreen().requestSurvey(user);
				break;
			}
			case EV_LIFESTREAM:
				if (controller.getNotifier() != null) {
					try {
						String xml = (String) p.get("xml");
						// The XML is parsed as UTF-8 and flattened to text; the contact is
						// optional. An I/O error drops the item without any notice.
						controller.getNotifier().addItem(new Envelope(id, Long.parseLong((String) p.get("date")),
								p.get("contact") != null ? list.findContact((String) p.get("contact"), acc) : null, acc,
								TextCodec.flattenXml(MarkupParser.parse(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8")))));
					} catch (IOException e) {
					}
				}
				break;
			case EV_SERVER_ALERT:
				// Only the exact text "true" makes the alert fatal.
				showAlert((String) p.get("text"), "true".equals(p.get("fatal")));
				break;
			case EV_SESSION_ENDED:
				// stopped, kept until the answer to connectionlost: reconnect, or go offline
				controller.getChatScreen().stop(true);
				show(new MessageAlert("connectionlost", texts.getText("%TXT_DISCONNECTED%"), p.get("reason") != null ? (String) p.get("reason")
						: texts.getText("%TXT_CONNECTION_LOST%"), "warning", 2, controller.getEventHandler(), null));
				break;
			case EV_NICK:
				// Renames the account and refreshes the accounts panel, and also the lifestream
				// when a notifier exists.
				setDisplayName(acc, (String) p.get("name"));
				break;
			case EV_DELIVERY_ERROR: {
				// A failure for a recipient with no open tab is not shown.
				DetailScreen chat = screen.findConversation(acc, (String) p.get("to"));
				if (chat != null) {
					screen.addMessage(chat, "`cc00000`" + texts.getText("%TXT_SEND_FAILED%") + (p.get("error") != null ? ": " + p.get("error") : ""),
							null);
				}
				break;
			}
			case EV_BANNER:
				// slot must be a number.
				controller.getLoadingView().setAd(Integer.parseInt((String) p.get("slot")), new AdModel((String) p.get("url"), (String) p.get("text")));
				break;
			}
		}
	}

	// the account whose session hash is the event's f3
	private Account findAccount(String hash) {
		for (Enumeration e = controller.getSessions().elements(); e.hasMoreElements();) {
			Account acc = (Account) e.nextElement();
			// An empty hash never matches, so events with an empty f3 get no account.
			if (hash.length() > 0 && hash.equals(acc.getStatusText())) {
				return acc;
			}
		}
		return null;
	}

	private String nameOf(String id, Account acc, String name) {
		ChatEntry contact = controller.getMessageList().findContact(id, acc);
		// Prefers the listed contact's display name, then the name from the event, then the raw
		// id.
		return contact != null ? contact.getDisplayName() : name != null ? name : id;
	}

	/*
	 * The tab shows five characters: two of the name and the dots while the contact types. MSN repeats
	 * "typing" every 5 s and never says "off": the dots go when the message comes or the repeats stop.
	 */
	private void showTyping(final DetailScreen chat, final String name, boolean on) {
		((ChatSession) chat.getUserData()).setTitle(on ? (name.length() > 2 ? name.substring(0, 2) : name) + "..." : name);
		// Each call stores a fresh mark. A timer clears the dots only if no later notice replaced
		// its mark. For example, notices at 0 s and 5 s start timers for 7 s and 12 s; the first
		// finds a newer mark and does nothing, and the second clears the dots.
		final Object mark = new Object();
		typing.put(chat, mark);
		if (on) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// The task runs on the timer's own thread, so it takes the controller's lock
					// before touching the tab.
					synchronized (controller.getLock()) {
						if (typing.get(chat) == mark) {
							showTyping(chat, name, false);
						}
					}
					// Each timer runs once, then is cancelled so its thread ends.
					timer.cancel();
				}
			}, 7000L);
		}
	}

	// the chat tab of a contact or room, created when there is none
	private DetailScreen conversationOf(Account acc, String from, String room) {
		MainScreen screen = controller.getDisplayManager();
		DetailScreen chat = screen.findConversation(acc, room != null ? room : from);
		if (chat == null) {
			// Room tabs are titled "conference", and one-to-one tabs use the contact's name.
			chat = screen.createConversation(room != null ? room : from, acc, room != null ? "conference" : nameOf(from, acc, null));
			// The sender of the first room event becomes the new tab's first participant.
			if (room != null) {
				((ChatSession) chat.getUserData()).addParticipant(from, room);
			}
		}
		return chat;
	}

	private void setDisplayName(Account acc, String name) {
		acc.setDisplayName(name);
		controller.getDisplayManager().getAccountsPanel().updateName(acc);
		if (controller.getNotifier() != null) {
			LifestreamManager.getInstance().updateSession(acc);
		}
	}

	private void show(MessageAlert alert) {
		// Alerts are queued through the event handler's alert manager rather than shown directly.
		MainCommandListener.alertManagerOf((MainCommandListener) controller.getEventHandler()).show(alert);
	}

	private void showWarning(String id, String title, String text, int type) {
		show(new MessageAlert(id, title, text, "warning", type, controller.getEventHandler(), null));
	}

	// retrieve_file / proxy bytes for the waiting avatars, transcode result for the Facebook form
	public final void dispatchData(byte[] data, Hashtable meta) {
		// A transcode answer is form text in UTF-8. A decoding error is ignored, and the form is
		// not loaded.
		if ("transcode".equals(meta.get("command"))) {
			try {
				FormManager.getInstance().loadForm(new String(data, "UTF-8"));
			} catch (IOException e) {
			}
			return;
		}
		String url = (String) meta.get("url");
		// The waiting items are removed before they are notified, so each is told once. Later data
		// for the same url finds nobody until an item registers again.
		Vector items = (Vector) imageListeners.remove(url);
		for (int i = 0; items != null && i < items.size(); i++) {
			((AvatarItem) items.elementAt(i)).onImageData(data, url);
		}
	}

	public final void notifyUrlListeners(Hashtable meta) {
		String url = (String) meta.get("url");
		// Same removal as dispatchData, but each item only clears its image if it still holds that
		// key.
		Vector items = (Vector) imageListeners.remove(url);
		for (int i = 0; items != null && i < items.size(); i++) {
			((AvatarItem) items.elementAt(i)).clearIfKey(url);
		}
	}

	public final void addFileListener(AvatarItem item) {
		// File and proxy requests share one table keyed by image key, so both register the same
		// way.
		addImageListener(item);
	}

	public final void addProxyListener(AvatarItem item) {
		addImageListener(item);
	}

	private synchronized void addImageListener(AvatarItem item) {
		// Items waiting on the same key share one Vector, so a single download serves them all.
		Vector items = (Vector) imageListeners.get(item.getImageKey());
		if (items == null) {
			items = new Vector();
			imageListeners.put(item.getImageKey(), items);
		}
		items.addElement(item);
	}

	// traffic arrows of the header: a line came in / a request goes out
	public final void pauseUpdates() {
		controller.getDisplayManager().getHeaderBar().markIncoming();
	}

	public final void resumeUpdates() {
		controller.getDisplayManager().getHeaderBar().markOutgoing();
	}

	// server text; fatal closes the connection and goes back to the login panel
	public final void showAlert(String text, boolean fatal) {
		if (fatal) {
			// A fatal alert stops the idle timer and closes the active screen before the warning
			// is shown.
			controller.cancelIdleTimer();
			controller.closeActiveScreen();
		}
		showWarning("servermessage", texts.getText("%TXT_ALERT%"), text, 0);
	}

	// ea_availability answer: null = the user name is free
	public final void setUsername(String error) {
		((TextInputField) controller.getDisplayManager().getPanel(9).getRoot().findChildByName("username")).setPosition(error == null ? 2 : 1);
	}

	// network_support answer: the enabled networks, then the pending login/signup task runs
	public final void persistKey(String networks) {
		// The enabled networks are set first, so the provider refresh sees them.
		MessagingNetwork.selectEnabled(networks);
		controller.refreshProviders();
	}

	public final void showTipOfTheDay(String text) {
		show(new MessageAlert("dyk", texts.getText("%TXT_DYK%"), text, "info", 0, controller.getEventHandler(), null));
	}

	public final void showSendError(String text) {
		// The upload popup is marked dismissed before the type-6 warning replaces it.
		controller.getDisplayManager().getPopups().markDismissed("img_upload");
		showWarning("sendingerror", texts.getText("%TXT_ALERT%"), text, 6);
	}

	// the upload was cancelled: drop the alert and the captured picture
	public final void cancelSend() {
		// Besides dismissing the upload popup, the captured picture in panel 20 is reset.
		controller.getDisplayManager().getPopups().markDismissed("img_upload");
		((VideoCapturePanel) controller.getDisplayManager().getPanel(20).getRoot()).reset();
	}

	public final void resetSendState() {
		controller.getDisplayManager().getPopups().markDismissed("img_upload");
	}

	public final void showInvalidBuddy(String error) {
		showWarning("invalidbuddy", texts.getText("%TXT_T_NOTADDBUDDY%"), error, 0);
	}

	// ea_create failure "KO_<code>": the fields named in the code are marked wrong
	public final void showSignupErrors(String errors) {
		String[] codes = { "USER", "PASS", "EMAIL" };
		String[] fields = { "username", "password", "email" };
		for (int i = 0; i < codes.length; i++) {
			// The search ignores case, and the two arrays pair by index. For example,
			// "KO_USER_EMAIL" marks the username and email fields but not the password.
			if (errors.toUpperCase().indexOf(codes[i]) != -1) {
				((TextInputField) controller.getDisplayManager().getPanel(9).getRoot().findChildByName(fields[i])).setPosition(1);
			}
		}
	}

	public final void removeAccount(Account acc, boolean keep) {
		// The account's contacts, tabs and items are dropped before its session is removed.
		updateAccount(acc, keep);
		controller.removeSession(acc);
	}

	// recover failed: log in again on the same connection
	public final void onRelogged() {
		controller.getChatScreen().sendLogin(controller.getCurrentUser());
	}

	// the socket check failed: go on over HTTP with the pending requests
	public final void restoreSessions() {
		// Type 1 is the HTTP connection. The pending requests are queued on it in their stored
		// order.
		MessengerConnection connection = new MessengerConnection(1, this);
		controller.setChatScreen(connection);
		for (Enumeration e = controller.getPendingList().elements(); e.hasMoreElements();) {
			connection.enqueueRequest((Hashtable) e.nextElement());
		}
	}

	// the HTTP check failed too: the connection test failed (code 48)
	public final void onLogout() {
		// The idle timer is stopped before the failure event (48) reaches the handler.
		controller.cancelIdleTimer();
		controller.getEventHandler().handleEvent(new UiEvent(controller.getDisplayManager(), 48, null));
	}

	public final void onReconnecting() {
		controller.getDisplayManager().setDisconnected(true);
	}

	public final void stopReconnecting() {
		controller.getDisplayManager().setDisconnected(false);
	}

	// a new connection and a new master login
	public final void reconnect() {
		controller.getDisplayManager().getPopups().markDismissed("reconnecting");
		MessengerConnection old = controller.getChatScreen();
		if (old != null) {
			old.stop(true);
		}
		// After the old connection is stopped and cleared, the login is sent through whatever
		// getChatScreen() returns next, not through the stopped one.
		controller.setChatScreen(null);
		controller.resetAccounts();
		controller.getDisplayManager().setDisconnected(false);
		controller.getChatScreen().sendLogin(controller.getCurrentUser());
	}

	// stops the connection, which stays (what is sent to it is dropped) until reconnect or a new
	// sign-in replaces it; every account and the header's own status go offline
	public final void goOffline() {
		MessengerConnection connection = controller.getChatScreen();
		if (connection != null) {
			connection.stop(true);
		}
		// Each account loses its contacts and tabs but keeps its row, and its status drops to 0.
		for (Enumeration e = controller.getSessions().elements(); e.hasMoreElements();) {
			Account acc = (Account) e.nextElement();
			updateAccount(acc, true);
			acc.setStatus(0);
		}
		controller.getCurrentUser().setPresence(PresenceStatus.OFFLINE);
		controller.getDisplayManager().updateSoftKeys();
	}

	// drops the account's contacts, chat tabs and lifestream items; keep = its row stays in the account list
	public final void updateAccount(Account acc, boolean keep) {
		Vector items = controller.getMessageList().getAllItems();
		for (int i = 0; i < items.size(); i++) {
			ChatEntry contact = (ChatEntry) items.elementAt(i);
			if (contact.getAccount() == acc) {
				controller.removeContact(contact);
			}
		}
		MainScreen screen = controller.getDisplayManager();
		Vector chats = screen.getConversations();
		// Tabs are walked backwards so that removeElementAt does not shift entries that have not
		// been visited yet.
		for (int i = chats.size() - 1; i >= 0; i--) {
			ChatSession chat = (ChatSession) chats.elementAt(i);
			if (chat.getAccount() == acc) {
				screen.getTabBar().removeScreen(chat.getView());
				chats.removeElementAt(i);
			}
		}
		if (controller.getNotifier() != null) {
			controller.getNotifier().removeFor(acc);
		}
		// keep set to false also removes the account's row from the accounts panel.
		if (!keep) {
			screen.getAccountsPanel().onContactRemoved(acc);
		}
	}

	// end of the connection test: the language list, or the failure panel
	public final void onLanguagesLoaded(boolean found) {
		MainScreen screen = controller.getDisplayManager();
		if (found) {
			DropDown languages = (DropDown) screen.getPanel(7).getRoot().findChildByName("language");
			// The language list is rebuilt from scratch, the first entry is selected, and then
			// panel 7 opens; on failure panel 19 opens instead.
			languages.getOptionList().clear();
			for (Enumeration e = controller.getLanguageDownloader().getNames().elements(); e.hasMoreElements();) {
				languages.getOptionList().addItem((String) e.nextElement());
			}
			languages.selectIndex(0);
			screen.switchPanel(7, true);
		} else {
			screen.switchPanel(19, true);
		}
	}
}
