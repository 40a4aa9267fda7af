package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/** The XML parser as LayoutManager feeds it: attributes, nesting, the root closing. */
public class MarkupParserTest {

	private static XmlElement parse(String xml) throws Exception {
		return MarkupParser.parse(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
	}

	@Test
	public void buildsTheLayoutTree() throws Exception {
		XmlElement root = parse("<?xml version=\"1.0\"?><layout><panel id=\"ea_signin\" title=\"Sign in\">"
				+ "<editbox id=\"username\" title=\"%TXT_USERNAME%\"/><checkbox id=\"remember\"/></panel></layout><junk/>");
		assertEquals("layout", root.getTagName());
		assertEquals(1, root.getChildren().size());
		XmlElement panel = (XmlElement) root.getChildren().elementAt(0);
		assertEquals("Sign in", panel.getAttribute("title"));
		assertEquals(2, panel.getChildren().size());
		assertEquals("%TXT_USERNAME%", ((XmlElement) panel.getChildren().elementAt(0)).getAttribute("title"));
		assertEquals("checkbox", ((XmlElement) panel.getChildren().elementAt(1)).getTagName());
	}

	@Test
	public void urlCodingRoundTripsAsTheProtocolUsesIt() {
		String s = "a b;c=d&e%";
		String enc = TextCodec.urlEncode(s);
		assertTrue(enc.indexOf(';') < 0 && enc.indexOf(' ') < 0);
		assertEquals(s, TextCodec.urlDecode(enc));
	}
}
