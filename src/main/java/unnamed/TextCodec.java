package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * Encodes and decodes characters according to different encoding formats.
 * </p>
 */
public final class TextCodec {

	private TextCodec() {
	}

	/**
	 * Decodes a URL string.
	 * 
	 * @param s
	 *            the URL string to be decoded.
	 * @return the decoded string.
	 */
	public static final String urlDecode(final String s) {
		StringBuffer buf = new StringBuffer();
		int multiplier = 0;

		// For UTF-8
		int bytesToDecode = -1;
		int unicode = 0;

		for (int i = 0, len = s.length(); i < len; i++) {
			char c = s.charAt(i);
			char nibble;
			int j;
			switch (c) {
				case '+':
					c = ' ';
					break;
				case '%':
					if (i + 2 >= len) {
						break; // no two hex digits follow: a plain '%'
					}
					i++;
					nibble = s.charAt(i);
					if (Character.isDigit(nibble)) {
						j = nibble - '0';
					} else {
						j = 10 + Character.toLowerCase(nibble) - 'a';
					}
					j = j & 0x0f;
					i++;
					nibble = s.charAt(i);
					if (Character.isDigit(nibble)) {
						multiplier = nibble - '0';
					} else {
						multiplier = 10 + Character.toLowerCase(nibble) - 'a';
					}
					// Hex
					multiplier = multiplier & 0x0f;
					c = (char) ((j << 4) | multiplier);
					break;
			}

			// UTF-8 multi byte handling
			if ((c & 0xc0) == 0x80) {
				// byte 2 and subsequent
				unicode = (unicode << 6) | (c & 0x3f);
				if (--bytesToDecode == 0) {
					buf.append((char) unicode);
				}
			} else if ((c & 0x80) == 0x00) {
				// byte 1 (U+0000~U+007F)
				buf.append(c);
			} else if ((c & 0xe0) == 0xc0) {
				// byte 1 (U+0080~U+07FF)
				unicode = c & 0x1f;
				bytesToDecode = 1;
			} else if ((c & 0xf0) == 0xe0) {
				// byte 1 (U+0800~U+FFFF)
				unicode = c & 0x0f;
				bytesToDecode = 2;
			} else if ((c & 0xf8) == 0xf0) {
				// byte 1 (U+10000~U+1FFFFF)
				unicode = c & 0x07;
				bytesToDecode = 3;
			} else if ((c & 0xfc) == 0xf8) {
				// byte 1 (U+200000~U+3FFFFFF)
				unicode = c & 0x03;
				bytesToDecode = 4;
			} else {
				// byte 1 (U+4000000~U+7FFFFFFF)
				unicode = c & 0x01;
				bytesToDecode = 5;
			}
		}
		return buf.toString();
	}

	/**
	 * Decodes the character entities for a string.
	 * 
	 * @param s
	 *            the entity encoded string.
	 * @return the text encoded string.
	 */
	public static final String decodeXmlEntities(final String s) {
		StringBuffer buf = new StringBuffer(s);
		int start = 0;
		int end = 0;
		int offset = 0;
		while ((start = s.indexOf('&', end)) != -1 && (end = s.indexOf(';', start)) != -1) {
			String entity = s.substring(start, end);
			if (entity.equals("&quot")) {
				buf.setCharAt(start - offset, '"');
			} else if (entity.equals("&amp")) {
				buf.setCharAt(start - offset, '&');
			} else if (entity.equals("&lt")) {
				buf.setCharAt(start - offset, '<');
			} else if (entity.equals("&gt")) {
				buf.setCharAt(start - offset, '>');
			} else if (entity.equals("&apos")) {
				buf.setCharAt(start - offset, '\'');
			} else { // not an entity: kept as it is
				end = start + 1;
				continue;
			}
			buf.delete(start + 1 - offset, end + 1 - offset);
			offset += end - start;
		}
		return buf.toString();
	}

	/**
	 * Encodes the special characters in a URL to be used in requests.
	 * 
	 * @param s
	 *            the URL to be encoded.
	 * @return the encoded URL.
	 */
	public static final String urlEncode(final String s) {
		StringBuffer buf = new StringBuffer();
		int c;
		for (int i = 0, len = s.length(); i < len; i++) {
			c = s.charAt(i);
			if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9')) {
				buf.append((char) c);
			} else if (c == ' ') {
				buf.append('+');
			} else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*' || c == '\'' || c == '(' || c == ')') {
				buf.append((char) c);
			} else if (c <= 0x007f) { // other ASCII
				appendPercentByte(buf, c);
			} else if (c <= 0x07FF) { // non ASCII <= 0x7FF
				appendPercentByte(buf, 0xC0 | ((c >> 6)));
				appendPercentByte(buf, 0x80 | (c & 0x3F));
			} else { // 0x7FF < ch <= 0xFFFF
				appendPercentByte(buf, 0xE0 | ((c >> 12)));
				appendPercentByte(buf, 0x80 | ((c >> 6) & 0x3F));
				appendPercentByte(buf, 0x80 | (c & 0x3F));
			}
		}
		return buf.toString();
	}

	/**
	 * Writes the specified byte in percent encoded format to the URL string
	 * buffer.
	 * 
	 * @param buf
	 *            the URL string buffer.
	 * @param num
	 *            the byte to be encoded.
	 */
	private static void appendPercentByte(final StringBuffer buf, final int num) {
		int hex;
		buf.append('%');
		hex = (num >> 4) & 0x0f;
		buf.append((char) (hex < 0x0a ? hex + '0' : hex + 'A' - 10));
		hex = num & 0x0f;
		buf.append((char) (hex < 0x0a ? hex + '0' : hex + 'A' - 10));
	}

	/**
	 * Flattens the elements of an XML related data structure to their text
	 * content.
	 * 
	 * @param root
	 *            the XML related data structure to be flattened.
	 * @return a linear list of values.
	 */
	public static Hashtable flattenXml(XmlElement root) {
		Hashtable result = new Hashtable();
		Vector children = root.getChildren();
		if (children != null) {
			Enumeration elems = children.elements();
			while (elems.hasMoreElements()) {
				XmlElement child = (XmlElement) elems.nextElement();
				String name = child.getTagName();
				Object value = null;
				Vector grandChildren = child.getChildren();
				if (grandChildren == null || grandChildren.isEmpty()) {
					value = child.getText();
				} else {
					value = flattenXml(child);
					Hashtable attrs = child.getAttributes();
					if (attrs != null) {
						Enumeration attrNames = attrs.keys();
						while (attrNames.hasMoreElements()) {
							String attrName = (String) attrNames.nextElement();
							String attrValue = (String) attrs.get(attrName);
							((Hashtable) value).put(attrName, attrValue);
						}
					}
				}
				Object prev = result.get(name);
				if (prev != null) {
					if (prev instanceof Vector) {
						((Vector) prev).addElement(value);
					} else {
						Vector list = new Vector(5);
						list.addElement(prev);
						list.addElement(value);
						result.put(name, list);
					}
				} else {
					result.put(name, value);
				}
			}
		}
		return result;
	}

}
