// SoundPlayer's listener on S40 phones, whose players are prefetched only when played: a player that
// has played to its end gives its resources back.
package com.ralnerex.messenger;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlayerEventListener
implements PlayerListener
{
private final SoundPlayer owner;

PlayerEventListener(final SoundPlayer owner) {
super();
this.owner = owner;
}

public final void playerUpdate(final Player player, final String event, final Object data) {
if (PlayerListener.END_OF_MEDIA.equals(event)) {
synchronized (this.owner) {
player.deallocate();
}
}
}
}
