/*
 * Singleton that plays named sounds and vibrates, based on layout settings read once when it is
 * built. Players are created from jar resources named after the sound plus the configured
 * extension. They are cached in parallel name and player arrays, and the play method runs one at a
 * time, stopping the previous player. On S40 devices players get a listener and are prefetched
 * only when played; elsewhere they are prefetched at creation.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
private static SoundPlayer instance;
private final boolean vibrateSupported;
private final String soundMime;
private final String soundExt;
/**
 * True when the soundext setting is empty; then no players are made, and play falls back to the
 * system alert sound.
 */
private final boolean soundDisabled;
private Player currentPlayer;
private Player[] players;
private String[] playerNames;
private int volume;
private boolean vibrateOn;
private final boolean isS40;
private final PlayerListener playerListener;

private SoundPlayer() {
super();
this.currentPlayer = null;
this.players = new Player[0];
this.playerNames = new String[0];
this.volume = 100;
this.vibrateOn = false;
final LayoutManager instance = LayoutManager.getInstance();
this.soundExt = instance.getSetting("soundext");
this.soundMime = instance.getSetting("soundmime");
this.soundDisabled = this.soundExt.equals("");
// Display.vibrate(0) returns false on devices without vibration, so both the setting and the
// hardware must allow it.
this.vibrateSupported = instance.getSetting("vibrate").equals("1") && Display.getDisplay(AppMIDlet.getInstance()).vibrate(0);
this.isS40 = LayoutManager.getInstance().getSetting("series").startsWith("S40");
this.playerListener = (this.isS40 ? new PlayerEventListener(this) : null);
}

public static synchronized SoundPlayer getInstance() {
if (SoundPlayer.instance == null) {
SoundPlayer.instance = new SoundPlayer();
}
return SoundPlayer.instance;
}

public final void vibrate() {
if (this.vibrateOn) {
Display.getDisplay(AppMIDlet.getInstance()).vibrate(500);
}
}

private synchronized Player findPlayer(final String s) {
for (int i = 0; i < this.playerNames.length; ++i) {
if (s.compareTo(this.playerNames[i]) == 0) {
return this.players[i];
}
}
return null;
}

/**
 * Grows both arrays by one slot, so index i of each array always belongs to the same sound.
 */
private synchronized void cachePlayer(final String s, final Player player) {
final int length;
final Player[] array = new Player[length = this.players.length + 1];
final String[] array2 = new String[length];
System.arraycopy(this.players, 0, array, 0, this.players.length);
System.arraycopy(this.playerNames, 0, array2, 0, this.players.length);
this.players = array;
this.playerNames = array2;
this.players[length - 1] = player;
this.playerNames[length - 1] = s;
}

/**
 * Returns null when sound is disabled or player creation fails. Example: "msg" with extension
 * "mid" loads resource "msg.mid".
 */
public final Object getPlayer(final String s) {
if (this.soundDisabled) {
return null;
}
try {
Player player;
if ((player = this.findPlayer(s)) == null) {
(player = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append(s).append(".").append(this.soundExt).toString()),
this.soundMime)).realize();
if (!this.isS40) {
player.prefetch();
}
else {
player.addPlayerListener(this.playerListener);
}
this.cachePlayer(s, player);
}
return player;
}
catch (MediaException ex) {}
catch (IOException ex2) {
}
return null;
}

public final synchronized void play(final Object o) {
// Volume 0 silences everything, including the fallback alert sound.
if (this.volume == 0) {
return;
}
if (this.soundDisabled) {
AlertType.INFO.playSound(Display.getDisplay(AppMIDlet.getInstance()));
return;
}
try {
if (this.currentPlayer != null) {
this.currentPlayer.stop();
this.currentPlayer = null;
}
// A null argument still stops the current player, so it serves as a stop call.
if (o == null) {
return;
}
final VolumeControl volumeControl;
if ((volumeControl = (VolumeControl)((Player)o).getControl("VolumeControl")) != null) {
// VolumeControl levels run from 0 to 100, matching the default volume of 100.
volumeControl.setLevel(this.volume);
}
final Player currentPlayer = (Player)o;
if (this.isS40) {
currentPlayer.prefetch();
}
currentPlayer.start();
this.currentPlayer = currentPlayer;
}
catch (MediaException ex) {}
}

public final void setVolume(final int volume) {
this.volume = volume;
}

public final boolean isVibrateSupported() {
return this.vibrateSupported;
}

public final void setVibration(final boolean vibrateOn) {
this.vibrateOn = vibrateOn;
}
}
