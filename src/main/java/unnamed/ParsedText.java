/*
 * A chat item whose text is parsed once, in the constructor, into MarkupParser's value array. It
 * is never selected, and its depth is read from the group it belongs to, so setGroup must be
 * called before getDepth.
 */
package unnamed;

import com.ralnerex.messenger.MarkupParser;

public final class ParsedText implements ChatItem {

    private NodeGroup owner;
    private final Object[] values;

    public ParsedText(String text) {
        MarkupParser parser = new MarkupParser(text);
        this.values = parser.toArray(true);
    }

    public final Object[] getValues() {
        return values;
    }

    public final void setObserver(ListCache cache) {
    }

    public final NodeGroup getGroup() {
        return owner;
    }

    public final void setGroup(NodeGroup group) {
        this.owner = group;
    }

    public final int getDepth() {
        return owner.getDepth();
    }

    public final boolean isSelected() {
        return false;
    }

}
