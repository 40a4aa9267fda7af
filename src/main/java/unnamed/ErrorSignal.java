/*
 * Checked exception type that adds no members to Exception.
 */
package unnamed;

public final class ErrorSignal extends Exception {

}
