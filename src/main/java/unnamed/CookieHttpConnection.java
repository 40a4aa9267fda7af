/*
 * Implements the MIDP HttpConnection interface by writing HTTP/1.1 requests by hand over a raw
 * socket or ssl connection opened through Connector. The constructor splits the URL into host,
 * port, file and query. Nothing is sent until the first call that needs the server
 * (getResponseCode, getHeaderField, getResponseHeaders, openInputStream, openOutputStream or
 * getContent) runs connect. connect sends the request line and headers and, for GET, reads the
 * status line and headers. Cookies live in a static table keyed by host that all instances share:
 * Set-Cookie headers fill it, and later requests to the same host send its entries back in a
 * cookie header. The body is read either as a plain stream bounded by content-length or, for
 * chunked transfer encoding, buffered whole into memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/** HttpConnection implementation using socket connections */
public final class CookieHttpConnection implements HttpConnection {

    private String requestMethod;
    private Hashtable requestProperties;
    /**
     * Maps each lower-cased header name to a Vector of its distinct values, in the order they
     * arrived.
     */
    private final Hashtable responseHeaders;

    /**
     * Stays 0 until readResponseHeaders parses a status line.
     */
    private int responseCode;

    private String protocol;
    private int port;
    private String host;
    private String query;
    private String url;
    private String file;
    private StreamConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * -1 until headers are read, then the content-length value or 0; readChunkedBody adds each
     * chunk size on top.
     */
    private long contentLength;
    /**
     * Static, so it is shared by every connection and thread; cookiesOf is synchronized so that
     * two callers cannot each create a table for the same host.
     */
    private static final Hashtable cookies = new Hashtable(); // of host, each a Hashtable of name, value
    private static String UTF8;

    static {
        // Charset name used to encode the request line and headers.
        final String[] encodings = new String[] {"UTF-8", "utf-8", "UTF8", "utf8"};
        // first supported spelling of UTF-8, the first one if none is supported
        int i = 0;
        // getBytes throws UnsupportedEncodingException for a name the platform lacks, so the loop
        // stops at the first spelling it accepts.
        for (int n = 0; n < encodings.length; n++) {
            try {
                "test".getBytes(encodings[n]);
                i = n;
                break;
            } catch (UnsupportedEncodingException e) { }
        }
        UTF8 = encodings[i];
    }
    
    public CookieHttpConnection(final String url) {
        this.url = url;
        int slash, colon;
        int index = 0;

        index = url.indexOf("://");
        if (index > 0) {
            String scheme = url.substring(0, index);
            protocol = "https".equals(scheme) ? "https" : "http";
        }

        int start = index + 3;

        slash = url.indexOf('/', start);
        if (slash < 0) {
            slash = url.length();
        }
        colon = url.indexOf(':', start);
        if (colon > 0 && slash > colon) {
            host = url.substring(start, colon);
            port = Integer.parseInt(url.substring(colon + 1, slash));
        } else {
            host = url.substring(start, slash);
            port = "https".equals(protocol) ? 443 : 80;
        }

        if (slash < url.length()) {
            index = slash;
            slash = url.indexOf('?', index);
            if (slash < 0) {
                slash = url.length();
            }
            file = url.substring(index, slash);

            if (slash < url.length()) {
                query = url.substring(slash + 1);
            } else {
                query = "";
            }
        } else {
            file = "";
            query = "";
        }

        requestProperties = new Hashtable();
        responseHeaders = new Hashtable();
        // Host is stored with the other request properties, so writeRequestHeaders sends it along
        // with them.
        setRequestProperty("Host", host);
        contentLength = -1L;
    }

    /**
     * Set the method for the URL request; anything other than GET is sent as POST.
     */
    public final void setRequestMethod(String type) {
        this.requestMethod = type;
    }

    /**
     * Sets the general request property.
     */
    public final void setRequestProperty(String param, String value) {
        requestProperties.put(param, value);
    }

    /**
     * Returns the value of this HttpConnection's request property specified by key,
     * or null if no such property exists.
     */
    public final String getRequestProperty(String key) {
        return (String) requestProperties.get(key);
    }

    /**
     * Gets the HTTP response status code.
     */
    public final int getResponseCode() {
        // For a non-GET request connect does not read the headers, so the code stays 0 until
        // readHeadersOf has run.
        connect();
        return responseCode;
    }

    /**
     * Returns the content length of the response.
     */
    public final long getLength() {
        // Does not connect, so it returns -1 before the headers have been read.
        return contentLength;
    }
    
