/*
 * Keeps the lifestream: up to 25 envelopes in a MessageList ordered by a DateComparator, a table
 * from envelope id to envelope, and a cache of detail views under the same ids. addItem and
 * removeFor change these structures together and then notify the registered LifestreamPanel
 * listeners. updatePromo decides whether the lifestream tab shows the item list, an empty-list
 * message or a promo screen. showDetails fills the lifestream_details container with the message
 * body and the comment and like panels built by buildComments and buildLikes, and records the
 * screen to return to.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LifestreamManager {

    /**
     * Panels registered here are notified by refresh and addItem; the list gets its order from the
     * comparator, which is handed this manager.
     */
    public LifestreamManager(MessengerController controller) {
        app = controller;
        listeners = new Vector(1);
        messagesById = new Hashtable();
        detailViews = new Hashtable();
        items = new MessageList(new DateComparator(this));
    }

    /**
     * Linear scan in list order that returns the first envelope whose contact equals the given
     * entry, or null when none matches or the list is empty.
     */
    public final Envelope find(ChatEntry chatEntry) {
        Enumeration enumeration = this.items.elements();
        Envelope envelope;
        while(enumeration.hasMoreElements()) {
            envelope = (Envelope)enumeration.nextElement();
            if(chatEntry.equals(envelope.getContact())) {
                return envelope;
            }
        }

        return null;
    }

    /**
     * Listeners are not checked for duplicates, so a panel added twice is notified twice on each
     * change.
     */
    public final void addListener(LifestreamPanel lifestreamPanel) {
        listeners.addElement(lifestreamPanel);
    }

    public final void refresh() {
        // Holds the vector's lock for the whole loop; Vector's own methods synchronize on the same
        // object, so addListener cannot change the size between the size check and elementAt.
        synchronized(listeners) {
            for(int idx = 0; idx < listeners.size(); ++idx) {
                LifestreamPanel panel = (LifestreamPanel)listeners.elementAt(idx);
                panel.requestRefresh();
            }

        }
    }

    /**
     * Removes each envelope that belongs to the given account from the list, the id table and the
     * detail-view cache.
     */
    public final synchronized void removeFor(Account session) {
        // Matches are collected first and removed afterwards, so the list does not change while
        // its enumeration is still running.
        Vector toRemove = new Vector();
        Enumeration enumeration = this.items.elements();
        Envelope envelope;
        while(enumeration.hasMoreElements()) {
            envelope = (Envelope)enumeration.nextElement();
            if(session.equals(envelope.getSession())) {
                toRemove.addElement(envelope);
            }
        }

        for(int i = 0; i < toRemove.size(); ++i) {
            envelope = (Envelope)toRemove.elementAt(i);
            this.items.removeSorted(envelope);
            this.messagesById.remove(envelope.getId());
            this.detailViews.remove(envelope.getId());
        }

        // Listeners are asked to refresh only when at least one envelope was removed.
        if(!toRemove.isEmpty()) {
            refresh();
        }

        // An emptied list goes back through updatePromo only while the display manager reports
        // lifestream_main for isLifestreamTab; otherwise the tab content is left as it is.
        if(this.items.isEmpty() && this.app.getDisplayManager().isLifestreamTab("lifestream_main")) {
            updatePromo();
        }

    }

    /**
     * @return the items
     */
    public final MessageList getItems() {
        return this.items;
    }

    /**
     * Inserts the envelope or replaces the one with the same id, limits the list to 25 entries,
     * and marks the contact recent when the envelope is recent enough.
     */
    public final void addItem(Envelope envelope) {
        // Emptiness is read from the id table before insertion; that table mirrors the list. It
        // decides below whether the empty-list message has to be taken away.
        boolean wasEmpty = this.messagesById.isEmpty();
        // An envelope with the same id is first taken out of both structures, so an update moves
        // to its new position instead of appearing twice.
        Envelope replaced = (Envelope)this.messagesById.get(envelope.getId());
        if(replaced != null) {
            this.items.removeSorted(replaced);
            this.messagesById.remove(envelope.getId());
        }

        this.items.addSorted(envelope);
        this.messagesById.put(envelope.getId(), envelope);
        ChatEntry contact;
        if((contact = envelope.getContact()) != null) {
            // getServerTime gives a string that is parsed as a long; a non-numeric value throws
            // NumberFormatException, and by then the envelope is already stored.
            long time = envelope.getDate();
            // items younger than two days mark their contact as recent
            if(172800000L >
            Long.parseLong(MessengerController.getInstance2().getChatScreen().getServerTime()) - time) {
                contact.setRecent(true);
            }

        }

        // keep at most 25 items, dropping the last one
        Envelope rem;
        // One removal is enough because each call grows the list by at most one entry. The dropped
        // entry is whichever sorts last, which can be the envelope just added: a 26th envelope
        // that sorts last is removed again at once.
        if(this.items.size() > 25) {
            rem = (Envelope)this.items.lastElement();
            this.items.removeSorted(rem);
            this.messagesById.remove(rem.getId());
            this.detailViews.remove(rem.getId());
        }

        // Going from empty to one item removes the EMPTY_LIFESTREAM_MESSAGE child from
        // lifestream_main. updatePromo then finds a non-empty list, reaches state 0 and selects
        // lifestream_main.
        if(wasEmpty) {
            BaseItem lifestreamItem;
            (lifestreamItem = this.app.getDisplayManager().findContactsItem("lifestream_main"))
                .removeChild(lifestreamItem.findChildByName("EMPTY_LIFESTREAM_MESSAGE"));
            updatePromo();
        }

        // Listeners get onResume here, not requestRefresh, and they get it on every call,
        // replacements included.
        synchronized(this.listeners) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                LifestreamPanel panel = (LifestreamPanel)this.listeners.elementAt(i);
                panel.onResume();
            }

        }
    }

    /**
     * Records returnScreen and rebuilds the lifestream_details container from scratch. It adds the
     * message body, the comments panel and the likes panel in that order, then selects the details
     * item in the lifestream tab.
     */
    public final void showDetails(Envelope envelope, DetailScreen returnScreen) {
        this.returnScreen = returnScreen;
        MainScreen appWindow;
        BaseItem detailItem;
        (detailItem = (appWindow =
            MessengerController.getInstance2().getDisplayManager()).findContactsItem("lifestream_details")).removeAllChildren();
        View messageItem = new MessageBodyItem(envelope, MessengerController.getInstance2().getEventHandler(), -1);
        messageItem.setFocusable(true);
        messageItem.setFocusable(true);
        detailItem.addChild(messageItem);
        detailItem.addChild(buildComments(envelope));
        detailItem.addChild(buildLikes(envelope));
        appWindow.selectItemInTab("lifestream", "lifestream_details", true);
    }

    /**
     * With state 0 it selects lifestream_main. With state 4 it also adds the
     * EMPTY_LIFESTREAM_MESSAGE text, unless a child of that name is already there, so repeated
     * calls do not stack copies. With states 1 to 3 it fills the promo from text keys numbered by
     * the state.
     */
    public final void updatePromo() {
        LayoutManager layoutManager =
            com.ralnerex.messenger.LayoutManager.getInstance();
        MainScreen appWindow =
            MessengerController.getInstance2().getDisplayManager();
        // 0 when there are items, otherwise the highest state reached by the accounts that can invite
        int state = 0;
        if(this.items.isEmpty()) {
            state = 1;
            Vector sessions = this.app.getSessions();

            // Each account whose provider can invite raises the state: 2 when the com.ralnerex
            // LifestreamManager reports the account as not enabled, 3 when it is enabled but its
            // status is not 2, and 4 when it is enabled with status 2. With no inviting account
            // the state stays 1. Example: a disabled inviting account plus an enabled account with
            // status 2 give max(2, 4) = 4.
            for(int i = sessions.size() - 1; i >= 0; --i) {
                Account account;
                if((account = (Account)sessions.elementAt(i)).getProvider().
                    canInvite()) {
                    if(!com.ralnerex.messenger.LifestreamManager.getInstance().
                        isEnabled(account)) {
                        if(state < 2) {
                            state = 2;
                        }
                    }
                    else if(account.getStatus() !=
                        2) {
                        if(state < 3) {
                            state = 3;
                        }
                    }
                    else if(state < 4) {
                        state = 4;
                    }
                }
            }
        }

        if(state == 0) {
            appWindow.selectItemInTab("lifestream", "lifestream_main", false);
        }
        else if(state == 4) {
            BaseItem lifestreamMain;
            if((lifestreamMain = appWindow.
                findContactsItem("lifestream_main")).
                findChildByName("EMPTY_LIFESTREAM_MESSAGE") == null) {
                lifestreamMain.addChild(new TextItem("EMPTY_LIFESTREAM_MESSAGE",
                    "Your lifestream list is empty.", this.app.getEventHandler()));
            }

            appWindow.selectItemInTab("lifestream", "lifestream_main", false);
        }
        else {
            // Keys are built from the state, e.g. state 2 looks up %TXT_PROMO_TITLE_2%,
            // %TXT_PROMO_CONTENT_2% and %TXT_PROMO_BUTTON_2%. The lifestream_promo item must
            // already have children named promo_title, promo_content and promo_btn.
            BaseItem promo;
            ((TextItem)
                (promo = appWindow.
                    findContactsItem("lifestream_promo")).findChildByName("promo_title")).
                setText(layoutManager.getText(new StringBuffer().
                    append("%TXT_PROMO_TITLE_").append(state).append("%").
                        toString()));
            ((TextItem)
                promo.findChildByName("promo_content")).setText(
                layoutManager.getText(new StringBuffer().
                    append("%TXT_PROMO_CONTENT_").append(state).append("%")
                    .toString()));
            TextItem button;
            (button = (TextItem)
                promo.findChildByName("promo_btn")).setText(
                layoutManager.getText(new StringBuffer().
                    append("%TXT_PROMO_BUTTON_").append(state).append("%")
                    .toString()));
            // The button keeps the state as an Integer in its user data, so the state travels with
            // the button after this method returns.
            button.setUserData(new Integer(state));
            appWindow.selectItemInTab("lifestream", "lifestream_promo", false);
        }
    }

    /**
     * Builds the comments panel: an add-comment button that carries the envelope as its user data,
     * then one TimestampItem for each comments.comment[i] extra, read from index 0 until the first
     * missing body.
     */
    private static Widget buildComments(Envelope envelope) {
        LayoutManager layoutManager =
            com.ralnerex.messenger.LayoutManager.getInstance();

        ExpandablePanel commentsPanel;
        (commentsPanel =
            new ExpandablePanel("comments",
                layoutManager.getText("%TXT_COMMENTS%"), true,
                MessengerController.getInstance2().getEventHandler())).
            setItemCount(0);
        TextItem commentButton;
        (commentButton =
            new TextItem("add_comment_button",
            layoutManager.getText("%TXT_ADD_COMMENT%"),
            MessengerController.getInstance2().getEventHandler())).setStyle(5);
        commentButton.setFocusable(true);
        commentButton.setUserData(envelope);
        commentsPanel.addChild(commentButton);

        // A missing or non-numeric comments_count falls back to 0; Integer.parseInt throws
        // NumberFormatException for null as well as for bad text.
        int totalComments;
        try {
            totalComments =
                Integer.parseInt(envelope.getExtra("comments_count"));
        }
        catch(Exception e) {
            totalComments = 0;
        }

        int i;
        String body;
        for(i = 0; (body = envelope
            .getExtra(new StringBuffer()
            .append("comments.comment[").append(i).append("].body").toString())) !=
            null; ++i) {
            // A comment whose date cannot be parsed gets the current time instead of being
            // skipped.
            long commentDate;
            try {
                commentDate = Long
                    .parseLong(envelope.getExtra(new StringBuffer()
                        .append("comments.comment[").append(i)
                        .append("].date").toString()));
            }
            catch(Exception e) {
                commentDate = System.currentTimeMillis();
            }

            TimestampItem commentItem;
            (commentItem =
                new TimestampItem(envelope
                    .getExtra(new StringBuffer().append("comments.comment[")
                        .append(i).append("].from.name").toString()),
                        commentDate,
                MessengerController.getInstance2().getEventHandler()))
                .setBody(body, -1);
            commentsPanel.addChild(commentItem);
        }

        // The count shown is the larger of the declared total and the number of comments listed:
        // comments_count 10 with 2 bodies shows 10, and comments_count 1 with 3 bodies shows 3.
        // When both are 0 the count stays at the 0 set above.
        if(totalComments <= i) {
            totalComments = i;
        }

        if(totalComments > 0) {
            commentsPanel.setItemCount(totalComments);
        }

        return commentsPanel;
    }

    /**
     * Builds the likes panel: a like or unlike button chosen by isLiked and, when likes_count is
     * positive, one sentence that names the likers.
     */
    private static Widget buildLikes(Envelope envelope) {
        LayoutManager layoutManager =
            com.ralnerex.messenger.LayoutManager.getInstance();
        int total;
        try {
            total = Integer.parseInt(envelope.getExtra("likes_count"));
        }
        catch(Exception e) {
            total = 0;
        }

        ExpandablePanel likesPanel;
        (likesPanel =
            new ExpandablePanel("likes", layoutManager.getText("%TXT_LIKES%"),
            true,
                MessengerController.getInstance2().getEventHandler())).setItemCount(0);
        TextItem likeItem;
        (likeItem =
            new TextItem("like_button",
                layoutManager.getText(envelope.isLiked() ? "%TXT_UNLIKE%"
                 : "%TXT_LIKE%"), MessengerController.getInstance2().getEventHandler())).
            setStyle(14);
        likeItem.setFocusable(true);
        likeItem.setUserData(envelope);
        likesPanel.addChild(likeItem);
        // Likers are gathered in display order: the TXT_YOU text first when isLiked holds, then
        // each likes.from[i].name from index 0 until the first missing one.
        int i = 0;
        Vector likers = new Vector();
        String lastLiker = null;
        if(envelope.isLiked()) {
            likers.addElement(layoutManager.getText("%TXT_YOU%"));
        }

        String liker;
        while((liker = envelope.getExtra(new StringBuffer().append("likes.from[").
            append(i).append("].name").toString())) != null) {
            likers.addElement(liker);
            ++i;
        }

        // When likes_count is zero or cannot be read, no sentence is added, even if names are
        // listed.
        if(total > 0) {
            // Likers who are not named are summed up as a count followed by TXT_PERSON or
            // TXT_PEOPLE. When the listed entries reach or pass the total, remaining is zero or
            // negative and nothing is added.
            int remaining = total - likers.size();
            String remainingText = null;
            if(remaining == 1) {
                remainingText = new StringBuffer().append("").append(remaining).
                    append(" ").append(layoutManager.getText("%TXT_PERSON%")).
                    toString();
            }
            else if(remaining > 1) {
                remainingText = new StringBuffer().append("").append(remaining).
                    append(" ").append(layoutManager.getText("%TXT_PEOPLE%")).
                    toString();
            }

            if(remainingText != null) {
                likers.addElement(remainingText);
            }

            String combined = "";
            // Only lists of two or more entries get the TXT_AND joiner; a single entry is shown on
            // its own.
            if(likers.size() > 1) {
                lastLiker = (String)likers.lastElement();
            }

            // Entries are joined with ", ", and an entry equal to the last one is joined with the
            // TXT_AND text instead. Example: isLiked, one name and likes_count 5 give the entries
            // YOU, name1 and 3 with TXT_PEOPLE, which join as YOU, name1 AND 3 PEOPLE once the
            // texts are filled in.
            for(i = 0; i < likers.size(); ++i) {
                String name;
                if((name = (String)likers.elementAt(i)).equals(lastLiker)) {
                    combined = new StringBuffer().append(combined).append(" ").
                        append(layoutManager.getText("%TXT_AND%")).append(" ").
                            append(lastLiker).toString();

                }
                else {
                    String delimiter;
                    if("".equals(combined)) {
                        delimiter = "";
                    }
                    else {
                        delimiter = ", ";
                    }

                    combined = new StringBuffer().append(combined)
                        .append(delimiter).append(name).toString();
                }
            }

            String likeLabel;
            // TXT_LIKES_THIS is used only for a single like from someone else; a total of 1 that
            // is the user's own like, or any larger total, uses TXT_LIKE_THIS.
            if(total == 1 && !envelope.isLiked()) {
                likeLabel = new StringBuffer().append(combined).append(" ")
                    .append(layoutManager.getText("%TXT_LIKES_THIS%")).toString();

            }
            else {
                likeLabel = new StringBuffer().append(combined).append(" ")
                    .append(layoutManager.getText("%TXT_LIKE_THIS%")).toString();
            }

            TextItem text;
            (text = new TextItem("like_label", likeLabel,
                MessengerController.getInstance2().getEventHandler())).setAlignment(1);
            text.setFocusable(true);
            likesPanel.addChild(text);
            // The panel count shows likes_count, not the number of names listed.
            likesPanel.setItemCount(total);
        }

        return likesPanel;
    }

    /**
     * @return the returnScreen
     */
    public final DetailScreen getReturnScreen() {
        return this.returnScreen;
    }

    public final void setReturnScreen(DetailScreen returnScreen) {
        this.returnScreen = returnScreen;
    }

    /**
     * Cached views are stored under envelope ids; removeFor and the 25-item limit in addItem drop
     * the entry together with its envelope.
     */
    public final View getDetailView(String key) {
        return (View)this.detailViews.get(key);
    }

    public final void putDetailView(String key, View message) {
        this.detailViews.put(key, message);
    }

    /**
     * Envelopes in comparator order, trimmed to 25 by addItem; getItems hands out this same list.
     */
    private final MessageList items;
    /**
     * Maps envelope id to envelope, kept in step with items; used to detect replacements and
     * emptiness.
     */
    private final Hashtable messagesById;
    private final Hashtable detailViews;
    private final MessengerController app;
    private final Vector listeners;
    /**
     * Screen recorded by showDetails, which getReturnScreen hands back.
     */
    private DetailScreen returnScreen;
}
