/*
 * Callback interface that is passed an account whose contact data has changed.
 */
package com.ralnerex.messenger;

import unnamed.Account;

public interface ContactListener2
{
	void contactUpdated(Account account);
}
