/*
 * Reads a connection's input one byte at a time, either on a new thread or on the caller's. It
 * splits the stream into newline-terminated lines and hands them to a MessengerConnection: lines
 * starting with '#' become a key/value table for handleResponse, and other lines go to
 * parseServerMessage. After beginBinary, the announced number of bytes is gathered raw and
 * forwarded in one piece with its headers, and then line reading resumes. For HTTP, every read is
 * checked against ConnectionGuard so that a thread which no longer owns the connection exits
 * quietly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class LineReader implements Runnable {

    private final MessengerConnection handler;
    private final InputStream input;
    private final HttpConnection connection;
    /**
     * Set by stop and read by the reading loop between bytes, so a read that is blocked ends only
     * when the stream returns or fails.
     */
    private volatile boolean closed = false;
    private long lastActivity = -1;
    /**
     * Volatile so that a switch made by beginBinary on another thread is seen by the reading loop.
     */
    private volatile boolean binaryMode = false;
    private byte[] binaryBuffer;
    private int binaryCount;
    private Hashtable headers;

    private boolean isHttp = false;
    /**
     * Never changed here, so the end of the stream reports a disconnect unless stop was called.
     */
    private boolean closeOnEnd = true;

    public LineReader(InputStream in, MessengerConnection handler, HttpConnection httpConnection) {
        this.input = in;
        this.handler = handler;
        lastActivity = System.currentTimeMillis();
        if (httpConnection != null) {
            isHttp = true;
            connection = httpConnection;
        } else {
            connection = null;
        }
    }

    /**
     * Only raises the flag. The loop closes the stream after its current read returns, and because
     * the flag is set no disconnect is reported.
     */
    public final synchronized void stop(boolean commitToClose) {
        closed = true;
    }

    /**
     * Errors while closing are ignored. A disconnect is reported only when asked for and only if
     * stop was not called.
     */
    private synchronized void closeStream(boolean dispatchLogoff) {
        try {
            input.close();
        } catch (IOException e) {
        }
        if (dispatchLogoff && !closed) {
            handler.markDisconnected();
        }
    }

    /**
     * A length of zero or less is ignored and the reader stays in line mode; the announced bytes
     * are taken raw, with no newline handling.
     */
    public final void beginBinary(int length, Hashtable props) {
        if (length > 0) {
            binaryMode = true;
            binaryCount = 0;
            binaryBuffer = new byte[length];
            headers = props;
        }
    }

    public final void start(boolean asynchronous) {
        if (asynchronous) {
            (new Thread(this)).start();
        } else {
            // Runs on the caller's thread, which blocks until the stream ends or stop is seen.
            run();
        }
    }

    public final synchronized long getLastActivity() {
        return lastActivity;
    }

    public final void run() {
        StringBuffer buffer = new StringBuffer();
        int value = 0;
        lastActivity = System.currentTimeMillis();
        ConnectionGuard guard = ConnectionGuard.getInstance();
        int times = 0;
        while (value != -1 && !closed) {
            try {
                value = input.read();
                if (isHttp) {
                    try {
                        // For HTTP, a read made after the guard has passed the connection to
                        // another thread closes the stream without reporting a disconnect and
                        // exits.
                        guard.verifyOwner(Thread.currentThread());
                    } catch (BadStateException bk) {
                        closeStream(false);
                        return;
                    }
                }
            } catch (IOException e) {
                // A failed read is also checked against the guard first, so only the owning thread
                // reports the disconnect.
                if (isHttp) {
                    try {
                        guard.verifyOwner(Thread.currentThread());
                    } catch (BadStateException bk) {
                        closeStream(false);
                        return;
                    }
                }
                closeStream(true);
                return;
            }
            if (value != -1) {
                // times counts 0 to 101 before the test passes, so activity and guard ownership
                // are refreshed on every 102nd byte, and again after each line is dispatched.
                if (times++ > 100) {
                    times = 0;
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    if (isHttp) {
                        guard.register(Thread.currentThread(), connection);
                    }
                }
                if (binaryMode) {
                    // The buffer is exactly the announced length, so it is forwarded and line mode
                    // is restored as soon as it fills.
                    binaryBuffer[binaryCount++] = (byte) value;
                    if (binaryCount == binaryBuffer.length) {
                        handler.forwardBytes(binaryBuffer, headers);
                        binaryMode = false;
                        binaryBuffer = null;
                    }
                } else {
                    if (value == '\n') {
                        // Two newlines in a row leave the buffer empty, and nothing is dispatched
                        // for them.
                        if (buffer.length() > 0) {
                            if (buffer.charAt(0) == '#') {
                                // "#key=value;key=value..." parameter line
                                String text = buffer.toString();
                                Hashtable params = new Hashtable();
                                int start = 0;
                                int limit = text.length();
                                // The key starts one character after '#' or ';', and a pair is
                                // kept only when a ';' follows its value. For example, "#a=1;b=2;"
                                // yields a=1 and b=2, while a trailing "b=2" with no ';' is
                                // dropped. Values are URL-decoded and backquotes become
                                // apostrophes.
                                while (start < limit) {
                                    int nextKeyStart = start + 1;
                                    while (start < limit && text.charAt(start) != '=') {
                                        start++;
                                    }
                                    int nextKeyEnd = start;
                                    int nextValueStart = start + 1;
                                    while (start < limit && text.charAt(start) != ';') {
                                        start++;
                                    }
                                    int nextValueEnd = start;
                                    if (nextKeyStart < limit && nextKeyEnd < limit && nextValueStart < limit && nextValueEnd < limit) {
                                        params.put(text.substring(nextKeyStart, nextKeyEnd), TextCodec.urlDecode(text.substring(nextValueStart, nextValueEnd)).replace('`', '\''));
                                    } else {
                                        break;
                                    }
                                }
                                if (!closed) {
                                    handler.handleResponse(params);
                                }
                            } else {
                                if (!closed) {
                                    handler.parseServerMessage(buffer.toString());
                                }
                                // Yields after each plain message so other threads get a turn
                                // between messages.
                                Thread.yield();
                            }
                            buffer.delete(0, buffer.length());
                            synchronized (this) {
                                lastActivity = System.currentTimeMillis();
                            }
                            if (isHttp) {
                                guard.register(Thread.currentThread(), connection);
                            }
                        }
                    } else {
                        // Each byte is appended as one char, so multi-byte characters are not
                        // decoded here.
                        buffer.append((char) value);
                    }
                }
            }
        }
        // Reached at the end of the stream or after stop; only the end of the stream without a
        // stop reports a disconnect.
        closeStream(closeOnEnd);
    }
}
