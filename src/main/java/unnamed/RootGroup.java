/*
 * Marks the top group of a contact tree; groups directly below it are not counted in NodeGroup.getDepth.
 */
package unnamed;

public class RootGroup extends NodeGroup {
}
