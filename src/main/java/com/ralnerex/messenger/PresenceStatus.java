/*
 * Fixed set of presence states, each with a protocol code, a text key looked up through
 * LayoutManager, and a style key. Row 0 of statusGroups lists the states fromCode can match. Each
 * later row lists the states offered for one network and is picked by the network's ordinal plus
 * one; the last row is used when no network is given. fromIndex and PresenceStatusEnumeration read
 * the same rows, so a position in the enumeration maps back to its status through fromIndex.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;

public final class PresenceStatus {

    private final String code;
    private final String textKey;
    private final String styleKey;
    private static int instanceCount = 0;

    public static final PresenceStatus ONLINE = new PresenceStatus("NLN", "%TXT_ONLINE%", "status_normal");
    public static final PresenceStatus AWAY = new PresenceStatus("AWY", "%TXT_AWAY%", "status_busy");
    public static final PresenceStatus BUSY = new PresenceStatus("BSY", "%TXT_BUSY%", "status_busy");
    public static final PresenceStatus BE_RIGHT_BACK = new PresenceStatus("BRB", "%TXT_BERIGHTBACK%", "status_busy");
    public static final PresenceStatus ON_PHONE = new PresenceStatus("PHN", "%TXT_ONPHONE%", "status_busy");
    private static PresenceStatus OUT_TO_LUNCH = new PresenceStatus("LUN", "%TXT_OUTLUNCH%", "status_busy");
    public static final PresenceStatus INVISIBLE = new PresenceStatus("HDN", "%TXT_INVISIBLE%", "status_offline");
    public static final PresenceStatus OFFLINE = new PresenceStatus("FLN", "%TXT_OFFLINE%", "status_offline");
    private static PresenceStatus STEPPED_OUT = new PresenceStatus("STO", "%TXT_STEPPEDOUT%", "status_busy");
    private static PresenceStatus NOT_AT_DESK = new PresenceStatus("NAD", "%TXT_NOTATDESK%", "status_busy");
    private static PresenceStatus NOT_AT_HOME = new PresenceStatus("NAH", "%TXT_NOTATHOME%", "status_busy");
    private static PresenceStatus NOT_IN_OFFICE = new PresenceStatus("NIO", "%TXT_NOTINOFF%", "status_busy");
    private static PresenceStatus ON_VACATION = new PresenceStatus("ONV", "%TXT_ONVACATION%", "status_busy");
    public static final PresenceStatus CUSTOM = new PresenceStatus("CUS", "", "status_normal");
    public static final PresenceStatus CUSTOM_BUSY = new PresenceStatus("CUB", "", "status_busy");
    public static final PresenceStatus BLOCKED = new PresenceStatus("BLK", "", "status_blocked");
    public static final PresenceStatus PENDING = new PresenceStatus("PND", "", "status_offline");

    /**
     * Declared after the constants because static fields are initialised in order; placed earlier,
     * the rows would hold nulls.
     */
    private static final PresenceStatus[][] statusGroups = {
        { ONLINE, AWAY, BUSY, BE_RIGHT_BACK, ON_PHONE, OUT_TO_LUNCH, INVISIBLE, STEPPED_OUT, NOT_AT_DESK, NOT_AT_HOME, NOT_IN_OFFICE, ON_VACATION, OFFLINE, CUSTOM, CUSTOM_BUSY },
        { ONLINE, AWAY, BUSY, BE_RIGHT_BACK, ON_PHONE, OUT_TO_LUNCH, INVISIBLE, OFFLINE },
        { ONLINE, STEPPED_OUT, BUSY, BE_RIGHT_BACK, NOT_AT_DESK, NOT_AT_HOME, NOT_IN_OFFICE, ON_VACATION, INVISIBLE, OFFLINE },
        { ONLINE, AWAY, OFFLINE },
        { ONLINE, AWAY, BUSY, OFFLINE },
        { ONLINE, AWAY, OFFLINE },
        { ONLINE, AWAY, OFFLINE },
        { ONLINE, AWAY, OFFLINE },
        { ONLINE, BUSY, BE_RIGHT_BACK, ON_PHONE, AWAY, INVISIBLE },
    };

    private PresenceStatus(String code, String textKey, String styleKey) {
        instanceCount++;
        this.code = code;
        this.textKey = textKey;
        this.styleKey = styleKey;
    }

    public static Enumeration elements(MessagingNetwork network) {
        return new PresenceStatusEnumeration(network);
    }

    public static PresenceStatus fromCode(String code) {
        // Only row 0 is searched; an unknown or null code falls back to ONLINE.
        for (int i = 0; i < statusGroups[0].length; i++) {
            if (statusGroups[0][i].code.equals(code))
                return statusGroups[0][i];
        }
        return ONLINE;
    }

    public final String getCode() {
        return code;
    }

    public final String getName() {
        return LayoutManager.getInstance().getText(textKey);
    }

    public final String getStyleKey() {
        return styleKey;
    }

    public static PresenceStatus fromIndex(int supportedIndex, MessagingNetwork network) {
        // A network whose getOrdinal is 2 uses row 3, {ONLINE, AWAY, OFFLINE}, so index 1 gives
        // AWAY and index 5 falls back to ONLINE; a null network uses the last row.
        int i = network != null ? network.getOrdinal() + 1 : statusGroups.length - 1;
        if (statusGroups[i].length > supportedIndex)
            return statusGroups[i][supportedIndex];
        return ONLINE;
    }

    static PresenceStatus[][] getStatusGroups() {
        return statusGroups;
    }

}
