/*
 * Describes each supported messaging network with its name, label, icon code and capability flags,
 * and keeps a static registry of them. The static initializer creates every instance; each
 * constructor call takes the next ordinal and, apart from "Unknown" and "Facebook", joins
 * allNetworks. selectEnabled then copies the matching subset into enabledNetworks, which elements,
 * getEnabled, findByText and getEnabledLabels read, so it must run before those are used.
 * Behaviour for each network, such as nudges, conference names and presence text, is decided by
 * comparing this against the static instances.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import unnamed.Account;
import unnamed.ChatEntry;
import unnamed.FocusManager;

public final class MessagingNetwork
{
    /**
     * Counts constructed instances and supplies each ordinal; it reaches 10 once the static
     * initializer finishes.
     */
    private static int instanceCount;

    private final String name;
    private final String code;
    private final boolean canChat;
    private final boolean canSignIn;
    private final boolean canConference;
    private final boolean allowsOfflineMessages;
    private final boolean hasTextFilter;
    private final boolean canInvite;
    /**
     * Per-instance generator, used only for AIM and ICQ conference names.
     */
    private final Random random;
    /**
     * Null until setProtocolConfig is called.
     */
    private ProtocolConfig protocolConfig;
    private final String label;
    /**
     * As an instance field initializer it runs inside each constructor call, so ordinals follow
     * construction order: MSN is 0 and Unknown is 9.
     */
    private final int ordinal = MessagingNetwork.instanceCount++;

    /**
     * Every network except Facebook and Unknown, in construction order; this is what selectEnabled
     * chooses from.
     */
    private static final Vector allNetworks;
    /**
     * Subset chosen by selectEnabled, kept in allNetworks order whatever the order of the names
     * given.
     */
    private static final Vector enabledNetworks;
    public static final MessagingNetwork facebookNetwork;
    public static final MessagingNetwork unknownNetwork;
    public static final MessagingNetwork facebookConnectNetwork;
    private static MessagingNetwork icqNetwork;
    private static MessagingNetwork yahooNetwork;
    private static MessagingNetwork aimNetwork;
    private static MessagingNetwork msnNetwork;
    private static MessagingNetwork gtalkNetwork;
    private static MessagingNetwork mySpaceNetwork;
    private static MessagingNetwork hyvesNetwork;

    private MessagingNetwork(final String name, final String label, final String code, final boolean canChat, final boolean canSignIn, final boolean canConference, final boolean allowsOfflineMessages, final boolean hasTextFilter, final boolean canInvite) {
        this.name = name;
        this.code = code;
        this.label = label;
        this.canChat = canChat;
        this.canSignIn = canSignIn;
        this.canConference = canConference;
        this.allowsOfflineMessages = allowsOfflineMessages;
        this.hasTextFilter = hasTextFilter;
        this.canInvite = canInvite;
        this.random = new Random();
        // Facebook and Unknown stay out of the registry, so they can never be enabled or listed,
        // and findByText never matches them by name; FBCONNECT is registered.
        if (!name.equals("Unknown") && !name.equals("Facebook")) {
            MessagingNetwork.allNetworks.addElement(this);
        }
    }

    public static Enumeration elements() {
        return MessagingNetwork.enabledNetworks.elements();
    }

    /**
     * Matches by substring: each registered network whose upper-cased name occurs in the
     * upper-cased list is enabled, e.g. "msn,icq" enables MSN and ICQ. Null selects all eight
     * registered networks; an empty string enables none.
     */
    public static void selectEnabled(String networks) {
        if (networks == null) {
            networks = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,MYSPACE,HYVES";
        }
        networks = networks.toUpperCase();
        MessagingNetwork.enabledNetworks.removeAllElements();
        final Enumeration elements = MessagingNetwork.allNetworks.elements();
        while (elements.hasMoreElements()) {
            final MessagingNetwork messagingNetwork = (MessagingNetwork)elements.nextElement();
            if (networks.indexOf(messagingNetwork.toString().toUpperCase()) != -1) {
                MessagingNetwork.enabledNetworks.addElement(messagingNetwork);
            }
        }
    }

    /**
     * Joins the localized text for each enabled network's upper-cased name with ", ", e.g.
     * getText("MSN") + ", " + getText("YAHOO"); at least one network must be enabled, because
     * firstElement throws on an empty vector.
     */
    public static String getEnabledLabels() {
        final LayoutManager instance = LayoutManager.getInstance();
        String labels = instance.getText(MessagingNetwork.enabledNetworks.firstElement().toString().toUpperCase());
        for (int i = 1; i < MessagingNetwork.enabledNetworks.size(); ++i) {
            labels = new StringBuffer().append(labels).append(", ").append(instance.getText(MessagingNetwork.enabledNetworks.elementAt(i).toString().toUpperCase())).toString();
        }
        return labels;
    }

    /**
     * Returns the first enabled network, in enabled order, whose name appears anywhere in text
     * ignoring case, e.g. "GTalk contact" matches GTalk; otherwise returns unknownNetwork.
     */
    public static MessagingNetwork findByText(final String text) {
        final Enumeration elements = MessagingNetwork.enabledNetworks.elements();
        while (elements.hasMoreElements()) {
            final MessagingNetwork messagingNetwork = (MessagingNetwork)elements.nextElement();
            if (text.toLowerCase().indexOf(messagingNetwork.toString().toLowerCase()) != -1) {
                return messagingNetwork;
            }
        }
        return MessagingNetwork.unknownNetwork;
    }

    public static MessagingNetwork getEnabled(final int index) {
        return (MessagingNetwork)MessagingNetwork.enabledNetworks.elementAt(index);
    }

    /**
     * Total instances constructed, 10 after class initialization.
     */
    public static int getInstanceCount() {
        return MessagingNetwork.instanceCount;
    }

    /**
     * MSN and Hyves always allow nudges; Yahoo and MySpace allow them only outside a conference.
     */
    public final boolean supportsNudge(final boolean conference) {
        return this == MessagingNetwork.msnNetwork || this == MessagingNetwork.hyvesNetwork || (this == MessagingNetwork.yahooNetwork && !conference) || (this == MessagingNetwork.mySpaceNetwork && !conference);
    }

    public final boolean canSignIn() {
        return this.canSignIn;
    }

    public final boolean canStartConference() {
        return this.canConference;
    }

    public final boolean allowsOfflineMessages() {
        return this.allowsOfflineMessages;
    }

    public final boolean hasTextFilter() {
        return this.hasTextFilter;
    }

    public final boolean canInvite() {
        return this.canInvite;
    }

    public final boolean isMsnOrYahoo() {
        return this == MessagingNetwork.yahooNetwork || this == MessagingNetwork.msnNetwork;
    }

    public final boolean isAllowedFor(final String address) {
        // Null addresses are rejected; MSN and GTalk addresses must also pass
        // FocusManager.isValid, while other networks accept any non-null address.
        return address != null && (this != MessagingNetwork.msnNetwork && this != MessagingNetwork.gtalkNetwork || FocusManager.isValid(address));
    }

    /**
     * Builds the lower-cased name plus "xtrapack.eep", e.g. GTalk gives "gtalkxtrapack.eep"; the
     * unknown network has no pack and gets null.
     */
    public final String getXtraPackFile() {
        if (this == MessagingNetwork.unknownNetwork) {
            return null;
        }
        return new StringBuffer().append(this.name.toLowerCase()).append("xtrapack.eep").toString();
    }

    public final String toString() {
        return this.name;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getCode() {
        return this.code;
    }

    public final int getOrdinal() {
        return this.ordinal;
    }

    /**
     * Puts the network code in the backtick prefix and appends the localized text for key "%TXT_"
     * + upper-cased code + "%", e.g. gtalk looks up "%TXT_GTALK%".
     */
    public final String getDisplayLabel() {
        return new StringBuffer().append("`i").append(this.code).append("` ").append(LayoutManager.getInstance().getText(new StringBuffer().append("%TXT_").append(this.code.toUpperCase()).append("%").toString())).toString();
    }

    /**
     * Orders by construction order, e.g. MSN (0) compared with ICQ (5) gives -5.
     */
    public final int compareTo(final Object o) {
        return this.ordinal - ((MessagingNetwork)o).ordinal;
    }

    public final boolean canChatFlag() {
        return this.canChat;
    }

    public final ProtocolConfig getProtocolConfig() {
        return this.protocolConfig;
    }

    final void setProtocolConfig(final ProtocolConfig protocolConfig) {
        this.protocolConfig = protocolConfig;
    }

    public final String conferenceIdFor(final ChatEntry chatEntry) {
        String userName = "";
        if (this == MessagingNetwork.yahooNetwork && chatEntry != null) {
            String user;
            // Cuts at '@' until none remains past index 0; a name that starts with '@' is left as
            // it is.
            for (user = chatEntry.getAccount().getUser(); user.indexOf(64) > 0; user = user.substring(0, user.indexOf(64)))
            {}
            final String time = String.valueOf(System.currentTimeMillis());
            userName = new StringBuffer().append(user).append("-").append(time.substring(time.length() - 10)).toString();
        }
        else if (this == MessagingNetwork.aimNetwork || this == MessagingNetwork.icqNetwork) {
            userName = "Chat ";
            int nextInt = this.random.nextInt();
            // Emits the lowest decimal digit of the random int first, taking the absolute value so
            // negatives still give 0-9; an int has at most ten digits, so the eleventh is always
            // 0, e.g. -123 gives "Chat 32100000000".
            for (int i = 0; i < 11; ++i) {
                userName = new StringBuffer().append(userName).append(Math.abs(nextInt % 10)).toString();
                nextInt /= 10;
            }
        }
        else if (chatEntry != null) {
            userName = chatEntry.getId();
        }
        return userName;
    }

    public final boolean createsConferenceTab() {
        return this != MessagingNetwork.msnNetwork;
    }

    public final boolean supportsMultiInvite() {
        return this == MessagingNetwork.msnNetwork;
    }

    public final boolean requiresLeaveNotice() {
        return this == MessagingNetwork.msnNetwork;
    }

    public final boolean isMsnAccount() {
        return this == MessagingNetwork.msnNetwork;
    }

    public final boolean isNotMsnAccount() {
        return this != MessagingNetwork.msnNetwork;
    }

    public final boolean needsSessionReset() {
        return this == MessagingNetwork.facebookConnectNetwork;
    }

    final boolean isNotFbConnectOrHyves() {
        return this != MessagingNetwork.facebookConnectNetwork && this != MessagingNetwork.hyvesNetwork;
    }

    public final boolean isFbConnect() {
        return this == MessagingNetwork.facebookConnectNetwork;
    }

    public final boolean isNotFbConnectOrHyvesAlt() {
        return this != MessagingNetwork.facebookConnectNetwork && this != MessagingNetwork.hyvesNetwork;
    }

    public final boolean supportsType(final PresenceStatus presenceStatus) {
        // MSN never passes; AIM passes only for AWAY; Yahoo passes for anything except INVISIBLE;
        // every other network passes for any status.
        return this != MessagingNetwork.msnNetwork && (this != MessagingNetwork.aimNetwork || presenceStatus == PresenceStatus.AWAY) && (this != MessagingNetwork.yahooNetwork || presenceStatus != PresenceStatus.INVISIBLE);
    }

    /**
     * Returns "[status name] message" for the combinations below, all of which need mode 2, and
     * null otherwise: Yahoo with any non-empty message unless INVISIBLE, AIM with BUSY, GTalk with
     * AWAY, and GTalk, AIM or MySpace with BE_RIGHT_BACK or ON_PHONE.
     */
    public final String presenceMessage(final PresenceStatus presenceStatus, final int mode, final String message) {
        String result = null;
        if (message != null && !message.equals("") && presenceStatus != PresenceStatus.INVISIBLE && this == MessagingNetwork.yahooNetwork && mode == 2) {
            result = new StringBuffer().append("[").append(presenceStatus.getName()).append("] ").append(message).toString();
        }
        else if (presenceStatus == PresenceStatus.BUSY) {
            if (this == MessagingNetwork.aimNetwork && mode == 2) {
                result = new StringBuffer().append("[").append(presenceStatus.getName()).append("] ").append(message).toString();
            }
        }
        else if (presenceStatus == PresenceStatus.AWAY) {
            if (this == MessagingNetwork.gtalkNetwork && mode == 2) {
                result = new StringBuffer().append("[").append(presenceStatus.getName()).append("] ").append(message).toString();
            }
        }
        else if ((presenceStatus == PresenceStatus.BE_RIGHT_BACK || presenceStatus == PresenceStatus.ON_PHONE) && (this == MessagingNetwork.gtalkNetwork || this == MessagingNetwork.aimNetwork || this == MessagingNetwork.mySpaceNetwork) && mode == 2) {
            result = new StringBuffer().append("[").append(presenceStatus.getName()).append("] ").append(message).toString();
        }
        return result;
    }

    /**
     * Uses the same backtick prefix as getDisplayLabel, built from the account's provider code,
     * followed by the account's display name rather than localized text.
     */
    public static String formatContact(final Account account) {
        final String displayName = account.getDisplayName();
        return new StringBuffer().append("`i").append(account.getProvider().code).append("` ").append(displayName).toString();
    }

    public final boolean isGTalk() {
        return this == MessagingNetwork.gtalkNetwork;
    }

    /**
     * Equality rests on the name alone, so the two networks labelled Facebook differ because their
     * names are "FBCONNECT" and "Facebook".
     */
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final MessagingNetwork messagingNetwork = (MessagingNetwork)o;
        return (this.name == messagingNetwork.name || (this.name != null && this.name.equals(messagingNetwork.name)));
    }

    /**
     * Agrees with equals, since only the name feeds the hash.
     */
    public final int hashCode() {
        return 415 + ((this.name != null) ? this.name.hashCode() : 0);
    }

    static {
        // The registry vectors must exist before the first constructor runs, because the
        // constructor adds to allNetworks.
        MessagingNetwork.instanceCount = 0;
        allNetworks = new Vector();
        enabledNetworks = new Vector();
        // Flag order is canChat, canSignIn, canConference, allowsOfflineMessages, hasTextFilter,
        // canInvite; MSN is the only network with hasTextFilter.
        MessagingNetwork.msnNetwork = new MessagingNetwork("MSN", "MSN", "msn", true, true, true, true, true, false);
        // Yahoo has canSignIn false but can chat and start conferences.
        MessagingNetwork.yahooNetwork = new MessagingNetwork("Yahoo", "Yahoo", "yahoo", true, false, true, true, false, false);
        MessagingNetwork.aimNetwork = new MessagingNetwork("AIM", "AIM", "aim", true, true, true, true, false, false);
        MessagingNetwork.gtalkNetwork = new MessagingNetwork("GTalk", "GTalk", "gtalk", true, true, false, true, false, false);
        MessagingNetwork.mySpaceNetwork = new MessagingNetwork("MySpace", "MySpace", "myspace", true, true, false, true, false, false);
        MessagingNetwork.icqNetwork = new MessagingNetwork("ICQ", "ICQ", "icq", true, true, true, true, false, false);
        // Named FBCONNECT so selectEnabled can match it, labelled Facebook, and the only network
        // with canInvite.
        facebookConnectNetwork = new MessagingNetwork("FBCONNECT", "Facebook", "facebook", false, false, false, false, false, true);
        MessagingNetwork.hyvesNetwork = new MessagingNetwork("Hyves", "Hyves", "hyves", false, false, false, false, false, false);
        facebookNetwork = new MessagingNetwork("Facebook", "Facebook", "facebook", false, false, false, false, false, false);
        // The fallback returned by findByText; labelled Unsupported and, being unregistered, never
        // enabled.
        unknownNetwork = new MessagingNetwork("Unknown", "Unsupported", "unsupported_network", true, false, false, true, false, false);
    }
}
