/*
 * Callback contract with a command handler taking a number and a name, and a dismiss method.
 */
package unnamed;

public interface Prompt {
	boolean onCommand(int i, String name);

	void dismiss();
}
