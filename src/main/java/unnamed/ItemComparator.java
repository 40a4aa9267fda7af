/*
 * Comparison callback for sorting: negative, zero or positive as the first argument orders before,
 * equal to or after the second.
 */
package unnamed;

public interface ItemComparator {
  int compare(Object paramObject1, Object paramObject2);
}
