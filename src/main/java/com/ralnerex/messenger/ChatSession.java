/*
 * Holds one conversation: the address and account it belongs to, the known contact for that
 * address, the set of participant addresses, and the DirectInputForm that displays it. The
 * constructor builds the form, tags it with this session as user data and, for a known contact
 * with the lifestream setting on, places that contact's notifier envelope on the form as a child.
 * Every change to the title or the participant list goes through updateTitle, which rewrites both
 * titles of the form, so the shown titles follow the participant count and the current title.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Account;
import unnamed.ChatEntry;
import unnamed.DetailScreen;
import unnamed.DirectInputForm;
import unnamed.Envelope;
import unnamed.MessageBodyItem;
import unnamed.ScrollText;

public final class ChatSession {

    private final String address;
    /**
     * Conversation id; null until addParticipant is given a non-null id, after which it keeps the
     * last such value.
     */
    private String id;
    private final Account account;
    private final ChatEntry contact;
    private final Vector items;
    private final Vector summaryItems;
    private final Vector participants;
    private final DetailScreen view;
    private String title;
    /**
     * Set by every addParticipant call, even for a duplicate; nothing in this class clears it.
     */
    private boolean dirty;

    public ChatSession(String address, Account account, String title) {
        super();
        this.address = address;
        this.account = account;
        this.title = title;

        contact = MessengerController.getInstance2().getMessageList().findContact(address, account);
        id = null;
        participants = new Vector();
        view = new DirectInputForm(address);
        view.setUserData(this);
        // The lifestream item is added only when the address matched a known contact and the
        // setting is on; a null envelope adds nothing.
        if (contact != null && MessengerController.getInstance2().getSettings().isLifestreamEnabled()) {
            Envelope envelope = MessengerController.getInstance2().getNotifier().find(contact);
            if (envelope != null) {
                view.addChild(new MessageBodyItem(envelope, MessengerController.getInstance2().getEventHandler()));
            }
        }
        items = view.getChildren();

        summaryItems = new Vector();
        // The summary list always starts with one blank ScrollText that points back to this
        // session's form.
        ScrollText summaryItem = new ScrollText("", "", null);
        summaryItem.setTarget(view);
        summaryItems.addElement(summaryItem);

        updateTitle();
    }

    private void updateTitle() {
        String longTitle = null;
        String shortTitle = null;
        // Two or more participants switch to group mode, showing the provider code plus the count;
        // three participants, for example, give the short title `c0`(3).
        if (participants.size() > 1) {
            // Multi user chat
            longTitle = "`i" + account.getProvider().getCode() + "``c0` (" + participants.size() + ")";
            shortTitle = "`c0`(" + participants.size() + ")";
        } else {
            // Single user chat
            String midTitle = title.length() < 5 ? title : title.substring(0, 5);
            longTitle = "`i" + account.getProvider().getCode() + "``c0` " + midTitle;
            String shortTitle2 = title.length() < 3 ? title : title.substring(0, 3);
            shortTitle = "`c0`" + shortTitle2;
        }

        view.setTitles(longTitle, shortTitle);
    }

    public final boolean addParticipant(String participant, String id) {
        dirty = true;
        boolean added = false;
        // A duplicate is not added again and makes the method return false, but dirty, the id and
        // the titles are still updated.
        if (!participants.contains(participant)) {
            participants.addElement(participant);
            added = true;
        }

        if (id != null) {
            this.id = id;
        }

        updateTitle();
        return added;
    }

    public final void removeParticipant(String participant) {
        participants.removeElement(participant);
        // With exactly one participant left, the title reverts to that participant's contact name,
        // or to the bare address when no contact matches; with none left the old title stays.
        if (participants.size() == 1) {
            // Wa moeten weer naar een one-to-one mode.
            String other = (String) participants.firstElement();
            ChatEntry contact = MessengerController.getInstance2().getMessageList().findContact(other, account);
            if (contact != null) {
                title = contact.getDisplayName();
            } else {
                title = other;
            }
        }
        updateTitle();
    }

    public final DetailScreen getView() {
        return view;
    }

    public final Account getAccount() {
        return account;
    }

    public final void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    public final Vector getMessages() {
        return items;
    }

    public final Vector getSummaryItems() {
        return summaryItems;
    }

    public final String getId() {
        return id;
    }

    public final String getAddress() {
        return address;
    }

    public final Vector getParticipants() {
        return participants;
    }

    public final ChatEntry getContact() {
        return contact;
    }

    public final boolean isDirty() {
        return dirty;
    }

}
