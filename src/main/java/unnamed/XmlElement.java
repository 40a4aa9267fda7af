package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** An XML element. */
public final class XmlElement {
	// ==================================================================================
	//                            V A R S
	// ==================================================================================
	private String tagName;

	private Vector children;

	private StringBuffer text = null;

	private XmlElement parent;

	private Hashtable attributes; // of String keys,values

	// ==================================================================================
	//                            M E T H O D S
	// ==================================================================================
	public XmlElement() {
	}

	/** Constructs a named (XML tag name) and parented XML element. */
	public XmlElement(String aTagName, XmlElement aParent, Hashtable aAttributes) {
		parent = aParent;
		attributes = aAttributes;
		tagName = aTagName;
	}

	/** Adds a child element to this element or creates a new children collection and adds the child to the new collection. */
	public final void addChild(XmlElement aChild) {
		if (children == null)
			children = new Vector();
		children.addElement(aChild);
	}

	/** Appends the given string to the text character data which is enclosed in this element. */
	public final void appendText(String aText) {
		if (text == null)
			text = new StringBuffer();
		text.append(aText);
	}

	public final XmlElement getParent() {
		return parent;
	}

	/** Returns the text character data enclosed in this element */
	public final String getText() {
		String lReturn = "";
		if (text != null)
			lReturn = text.toString();
		return lReturn;
	}

	// correct doublequotes which has been encoded with the entity &quot;
	private static String decodeQuotes(String aAttribute) {
		if (aAttribute == null)
			return null;
		String lAttribute = aAttribute;
		final String lTag = "&quot;";
		int lIdx = 0;
		while ((lIdx = lAttribute.indexOf(lTag)) >= 0)
			lAttribute = lAttribute.substring(0, lIdx) + "\"" + ((lIdx < (lAttribute.length() - lTag.length())) ? lAttribute.substring(lIdx + lTag.length()) : "");
		return lAttribute;
	}

	/** Returns the value of a given attribute or null if attribute cannot be found.
	 * Decodes doublequotes which have been encoded to entity &quot;
	 */
	public final String getAttribute(String aAttributeName) {
		if (attributes == null)
			return null;
		return decodeQuotes((String) attributes.get(aAttributeName));
	}

	/** Returns the Hashtable of attributes. */
	public final Hashtable getAttributes() {
		return attributes;
	}

	/** Identical to getAttribute, except this method returns an empty
	 * String ("") if attribute is not found, and not null.
	 */
	public final String getAttributeOrEmpty(String aAttributeName) {
		if (attributes == null || attributes.get(aAttributeName) == null)
			return "";
		return decodeQuotes((String) attributes.get(aAttributeName));
	}

	public final boolean hasAttribute(String aAttributeName) {
		if (attributes == null || attributes.get(aAttributeName) == null)
			return false;
		else
			return true;
	}

	/** add an attribute to the attribute Hashtable. encodes doublequotes to &quot; entity.*/
	public final void setAttribute(String aName, String aValue) {
		if (aValue == null) {
			// null values are ignored.
			return;
		}

		// convert quotes
		String lValue = aValue;
		int lIdx = 0;
		while ((lIdx = lValue.indexOf('\"')) >= 0) {
			final String lTag = "&quot;";
			lValue = lValue.substring(0, lIdx) + lTag + ((lIdx < (lValue.length() - 1)) ? lValue.substring(lIdx + 1) : "");
		}

		if (attributes == null)
			attributes = new Hashtable();
		attributes.put(aName, lValue);
	}

	public final Vector getChildren() {
		return children;
	}

	/** Looks for direct children with the given tag name. */
	public final XmlElement findChild(String aTagName) {
		if (children != null) {
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				XmlElement lElement = null;
				if ((lElement = (XmlElement) e.nextElement()).tagName.equals(aTagName))
					return lElement;
			}
		}
		return null;
	}

	/** Simple XmlElement printer, without indention. */
	public final String toString() {
		// <XmlElement>Text: <Child>...</Child></XmlElement>
		StringBuffer lResult = new StringBuffer();

		// write open tag including attributes, like <tag width='' height=''>
		StringBuffer lBuffer = new StringBuffer("<");
		lBuffer.append(tagName);
		if (attributes != null) {
			appendAttributes(lBuffer);
		}
		lBuffer.append('>');
		lResult.append(lBuffer.toString()); // save the opening tag.

		// the char data
		if (text != null) {
			lResult.append(text);
		}

		// iterate recursively through the tree
		if (children != null) {
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				lResult.append(((XmlElement) e.nextElement()).toString());
			}
		}

		// write closing tag
		lBuffer = new StringBuffer("</");
		lBuffer.append(tagName);
		lBuffer.append('>');
		lResult.append(lBuffer.toString());

		return lResult.toString();
	}

	/** Appends attribute name-value strings in the format: attrib="value" to the given tag string */
	private void appendAttributes(StringBuffer aBuffer) {
		String lAttrib, lValue;
		for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
			lAttrib = (String) e.nextElement();
			lValue = (String) attributes.get(lAttrib);
			aBuffer.append(' ');
			aBuffer.append(lAttrib);
			aBuffer.append("=\"");
			aBuffer.append(lValue);
			aBuffer.append('\"');
		}
	}

	/** Name of the XML tag */
	public final String getTagName() {
		return tagName;
	}

}
