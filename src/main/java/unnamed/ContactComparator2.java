/*
 * Orders chat entries by name, then by id, both ignoring case, and finally by their account key.
 */
package unnamed;

public final class ContactComparator2 implements ItemComparator {

  public final int compare(Object paramObject1, Object paramObject2) {
    ChatEntry localci1 = (ChatEntry) paramObject1;
    ChatEntry localci2 = (ChatEntry) paramObject2;
    int i;
    if ((i = localci1.getName().toLowerCase().compareTo(localci2.getName().toLowerCase())) != 0) {
      return i;
    }
    if ((i = localci1.getId().toLowerCase().compareTo(localci2.getId().toLowerCase())) != 0) {
      return i;
    }
    // The account key separates entries with the same name and id on different accounts. This last
    // comparison is case-sensitive.
    return localci1.getAccount().getKey().compareTo(localci2.getAccount().getKey());
  }
}
