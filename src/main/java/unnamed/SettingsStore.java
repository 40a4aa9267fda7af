/*
 * Holds named settings as a tree of Hashtables whose leaves are strings, stored as XML in a record
 * store under the given name. The constructor loads the tree at once. Getters read through lookup,
 * which follows dot-separated keys into nested tables. Setters write only top-level keys and
 * change nothing on disk until save writes the whole tree back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SettingsStore {
    public SettingsStore(String id) {
        this.values = new Hashtable();
        this.name = id;
        load();
    }

    /**
     * Returns defaultValue for a null key, a missing entry, a table, or text that is not an int.
     * For example, a stored "12" gives 12 and a stored "abc" gives the default.
     */
    public final int getInt(String key, int defaultValue) {
        Object element = key == null ? null : lookup(key, this.values);

        int value = defaultValue;
        if(element != null && !(element instanceof Hashtable)) {
            try {
                value = Integer.parseInt(String.valueOf(element));
            }
            catch(NumberFormatException e) {
            }
        }

        return value;
    }

    public final void setInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public final String getString(String key) {
        Object element = lookup(key, this.values);
        return element instanceof String ? (String)element : null;
    }

    public final void setString(String key, String value) {
        put(key, value);
    }

    public final void setTable(String key, Hashtable table) {
        put(key, table);
    }

    /**
     * Unlike the other getters it reads only the top level, so a dotted key finds nothing.
     */
    public final Hashtable getTable(String key) {
        Object element;
        if((element = this.values.get(key)) instanceof Hashtable) {
            return (Hashtable)element;
        }
        return null;
    }

    /**
     * Dots are rejected because lookup treats them as separators; nested values can be written
     * only by storing a whole table with setTable.
     */
    private void put(String key, Object value) {
        if(key == null || key.indexOf('.') != -1) {
            throw new IllegalArgumentException("The key cannot be null or contain dots.");
        }

        this.values.put(key, value);
    }

    // walks nested tables along the dot-separated parts of the key
    private Object lookup(String key, Hashtable values) {
        // A key with no dot that names a table continues with the whole key, so "a" returns that
        // table's own "a" entry. A dotted key whose first part names a string returns that string.
        String tmp = key.substring(0, key.indexOf(".") != -1 ? key.indexOf(".") : key.length());

        Object val = values.get(tmp);
        if(val instanceof Hashtable) {
            return lookup(key.substring(key.indexOf(".") + 1), (Hashtable)val);
        }
        return val;
    }

    /**
     * Starts from an empty tree, which stays empty when the record store returns no data.
     */
    private synchronized void load() {
        this.values.clear();
        byte[] data;
        if((data = RecordStores.load(this.name)) != null) {
            XmlElement xml = MarkupParser.parse(new InputStreamReader(new ByteArrayInputStream(data)));
            readInto(xml, this.values);
        }

    }

    private void readInto(XmlElement xml, Hashtable values) {
        Vector children;
        if((children = xml.getChildren()) != null) {
            XmlElement el = null;
            for(int i = 0; i < children.size(); ++i) {
                Object value;
                Vector grandChildren;
                // An element with children becomes a nested table and any other element becomes
                // its value attribute, so each leaf reads back as a String. A later tag with the
                // same name overwrites an earlier one.
                if((grandChildren = (el = (XmlElement)children.elementAt(i)).getChildren()) != null && !grandChildren.isEmpty()) {
                    value = new Hashtable();
                    readInto(el, (Hashtable)value);
                }
                else {
                    value = el.getAttributeOrEmpty("value");
                }

                values.put(el.getTagName(), value);
            }

        }

    }

    public final synchronized void save() {
        XmlElement xml = new XmlElement("settings" + this.name, null, null);
        xml.setAttribute("id", this.name);
        writeTo(this.values, xml);
        RecordStores.save(this.name, xml.toString().getBytes());
    }

    /**
     * Each key becomes an element. An empty nested table is written with no children and no value
     * attribute, so load reads it back as a leaf, not a table.
     */
    private void writeTo(Hashtable values, XmlElement xml) {
        String key = null;
        Object value = null;
        XmlElement el = null;

        for(Enumeration enumeration = values.keys(); enumeration.hasMoreElements();
            xml.addChild(el)) {
            value = values.get(key = (String)enumeration.nextElement());
            el = new XmlElement(key, null, null);
            if(value instanceof Hashtable) {
                writeTo((Hashtable)value, el);
            }
            else {
                el.setAttribute("value", String.valueOf(value));
            }
        }

    }

    private final Hashtable values;
    private final String name;
}
