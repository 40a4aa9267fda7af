/*
 * Holds one message or post: its id, time, contact, account and a nested table of extra fields
 * read by dotted paths. getExtra walks paths such as "a.b[1].c" through nested Hashtables and
 * Vectors and returns the String at the end. The liked flag starts from the "liked" extra and can
 * be changed later under the object's lock. Equality and hashing cover id, date, account and
 * contact, not the extras or the liked flag.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Envelope {

  private final String id;
  private final long date;
  private final Account session;
  private final ChatEntry contact;
  private final Hashtable extras;
  private boolean liked;

  public Envelope(String id, long date, ChatEntry contact, Account s, Hashtable paramHashtable) {
    if ((s == null) || (paramHashtable == null)) {
      throw new IllegalArgumentException("session and extras cannot be null");
    }
    this.id = id;
    this.date = date;
    this.contact = contact;
    this.session = s;
    this.extras = paramHashtable;
    // Only the exact string "true" marks the message liked; a missing entry leaves it false.
    this.liked = "true".equals(getExtra("liked"));
  }

  public final String getExtra(String paramString) {
    if (paramString != null) {
      // The result is cast to String, so a path must end at a string or at nothing. A path that
      // stops at a table yields null.
      return (String) lookupPath(paramString, this.extras);
    }
    return null;
  }

  // Resolves a dotted path whose parts may carry an [index] into a Vector.
  private Object lookupPath(String paramString, Hashtable paramHashtable) {
    // The first segment runs up to the first dot, or is the whole path when there is none.
    String property = paramString.substring(0, paramString.indexOf(".") != -1 ? paramString.indexOf(".") : paramString.length());
    int index = 0;
    int i = property.indexOf("[");
    if (i != -1) {
      // An index such as "items[2]" selects the third list element, and the name before '[' is the
      // key. A list named without an index yields its first element.
      index = Integer.parseInt(property.substring(i + 1, property.indexOf("]")));
      property = property.substring(0, i);
    }
    Object value = paramHashtable.get(property);
    // Empty strings count as missing.
    if (((value instanceof String)) && ("".equals(value))) {
      return null;
    }
    if ((value instanceof Vector)) {
      Vector list = (Vector) value;
      if (index < list.size()) {
        value = list.elementAt(index);
      } else {
        value = null;
      }
    } else if (index > 0) {
      return null;
    }
    // A table is only a step: lookup recurses on the rest of the path. For example, "user.name"
    // reads "name" from the table stored under "user".
    if ((value instanceof Hashtable)) {
      paramHashtable = (Hashtable) value;
      int j;
      if ((j = paramString.indexOf(".")) != -1) {
        value = lookupPath(paramString.substring(j + 1), paramHashtable);
      } else {
        value = null;
      }
    }
    return value;
  }

  /**
   * Synchronized so a change made on one thread is seen by readers on another.
   */
  public final synchronized boolean isLiked() {
    return this.liked;
  }

  public final synchronized void setLiked(boolean liked) {
    this.liked = liked;
  }

  public final String getId() {
    return this.id;
  }

  public final long getDate() {
    return this.date;
  }

  public final ChatEntry getContact() {
    return this.contact;
  }

  public final Account getSession() {
    return this.session;
  }

  public final boolean equals(Object other) {
    if (other == null) {
      return false;
    }

    if (getClass() != other.getClass()) {
      return false;
    }

    final Envelope envelope = (Envelope) other;
    if ((this.id == envelope.id || (this.id != null && this.id.equals(envelope.id)))) {
      if (this.date == envelope.date) {
        if ((this.session == envelope.session || (this.session != null && this.session.equals(envelope.session)))) {
          if ((this.contact == envelope.contact || (this.contact != null && this.contact.equals(envelope.contact)))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public final int hashCode() {
    int result = 5;
    result = 23 * result + (this.id != null ? this.id.hashCode() : 0);
    result = 23 * result + (int) (this.date ^ (this.date >>> 32));
    result = 23 * result + (this.session != null ? this.session.hashCode() : 0);
    result = 23 * result + (this.contact != null ? this.contact.hashCode() : 0);
    return result;
  }
}
