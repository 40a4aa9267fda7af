/*
 * Callbacks that receive the Account when a contact is added or removed.
 */
package com.ralnerex.messenger;

import unnamed.Account;

public interface ContactListener
{
    void onContactAdded(final Account account);

    void onContactRemoved(final Account account);
}
