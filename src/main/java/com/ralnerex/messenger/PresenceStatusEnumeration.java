/*
 * Enumerates the statuses offered for one network, picking the row of
 * PresenceStatus.getStatusGroups the same way fromIndex does.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class PresenceStatusEnumeration implements Enumeration {

    private final MessagingNetwork network;
    private int group;
    private int index;

    PresenceStatusEnumeration(MessagingNetwork network) {
        super();
        this.network = network;
        group = this.network != null ? this.network.getOrdinal() + 1 : PresenceStatus.getStatusGroups().length - 1;
        index = 0;
    }

    public final boolean hasMoreElements() {
        return index < PresenceStatus.getStatusGroups()[group].length;
    }

    public final Object nextElement() {
        try {
            // Reading past the end of the row is reported as NoSuchElementException, as the
            // Enumeration contract expects.
            return PresenceStatus.getStatusGroups()[group][index++];
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }
}
