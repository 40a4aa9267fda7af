/*
 * Builds an XmlElement tree from a character stream. Each pass reads the text before a '<' and
 * appends it to the open element, then reads tag tokens until one does not end in a space. The
 * first token is the tag name and the rest are attributes. An open tag pushes a new element whose
 * parent is the current one, and a close pops it and attaches it to that parent, or keeps it as
 * the result when it has no parent. An ErrorSignal at stream end or at the root's close ends the
 * loop, and any other exception is swallowed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Small XML parser. Reads the text up to each tag with
 * {@link #tagDelimiter} (a {@link LessThanMatcher}), then the tag's name
 * and attributes with {@link #attrDelimiter}, and builds an
 * {@link XmlElement} tree. Parsing stops when the root tag closes or the
 * stream ends.
 */
public final class MarkupParser {

	private Reader reader;
	private String rootName = null;
	private XmlElement last;
	private XmlElement current;
	/**
	 * Always this instance; all tree state is read and written through it.
	 */
	private MarkupParser root;
	private int charCount;
	private CharMatcher tagDelimiter;
	private final CharMatcher attrDelimiter;

	/** The tree is built on {@link #root}, which points to this instance. */
	private MarkupParser() {
		this.rootName = null;
		this.tagDelimiter = new LessThanMatcher();
		this.attrDelimiter = new CharFilter();
		this.root = this;
	}

	public static XmlElement parse(InputStreamReader reader) {
		MarkupParser parser = new MarkupParser();

		try {
			parser.reader = reader;

			try {
				while(true) {
					// Before the first tag current is null, so leading text is dropped.
					String textToken = parser.readToken(parser.tagDelimiter);
					MarkupParser root = parser.root;
					if(root.current != null) {
						root.current.appendText(textToken);
					}

					String tagName = null;
					Hashtable attributes = null;
					boolean isOpenTag = true;
					boolean isSelfClosing = false;

					while(true) {
						String attrToken = parser.readToken(parser.attrDelimiter);
						int startIdx = 0;
						int endIdx = attrToken.length();

						if (attrToken.startsWith("/") && tagName == null) { // a "/" after the name ends a self-closing tag
							isOpenTag = false;
							++startIdx;
						}

						if (attrToken.endsWith("/")) {
							isSelfClosing = true;
							--endIdx;
						}

						// Keeps the substring range valid for a bare "/": startIdx 1 and endIdx 0
						// become 1 and 1, giving an empty token.
						if (attrToken.startsWith("/") && attrToken.endsWith("/")) {
							endIdx = startIdx;
						}
						
						boolean hasTrailingSpace;
						// readToken keeps a matched delimiter other than '<' or '>', so a trailing
						// space shows the token ended on a space and more tokens follow.
						if (hasTrailingSpace = attrToken.endsWith(" ")) {
							--endIdx;
						}

						attrToken = attrToken.substring(startIdx, endIdx);
						parseAttribute:
						{
							if(tagName == null) {
								tagName = attrToken;
							} else {
								if(attributes == null) 
								{
									attributes = new Hashtable();
								}

								endIdx = attrToken.length();
								int delimIdx;
								// 61 is '='. A token without it is never stored; with no trailing
								// space it also ends the tag.
								if((delimIdx = attrToken.indexOf(61)) == -1) {
									if(!hasTrailingSpace) {
										break parseAttribute;
									}
								} else {
									String attrKey = attrToken.substring(0, delimIdx);
									delimIdx += 1;
									if (delimIdx >= attrToken.length()) {
										attributes.put(attrKey, "");
									} else {
										int valueStart = delimIdx;
										if ((attrToken.charAt(delimIdx)) == '\"' || (attrToken.charAt(delimIdx)) == '\'') 
										{
											valueStart = delimIdx + 1;
										}

										// Strips one quote on each side; e.g. token name="x" gives
										// valueStart 6 and valueEnd 7, so the value is "x". An
										// empty value follows "key=".
										int valueEnd = endIdx;
										if (endIdx > valueStart && ((attrToken.charAt(endIdx - 1)) == '\"' || (attrToken.charAt(endIdx - 1)) == '\'')) 
										{
											valueEnd = endIdx - 1;
										}

										attributes.put(attrKey, attrToken.substring(valueStart, valueEnd));
									}
								}
							}

							// A trailing space means more attributes follow
							if(hasTrailingSpace) {
								continue;
							}
						}
						break;
					}
					
					// Tags starting with "?", such as <?xml ...?>, change nothing.
					if(!tagName.startsWith("?")) {
						if(isOpenTag) {
							if(parser.rootName == null) 
							{
								parser.rootName = tagName;
							}

							MarkupParser root1 = parser.root;
							root1.current = new XmlElement(tagName, root1.current, attributes);
						}

						if(isSelfClosing || !isOpenTag) {
							MarkupParser rootParser;
							if((rootParser = parser.root).current != null) {
								XmlElement parent;
								if((parent = rootParser.current.getParent()) == null) 
								{
									rootParser.last = rootParser.current;
								} else 
								{
									parent.addChild(rootParser.current);
								}

								rootParser.current = parent;
							}
														
							// Any element that closes with the first open tag's name ends the
							// parse.
							if(parser.rootName != null && tagName.equals(parser.rootName)) {
								throw new ErrorSignal();
							}
						}
					}
				}
			} catch(ErrorSignal stop) {
			}
		} catch(Exception e) {
		}

		// The last element completed with no parent, or null if none completed.
		return parser.last;
	}

	/**
	 * Appends characters until the matcher accepts one or the stream ends, decoding "&lt;" to '<';
	 * e.g. "a &lt; b" yields "a < b". Other entities stay as written, and end of stream on the
	 * first read throws ErrorSignal.
	 */
	private String readToken(CharMatcher matcher) throws IOException, ErrorSignal {
		StringBuffer buffer = new StringBuffer();
		String entity = "&lt;";
		int matched = 0;
		int ch;
		if((ch = reader.read()) == -1) {
			throw new ErrorSignal();
		} else {
			while(true) {
				++charCount;
				if(ch != -1 && !matcher.matches(ch)) {
					buffer.append((char)ch);
					// Turn "&lt;" into '<'
					if(entity.charAt(matched) == (char)ch) {
						++matched;
						if(matched == entity.length()) {
							buffer.delete(buffer.length() - entity.length(), buffer.length());
							buffer.append('<');
							matched = 0;
						}
					} else {
						matched = 0;
					}

					ch = reader.read();
					continue;
				}

				// 60 and 62 are '<' and '>'; they end the token but are not kept.
				if(ch != 60) {
					if(ch != 62 && ch != -1) {
						buffer.append((char)ch);
					}
				}

				return buffer.toString();
			}
		}
	}
}
