/*
 * Runs the messenger app against the harness's gateway to check how it signs in, parses pushed
 * event lines and zlib batches, reacts to check answers, cancels uploads and reads a proxy answer
 * in HTTP mode. The tests run in name order because they share state: test a creates and signs in
 * the master user quinn, and the later tests push raw lines into that user's gateway session queue
 * or call the app's connection directly. Private fields of the gateway, the connection and the
 * camera panel are reached by reflection, so renaming any of them breaks these tests.
 */
package unnamed;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.Peer;

/** The rules of PROTOCOL §1.4/1.5 and the handleResponse branches, through the app's socket and the gateway. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProtocolRulesTest {
	/**
	 * The session of the given user on the MSN network, or whatever findSession gives when there
	 * is none; test e checks for null before using it.
	 */
	private static Account account(String user) {
		return ctl().findSession(user, MessagingNetwork.findByText("MSN"));
	}

	/**
	 * Reads a declared field of the object's own class by reflection; fields inherited from a
	 * superclass are not found.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Raw lines to the app's socket, as the gateway writes its queued events. */
	private static void push(String lines) throws Exception {
		// The gateway keys masters by lower-cased name, so "quinn" finds the master created in
		// test a; its session is null until that user has signed in.
		Object session = get(((Hashtable) get(gateway, "masters")).get("quinn"), "session");
		Vector queue = (Vector) get(session, "queue");
		// Notifying under the queue's lock wakes a gateway thread blocked in the session's take,
		// so the lines go out without waiting for the take timeout.
		synchronized (queue) {
			queue.addElement(lines);
			queue.notifyAll();
		}
	}

	/**
	 * Contacts arrive through pushed events handled asynchronously, so this waits until the
	 * contact exists under the me@x account before returning it.
	 */
	private static ChatEntry contact(final String id) throws Exception {
		waitFor("contact " + id, new Condition() {
			public boolean holds() {
				return ctl().getMessageList().findContact(id, account("me@x")) != null;
			}
		});
		return ctl().getMessageList().findContact(id, account("me@x"));
	}

	@Test
	public void a_failedLoginRetriesOnceWithTheFirstLetterLowerCased() throws Exception {
		toWelcome("English");
		// The master account is created with the password secret9, which has a lower-case first
		// letter.
		new Peer().send("e_action", "ea_create", "e_user", "quinn", "e_password", "secret9", "e_network", "MASTER");
		screen().switchPanel(10, true);
		((TextInputField) field(10, "username")).setText("quinn");
		((TextInputField) field(10, "password")).setText("Wrong9");
		// Wrong9 fails, and so would its lower-cased retry wrong9, so the app must show the server
		// message and stay on panel 10 offline.
		code(65);
		answer("servermessage", 6);
		waitForPanel(10);
		assertFalse(ctl().isOnline());
		((TextInputField) field(10, "password")).setText("Secret9");
		code(65);
		waitFor("the sign-in", new Condition() {
			public boolean holds() {
				return ctl().isOnline();
			}
		});
		// The stored password is the lower-cased one that worked, not the one typed into the
		// field.
		assertEquals("secret9", ctl().getCurrentUser().getPassword());
		screen().getPopups().dismiss(true);
	}

	@Test
	public void b_eventLinesNeedFourColonsLoseTheLastCharAndDecodeOnlyParams() throws Exception {
		// Adds the account me@x with hash hx and status 2; the contact lines below are addressed
		// to that hash.
		push("1:1:MASTER::user=me%40x;service=MSN;signin=false;\n2:2:MSN:hx:user=me%40x;status=2;");
		// c1 has a fifth colon inside its name, c2 gives its hash as h%78, and c4's line ends
		// without a semicolon.
		push("5:7:MSN:hx:id=c1;name=a:b;\n5:8:MSN:h%78:id=c2;\n5:9:MSN:hx:id=c3;name=B%C3%A9+x%3B%60y;\n"
				+ "5:10:MSN:hx:id=c4;name=Bob\n5:12345:MSN:hx:id=end;");
		// end is the last line pushed, so once it appears the earlier lines have been handled and
		// the null checks below are meaningful.
		contact("end");
		Account acc = account("me@x");
		assertNull("a line with five colons is dropped", ctl().getMessageList().findContact("c1", acc));
		// h%78 is compared undecoded, so it does not match the account's hash hx and the line is
		// dropped.
		assertNull("f3 is not url-decoded", ctl().getMessageList().findContact("c2", acc));
		assertEquals("B\u00e9 x;'y", contact("c3").getName());
		// With the last character dropped, name=Bob is read as Bo.
		assertEquals("Bo", contact("c4").getName());
		// The second field of the last event handled, 12345, becomes the chat screen's server
		// time.
		assertEquals("12345", ctl().getChatScreen().getServerTime());
	}

	@Test
	public void c_batchIsBase64OfZlibWithOneEventPerLine() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib format by default, the same format the gateway's
		// batch method uses.
		DeflaterOutputStream z = new DeflaterOutputStream(bytes);
		z.write("5:20:MSN:hx:id=d1;name=Caf%C3%A9;\n5:21:MSN:hx:id=d2;name=Zo%C3%AB;".getBytes("UTF-8"));
		z.close();
		// The Base64 text is URL-encoded because it can hold + and /; the line has an empty fourth
		// field.
		push("36:22:MASTER::content=" + URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()), "UTF-8") + ";");
		assertEquals("Zo\u00eb", contact("d2").getName());
		assertEquals("Caf\u00e9", contact("d1").getName());
	}

	@Test
	public void d_availabilityAnswerMarksTheSignupName() throws Exception {
		final TextInputField name = (TextInputField) field(9, "username");
		// quinn exists since test a, so the signup name field is expected to go to position 1, and
		// a free name to position 2.
		ctl().getChatScreen().requestAvailability("quinn");
		waitFor("taken name marked", new Condition() {
			public boolean holds() {
				return name.getPosition() == 1;
			}
		});
		ctl().getChatScreen().requestAvailability("freename");
		waitFor("free name marked", new Condition() {
			public boolean holds() {
				return name.getPosition() == 2;
			}
		});
	}

	@Test
	public void e_sizeMismatchOfACancelledUploadCancelsTheSend() throws Exception {
		Account net = new Account(MessagingNetwork.findByText("MSN"), "q@msn");
		net.setPassword("pw");
		final MessengerConnection conn = ctl().getChatScreen();
		conn.sendAddLogin(net, ctl().getCurrentUser());
		waitFor("the network account online", new Condition() {
			public boolean holds() {
				Account a = account("q@msn");
				return a != null && a.getStatus() == 2;
			}
		});
		final VideoCapturePanel camera = (VideoCapturePanel) screen().getPanel(20).getRoot();
		Field snap = VideoCapturePanel.class.getDeclaredField("snapshotBytes");
		snap.setAccessible(true);
		// A non-null snapshot is planted so the test can see it dropped after the cancel.
		snap.set(camera, new byte[] {1, 2, 3});
		// With the connection paused, the send stays pending while the cancel is requested;
		// assertTrue requires the cancel to be accepted.
		conn.setPaused(true);
		conn.sendFile(new ObjectHolder(new byte[3000]), new ChatEntry(account("q@msn"), "bob@msn"),
				new ProgressBar("img_upload_pb", ctl().getEventHandler()));
		assertTrue(conn.requestCancelUpload());
		conn.setPaused(false);
		waitFor("the captured picture dropped", new Condition() {
			public boolean holds() {
				return camera.getSnapshotBytes() == null;
			}
		});
		// The cancelled send must not surface as a sending error.
		assertFalse("sendingerror".equals(screen().getPopups().getActiveId()));
	}

	@Test
	public void f_checkStatusOneWarnsAndTwoClosesTheConnection() throws Exception {
		MessengerConnection spare = new MessengerConnection(2, ctl().getCommandHandler());
		// The spare connection is stopped and its threads awaited, so only the lines fed through
		// check reach it.
		spare.stop(true);
		while (!spare.isFinished()) {
			Thread.sleep(50);
		}
		screen().getPopups().dismiss(true);
		// A status of 1 must raise the server message while the app's connection stays in place.
		check(spare, "#e_result=OK;e_status=1;e_error=Please+update;\n");
		assertEquals("servermessage", screen().getPopups().getActiveId());
		assertTrue(ctl().getChatScreen() != null);
		screen().getPopups().dismiss(true);
		check(spare, "#e_result=OK;e_status=2;e_error=Service+closed;\n");
		assertEquals("servermessage", screen().getPopups().getActiveId());
		// A status of 2 must also raise the server message and return to panel 10, the sign-in
		// panel used in test a.
		waitForPanel(10);
	}

	@Test
	public void g_aProxyAnswerInHttpModeIsReadFromTheHttpResponse() throws Exception {
		MessengerConnection http = new MessengerConnection(1, ctl().getCommandHandler());
		http.stop(true);
		Field reader = MessengerConnection.class.getDeclaredField("httpReader");
		reader.setAccessible(true);
		// Replaces the HTTP reader with one over exactly three bytes, the content-length given in
		// the answer below.
		reader.set(http, new LineReader(new ByteArrayInputStream(new byte[] {1, 2, 3}), http, null));
		((RingDeque) get(http, "sentQueue")).addLast(request(new String[] {"e_action", "proxy", "e_url", "http://x/p.png"}));
		Hashtable answer = new Hashtable();
		answer.put("e_result", "OK");
		answer.put("content-length", "3");
		// The test has no assertion: it passes when handleResponse returns without throwing,
		// having read the binary answer from the HTTP reader.
		http.handleResponse(answer);
	}

	// a check request awaiting its answer, and the answer line read as the socket reader reads it
	private static void check(MessengerConnection conn, String answer) throws Exception {
		RingDeque sent = (RingDeque) get(conn, "sentQueue");
		// Clearing the sent queue leaves the check request as the only one awaiting an answer, so
		// the line read below is matched to it.
		sent.clear();
		sent.addLast(request(new String[] {"e_action", "check"}));
		// The answer line starts with # as the gateway's socket answers do, and the reader passes
		// it to the connection.
		new LineReader(new ByteArrayInputStream(answer.getBytes("UTF-8")), conn, null).start(false);
	}
}
