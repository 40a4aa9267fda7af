// Fetches the Facebook-connect pages (CookieHttpConnection, one request after another on its own
// thread), follows redirects until the return address fbconn:, and hands each page to the FormManager,
// which has the gateway transcode it into a form.
package unnamed;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FacebookConnector implements Runnable {

    private final FormManager manager;
    /**
     * Shared by enqueueRequest and run and touched only under this object's lock; requests are
     * taken from the front, so they are fetched in the order they were queued.
     */
    private final Vector pending = new Vector();
    /**
     * Null whenever no worker runs; it is set and cleared only under the lock, so a request queued
     * just as the worker finds the queue empty still gets a new thread.
     */
    private Thread worker;

    public FacebookConnector(FormManager manager) {
        this.manager = manager;
    }

    /**
     * Queues the address as a record with only its name set, so the fetch sends no fields.
     */
    public final void requestGraph(String url) {
        NamedRecord page = new NamedRecord();
        page.setName(url);
        enqueueRequest(page);
    }

    // a form: name = address, count 1 = POST (else GET), entries = fields
    public final synchronized void enqueueRequest(NamedRecord request) {
        pending.addElement(request);
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void run() {
        while (true) {
            NamedRecord request;
            synchronized (this) {
                // Clearing worker and returning happen in the same locked block as the empty
                // check, so enqueueRequest either sees the old worker, which then takes the new
                // request, or sees null and starts another.
                if (pending.isEmpty()) {
                    worker = null;
                    return;
                }
                request = (NamedRecord) pending.firstElement();
                pending.removeElementAt(0);
            }
            // Runs outside the lock, so more requests can be queued while a page is fetched.
            fetch(request);
        }
    }

    private void fetch(NamedRecord request) {
        String url = request.getName();
        boolean post = request.getCount() == 1;
        CookieHttpConnection conn = null;
        try {
            String body = encode(request.getEntries());
            if (!post && body.length() > 0) {
                url = url + (url.indexOf('?') == -1 ? "?" : "&") + body;
            }
            // Each pass sends one request. A 3xx answer with a location header starts another pass
            // on the resolved address, and any other answer ends the fetch with that page.
            while (!url.startsWith("fbconn:")) {
                conn = new CookieHttpConnection(url);
                conn.setRequestMethod(post ? "POST" : "GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (SymbianOS/9.2; U; Series60/3.1 NokiaE71-1/100.07.76; Profile/MIDP-2.0 Configuration/CLDC-1.1 ) AppleWebKit/413 (KHTML, like Gecko) Safari/413");
                conn.setRequestProperty("Connection", "keep-alive");
                if (post) {
                    byte[] data = body.getBytes("UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                    OutputStream out = conn.openOutputStream();
                    out.write(data);
                    out.flush();
                }
                String location = conn.getHeaderField("location");
                // A non-3xx status, or a 3xx without a location, ends the chain here; the page
                // record carries the address actually reached, not the one first asked for.
                if (conn.getResponseCode() / 100 != 3 || location == null) {
                    NamedRecord page = new NamedRecord();
                    page.setName(url);
                    manager.handleResponse(page, conn.getContent(), conn.getHeaderField("content-encoding"));
                    return;
                }
                // Closed before the next hop and set to null, so the finally block does not close
                // it again.
                conn.close();
                conn = null;
                url = resolve(url, location);
                // Redirects are followed with GET, and the body is not sent again.
                post = false;
            }
            // the return address: the connect flow is over
            manager.handleResponse(request, null, null);
        } catch (Exception e) {
            // Any failure along the chain, from encoding to reading the page, is reported against
            // the original request.
            manager.handleFailure(request, e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // a redirect target against the address it came from
    private static String resolve(String base, String location) {
        if (location.indexOf(':') != -1) {
            return location;
        } else if (location.startsWith("/")) {
            // The search for the first path slash starts just past "://", so the slashes of the
            // scheme are skipped.
            int slash = base.indexOf('/', base.indexOf("://") + 3);
            return (slash == -1 ? base : base.substring(0, slash)) + location;
        }
        return base.substring(0, base.lastIndexOf('/') + 1) + location;
    }

    // the fields as application/x-www-form-urlencoded
    private static String encode(Hashtable fields) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        // Hashtable keys come in no fixed order, so the order of the fields in the output is not
        // fixed either.
        for (Enumeration keys = fields.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncode(key)).append('=').append(urlEncode((String) fields.get(key)));
        }
        return sb.toString();
    }

    private static String urlEncode(String s) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = s.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            // Works on the UTF-8 bytes masked to 0..255, so a non-ASCII character becomes several
            // escapes: "é" gives "%C3%A9". Letters, digits and - _ . * are kept as they are, and a
            // space becomes "+".
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                // The high nibble comes first, then the low one: byte 0x2F gives "%2F".
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
