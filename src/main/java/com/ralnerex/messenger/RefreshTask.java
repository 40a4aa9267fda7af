/*
 * Runnable that makes the chat screen send a create-account request for the current user.
 */
package com.ralnerex.messenger;

final class RefreshTask
implements Runnable
{
RefreshTask(final MainCommandListener signupScreen) {
super();
}

public final void run() {
final MessengerController instance2;
(instance2 = MessengerController.getInstance2())
.getChatScreen().sendCreateAccount(
instance2.getCurrentUser());
}
}
