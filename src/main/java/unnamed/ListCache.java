/*
 * Caches wrapped label layouts for chat list items and builds those labels. getLines finds or
 * creates one ItemTextCache per item, resolving delegating items to their target so both share one
 * entry. It also registers this cache as observer on each cached item and on the parent group.
 * groupChanged then calls resetDirty on the matching entry. wrapLabel turns a contact or a group
 * into markup items wrapped to a width, and uses describeContact for contacts.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MarkupParser;
import com.ralnerex.messenger.MessagingNetwork;

import java.util.Hashtable;

public final class ListCache {

    /**
     * Maps each item stored by getLines, which is always the resolved target rather than a
     * delegating wrapper, to its ItemTextCache.
     */
    private Hashtable cache = new Hashtable();


    public ListCache(NodeGroup parent) {
        // Registering on the parent group lets it call groupChanged.
        parent.setObserver(this);
    }


    public final void clear() {
        this.cache.clear();
    }


    public final Object[] getLines(ChatItem node, int width, boolean indentChildren, int padding) {
        ChatItem target;
        // The item itself is looked up first. A delegating item then falls back to its target's
        // entry, and any new entry is stored under the target only.
        ItemTextCache entry = (ItemTextCache) this.cache.get(node);

        if (entry == null) {
            target = node;

            if (node instanceof DelegatingItem) {
                target = ((DelegatingItem) target).getTarget();
                entry = (ItemTextCache) this.cache.get(target);
            }

            if (entry == null) {
                entry = new ItemTextCache(target);
                target.setObserver(this);
                this.cache.put(target, entry);
            }
        }

        return entry.getItems(width, indentChildren, padding);
    }


    public static Object[] wrapLabel(ChatItem item, int width, boolean indent) {
        Object[] result;
        LayoutManager util = LayoutManager.getInstance();
        // depth is 1 for groups and 0 for anything else; it is passed as the text style for
        // measuring and wrapping.
        int depth = depthOf(item);

        if (item instanceof ChatEntry) {
            ChatEntry cd = (ChatEntry) item;
            String label = describeContact(cd, false);
            String[] lines = util.wrapText(label, width, cd.getAccount().getProvider(), depth);

            // A contact label that needs more than one line is wrapped as markup; a single line is
            // parsed as it is.
            if (lines.length > 1) {
                result = MarkupParser.wrapText(depth, util, width, label, cd.getAccount().getProvider());
            }

            else {
                result = (new MarkupParser(lines[0],
                                          cd.getAccount().getProvider()))
                                .
                        toArray(true);
            }
        }

        else if (item instanceof NodeGroup) {
            boolean hidePending = indent;
            NodeGroup group = (NodeGroup) item;
            String markup = "";
            // Recent chat lists never get the empty-group icon.
            boolean showIcon = !(group instanceof RecentChatList);
            
            // The empty icon is used when the group has no members or, with indent set, when every
            // member is counted as selected. Otherwise the open or closed icon is used.
            if (showIcon && ((group.size() - (hidePending
                                              ? group.getSelectedCount()
                                              : 0))
                             == 0)) {
                markup += "`itree.3/2` ";
            } else if (group.isOpen()) {
                markup += "`itree.3/1` ";
            } else {
                markup += "`itree.3/0` ";
            }
            
            markup += group.toString();

            // Level-2 groups show unselected members over total; for example, 10 members with 3
            // selected gives (7/10). Level-1 groups show only the size, and other levels show no
            // count.
            if (group.getLevel() == 2) {
                markup += " ("
                            + (group.size() - group.getSelectedCount())
                            + "/"
                            + group.size()
                            + ")";
            } else if (group.getLevel() == 1) {
                markup += " (" + group.size() + ")";
            }
            
            String label = markup;
            int maxWidth = width;

            if (util.getStringWidth(label,
                                    MessagingNetwork.unknownNetwork,
                                    depthOf(item))
                > maxWidth) {
                // A label that is too wide is split one character before the last '(' so the space
                // stays with the count.
                int bracketIndex = label.lastIndexOf('(');

                // Keep the trailing count on its own so only the name gets wrapped
                if (bracketIndex != -1) {
                    String firstPart = label.substring(0, bracketIndex - 1);
                    String secondPart = label.substring(bracketIndex - 1);
                    // Only the name part is wrapped, into the width left after the count; the
                    // count string is then appended as the last item.
                    Object[] items = MarkupParser.wrapText(depth,
                                                           util,
                                                           maxWidth
                                                            - util.getStringWidth(
                                                              secondPart,
                                                              MessagingNetwork.unknownNetwork,
                                                              depthOf(item)),
                                                           firstPart,
                                                           MessagingNetwork.unknownNetwork);
                    Object[] newArray = new Object[items.length + 1];

                    System.arraycopy(items, 0, newArray, 0, items.length);
                    newArray[items.length] = secondPart;
                    result = newArray;
                }

                else {
                    result = MarkupParser.wrapText(depth,
                                                   util,
                                                   maxWidth,
                                                   label,
                                                   MessagingNetwork.unknownNetwork);
                }
            }

            else {
                result = (new MarkupParser(label))
                            .
                            toArray(true);
            }
        }

        else {
            // Items that are neither contacts nor groups have no label.
            return null;
        }

        return result;
    }


    protected static String describeContact(ChatEntry cd, boolean full) {
        String text = "";

        // Blocked contacts get the blocked icon for their provider code; others get their presence
        // style key with the provider code. Starred contacts also get a star. full picks the
        // contact's name instead of the group's label for that contact.
        text += cd.isBlocked()
                ? ("`istatus_blocked_" + cd.getAccount().getProvider().getCode()
                   + "` ")
                : ("`i"
                   + cd.getPresence().getStyleKey()
                   + "_"
                   + cd.getAccount().getProvider().getCode()
                   + "` ");
        text += cd.isStarred() ? "`istar` " : "";
        text += full ? cd.getName() : cd.getGroup().labelFor(cd);

        return text;
    }


    public final void groupChanged(ChatItem node) {
        ChatItem target = node;

        // Changes to a delegating item go to its target's entry, matching how getLines stores
        // entries.
        if (node instanceof DelegatingItem) {
            target = ((DelegatingItem) target).getTarget();
        }

        ItemTextCache textCache = (ItemTextCache) this.cache.get(target);

        // Items that were never laid out through getLines have no entry and are ignored.
        if (textCache != null) {
            textCache.resetDirty();
        }
    }


    public static int depthOf(ChatItem node) {
        return (node instanceof NodeGroup) ? 1 : 0;
    }

}
