/*
 * Checks the first start: the soft keys are calibrated to -6 and -7 and two language files are
 * listed. A second test points LanguageDownloader at a local HTTP server whose replies have no
 * Content-Length. One path serves a chunked language list and another serves an empty body, which
 * tests both the list parse and a failed fetch.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.ProgressBar;

/** Job 1: first start, soft-key calibration, connection test with the language list. */
public class StartTest {
	@Test
	public void firstRunCalibratesSoftKeysAndListsTheLanguages() throws Exception {
		toWelcome("English");
		assertEquals(-6, ctl().getSettings().getLeftKey());
		assertEquals(-7, ctl().getSettings().getRightKey());
		assertEquals(2, ctl().getLanguageDownloader().getFileNames().size());
	}

	@Test
	public void languagesServedWithoutAContentLengthLoadOrFail() throws Exception {
		start();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", x -> {
			byte[] body = x.getRequestURI().getPath().startsWith("/chunked/") ? "**start**\nEnglish = en_GB\n".getBytes("UTF-8") : new byte[0];
			// In the JDK server a length of 0 sends the body chunked and -1 sends no body, so
			// neither reply carries a Content-Length.
			x.sendResponseHeaders(200, body.length > 0 ? 0 : -1);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// The base URL is a static field, so it is saved here and put back in finally, keeping
		// later tests on the usual server.
		Field base = LanguageDownloader.class.getDeclaredField("languageBaseUrl");
		base.setAccessible(true);
		Object url = base.get(null);
		try {
			LanguageDownloader d = new LanguageDownloader();
			ProgressBar bar = new ProgressBar("p", null);
			base.set(null, "http://localhost:" + server.getAddress().getPort() + "/chunked/");
			d.parseMatrix(bar);
			assertEquals("en_GB.txt", d.getFileNames().firstElement());
			Field progress = ProgressBar.class.getDeclaredField("progress");
			progress.setAccessible(true);
			assertTrue(progress.getInt(bar) >= 0);
			base.set(null, "http://localhost:" + server.getAddress().getPort() + "/empty/");
			Vector codes = new Vector();
			d.fetchLanguage(e -> codes.addElement(e.getCode()), "en_GB.txt", bar);
			// Fetching from the empty reply must produce exactly one callback, with code 22.
			assertEquals("[22]", codes.toString());
		} finally {
			base.set(null, url);
			server.stop(0);
		}
	}
}
