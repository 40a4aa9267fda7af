/*
 * Shows account rows in a list widget and turns clicks on them into events for the application's
 * event handler. The constructor registers with the controller and appends the add-account row.
 * setCurrentUser keeps a single user row at index 0. onContactAdded inserts a row for each account
 * whose nickname is not the Facebook network's name, records row-to-account in accountMap and
 * subscribes to that account. contactUpdated and updateName find the row through findItem and
 * restyle it, while onContactRemoved and clearSessions remove rows and unsubscribe. The focus
 * queries read whichever widget the display manager reports as focused.
 */
package unnamed;

import com.ralnerex.messenger.ContactListener;
import com.ralnerex.messenger.ContactListener2;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.User;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the account rows of a list item: an "add account" row, a row for
 * the current {@link User} (see {@link #setCurrentUser(User)}) and one row
 * per {@link Account} session, mapped in a
 * {@code Hashtable<TextItem, Account>}. Sessions whose nickname is the
 * name of {@link MessagingNetwork#facebookNetwork} get no row. Rows follow
 * the account's status and name through {@link #contactUpdated(Account)}
 * and {@link #updateName(Account)}.
 *
 * <p>Implements:</p>
 * <ul>
 * <li>{@link Parent} — receives the rows' {@link UiEvent}s.</li>
 * <li>{@link ContactListener} — account add/remove.</li>
 * <li>{@link ContactListener2} — per-account state + name refresh.</li>
 * </ul>
 *
 * <p>{@link #handleEvent(UiEvent)} turns a click (event id 1) into a
 * UiEvent with id 2 carrying the picked user or account, or a UiEvent
 * with id 66 and no data when the row has no account.</p>
 */
public final class AccountListManager implements Parent, ContactListener, ContactListener2 {

	private final BaseItem list;
	private final com.ralnerex.messenger.MessengerController app;
	/**
	 * Keys are account rows (TextItem) and values their Account. A click resolves its row
	 * directly, while a lookup by account goes through findItem's scan.
	 */
	private final Hashtable accountMap;
	private User currentUser;
	/**
	 * The row built for currentUser; setCurrentUser assigns both together, so this is non-null
	 * whenever currentUser is.
	 */
	private TextItem sessionEntry;

	public AccountListManager(com.ralnerex.messenger.MessengerController appHost, BaseItem listItem) {
		this.list = listItem;
		this.app = appHost;
		appHost.addListener(this);
		this.accountMap = new Hashtable();
		TextItem addEntry = new TextItem("add_acc", "`iadd` " + LayoutManager.getInstance().getText("%TXT_ADD_ACCOUNT%"), this);
		addEntry.setTextColor(10066329);
		addEntry.setStyle(7);
		addEntry.setBackgroundColor(16777215);
		addEntry.setFocusable(true);
		addEntry.setInline(true);
		// At this point the add row is the only child and so the last one; onContactAdded inserts
		// account rows at size-1, which places them above it.
		list.addChild(addEntry);
		list.layoutChildren();
	}

	public final void setCurrentUser(User userIn) {
		if (userIn == null) {
			throw new IllegalArgumentException();
		} else if (this.currentUser == userIn) {
            // The same instance again rebuilds nothing, so no second user row is created.
            return;
		} else {
			if (this.currentUser != null) {
				// The old row must go before the new one is inserted, or two user rows would show.
				this.list.removeChild(this.sessionEntry);
			}

			this.currentUser = userIn;
			String text = "`istatus_normal_ralnerex` " + userIn.getUser();
			this.sessionEntry = new TextItem("ea", text, this);
			this.sessionEntry.setStyle(7);
			this.sessionEntry.setBackgroundColor(16777215);
			this.sessionEntry.setIcon(new AnimatedIcon("edit_acc", 1));
			this.sessionEntry.setFocusable(true);
			this.sessionEntry.setInline(true);
			this.sessionEntry.setAlignment(1);
			this.list.insertChild(this.sessionEntry, 0);
			this.list.layoutChildren();
		}
	}

	public final void onContactAdded(Account account) {
		// Both sides are lowercased, so a nickname that differs from the network name only in case
		// is still skipped.
		if (!MessagingNetwork.facebookNetwork.toString().toLowerCase().equals(account.getNickname().toLowerCase())) {
			TextItem item = new TextItem("session", MessagingNetwork.formatContact(account), this);
			item.setStyle(7);
			item.setBackgroundColor(16777215);
			item.setIcon(new AnimatedIcon("edit_acc", 1));
			item.setFocusable(true);
			item.setInline(true);
			// Inserts before the last child; with children [user, acc1, add] the new row lands at
			// index 2, between acc1 and add.
			this.list.insertChild(item, this.list.getChildren().size() - 1);
			this.accountMap.put(item, account);
			account.addListener(this);
			this.list.layoutChildren();
		}
	}

	public final void updateName(Account account) {
		TextItem item;
		// Accounts without a row (for example, those filtered out on add) are ignored.
		if ((item = this.findItem(account)) != null) {
			item.setText(MessagingNetwork.formatContact(account));
		}
	}

	public final void onContactRemoved(Account account) {
		if (!MessagingNetwork.facebookNetwork.toString().toLowerCase().equals(account.getNickname().toLowerCase())) {
			TextItem item;
			if ((item = this.findItem(account)) != null) {
				this.list.removeChild(item);
				this.list.layoutChildren();
				// The map still holds the removed row here (it is dropped further down), so a
				// count of 2 before removal still triggers the relayout.
				if (this.accountMap.size() > 1) {
					this.app.getDisplayManager().relayout();
				}
			}

			if (item != null) {
				this.accountMap.remove(item);
			}
			// Unsubscribes even when no row was found.
			account.removeListener(this);
		}
	}

	/**
	 * Scans every key and compares values by identity (!=), not equals; returns null when no row
	 * maps to the account.
	 */
	private TextItem findItem(Account account) {
		Enumeration keys = this.accountMap.keys();

		Object item;
		do {
			if (!keys.hasMoreElements()) {
				return null;
			}

			item = (TextItem) keys.nextElement();
		} while (this.accountMap.get(item) != account);

		return (TextItem) item;
	}

	public final boolean isAccountItemFocused() {
		Widget focused;
		// True for a focused TextItem whose toString() is "ea", the name given to the user row, or
		// whose user data is an Account.
		return (focused = this.app.getDisplayManager().getFocusedItem()) instanceof TextItem && (focused.toString().equals("ea") || ((TextItem) focused).getUserData() instanceof Account);
	}

	public final Account getFocusedSession() {
		Widget focused;
		if ((focused = this.app.getDisplayManager().getFocusedItem()) instanceof TextItem) {
			// "session" rows resolve through the map; any other TextItem falls back to its user
			// data.
			if (focused.toString().equals("session")) {
				return (Account) this.accountMap.get(focused);
			}

			Object data;
			if ((data = ((TextItem) focused).getUserData()) instanceof Account) {
				return (Account) data;
			}
		}

		return null;
	}

	public final void handleEvent(UiEvent event) {
		if (event.getCode() == 1) {
			// When the focus test passes, the id-2 event carries currentUser, not the clicked
			// row's account.
			if (this.isAccountItemFocused()) {
				this.app.getEventHandler().handleEvent(new UiEvent(this.app.getDisplayManager(), 2, this.currentUser));
			} else {
				TextItem item = (TextItem) event.getSource();
				Account account;
				// Rows absent from the map, such as the add row, produce the id-66 event.
				if ((account = (Account) this.accountMap.get(item)) == null) {
					this.app.getEventHandler().handleEvent(new UiEvent(this.app.getDisplayManager(), 66, null));
					return;
				}

				// Status 1 or 4 swallows the click, and no event is sent.
				if (account.getStatus() == 1 || account.getStatus() == 4) {
					return;
				}

				this.app.getEventHandler().handleEvent(new UiEvent(this.app.getDisplayManager(), 2, account));
			}

		}
	}

	/**
	 * Only mapped rows are removed, so the user row and the add row stay; each removed account is
	 * also unsubscribed.
	 */
	public final void clearSessions() {
		Enumeration keys = this.accountMap.keys();
		Object item = null;

		while (keys.hasMoreElements()) {
			item = (Widget) keys.nextElement();
			this.list.removeChild((Widget) item);
			((Account) this.accountMap.get(item)).removeListener(this);
		}

		this.accountMap.clear();
		this.list.scrollTo(0);
	}

	// the accounts being signed in show the spinner until their status arrives
	public final void startProgress() {
		for (Enumeration e = this.accountMap.keys(); e.hasMoreElements();) {
			((TextItem) e.nextElement()).setIcon(new AnimatedIcon("spinner_s", 7));
		}
	}

	public final void contactUpdated(Account account) {
		TextItem item;
		if ((item = this.findItem(account)) != null) {
			MessagingNetwork network = account.getProvider();
			String displayName = account.getDisplayName();
			// Text is icon markup plus the display name; e.g. network code "abc", name "Bob",
			// status 3 gives "`iabc_grey` Bob" in colour 8421504. Status 1 gets the spinner,
			// status 4 the notconnected icon, and any other status the plain edit icon.
			switch (account.getStatus()) {
			case 0:
			case 3:
				item.setIcon(new AnimatedIcon("edit_acc", 1));
				item.setTextColor(8421504);
				item.setText("`i" + network.getCode() + "_grey` " + displayName);
				break;
			case 1:
				item.setIcon(new AnimatedIcon("spinner_s", 7));
				item.setTextColor(0);
				item.setText("`i" + network.getCode() + "` " + displayName);
				break;
			default:
				item.setIcon(new AnimatedIcon("edit_acc", 1));
				item.setTextColor(0);
				item.setText("`i" + network.getCode() + "` " + displayName);
				break;
			case 4:
				item.setIcon(new AnimatedIcon("notconnected", 2));
				item.setTextColor(8421504);
				item.setText("`i" + network.getCode() + "_grey` " + displayName);
			}

		}
	}
}
