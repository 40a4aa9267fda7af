/*
 * Holds one messaging account: its network, login name, password, presence state, status code,
 * display name, groups and connection flags. A lookup key is built from the nickname plus the user
 * name. When no nickname is set, the network's text form is used in its place. The key is rebuilt
 * whenever setUser runs. Only setStatus and setUser tell the registered listeners, by calling
 * contactUpdated on each; the other setters just change fields. Equality and hashing use only the
 * network and the user name, compared without regard to case.
 */
package unnamed;

import com.ralnerex.messenger.ContactListener2;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.PresenceStatus;

import java.util.Enumeration;
import java.util.Vector;

public final class Account {
  /**
   * Numeric status code. isEnabled treats only 1 and 2 as enabled.
   */
  private int status;
  private final Vector listeners;
  private final MessagingNetwork provider;
  private String nickname;
  private String statusText;
  private String user;
  private String password;
  private PresenceStatus state;
  private String lastMessage = "";
  private String displayName;
  private Vector groups;
  private boolean valid = false;
  private boolean autoConnect = true;
  private boolean presenceShown = false;
  /**
   * Nickname-or-network text followed by the lower-cased user name. For example, with no nickname,
   * a network whose toString is "net" and user "Bob", the key is "netbob". Setting a nickname
   * later does not rebuild this key.
   */
  private String key;
  /**
   * volatile so a value set by one thread is seen by another without locking.
   */
  private volatile boolean connecting = false;

  public Account(MessagingNetwork paramMessagingNetwork, String paramString) {
    if ((paramMessagingNetwork == null) || (paramString == null)) {
      throw new NullPointerException("provider or user null");
    }
    this.provider = paramMessagingNetwork;
    this.user = paramString;
    // getNickname already works here because provider was assigned just above. The user field
    // itself keeps its original case, but the key uses the lower-cased form.
    this.key = (getNickname() + paramString.toLowerCase());
    this.groups = new Vector();
    this.state = PresenceStatus.ONLINE;
    this.statusText = "";
    this.listeners = new Vector();
  }

  public final void addGroup(IdNamePair group) {
    this.groups.addElement(group);
  }

  /**
   * Linear scan that returns the first group whose id equals the argument, or null when none
   * matches.
   */
  public final IdNamePair findGroup(String id) {
    Enumeration localEnumeration = this.groups.elements();
    while (localEnumeration.hasMoreElements()) {
      IdNamePair group;
      if ((group = (IdNamePair) localEnumeration.nextElement()).getId().equals(id)) {
        return group;
      }
    }
    return null;
  }

  public final void setStatus(int paramInt) {
    this.status = paramInt;
    notifyListeners();
  }

  public final String getDisplayName() {
    // The stored display name is used only when the network reports isFbConnect and the name is
    // non-empty; otherwise the login name is shown.
    if ((this.provider.isFbConnect()) && (this.displayName != null) && (this.displayName.length() > 0)) {
      return this.displayName;
    }
    return this.user;
  }

  /**
   * A listener is added only once, ignoring duplicates. It is still notified immediately, so a new
   * listener starts from the current state.
   */
  public final void addListener(ContactListener2 paramContactListener) {
    if (!this.listeners.contains(paramContactListener)) {
      this.listeners.addElement(paramContactListener);
    }
    paramContactListener.contactUpdated(this);
  }

  public final void removeListener(ContactListener2 paramContactListener) {
    this.listeners.removeElement(paramContactListener);
  }

  /**
   * Calls contactUpdated on each listener in registration order, on the caller's thread.
   */
  private void notifyListeners() {
    Enumeration localEnumeration = this.listeners.elements();
    while (localEnumeration.hasMoreElements()) {
      ContactListener2 contactListener;
      (contactListener = (ContactListener2) localEnumeration.nextElement()).contactUpdated(this);
    }
  }

  public final MessagingNetwork getProvider() {
    return this.provider;
  }

  public final String getUser() {
    return this.user;
  }

  public final String getQualifiedUser() {
    return this.provider.getLabel() + ": " + this.user;
  }

  public final void setUser(String paramString) {
    if (paramString == null) {
      throw new NullPointerException("user is null");
    }
    // Stores the name in lower case, so getUser returns lower case after this call. The key is
    // rebuilt before notifying, so listeners read the new key.
    this.user = paramString.toLowerCase();
    this.key = (getNickname() + this.user);
    notifyListeners();
  }

  public final String getPassword() {
    return this.password;
  }

  public final void setPassword(String paramString) {
    this.password = paramString;
  }

  public final int getStatus() {
    return this.status;
  }

  public final Enumeration getGroups() {
    return this.groups.elements();
  }

  public final String getStatusText() {
    return this.statusText;
  }

  public final void setStatusText(String paramString) {
    this.statusText = paramString;
  }

  public final boolean isEnabled() {
    return (this.status == 1) || (this.status == 2);
  }

  public final void setState(PresenceStatus paramPresenceStatus) {
    this.state = paramPresenceStatus;
  }

  public final PresenceStatus getState() {
    return this.state;
  }

  public final String toString() {
    return this.provider + "_" + this.user;
  }

  public final String getLastMessage() {
    return this.lastMessage;
  }

  public final void setLastMessage(String paramString) {
    this.lastMessage = paramString;
  }

  public final String getDisplayNameRaw() {
    return this.displayName;
  }

  public final void setDisplayName(String paramString) {
    this.displayName = paramString;
  }

  public final boolean isValid() {
    return this.valid;
  }

  public final void setValid(boolean paramBoolean) {
    this.valid = paramBoolean;
  }

  public final boolean isAutoConnect() {
    return this.autoConnect;
  }

  public final void setAutoConnect(boolean paramBoolean) {
    this.autoConnect = paramBoolean;
  }

  public final boolean isPresenceShown() {
    return this.presenceShown;
  }

  public final void markPresenceShown(boolean paramBoolean) {
    this.presenceShown = true;
  }

  public final String getKey() {
    return this.key;
  }

  public final boolean isConnecting() {
    return this.connecting;
  }

  public final void setConnecting(boolean paramBoolean) {
    this.connecting = paramBoolean;
  }

  public final void setNickname(String paramString) {
    this.nickname = paramString;
  }

  public final String getNickname() {
    return this.nickname != null ? this.nickname : this.provider.toString();
  }

  /**
   * Two accounts are equal when their networks are equal and their user names match ignoring case,
   * for example "Bob" and "bob" on the same network. All other fields are ignored.
   */
  public final boolean equals(Object s1) {
    if (s1 == null) {
      return false;
    }
    if (getClass() != s1.getClass()) {
      return false;
    }
    final Account session = (Account) s1;
    if (this.provider != session.provider && (this.provider == null || !this.provider.equals(session.provider))) {
      return false;
    }
    if (this.user != session.user && (this.user == null || !this.user.toLowerCase().equals(session.user.toLowerCase()))) {
      return false;
    }
    return true;
  }

  public final int hashCode() {
    int result = 3;
    result = (97 * result) + (this.provider != null ? this.provider.hashCode() : 0);
    // Lower-cases the user before hashing so the hash agrees with the case-insensitive equals.
    result = (97 * result) + (this.user != null ? this.user.toLowerCase().hashCode() : 0);
    return result;
  }
}