    public static void clearCookies() {
    	cookies.clear();
    }
    
    // the cookies that the given host has set: they are sent back to it alone
    private static synchronized Hashtable cookiesOf(final String host) {
        // An empty table is created and stored on first lookup, so callers can put into the
        // returned table directly.
        Hashtable hostCookies = (Hashtable) cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new Hashtable();
            cookies.put(host, hostCookies);
        }
        return hostCookies;
    }

    /**
     * Example: "sid=abc; Path=/" stores name "sid" with value "abc"; the name is trimmed, the
     * value is not.
     */
    private static void storeCookies(final Hashtable cookies, final Vector setCookies) {
    	if (setCookies != null) {
	    	// Runs backwards, so when several headers set the same name the earliest one is
	    	// applied last and wins.
	    	for (int i = setCookies.size() - 1; i >= 0; i--) {
	    		String setCookie = (String) setCookies.elementAt(i);
	            // first skip cookie attributes, we don't care for them
	            int semiColon = setCookie.indexOf(';');
	            if (semiColon >= 0) {
	            	setCookie = setCookie.substring(0, semiColon);
	            }
	            int equalSign = setCookie.indexOf('=');
	            // equalSign > 0 skips entries that have no '=' or have an empty name.
	            if (equalSign > 0) {
	                String cookieName = setCookie.substring(0, equalSign).trim();
	                String value = setCookie.substring(equalSign + 1);
	                // The value "deleted" removes the cookie instead of storing it.
	                if ("deleted".equals(value.trim())) {
	                	cookies.remove(cookieName);
	                } else {
	                	cookies.put(cookieName, value);
	                }
	            }
	    	}
    	}
    }
    
    public final InputStream openInputStream() {
        connect();
        String value = getHeaderField("Transfer-Encoding"); 
        // Chunked bodies are decoded into memory; otherwise the raw socket stream is returned,
        // positioned just after the headers, and the reader must itself stop at content-length.
        if (value != null && value.toLowerCase().indexOf("chunked") != -1) {
        	return (ByteArrayInputStream) readChunkedBody(false);
        } else {
            return inputStream;
        }
    }

    public final byte[] getContent() {
        connect();
        String value = getHeaderField("Transfer-Encoding"); 
        if (value != null && value.toLowerCase().indexOf("chunked") != -1) {
        	return (byte[]) readChunkedBody(true);
        } else {
            byte[] responseData = null;
            try {
            	// Without a content-length header it reads until the stream ends; otherwise
            	// contentLength is narrowed to int as the byte limit.
            	int length = getHeaderField("content-length") == null ? Integer.MAX_VALUE : (int) contentLength; // else up to the end of the stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                // Stops after length bytes or when read returns -1; a read of zero bytes just
                // loops again.
                for (int n = 0, read = 0; read < length && n != -1; ) {
                    n = inputStream.read(buffer, 0, Math.min(buffer.length, length - read));
                    if (n > 0) {
                        baos.write(buffer, 0, n);
                        read += n;
                    }
                }
                responseData = baos.toByteArray();
            } catch (IOException e) {
                throw sneakyThrow(e);
            } finally {
                // close stream in any case
                try {
                    // The input is closed after reading, so the body cannot be read a second time.
                    inputStream.close();
                } catch (IOException e) { }
            }

            return responseData;
        }
    }
    
    private Object readChunkedBody(final boolean readAsByteArray) {
    	byte[] data = null;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try {
    		byte[] buffer = new byte[512];
    		// Each chunk is a hex size line, optionally followed by ";extensions", then the data
    		// and a CRLF; for example "1a;k=v" means 26 bytes. The loop ends on size 0 or on an
    		// empty line, and readLine also returns an empty line at the end of the stream.
    		for (String chunkHeader; ! "".equals((chunkHeader = readLine())); ) {
    			String hexSize = chunkHeader.substring(0, chunkHeader.indexOf(';') != -1 ? chunkHeader.indexOf(';') : chunkHeader.length());
    			int length = 0;
    			if (hexSize != null) {
    				length = Integer.parseInt(hexSize, 16);
    			}
    			if (length <= 0) {
    				break;
    			}
    			for (int n = 0, read = 0; read < length && n != -1; ) {
                    n = inputStream.read(buffer, 0, Math.min(buffer.length, length - read));
                    if (n > 0) {
                        baos.write(buffer, 0, n);
                        read += n;
                    }
                }
    	        // With no content-length header the count starts at 0, so it ends as the body
    	        // size; chunks of 5 and 3 bytes give 8.
    	        contentLength += length;
    	        // Consumes the CRLF that follows the chunk data.
    	        readLine(); // read line separator
    		}
    		data = baos.toByteArray();
    	} catch (IOException e) {
    		throw sneakyThrow(e);
    	} finally {
    		try {
    			baos.close();
    		} catch (IOException e) { }
   			try {
    			inputStream.close();
    		} catch (IOException e) { }
    	}
    	// Returning Object lets openInputStream and getContent each cast the result to the form
    	// they need.
    	if (readAsByteArray) {
    		return data;
    	} else {
    		return new ByteArrayInputStream(data);
    	}
    }

    /**
     * For non-GET requests the body is written here, after the request headers that connect has
     * already sent.
     */
    public final OutputStream openOutputStream() {
        connect();
        return outputStream;
    }

    public final Hashtable getResponseHeaders() {
        connect();
        return responseHeaders;
    }

    public final String getHeaderField(String key) {
        connect();
        // response header names are stored in lower case
        Vector v = (Vector) responseHeaders.get(key.toLowerCase());
        if (v != null) {
            // For a repeated header only the first value is returned.
            return (String) v.elementAt(0);
        }
        return null;
    }

    /**
     * Returns the port number specified in the connection URL associated with this HttpConnection object.
     */
    public final int getPort() {
        return port;
    }

    /**
     * Get the request method of the url.
     */
    public final String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Returns the protocol associated with this HttpConnection object.
     */
    public final String getProtocol() {
        return protocol;
    }

    /**
     * Returns the host information specified in the connection URL associated with this HttpConnection object.
     */
    public final String getHost() {
        return host;
    }

    public final String getQuery() {
        return query;
    }

    public final String getURL() {
        return url;
    }

    /**
     * Returns the file information specified in the connection URL associated with this HttpConnection object.
     */
    public final String getFile() {
        return file;
    }

    /**
     * Opens the connection to the server and sends the request line and headers.
     */
    private void connect() {
        // The null check makes connect run once per instance; every later call is a no-op.
        if (connection == null) {
            try {
                // open socket connection
                if ("http".equals(protocol)) { 
                	connection = (StreamConnection) Connector.open("socket://" + host + ":" + port );
                } else {
                	connection = (StreamConnection) Connector.open("ssl://" + host + ":" + port );
                }
                ((SocketConnection) connection).setSocketOption(SocketConnection.KEEPALIVE, 1); // option 2: keep-alive
                inputStream = connection.openInputStream();
                // The output is wrapped in a FlushingOutputStream that is given this connection.
                outputStream = new FlushingOutputStream(this, connection.openOutputStream());

                // write request line
                String command = ("GET".equals(this.requestMethod) ? "GET" : "POST") + ' ' + (file.length() == 0 ? "/" : file) + (query.length() == 0 ? "" : "?" + query) + " HTTP/1.1\r\n";
                // Examples: "GET / HTTP/1.1" for an empty file and query, or "POST /a?x=1
                // HTTP/1.1" for any method other than GET.
                outputStream.write(command.getBytes(UTF8));
                writeRequestHeaders();
                // send request
                ((FlushingOutputStream) outputStream).flushRequest();

                // For other methods the headers are left unread here, so the body can still be
                // written first; readHeadersOf reads them afterwards.
                if ("GET".equals(this.requestMethod)) {
                    readResponseHeaders();
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    private void writeRequestHeaders() throws IOException {
        // write cookies
    	if (! cookiesOf(host).isEmpty()) {
    		// The cookie header goes into requestProperties, so it stays in that table after this
    		// call.
    		setRequestProperty("cookie", formatCookies(cookiesOf(host)));
    	}
    	// add user specified headers
        for (Enumeration e = requestProperties.keys(); e.hasMoreElements(); ) {
            // Headers are sent in Hashtable enumeration order, not in the order they were set.
            String name = (String) e.nextElement();
            String value = (String) requestProperties.get(name);
            String headerLine = name + ": " + value + "\r\n";
            outputStream.write(headerLine.getBytes(UTF8));
        }
        // empty newline send to end headers
        outputStream.write("\r\n".getBytes(UTF8));
    }

    /** joins the given cookies as name=value pairs separated by ';' */
    private static String formatCookies(final Hashtable cookies) {
        // An empty table must return early, because nextElement on an empty enumeration throws.
        if (cookies.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Enumeration names = cookies.keys();
        // The first pair has no separator and each later pair is prefixed with ';' and no space,
        // for example "a=1;b=2".
        Object name = names.nextElement();
        sb.append(name);
        sb.append('=');
        sb.append(cookies.get(name));
        while (names.hasMoreElements()) {
            name = names.nextElement();
            sb.append(';');
            sb.append(name);
            sb.append('=');
            sb.append(cookies.get(name));
        }
        return sb.toString();
    }

    /** read response headers from input stream */
    private void readResponseHeaders() {
        try {
        	String responseLine = readLine();
            // "HTTP/1.1 200 OK" gives index 8 and end 12, so the code is 200; "HTTP/1.1 204" has
            // no second space, so the code runs to the end of the line.
            int index = responseLine.indexOf(' ');
            if (index <= 0) {
                throw new IOException("Error reading HTTP Headers");
            }
            int end = responseLine.indexOf(' ', index + 1); // none when the reason phrase is empty
            responseCode = Integer.parseInt(responseLine.substring(index + 1, end < 0 ? responseLine.length() : end));
            String header = readLine();
            // A blank line ends the headers; readLine also returns "" at the end of the stream, so
            // the loop stops there too.
            while (! header.equals("")) {
                index = header.indexOf(':');
                if (index >= 0 && index < header.length()) {
                    addResponseHeader(header.substring(0, index).toLowerCase(), header.substring(index + 1).trim());
                } else {
                    // A line without a colon is stored whole as the name, not lower-cased, with an
                    // empty value.
                    addResponseHeader(header, "");
                }
                header = readLine();
            }
            // notable headers
            String contentLength = getHeaderField("content-length");
            if (contentLength != null) {
                this.contentLength = Long.parseLong(contentLength);
            } else {
                // A missing content-length sets the length to 0, which readChunkedBody then adds
                // chunk sizes to.
                this.contentLength = 0;
            }            
            // cookies
            storeCookies(cookiesOf(host), (Vector) responseHeaders.get("set-cookie"));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void addResponseHeader(String name, String value) {
        Vector values = (Vector) responseHeaders.get(name);
        if (values == null) {
            values = new Vector();
            responseHeaders.put(name, values);
        }
        // An exact repeat of a value already stored for this name is dropped.
        if (! values.contains(value)) {
            values.addElement(value);
        }
    }

    private String readLine() throws IOException {
        // reads one byte at a time
        StringBuffer sb = new StringBuffer();
        // Reads one byte at a time so that nothing past the line is taken from the socket stream
        // and the body stays in place. Each byte becomes one char, so bytes above 127 are not
        // decoded as UTF-8.
        for (int i; (i = inputStream.read()) != -1; ) {
        	sb.append((char) i);
        	if ((char) i == '\n') {
        		break;
        	}
        }
        // trim removes the trailing CR LF, so callers compare against "".
        return sb.toString().trim();
    }

    public final int getHeaderFieldInt(String name, int Default) {
        throw new RuntimeException("Not supported yet.");
    }

    public final String getHeaderField(int n) {
        throw new RuntimeException("Not supported yet.");
    }

    public final String getHeaderFieldKey(int n) {
        throw new RuntimeException("Not supported yet.");
    }

    public final String getRef() {
        throw new RuntimeException("Not supported yet.");
    }

    public final String getResponseMessage() {
        throw new RuntimeException("Not supported yet.");
    }

    public final long getDate() {
        throw new RuntimeException("Not supported yet.");
    }

    public final long getExpiration() {
        throw new RuntimeException("Not supported yet.");
    }

    public final long getHeaderFieldDate(String name, long Default) {
        throw new RuntimeException("Not supported yet.");
    }

    public final long getLastModified() {
        throw new RuntimeException("Not supported yet.");
    }

    public final String getEncoding() {
        throw new RuntimeException("Not supported yet.");
    }

    /** close streams and connection */
    public final void close() {
		// Closes input, output and then the connection; an IOException is rethrown unchecked, and
		// the closes after it are skipped.
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
    }

    public final String getType() {
        throw new RuntimeException("Not supported yet.");
    }

    public final DataInputStream openDataInputStream() {
        throw new RuntimeException("Not supported yet.");
    }

    public final DataOutputStream openDataOutputStream() {
        throw new RuntimeException("Not supported yet.");
    }
    
    // reads the response headers of the given connection
    static void readHeadersOf(final CookieHttpConnection conn) {
    	// Lets other classes in the package read the headers of a connection that connect left
    	// unread because its method was not GET.
    	conn.readResponseHeaders();
	}

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked IOException passes
        // through methods that declare no throws clause. The return type lets callers write "throw
        // sneakyThrow(e)", which tells the compiler that the branch ends there.
        throw (T) thrown;
    }
}
