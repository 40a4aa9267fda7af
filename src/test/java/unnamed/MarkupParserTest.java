/*
 * Covers the parsing and I/O helpers: MarkupParser builds an XmlElement tree, TextCodec and Base64
 * handle the protocol's encodings, ConnectionGuard closes idle connections, and
 * CookieHttpConnection sends requests and keeps cookies. The guard test passes in a dynamic proxy
 * that only records close. The cookie test runs a raw socket server that records each request head
 * it receives.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.junit.Test;

/** The XML parser as LayoutManager feeds it: attributes, nesting, the root closing; the codecs, the HTTP guard and client. */
public class MarkupParserTest {

	/**
	 * Feeds the string through a UTF-8 reader, which is the input MarkupParser takes.
	 */
	private static XmlElement parse(String xml) throws Exception {
		return MarkupParser.parse(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
	}

	@Test
	public void buildsTheLayoutTree() throws Exception {
		// Whatever follows the closing root tag must be ignored, leaving layout as the root with
		// one child.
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
		// The encoded form must hold no semicolon, which is the protocol's pair separator, and no
		// space.
		assertTrue(enc.indexOf(';') < 0 && enc.indexOf(' ') < 0);
		assertEquals(s, TextCodec.urlDecode(enc));
	}

	@Test
	public void aSpaceBeforeTheSelfClosingSlashStillMakesTheElement() throws Exception {
		XmlElement root = parse("<layout><panel id=\"a\" /><panel id=\"b\"/></layout>");
		assertEquals("layout", root.getTagName());
		assertEquals(2, root.getChildren().size());
		assertEquals("a", ((XmlElement) root.getChildren().elementAt(0)).getAttribute("id"));
		// A fresh element has no attributes, so reading a missing one gives null.
		assertNull(new XmlElement().getAttribute("id"));
	}

	@Test
	public void emptyBase64AndBareAmpersandsDecode() {
		assertEquals(0, Base64.decode(new byte[0]).length);
		// A bare ampersand stays as text while an escaped entity is decoded.
		assertEquals("Tom & Jerry; <3", TextCodec.decodeXmlEntities("Tom & Jerry; &lt;3"));
	}

	@Test
	public void aTimedOutConnectionIsClosed() throws Exception {
		final boolean[] closed = {false};
		HttpConnection conn = (HttpConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpConnection.class},
				(p, m, a) -> closed[0] |= m.getName().equals("close"));
		ConnectionGuard guard = ConnectionGuard.getInstance();
		guard.register(this, conn);
		Field last = ConnectionGuard.class.getDeclaredField("lastTime");
		last.setAccessible(true);
		// Moving lastTime back by 30000 makes the registered connection look idle long enough for
		// checkTimeout to close it.
		last.setInt(guard, last.getInt(guard) - 30000);
		guard.checkTimeout();
		// The close may happen on another thread, so the test polls up to 40 times at 50 ms, about
		// two seconds in all.
		for (int i = 0; i < 40 && !closed[0]; i++) {
			Thread.sleep(50);
		}
		assertTrue(closed[0]);
	}

	@Test
	public void cookiesGoBackAsSetToTheirOwnHostAndTheRequestLineHasNoStrayQuestionMark() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		final Vector heads = new Vector();
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					StringBuffer head = new StringBuffer();
					for (String l; (l = in.readLine()) != null && l.length() > 0;) {
						head.append(l).append('\n');
					}
					heads.addElement(head.toString());
					// Every reply sets SID=abc and has a two-byte body, so getContent returns ok
					// each time.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nSet-Cookie: SID=abc; path=/\r\nContent-Length: 2\r\n\r\nok".getBytes());
					s.close();
				}
			} catch (Exception e) {
			}
		}).start();
		String[] urls = {"http://localhost:", "http://localhost:", "http://127.0.0.1:"};
		String[] paths = {"", "/p", "/p?q=1"};
		for (int i = 0; i < urls.length; i++) {
			CookieHttpConnection c = new CookieHttpConnection(urls[i] + server.getLocalPort() + paths[i]);
			c.setRequestMethod("GET");
			assertEquals("ok", new String(c.getContent()));
			c.close();
		}
		server.close();
		// An empty path must be sent as a slash, and a path with no query must get no trailing
		// question mark.
		assertTrue(heads.elementAt(0).toString().startsWith("GET / HTTP/1.1\n"));
		assertTrue(heads.elementAt(1).toString().startsWith("GET /p HTTP/1.1\n"));
		assertTrue(heads.elementAt(1).toString().indexOf("cookie: SID=abc\n") >= 0);
		assertTrue(heads.elementAt(2).toString().startsWith("GET /p?q=1 HTTP/1.1\n"));
		assertTrue(heads.elementAt(2).toString().indexOf("SID") < 0);
	}
}
