/*
 * Runs one client session with a messaging server on a background thread, using HTTP POST in mode
 * 1 or a raw socket in mode 2. The public request builders turn user actions into Hashtables of e_
 * parameters and append them to requestQueue. pollLoop takes the head of that queue, sends it with
 * sendHttp or sendSocket, and records it in sentQueue so that handleResponse can pair each reply
 * with its request in FIFO order. Startup runs checkServer to learn the dispatch host and port,
 * then sends a handshake. parseServerMessage decodes pushed colon-separated events and passes them
 * to the EventDispatcher. A response watchdog, a retry counter and recoverSession re-handshake and
 * resend after silence or failed sends.
 */
package unnamed;

import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.EventDispatcher;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.User;

import com.ralnerex.messenger.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class MessengerConnection implements Runnable {
    private static String baseServer = null;
    /**
     * Both base URLs below are built once from this config when the class loads, so a changed
     * server address only takes effect in a new class load, not a new instance.
     */
    private static final AppConfig appConfig = AppConfig.getInstance();
    
    /**
     * Used only for the initial check request in HTTP mode; after the check, pollLoop posts to the
     * host returned in e_server with the path /dispatch.
     */
    private static final String httpBaseUrl = "http://" + appConfig.getServerAddress(false);
    /**
     * Used only for the initial check request in socket mode; that socket is closed once the check
     * reply has arrived.
     */
    private static final String socketBaseUrl = "socket://" + appConfig.getServerAddress(true);
    private final String deviceId;
    private final String operatorName;
    private final String userAgent;
    /**
     * Requests waiting to be sent. The deque doubles as the lock and wait/notify monitor for the
     * queue, for serverHost/serverPort and for the stopped flag.
     */
    private final RingDeque requestQueue;
    /**
     * Requests already written but not yet answered. handleResponse removes from the front, so
     * replies must arrive in the same order the requests were sent.
     */
    private final RingDeque sentQueue;
    /**
     * 1 selects the HTTP path and 2 the socket path in every branch that tests it.
     */
    private int connectionMode;
    /**
     * Set by stop and at the end of onConnectResult. Once set, enqueueRequest refuses new work,
     * but pollLoop still drains whatever is already queued.
     */
    private volatile boolean stopped = false;
    private volatile boolean finished;
    private volatile boolean connected = false;
    /**
     * Becomes true after a successful login reply. In HTTP mode, idle polling only starts once
     * this is set.
     */
    private volatile boolean loggedIn = false;
    private EventDispatcher callback;
    /**
     * Holds only the name=value part of the last Set-Cookie header. sendLogin clears it so that a
     * new login starts a fresh session.
     */
    private String cookie;
    /**
     * Server clock token echoed as e_time on every request. Empty means none has been received
     * yet.
     */
    private String serverTime;
    /**
     * Idle wait in milliseconds between HTTP polls. It is reset to 2000 after any non-poll send
     * and after each pushed message, and pollLoop grows it while idle.
     */
    private int pollDelay;
    private String serverHost;
    private String serverPort;
    private String updateUrl;
    /**
     * Counts failed sends or recoveries since the last successful send. It drives the reconnecting
     * UI and limits recoverSession to re-queueing the handshake once.
     */
    private int retryCount = 0;
    /**
     * These login fields are static, so every instance shares the last credentials and session
     * hash that recoverSession replays.
     */
    private static String loginUser;
    private static String loginPassword;
    private static String loginNetwork;
    private static String loginHash;
    private boolean reconnectingShown;
    private boolean paused;
    /**
     * -1 means no reply is awaited. Otherwise it holds the time a socket request started waiting,
     * which the watchdog in pollLoop compares against 20 seconds.
     */
    private long lastActivity = -1L;
    private Connection socketConnection;
    private HttpConnection httpConnection;
    private LineReader socketReader;
    private OutputStream socketOutput;
    private LineReader httpReader;
    /**
     * Supplies the cnt nonce appended to every HTTP URL so that each POST has a distinct address.
     */
    private Random random;
    private TypingTask typingTask;
    private MessengerController appModel;
    /**
     * Non-null only while a file upload with a progress bar is pending. writeChunked clears it
     * when the upload finishes.
     */
    private ProgressBar uploadProgress;
    private volatile boolean cancelUpload;
    /**
     * Set after each pushed message except code 21, so that pollLoop sends a ping promptly in
     * socket mode.
     */
    private volatile boolean needsPing;
    /**
     * One map is reused for every parsed message and cleared at the start of each parse, so a
     * listener that keeps the map sees it overwritten by the next message.
     */
    private Hashtable responseParams;

    /**
     * The worker thread starts at the end of the constructor, so all fields must already be
     * assigned when run begins the server check.
     */
    public MessengerConnection(int mode, EventDispatcher eventListener) {
        responseParams = new Hashtable();
        connectionMode = mode;
        callback = eventListener;
        appModel = MessengerController.getInstance2();
        requestQueue = new RingDeque();
        sentQueue = new RingDeque();
        LayoutManager lm = LayoutManager.getInstance();
        deviceId = lm.getSetting("device");
        operatorName = lm.getSetting("operator");
        userAgent = AppMIDlet.getInstance().getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        random = new Random();
        serverTime = "";
        new Thread(this).start();
    }
    
    /**
     * Posts one request as a form-encoded body and treats the response headers as the reply. A
     * reply is recognised only when the headers carry e_result; in that case the request goes to
     * sentQueue and handleResponse runs on this thread before the connection closes. Returns false
     * on I/O or security errors and when no e_result header is present.
     */
    private boolean sendHttp(Hashtable paramHashtable, String url) throws BadStateException {
        String action = (String) paramHashtable.get("e_action");
        boolean isPoll = "poll".equals(action);
        boolean isSendFile = false;
        boolean useLongTimeout = false;
        
        // Any real request resets the poll back-off, so activity makes the next idle poll come
        // sooner.
        if (paramHashtable != null && !isPoll) {
            pollDelay = 2000;
        }
        
        Hashtable responseHeaders = new Hashtable();
        // Called on the HTTP path before each send; parseServerMessage makes the matching
        // pauseUpdates call.
        callback.resumeUpdates();
        
        if (serverTime != null && !serverTime.equals("")) {
            paramHashtable.put("e_time", serverTime);
        }
        
        String cookieKey = null;
        String cookieVal = null;
        int eqPos;
        
        // The cookie travels three ways: as a lower-cased form parameter, as a ;key=value suffix
        // on the URL, and as the Cookie header. For example "SID=abc" adds the parameter sid=abc.
        if (cookie != null && (eqPos = cookie.indexOf('=')) != -1) {
            cookieKey = cookie.substring(0, eqPos);
            cookieVal = cookie.substring(eqPos + 1);
            paramHashtable.put(cookieKey.toLowerCase(), cookieVal);
        }
        
        StringBuffer bodyBuffer = new StringBuffer();
        boolean firstParam = true;
        
        if (!isPoll && "send_file".equals(action)) {
            isSendFile = true;
        }
        
        // Polls, file sends and picture uploads can take long, so they get a timeout factor of 10
        // from the guard.
        if (isPoll || isSendFile || "set_picture".equals(action)) {
            useLongTimeout = true;
        }
        
        // Each entry becomes key=urlencoded(value) joined by '&'. Values must be Strings or
        // ObjectHolders holding a String, or the casts below throw.
        Enumeration keys = paramHashtable.keys();
        while (keys.hasMoreElements()) {
            if (!firstParam) {
                bodyBuffer.append('&');
            } else {
                firstParam = false;
            }
            
            String key = (String) keys.nextElement();
            Object rawVal = paramHashtable.get(key);
            String strVal = null;
            
            // Large payloads arrive wrapped in an ObjectHolder. The holder is emptied right after
            // its string is read, so the memory can be collected before the body bytes are built.
            if (rawVal instanceof ObjectHolder) {
                ObjectHolder holder = (ObjectHolder) rawVal;
                strVal = (String) holder.getValue();
                holder.clear();
                System.gc();
            } else {
                strVal = (String) rawVal;
            }
            
            bodyBuffer.append(key + '=' + TextCodec.urlEncode(strVal));
        }
        
        byte[] bodyBytes = bodyBuffer.toString().getBytes();
        ConnectionGuard guard = ConnectionGuard.getInstance();
        Thread currentThread = Thread.currentThread();
        OutputStream outStream = null;
        
        try {
            // The current thread is registered with the guard before the connection opens and
            // released in finally. The verifyOwner calls between blocking steps check that this
            // thread still holds the guard.
            guard.register(currentThread, null);
            if (useLongTimeout) {
                guard.setTimeoutFactor(10);
            }
            
            long nonce = random.nextLong();
            String connUrl;
            
            if (cookie == null) {
                connUrl = url + "?cnt=" + nonce;
            } else {
                connUrl = url + ";" + cookieKey.toLowerCase() + "=" + cookieVal + "?cnt=" + nonce;
            }
            
            // The URL and the connection pass through HandlerUI before use, so every HTTP open
            // goes through the same hooks.
            String resolvedUrl = HandlerUI.QueryTheUrl(connUrl);
            httpConnection = (HttpConnection) Connector.open(resolvedUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpConnection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
            httpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
            
            if (cookie != null) {
                httpConnection.setRequestProperty("Cookie", cookie);
            }
            
            HandlerUI.Request(httpConnection);
            guard.verifyOwner(currentThread);
            outStream = httpConnection.openOutputStream();
            guard.verifyOwner(currentThread);
            
            ProgressBar bar;
            synchronized (this) {
                bar = uploadProgress;
            }
            
            // Only a file send with a progress bar is written in ten reported chunks; all other
            // bodies go out in one write.
            if (isSendFile && bar != null) {
                writeChunked(bodyBytes, outStream, false);
            } else {
                outStream.write(bodyBytes);
            }
            
            outStream.flush();
            guard.verifyOwner(currentThread);
            // The reader is created for every reply, but it is started here only for replies
            // without a binary body. For the four listed actions, handleResponse calls beginBinary
            // first and starts it afterwards.
            httpReader = new LineReader(httpConnection.openInputStream(), this, httpConnection);
            
            // Binary responses are read later by the response handler
            if (!((String) paramHashtable.get("e_action")).equals("retrieve_file") && 
                !((String) paramHashtable.get("e_action")).equals("get_contacts") && 
                !((String) paramHashtable.get("e_action")).equals("proxy") && 
                !((String) paramHashtable.get("e_action")).equals("transcode")) {
                httpReader.start(false);
            }
            
            guard.verifyOwner(currentThread);
            int headerIdx = 0;
            Object headerName = null;
            Object headerVal = null;
            
            // Header names are lower-cased, so handleResponse can look up e_result, set-cookie and
            // content-length without regard to case.
            while ((headerName = httpConnection.getHeaderFieldKey(headerIdx)) != null) {
                headerVal = httpConnection.getHeaderField(headerIdx);
                responseHeaders.put(((String) headerName).toLowerCase(), headerVal);
                ++headerIdx;
            }
            
            if (responseHeaders.get("e_result") != null) {
                sentQueue.addLast(paramHashtable);
                handleResponse(responseHeaders);
                return true;
            }
            
        } catch (IOException ioEx) {
            return false;
        } catch (SecurityException secEx) {
            return false;
        } finally {
            // The finally block runs after handleResponse has returned, so any binary read that
            // handleResponse started has already been handed off before httpReader is nulled and
            // the connection is closed.
            guard.release(currentThread);
            httpReader = null;
            
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException closeEx) {
                }
            }
            
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (IOException closeEx) {
                }
                httpConnection = null;
            }
        }
        
        return false;
    }
    
    /**
     * Writes one request as key=value; pairs ended by a newline. The request is pushed onto
     * sentQueue before writing and popped back off if the write fails. Returns false without
     * sending when no socket is connected.
     */
    private boolean sendSocket(Hashtable paramHashtable) {
        callback.resumeUpdates();
        boolean lastActivityExpired = false;
        
        // Without a reader, the connection counts as idle; otherwise it counts as idle when
        // nothing has been read for over 10 seconds.
        if (socketReader == null) {
            lastActivityExpired = true;
        } else {
            lastActivityExpired = System.currentTimeMillis() - socketReader.getLastActivity() > 10000L;
        }
        
        // Arms the response watchdog only when none is armed, the socket has been quiet for 10
        // seconds, and the action is not one of the listed ones. Login, profile, contact, upload
        // and similar requests therefore never start the 20-second recovery timer.
        if (getLastActivity() == -1L && lastActivityExpired && 
            !paramHashtable.get("e_action").equals("ea_login") && 
            !paramHashtable.get("e_action").equals("get_contacts") && 
            !paramHashtable.get("e_action").equals("ea_get_profile") && 
            !paramHashtable.get("e_action").equals("logout") && 
            !paramHashtable.get("e_action").equals("check") && 
            !paramHashtable.get("e_action").equals("ea_availability") && 
            !paramHashtable.get("e_action").equals("send_file") && 
            !paramHashtable.get("e_action").equals("set_picture") && 
            !paramHashtable.get("e_action").equals("ea_create")) {
            setLastActivity(System.currentTimeMillis());
        }
        
        if (!connected) {
            return false;
        } else {
            // Added before writing so that a reply that arrives fast still finds its request. The
            // IOException path removes it again from the back.
            sentQueue.addLast(paramHashtable);
            
            try {
                if (serverTime != null && !serverTime.equals("")) {
                    paramHashtable.put("e_time", serverTime);
                }
                
                if (cookie != null) {
                    paramHashtable.put("Cookie", cookie);
                }
                
                ProgressBar bar;
                synchronized (this) {
                    bar = uploadProgress;
                }
                
                Enumeration enumKeys = paramHashtable.keys();
                while (enumKeys.hasMoreElements()) {
                    String key = (String) enumKeys.nextElement();
                    Object rawVal = paramHashtable.get(key);
                    String strVal = null;
                    
                    if (rawVal instanceof ObjectHolder) {
                        ObjectHolder holder = (ObjectHolder) rawVal;
                        strVal = (String) holder.getValue();
                        holder.clear();
                        System.gc();
                    } else {
                        strVal = (String) rawVal;
                    }
                    
                    // The e_data value is streamed through writeChunked, which writes the value
                    // and then its own trailing ';'. Every other pair gets ';' appended directly.
                    if (bar != null && key.equals("e_data")) {
                        System.gc();
                        byte[] dataBytes = (key + "=" + TextCodec.urlEncode(strVal)).getBytes();
                        System.gc();
                        writeChunked(dataBytes, socketOutput, true);
                    } else {
                        socketOutput.write((key + "=" + TextCodec.urlEncode(strVal) + ";").getBytes());
                    }
                }
                
                // The newline marks the end of one request on the socket.
                socketOutput.write("\n".getBytes());
                socketOutput.flush();
                return true;
                
            } catch (IOException ioEx) {
                sentQueue.removeLast();
                return false;
            }
        }
    }
    
    // Writes the data in ten parts, reporting upload progress after each part
    private void writeChunked(byte[] data, OutputStream output, boolean toSocket) throws IOException {
        // Splits the data into nine equal chunks plus a tenth that takes the remainder. For 95
        // bytes, chunkSize is 9, chunks one to nine write 9 bytes each, and the last writes 95 -
        // 81 = 14. Progress is set to 10, 20 … 100 after each write.
        int chunkSize = data.length / 10;
        
        for (int i = 0; i < 10; ++i) {
            int currentChunkSize;
            if (i == 9) {
                currentChunkSize = data.length - chunkSize * 9;
            } else {
                currentChunkSize = chunkSize;
            }
            
            // Cancellation is honoured only on the socket path and only from the second chunk on,
            // so at least one chunk is always written. The bar then gets notifySecondary instead
            // of notifyPrimary.
            if (cancelUpload && toSocket && i > 0) {
                uploadProgress.notifySecondary();
                break;
            }
            
            output.write(data, i * chunkSize, currentChunkSize);
            uploadProgress.setProgress(10 * (i + 1));
            
            // In HTTP mode, the thread is registered again with the open connection after every
            // chunk, so a slow upload keeps its guard registration current.
            if (connectionMode == 1) {
                ConnectionGuard guard = ConnectionGuard.getInstance();
                Thread th = Thread.currentThread();
                guard.register(th, httpConnection);
            }
        }
        
        if (toSocket) {
            output.write(";".getBytes());
        }
        
        // A completed upload, or any HTTP upload, reports primary completion. A cancelled socket
        // upload does not, because it was already notified above.
        if (!cancelUpload || !toSocket) {
            uploadProgress.notifyPrimary();
        }
        
        // Resetting both fields ends the upload state, so requestCancelUpload returns false until
        // the next sendFile.
        cancelUpload = false;
        uploadProgress = null;
    }
    
    public final synchronized void markDisconnected() {
        connected = false;
    }
    
    /**
     * Replaces any open socket with a new one to the given URL, clearing the watchdog first.
     * connected is true only when the connection, reader and output stream all opened. The reader
     * is started before the output stream is opened.
     */
    private void openSocket(String serverUrl) {
        try {
            String resolvedUrl = HandlerUI.QueryTheUrl(serverUrl);
            // Any previous reader, stream and connection are closed first, so only one socket is
            // ever held.
            close();
            setLastActivity(-1L);
            
            try {
                socketConnection = Connector.open(resolvedUrl);
                socketReader = new LineReader(((StreamConnection) socketConnection).openInputStream(), this, null);
                socketReader.start(true);
                socketOutput = ((StreamConnection) socketConnection).openOutputStream();
            } catch (IOException ioEx) {
                connected = false;
                return;
            } catch (SecurityException secEx) {
                connected = false;
                return;
            }
            
            connected = true;
        } catch (Exception ex) {
            connected = false;
            System.out.println(ex);
        }
    }
    
    /**
     * Pairs the reply with the oldest entry in sentQueue and dispatches on that request's
     * e_action. Login and create share one branch; every other action has its own. Afterwards, any
     * Set-Cookie and the first e_time are stored. Replies must come in send order, or the wrong
     * request is matched.
     */
    public final void handleResponse(Hashtable responseTable) {
        Hashtable request = (Hashtable) sentQueue.removeFirst();
        
        // A successful reply, or any reply to a recover request, disarms the watchdog.
        if (responseTable.get("e_result").equals("OK") || request.get("e_action").equals("recover")) {
            setLastActivity(-1L);
        }
        
        if (!request.get("e_action").equals("ea_login") && !request.get("e_action").equals("ea_create")) {
            if (request.get("e_action").equals("check")) {
                // The host and port are published under the queue lock, and notifyAll wakes
                // checkServer, which waits on the same monitor for serverHost.
                synchronized (requestQueue) {
                    serverHost = (String) responseTable.get("e_server");
                    serverPort = (String) responseTable.get("e_port");
                    requestQueue.notifyAll();
                }
                
                if (responseTable.get("e_result").equals("OK")) {
                    String status = (String) responseTable.get("e_status");
                    String errorMsg = (String) responseTable.get("e_error");
                    boolean hasUpdate = "true".equals((String) responseTable.get("e_updateavailable"));
                    appModel.setUpdateAvailable(hasUpdate);
                    
                    synchronized (this) {
                        updateUrl = (String) responseTable.get("e_update");
                    }
                    
                    // Status "1" shows a non-blocking alert only when an error text came with it.
                    // Status "2" shows the alert with the true flag. Any other status shows
                    // nothing.
                    if (status.equals("1")) {
                        if (errorMsg != null) {
                            callback.showAlert(errorMsg, false);
                        }
                    } else if (status.equals("2")) {
                        callback.showAlert(errorMsg, true);
                    }
                }
            } else if (request.get("e_action").equals("recover")) {
                if (!responseTable.get("e_result").equals("OK")) {
                    callback.onRelogged();
                }
            } else if (request.get("e_action").equals("poll")) {
                if (!responseTable.get("e_result").equals("OK")) {
                    String errorMsg = (String) responseTable.get("e_error");
                    callback.showAlert(errorMsg, true);
                }
            } else if (request.get("e_action").equals("ea_availability")) {
                // Available names clear the username error with null. Otherwise the server error,
                // or "-" when none came, is passed as the message.
                if (responseTable.get("e_result").equals("OK") && responseTable.get("e_available").equals("yes")) {
                    callback.setUsername(null);
                } else {
                    String errorText = (String) responseTable.get("e_error");
                    if (errorText == null) {
                        errorText = "-";
                    }
                    callback.setUsername(errorText);
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("proxy")) {
                if (responseTable.get("e_result").equals("OK")) {
                    String proxyUrl = (String) request.get("e_url");
                    Hashtable cmdTable = new Hashtable();
                    cmdTable.put("url", proxyUrl);
                    cmdTable.put("command", "proxy");
                    
                    // A binary body follows. In HTTP mode its size is the content-length header
                    // and the reader is started here; in socket mode the size is e_length and the
                    // already running socket reader switches to binary.
                    if (connectionMode == 1) {
                        int contentLen = Integer.parseInt((String) responseTable.get("content-length"));
                        httpReader.beginBinary(contentLen, cmdTable);
                        httpReader.start(false);
                    } else {
                        int contentLen = Integer.parseInt((String) responseTable.get("e_length"));
                        socketReader.beginBinary(contentLen, cmdTable);
                    }
                } else {
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("retrieve_file")) {
                if (responseTable.get("e_result").equals("OK")) {
                    String fileUrl = (String) request.get("e_url");
                    Hashtable cmdTable = new Hashtable();
                    cmdTable.put("url", fileUrl);
                    cmdTable.put("command", "retrieve_file");
                    
                    if (connectionMode == 1) {
                        int contentLen = Integer.parseInt((String) responseTable.get("content-length"));
                        httpReader.beginBinary(contentLen, cmdTable);
                        httpReader.start(false);
                    } else {
                        int contentLen = Integer.parseInt((String) responseTable.get("e_length"));
                        socketReader.beginBinary(contentLen, cmdTable);
                    }
                } else {
                    setLastActivity(-1L);
                    LayoutManager lm = LayoutManager.getInstance();
                    String errorMsg = lm.getText("%TXT_REC_FAILED%") + ": " + (String) responseTable.get("e_error");
                    callback.showAlert(errorMsg, false);
                    // Listeners waiting for this URL get a table holding only "url", which marks
                    // the failure.
                    Hashtable failureTable = new Hashtable();
                    failureTable.put("url", (String) request.get("e_url"));
                    callback.notifyUrlListeners(failureTable);
                }
            } else if (request.get("e_action").equals("get_banner")) {
                // Banner replies are handled only when HandlerUI.Bool[1] is set. Otherwise they
                // are ignored and the watchdog stays as it was.
                if (HandlerUI.Bool[1]) {
                    if (responseTable.get("e_result").equals("OK")) {
                        String timeoutStr = (String) responseTable.get("e_timeout");
                        String bannerId = (String) responseTable.get("e_banner_id");
                        appModel.getLoadingView().setInterval(Integer.parseInt(timeoutStr));
                        appModel.getLoadingView().registerBanner(bannerId);
                    } else {
                        appModel.getLoadingView().registerBanner(null);
                        setLastActivity(-1L);
                    }
                }
            } else if (request.get("e_action").equals("send_file")) {
                if (!responseTable.get("e_result").equals("OK")) {
                    setLastActivity(-1L);
                    LayoutManager lm = LayoutManager.getInstance();
                    String errorCode = (String) responseTable.get("e_error");
                    
                    // A size mismatch cancels the send silently; every other error code is shown
                    // with the localised send-failed prefix.
                    if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(errorCode)) {
                        String errorMsg = lm.getText("%TXT_SEND_FAILED%") + ": " + errorCode;
                        callback.showSendError(errorMsg);
                    } else {
                        callback.cancelSend();
                    }
                } else {
                    callback.resetSendState();
                }
            } else if (request.get("e_action").equals("add_contact")) {
                if (!responseTable.get("e_result").equals("OK")) {
                    setLastActivity(-1L);
                    String errorMsg = (String) responseTable.get("e_error");
                    callback.showInvalidBuddy(errorMsg);
                }
            } else if (request.get("e_action").equals("request_survey")) {
                if (responseTable.get("e_result").equals("OK")) {
                    boolean enabled = "true".equals((String) responseTable.get("e_enabled"));
                    if (enabled) {
                        String serverUrl = (String) responseTable.get("e_url");
                        String serverName = (String) responseTable.get("e_name");
                        appModel.setSurvey(serverUrl, serverName);
                    }
                } else {
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("request_dyk")) {
                if (responseTable.get("e_result").equals("OK")) {
                    String tipText = (String) responseTable.get("e_dyk");
                    callback.showTipOfTheDay(tipText);
                } else {
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("network_support")) {
                if (responseTable.get("e_result").equals("OK")) {
                    String networks = (String) responseTable.get("e_networks");
                    callback.persistKey(networks);
                } else {
                    callback.persistKey(null);
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("enable_lifestream")) {
                if (responseTable.get("e_result").equals("OK")) {
                    appModel.getNotifier().updatePromo();
                } else {
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("ea_remove_login")) {
                if ("OK".equals(responseTable.get("e_result")) && 
                    appModel.getDisplayManager().isSettingsPanel("edit_presence")) {
                    appModel.getDisplayManager().setSettingsTab("settings_accounts", "settings_accounts_main");
                }
            } else if (request.get("e_action").equals("transcode")) {
                if (responseTable.get("e_result").equals("OK")) {
                    Object errorCode = responseTable.get("e_errorcode");
                    
                    if (errorCode == null) {
                        Hashtable cmdTable = new Hashtable();
                        cmdTable.put("command", "transcode");
                        
                        if (connectionMode == 1) {
                            int contentLen = Integer.parseInt((String) responseTable.get("content-length"));
                            httpReader.beginBinary(contentLen, cmdTable);
                            httpReader.start(false);
                        } else {
                            int contentLen = Integer.parseInt((String) responseTable.get("e_length"));
                            socketReader.beginBinary(contentLen, cmdTable);
                        }
                    } else {
                        setLastActivity(-1L);
                        // The error code may arrive as any object, so it is turned into a String
                        // before parsing. A non-numeric value throws NumberFormatException.
                        int errCode = Integer.parseInt(String.valueOf(errorCode));
                        FormManager formMgr = FormManager.getInstance();
                        formMgr.showError(errCode, (String) responseTable.get("e_error"));
                    }
                } else {
                    setLastActivity(-1L);
                    FormManager formMgr = FormManager.getInstance();
                    // A failed transcode reply is reported as error 1 with the server text.
                    formMgr.showError(1, (String) responseTable.get("e_error"));
                }
            } else if (request.get("e_action").equals("get_oauth_url")) {
                if ("OK".equals(responseTable.get("e_result"))) {
                    String oauthUrl = (String) responseTable.get("e_url");
                    FormManager formMgr = FormManager.getInstance();
                    formMgr.navigate(oauthUrl);
                } else {
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("comment")) {
                if ("OK".equals(responseTable.get("e_result"))) {
                    LayoutManager lm = LayoutManager.getInstance();
                    String title = "Success";
                    TimedAd feedbackAd = new TimedAd("modal_comment_posted", 
                        lm.getText("%TXT_COMMENT_POSTED%"), title, 
                        appModel.getEventHandler(), null, 
                        appModel.getDisplayManager().getPopups());
                    appModel.getDisplayManager().getPopups().show(feedbackAd);
                }
            } else if (request.get("e_action").equals("post_message") && 
                      "OK".equals(responseTable.get("e_result"))) {
                LayoutManager lm = LayoutManager.getInstance();
                String title = "Success";
                TimedAd feedbackAd = new TimedAd("modal_comment_posted", 
                    lm.getText("%TXT_LIFESTREAM_POSTED%"), title, 
                    appModel.getEventHandler(), null, 
                    appModel.getDisplayManager().getPopups());
                appModel.getDisplayManager().getPopups().show(feedbackAd);
            }
        } else {
            Settings settings = appModel.getSettings();
            String phoneUuid = settings.getPhoneUuid();
            
            // The phone UUID is adopted from the reply only when none is stored yet, so an
            // existing UUID is never replaced.
            if (phoneUuid == null) {
                phoneUuid = (String) responseTable.get("e_phone_uuid");
                if (phoneUuid != null) {
                    settings.setPhoneUuid(phoneUuid);
                    settings.saveSettings();
                }
            }
            
            // Both login and create replies first mark the model offline. Success then sets
            // loggedIn and stores the session hash that recoverSession replays.
            appModel.setOnline(false);
            if (responseTable.get("e_result").equals("OK")) {
                loggedIn = true;
                synchronized (this) {
                    loginHash = (String) responseTable.get("e_hash");
                }
            }
            
            if (request.get("e_network").equals("MASTER")) {
                if (responseTable.get("e_result").equals("OK")) {
                    if (responseTable.containsKey("e_hash")) {
                        appModel.onMasterLogin((String) responseTable.get("e_hash"));
                    }
                    appModel.getLoadingView().setActive(!"true".equals((String) responseTable.get("e_paid")));
                } else {
                    setLastActivity(-1L);
                    String errorMsg = (String) responseTable.get("e_error");
                    boolean retried = false;
                    
                    // The first character of the password is lower-cased and the login is retried,
                    // for example "Secret" becomes "secret". A second failure cannot retry,
                    // because the first character is then already lower case. setFlagF records
                    // whether the retry happened.
                    if (request.get("e_action").equals("ea_login")) {
                        // Retry once with the password's first letter in lower case
                        User user = appModel.getCurrentUser();
                        StringBuffer passwordBuf = new StringBuffer(user.getPassword());
                        
                        if (passwordBuf.length() > 0 && Character.isUpperCase(passwordBuf.charAt(0))) {
                            passwordBuf.setCharAt(0, Character.toLowerCase(passwordBuf.charAt(0)));
                            user.setPassword(passwordBuf.toString());
                            sendLogin(user);
                            appModel.getSettings().saveSettings();
                            retried = true;
                        }
                        user.setFlagF(retried);
                    } else if (request.get("e_action").equals("ea_create")) {
                        callback.showSignupErrors("KO_" + errorMsg);
                    }
                    
                    // When a retry was sent, the screen stays open and no alert is shown until
                    // that retry is answered.
                    if (!retried) {
                        appModel.closeActiveScreen();
                        callback.showAlert(errorMsg, true);
                    }
                }
            } else {
                // Replies for other networks look up the account by user and network, and drop it
                // on failure.
                MessagingNetwork network = MessagingNetwork.findByText((String) request.get("e_network"));
                Account account = appModel.findSession((String) request.get("e_user"), network);
                
                if (!responseTable.get("e_result").equals("OK")) {
                    callback.removeAccount(account, false);
                }
            }
        }
        
        String setCookie = (String) responseTable.get("set-cookie");
        if (setCookie != null) {
            // Attributes after the first ';' are discarded, so "sid=abc; Path=/" is stored as
            // "sid=abc".
            int semiPos = setCookie.indexOf(';');
            if (semiPos >= 0) {
                setCookie = setCookie.substring(0, semiPos);
            }
            
            synchronized (this) {
                cookie = setCookie;
            }
        }
        
        synchronized (this) {
            String newServerTime = (String) responseTable.get("e_time");
            // serverTime is taken from a reply only while it is still empty. Afterwards only
            // parseServerMessage updates it.
            if (newServerTime != null && serverTime.equals("")) {
                serverTime = newServerTime;
            }
        }
    }
    
    /**
     * The encoding parameter is optional. The reply's binary body is handed on with command
     * "transcode" through the reader.
     */
    public final void requestTranscode(String html, String network, String baseUrl, String encoding) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "transcode");
        cmd.put("e_network", network);
        cmd.put("e_html", html);
        cmd.put("e_url", baseUrl);
        
        if (encoding != null) {
            cmd.put("e_encoding", encoding);
        }
        
        enqueueRequest(cmd);
    }
    
    /**
     * Passes binary payloads from a reader straight to the dispatcher together with the command
     * table that beginBinary received.
     */
    public final void forwardBytes(byte[] data, Hashtable metadata) {
        callback.dispatchData(data, metadata);
    }
    
    /**
     * Asks the master server which dispatch server to use; the e_user field is included only when
     * a user exists who is not yet online. In HTTP mode the reply is handled inside sendHttp. In
     * socket mode this thread waits up to about 20 seconds for handleResponse to set serverHost.
     * Returns true only when a reply, or in socket mode the host, arrived.
     */
    private boolean checkServer() {
        Hashtable checkCmd = new Hashtable();
        checkCmd.put("e_action", "check");
        checkCmd.put("e_version", "J2ME2");
        checkCmd.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        checkCmd.put("e_device", deviceId);
        checkCmd.put("e_operator", operatorName);
        
        if (appModel.getCurrentUser() != null && !appModel.isOnline()) {
            checkCmd.put("e_user", appModel.getCurrentUser().getUser());
        }
        
        checkCmd.put("e_network", "MASTER");
        boolean result = false;
        
        if (connectionMode == 1) {
            try {
                result = sendHttp(checkCmd, httpBaseUrl);
            } catch (BadStateException bseEx) {
                result = false;
            }
        } else {
            openSocket(socketBaseUrl);
            result = sendSocket(checkCmd);
            
            if (result) {
                long startTime = System.currentTimeMillis();
                long timeout = 0L;
                
                // Wait for the check response to deliver the server address
                synchronized (requestQueue) {
                    // The wait shrinks by the time already spent and ends early on stop. After
                    // 19.5 seconds it gives up, and a still-null serverHost counts as failure.
                    while (!stopped && serverHost == null && timeout < 19500L) {
                        try {
                            requestQueue.wait(20000L - timeout);
                        } catch (InterruptedException intEx) {
                        }
                        timeout = System.currentTimeMillis() - startTime;
                    }
                    
                    if (serverHost == null) {
                        result = false;
                    }
                }
            }
            
            close();
        }
        
        return result;
    }
    
    /**
     * Entry point of the worker thread: the server check runs first, then the result decides
     * whether the request loop runs.
     */
    public final void run() {
        boolean success = checkServer();
        onConnectResult(success);
    }
    
    /**
     * Runs the connect sequence and pollLoop on the calling thread, which blocks until the loop
     * ends. The retry count is raised first, so queued user requests show the reconnecting
     * indicator.
     */
    public final void reconnect() {
        setRetryCount(getRetryCount() + 1);
        pollDelay = 2000;
        onConnectResult(true);
    }
    
    /**
     * On success it connects to the returned host and runs pollLoop until it is stopped and
     * drained. On failure it asks the dispatcher to restore sessions in socket mode or to log out
     * in HTTP mode, unless already stopped. A BadStateException returns at once, skipping close,
     * finished and stopped.
     */
    private void onConnectResult(boolean success) {
        boolean shouldRestore = false;
        boolean shouldReconnect = false;
        
        if (success) {
            String serverH, serverP, httpUrl, socketUrl;
            
            synchronized (requestQueue) {
                serverH = serverHost;
                serverP = serverPort;
                // The socket URL uses the returned port, while the HTTP URL uses only the host
                // with the /dispatch path.
                socketUrl = "socket://" + serverH + ":" + serverP;
                httpUrl = "http://" + serverH + "/dispatch";
            }
            
            if (connectionMode == 2 && !stopped) {
                openSocket(socketUrl);
            }
            
            try {
                String protocol = "2.14";
                Hashtable handshake = handshakeParams(protocol);
                // The handshake is queued first, so it is the first request the loop sends.
                enqueueRequest(handshake);
                pollLoop(httpUrl, socketUrl);
            } catch (BadStateException bseEx) {
                return;
            }
        } else if (connectionMode == 2) {
            shouldRestore = true;
        } else if (connectionMode == 1) {
            shouldReconnect = true;
        }
        
        close();
        finished = true;
        
        if (shouldRestore && !stopped) {
            callback.restoreSessions();
        } else if (shouldReconnect && !stopped) {
            callback.onLogout();
        }
        
        // Marking the connection stopped here makes every later enqueueRequest return false, so
        // this instance cannot be reused.
        stopped = true;
    }
    
    /**
     * Main send loop. Each pass may queue a poll or a ping, checks the socket watchdog, then
     * either takes the queue head or waits. It sends the head unless paused. The head is removed
     * only after a successful send; after a failure it stays in place and is sent again after
     * recovery.
     */
    private void pollLoop(String httpUrl, String socketUrl) throws BadStateException {
        boolean needsPoll = false;
        long lastPingTime = System.currentTimeMillis();
        
        while (!stopped || !requestQueue.isEmpty()) {
            Hashtable nextItem = null;
            
            if (needsPoll) {
                Hashtable pollCmd = new Hashtable();
                pollCmd.put("e_action", "poll");
                pollCmd.put("e_format", "EMF");
                pollCmd.put("e_timeout", "5000");
                pollCmd.put("e_time", serverTime != null && !serverTime.equals("") ? serverTime : "0");
                enqueueRequest(pollCmd);
                needsPoll = false;
            }
            
            long currentTime = System.currentTimeMillis();
            // A ping is due after 60 seconds with an empty queue, or right after a pushed message.
            // HTTP mode only resets the timer, because its polls already keep the session alive.
            if ((currentTime - lastPingTime >= 60000L && requestQueue.isEmpty()) || needsPing) {
                if (connectionMode == 2) {
                    Hashtable pingCmd = new Hashtable();
                    pingCmd.put("e_action", "ping");
                    enqueueRequest(pingCmd);
                }
                
                lastPingTime = currentTime;
                needsPing = false;
            }
            
            if (connectionMode == 2) {
                long activityTime = getLastActivity();
                boolean readerExpired = false;
                
                if (socketReader == null) {
                    readerExpired = true;
                } else {
                    readerExpired = System.currentTimeMillis() - socketReader.getLastActivity() > 5000L;
                }
                
                // No answer for too long: reconnect and resend the pending requests
                if (activityTime != -1L && currentTime - activityTime > 20000L && readerExpired) {
                    recoverSession(socketUrl);
                    
                    while (!sentQueue.isEmpty()) {
                        enqueueRequest((Hashtable) sentQueue.removeFirst());
                    }
                }
            }
            
            synchronized (requestQueue) {
                if (stopped && requestQueue.isEmpty()) {
                    return;
                }
                
                if (requestQueue.size() > 0) {
                    nextItem = (Hashtable) requestQueue.peekFirst();
                } else if (connectionMode == 1 && loggedIn) {
                    try {
                        requestQueue.wait(pollDelay);
                    } catch (InterruptedException intEx) {
                    }
                    
                    if (pollDelay < 40000) {
                        pollDelay += 5000;
                    }
                    
                    needsPoll = true;
                } else {
                    try {
                        // The socket path and HTTP before login just wait up to 20 seconds, or
                        // until notified by enqueueRequest or stop.
                        requestQueue.wait(Math.min(60000, 20000));
                    } catch (InterruptedException intEx) {
                    }
                }
            }
            
            if (!isPaused()) {
                if (nextItem != null) {
                    boolean sent = false;
                    
                    if (connectionMode == 1) {
                        sent = sendHttp(nextItem, httpUrl);
                    } else {
                        sent = sendSocket(nextItem);
                    }
                    
                    if (sent) {
                        synchronized (requestQueue) {
                            // The head is removed only if it is still the request just sent, since
                            // recoverSession may have pushed a handshake and recover request in
                            // front of it.
                            if (!requestQueue.isEmpty() && requestQueue.peekFirst() == nextItem) {
                                requestQueue.removeFirst();
                            }
                        }
                        
                        // A successful send ends any reconnect episode: the reconnecting indicator
                        // is hidden if it was shown, and the counter is reset.
                        if (getRetryCount() > 0) {
                            if (reconnectingShown) {
                                callback.stopReconnecting();
                                reconnectingShown = false;
                            }
                            setRetryCount(0);
                        }
                    } else {
                        recoverSession(socketUrl);
                        // After a failed send, sentQueue is emptied, because no replies are
                        // expected for requests on the lost connection.
                        sentQueue.clear();
                    }
                }
            } else {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException intEx) {
                }
            }
        }
    }
    
    /**
     * Does nothing once stopped. Without a login hash it only sleeps. With a hash, the first retry
     * of an episode pushes a handshake and then a recover request to the front, in that order.
     * Socket mode reopens the socket and HTTP mode resets the poll delay. It then sleeps 7 seconds
     * before the loop goes on.
     */
    private void recoverSession(String socketUrl) {
        if (!stopped) {
            if (loginHash != null) {
                setRetryCount(getRetryCount() + 1);
                
                if (getRetryCount() == 1) {
                    Hashtable recoverCmd = null;
                    
                    synchronized (this) {
                        String hash = loginHash;
                        String network = loginNetwork;
                        String time = serverTime;
                        String user = loginUser;
                        String password = loginPassword;
                        
                        recoverCmd = new Hashtable();
                        recoverCmd.put("e_action", "recover");
                        recoverCmd.put("e_hash", hash);
                        recoverCmd.put("e_network", network);
                        recoverCmd.put("e_time", time);
                        recoverCmd.put("e_user", user);
                        recoverCmd.put("e_password", password);
                    }
                    
                    synchronized (requestQueue) {
                        // addFirst recover and then addFirst handshake leaves the handshake at the
                        // head, with recover directly behind it.
                        requestQueue.addFirst(recoverCmd);
                        String protocol = "2.14";
                        Hashtable handshake = handshakeParams(protocol);
                        requestQueue.addFirst(handshake);
                    }
                }
                
                if (connectionMode == 2) {
                    openSocket(socketUrl);
                } else {
                    pollDelay = 2000;
                }
            }
            
            try {
                Thread.sleep(7000L);
            } catch (InterruptedException intEx) {
            }
        }
    }
    
    /**
     * When isNotMsnAccount returns true, one typing request carrying e_mode on or off is queued.
     * Otherwise a TypingTask repeats the request while typing, and stopping simply aborts it. The
     * typingTask field is shared with sendRoomTyping, so only one such task runs at a time.
     */
    public final void sendTyping(ChatEntry chatEntry, boolean isTyping) {
        Hashtable typingCmd = new Hashtable();
        typingCmd.put("e_action", "typing");
        typingCmd.put("e_hash", chatEntry.getAccount().getStatusText());
        typingCmd.put("e_user", chatEntry.getId());
        typingCmd.put("e_network", chatEntry.getAccount().getProvider().toString().toUpperCase());
        
        if (chatEntry.getAccount().getProvider().isNotMsnAccount()) {
            typingCmd.put("e_mode", isTyping ? "on" : "off");
            enqueueRequest(typingCmd);
        } else {
            if (typingTask != null) {
                typingTask.abort();
                typingTask = null;
            }
            
            if (isTyping) {
                typingTask = new TypingTask(this, typingCmd);
                typingTask.start();
            }
        }
    }
    
    /**
     * Cancelling works only in socket mode during an upload with a progress bar. writeChunked
     * reads the flag between chunks.
     */
    public final boolean requestCancelUpload() {
        if (uploadProgress != null && connectionMode == 2) {
            cancelUpload = true;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Room typing is sent only when isMsnAccount returns true, always through a TypingTask; for
     * other providers this call does nothing.
     */
    public final void sendRoomTyping(ChatSession chatSession, boolean isTyping) {
        if (chatSession.getAccount().getProvider().isMsnAccount()) {
            Hashtable typingCmd = new Hashtable();
            typingCmd.put("e_action", "typing_room");
            typingCmd.put("e_hash", chatSession.getAccount().getStatusText());
            typingCmd.put("e_room", chatSession.getId());
            typingCmd.put("e_network", chatSession.getAccount().getProvider().toString().toUpperCase());
            
            if (typingTask != null) {
                typingTask.abort();
                typingTask = null;
            }
            
            if (isTyping) {
                typingTask = new TypingTask(this, typingCmd);
                typingTask.start();
            }
        }
    }
    
    private static Hashtable handshakeParams(String protocol) {
        Hashtable params = new Hashtable();
        params.put("e_action", "handshake");
        params.put("e_protocol", protocol);
        return params;
    }
    
    /**
     * Clears the cookie so that the login starts a new server session. It stores the credentials
     * in the shared static fields for recoverSession and returns the queued table to the caller.
     */
    public final Hashtable sendLogin(User user) {
        cookie = null;
        Hashtable loginCmd = new Hashtable();
        loginCmd.put("e_action", "ea_login");
        loginCmd.put("e_user", user.getUser());
        loginCmd.put("e_password", user.getPassword());
        loginCmd.put("e_version", "J2ME2");
        // HDN is sent for a silent login, NLN otherwise.
        loginCmd.put("e_status", user.isSilentLogin() ? "HDN" : "NLN");
        loginCmd.put("e_device", deviceId);
        loginCmd.put("e_network", "MASTER");
        loginCmd.put("e_service", MessagingNetwork.getEnabledLabels());
        loginCmd.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        loginCmd.put("e_operator", operatorName);
        loginCmd.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        String phoneUuid = appModel.getSettings().getPhoneUuid();
        if (phoneUuid != null) {
            loginCmd.put("e_phone_uuid", phoneUuid);
        }
        
        synchronized (this) {
            loginUser = user.getUser();
            loginPassword = user.getPassword();
            loginNetwork = "MASTER";
        }
        
        enqueueRequest(loginCmd);
        return loginCmd;
    }
    
    /**
     * Enables or disables the stream for one account. A successful reply refreshes the promo
     * through the notifier in handleResponse.
     */
    public final void enableLifestream(Account account, boolean enabled, int limit) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "enable_lifestream");
        cmd.put("e_hash", account.getStatusText());
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_enabled", enabled ? "1" : "0");
        cmd.put("e_format", "xml");
        cmd.put("e_lifestream_types", "txt");
        cmd.put("e_limit", String.valueOf(limit));
        enqueueRequest(cmd);
    }
    
    public final void sendComment(Account account, String entryId, String text) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "comment");
        cmd.put("e_hash", account.getStatusText());
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_comment", text);
        cmd.put("e_entry", entryId);
        enqueueRequest(cmd);
    }
    
    public final void sendLike(Account account, String entryId, boolean enabled) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "like");
        cmd.put("e_hash", account.getStatusText());
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_entry", entryId);
        cmd.put("e_enabled", enabled ? "1" : "0");
        enqueueRequest(cmd);
    }
    
    public final void sendPostMessage(Account account, String message) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "post_message");
        cmd.put("e_hash", account.getStatusText());
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_message", message);
        enqueueRequest(cmd);
    }
    
    public final void sendLoginNetwork(Account account, PresenceStatus presence) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_login_network");
        cmd.put("e_status", presence.getCode());
        cmd.put("e_user", account.getUser());
        cmd.put("e_service", account.getProvider().toString().toUpperCase());
        cmd.put("e_version", "J2ME2");
        cmd.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        cmd.put("e_network", "MASTER");
        enqueueRequest(cmd);
    }
    
    public final void requestSurvey(User user) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "request_survey");
        cmd.put("e_version", "J2ME2");
        cmd.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        cmd.put("e_device", deviceId);
        cmd.put("e_locale", appModel.getSettings().getLocale().replace('_', '-'));
        cmd.put("e_hash", user.getLastStatus());
        cmd.put("e_network", "MASTER");
        cmd.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        enqueueRequest(cmd);
    }
    
    public final Hashtable requestNetworkSupport() {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "network_support");
        cmd.put("e_version", "J2ME2");
        cmd.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        cmd.put("e_device", deviceId);
        cmd.put("e_network", "MASTER");
        enqueueRequest(cmd);
        return cmd;
    }
    
    public final Hashtable requestDyk() {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "request_dyk");
        cmd.put("e_version", "J2ME2");
        cmd.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        cmd.put("e_locale", appModel.getSettings().getLocale().replace('_', '-'));
        enqueueRequest(cmd);
        return cmd;
    }
    
    public final void sendLogout(Account account) {
        // A logout is queued only for an enabled account with a non-empty status hash; otherwise
        // nothing is sent.
        if (account.isEnabled() && account.getStatusText() != null && !account.getStatusText().equals("")) {
            Hashtable cmd = new Hashtable();
            cmd.put("e_action", "logout");
            cmd.put("e_hash", account.getStatusText());
            cmd.put("e_network", account.getProvider().toString().toUpperCase());
            enqueueRequest(cmd);
        }
    }
    
    public final void sendMasterLogout() {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "logout");
        cmd.put("e_network", "MASTER");
        enqueueRequest(cmd);
    }
    
    public final void sendFeatureLog(User user, String log) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "feature_log");
        cmd.put("e_log", log);
        cmd.put("e_version", "J2ME2");
        cmd.put("e_network", "MASTER");
        cmd.put("e_hash", user.getLastStatus());
        enqueueRequest(cmd);
    }
    
    public final Hashtable requestAvailability(String username) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_availability");
        cmd.put("e_network", "MASTER");
        cmd.put("e_user", username);
        enqueueRequest(cmd);
        return cmd;
    }
    
    /**
     * Records the new credentials as the login to recover with, just like sendLogin. The account
     * is marked PM-enabled as soon as the request is queued, before any reply.
     */
    public final Hashtable sendCreateAccount(User user) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_create");
        cmd.put("e_user", user.getUser());
        cmd.put("e_password", user.getPassword());
        cmd.put("e_network", "MASTER");
        cmd.put("e_email", user.getEmail());
        String gender = String.valueOf(user.getGender());
        cmd.put("e_gender", gender);
        cmd.put("e_dob", user.getBirthdayText());
        cmd.put("e_terms", "true");
        cmd.put("e_newsletter", user.isNewsletter() ? "true" : "false");
        cmd.put("e_operator", operatorName);
        cmd.put("e_version", "J2ME2");
        cmd.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        cmd.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        String phoneUuid = appModel.getSettings().getPhoneUuid();
        if (phoneUuid != null) {
            cmd.put("e_phone_uuid", phoneUuid);
        }
        
        synchronized (this) {
            loginUser = user.getUser();
            loginPassword = user.getPassword();
            loginNetwork = "MASTER";
        }
        
        enqueueRequest(cmd);
        user.setPmEnabled(true);
        return cmd;
    }
    
    public final void sendAddLogin(Account account, User user) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_add_login");
        cmd.put("e_network", "MASTER");
        cmd.put("e_user", account.getUser());
        cmd.put("e_password", account.getPassword());
        cmd.put("e_service", account.getProvider().toString().toUpperCase());
        cmd.put("e_initial", account.getState().getCode());
        cmd.put("e_signin", "true");
        cmd.put("e_version", "J2ME2");
        cmd.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        cmd.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        cmd.put("e_hash", user.getLastStatus());
        enqueueRequest(cmd);
        // The session is registered locally right away, without waiting for the server reply.
        appModel.putSessionByKey(account.getNickname(), account.getUser(), account);
    }
    
    public final void sendUpdateLogin(Account account, User user, String newUsername) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_update_login");
        cmd.put("e_network", "MASTER");
        cmd.put("e_user", account.getUser());
        
        if (newUsername != null) {
            cmd.put("e_newuser", newUsername);
        }
        
        // The password is sent only when it is non-empty, so a blank field keeps the stored
        // password.
        if (account.getPassword() != null && !account.getPassword().equals("")) {
            cmd.put("e_password", account.getPassword());
        }
        
        cmd.put("e_service", account.getProvider().toString().toUpperCase());
        cmd.put("e_signin", account.isAutoConnect() ? "true" : "false");
        cmd.put("e_hash", user.getLastStatus());
        enqueueRequest(cmd);
    }
    
    public final void sendUpdateAndLogin(Account account, User user, String newUsername) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_update_and_login");
        cmd.put("e_network", "MASTER");
        cmd.put("e_version", "J2ME2");
        cmd.put("e_user", account.getUser());
        
        if (account.getPassword() != null && !account.getPassword().equals("")) {
            cmd.put("e_password", account.getPassword());
        }
        
        cmd.put("e_service", account.getProvider().toString().toUpperCase());
        cmd.put("e_signin", account.isAutoConnect() ? "true" : "false");
        cmd.put("e_hash", user.getLastStatus());
        enqueueRequest(cmd);
    }
    
    public final void sendUpdateProfile(User user, boolean includeEmail, boolean includePassword, boolean includeNewsletter) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_update_profile");
        cmd.put("e_network", "MASTER");
        
        if (includePassword) {
            cmd.put("e_password", user.getPassword());
        }
        
        if (includeEmail && user.getEmail() != null) {
            cmd.put("e_email", user.getEmail());
        }
        
        if (includeNewsletter) {
            cmd.put("e_newsletter", user.isNewsletter() ? "true" : "false");
        }
        
        enqueueRequest(cmd);
    }
    
    public final void sendRemoveLogin(Account account) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_remove_login");
        cmd.put("e_network", "MASTER");
        cmd.put("e_user", account.getUser());
        cmd.put("e_service", account.getProvider().toString().toUpperCase());
        enqueueRequest(cmd);
    }
    
    public final Hashtable requestPasswordRetrieve(String username) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_retrieve_password");
        cmd.put("e_network", "MASTER");
        cmd.put("e_user", username);
        enqueueRequest(cmd);
        return cmd;
    }
    
    public final void requestProfile() {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "ea_get_profile");
        cmd.put("e_network", "MASTER");
        enqueueRequest(cmd);
    }
    
    public final void sendScreen(Account account, String screenName) {
        if (screenName != null && screenName.length() > 0) {
            Hashtable cmd = new Hashtable();
            cmd.put("e_action", "screen");
            cmd.put("e_screen", screenName);
            cmd.put("e_hash", account.getStatusText());
            cmd.put("e_network", account.getProvider().toString().toUpperCase());
            enqueueRequest(cmd);
        }
    }
    
    public final void saveProfile(User user, String profileXml) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "save_profile");
        cmd.put("e_profile", profileXml);
        cmd.put("e_network", "MASTER");
        cmd.put("e_hash", user.getLastStatus());
        enqueueRequest(cmd);
    }
    
    public final void sendStatus(User user) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "status");
        cmd.put("e_status", user.getPresence().getCode());
        cmd.put("e_message", user.getPmText(false));
        cmd.put("e_network", "MASTER");
        cmd.put("e_hash", user.getLastStatus());
        enqueueRequest(cmd);
    }
    
    public final void sendStatusMessage(Account account, PresenceStatus presence, String note) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "status");
        cmd.put("e_status", presence.getCode());
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_hash", account.getStatusText());
        // An invisible status always sends an empty message, and e_busy is true only for presences
        // styled status_busy.
        String message = presence == PresenceStatus.INVISIBLE ? "" : note;
        cmd.put("e_message", message);
        String busy = presence.getStyleKey().equals("status_busy") ? "true" : "false";
        cmd.put("e_busy", busy);
        enqueueRequest(cmd);
    }
    
    public final void inviteContact(Account account, String roomId, String contact, String inviteMsg) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "invite_contact");
        cmd.put("e_user", contact);
        cmd.put("e_room", roomId);
        cmd.put("e_message", inviteMsg);
        cmd.put("e_hash", account.getStatusText());
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        enqueueRequest(cmd);
    }
    
    public final void addContact(Account account, String contact, String groupName) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "add_contact");
        cmd.put("e_user", contact);
        cmd.put("e_group", groupName);
        cmd.put("e_hash", account.getStatusText());
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        enqueueRequest(cmd);
    }
    
    public final void deleteContact(ChatEntry chatEntry) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "delete_contact");
        cmd.put("e_user", chatEntry.getId());
        cmd.put("e_network", chatEntry.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatEntry.getAccount().getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void acceptContact(Account account, String contact, boolean allow) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "accept_contact");
        cmd.put("e_user", contact);
        cmd.put("e_add", allow ? "true" : "false");
        // e_add and e_block are always opposite: accepting adds without blocking, refusing blocks.
        cmd.put("e_block", allow ? "false" : "true");
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_hash", account.getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void blockContact(ChatEntry chatEntry) {
        Hashtable cmd = new Hashtable();
        // The action follows the entry's current blocked flag, so the caller sets that flag to the
        // wanted state first.
        String action = chatEntry.isBlocked() ? "block_contact" : "unblock_contact";
        cmd.put("e_action", action);
        cmd.put("e_user", chatEntry.getId());
        cmd.put("e_network", chatEntry.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatEntry.getAccount().getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void buzzRoom(ChatSession chatSession) {
        Hashtable cmd = new Hashtable();
        
        // Sessions with an id are rooms and are addressed by e_room; the others are one-to-one and
        // use the contact address.
        if (chatSession.getId() != null) {
            cmd.put("e_action", "buzz_room");
            cmd.put("e_room", chatSession.getId());
        } else {
            cmd.put("e_action", "buzz");
            cmd.put("e_user", chatSession.getAddress());
        }
        
        cmd.put("e_network", chatSession.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatSession.getAccount().getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void requestPicture(ChatEntry chatEntry) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "request_picture");
        cmd.put("e_user", chatEntry.getId());
        cmd.put("e_network", chatEntry.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatEntry.getAccount().getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void requestBanner(int width, int height, String format, int bannerType, int area) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "get_banner");
        cmd.put("e_width", String.valueOf(width));
        cmd.put("e_height", String.valueOf(height));
        cmd.put("e_format", format);
        cmd.put("e_version", "J2ME2");
        cmd.put("e_operator", operatorName);
        cmd.put("e_device", deviceId);
        
        if (userAgent != null) {
            cmd.put("e_user-agent", userAgent);
        }
        
        // Area 1 adds e_area=LOGOUT, and a bannerType of 0 leaves out e_type.
        if (area == 1) {
            cmd.put("e_area", "LOGOUT");
        }
        
        if (bannerType != 0) {
            cmd.put("e_type", String.valueOf(bannerType));
        }
        
        enqueueRequest(cmd);
    }
    
    /**
     * Base64-encodes the image and swaps the holder's bytes for the encoded string, so the raw
     * bytes can be collected before sending. sendHttp or sendSocket empties the holder when it
     * writes e_data.
     */
    public final void setPicture(ObjectHolder imageHolder) {
        Hashtable cmd = new Hashtable();
        System.gc();
        byte[] imageData = (byte[]) imageHolder.getValue();
        byte[] encodedData = Base64.encode(imageData);
        imageHolder.clear();
        System.gc();
        String encodedStr = new String(encodedData);
        imageHolder.setValue(encodedStr);
        cmd.put("e_action", "set_picture");
        cmd.put("e_network", "MASTER");
        cmd.put("e_data", imageHolder);
        enqueueRequest(cmd);
    }
    
    /**
     * The progress bar is stored before the request is queued, so the send path writes e_data in
     * chunks. e_length is the Base64 length, counted before URL encoding.
     */
    public final void sendFile(ObjectHolder imageHolder, ChatEntry chatEntry, ProgressBar progress) {
        synchronized (this) {
            uploadProgress = progress;
        }
        
        System.gc();
        byte[] imageData = (byte[]) imageHolder.getValue();
        byte[] encodedData = Base64.encode(imageData);
        imageHolder.clear();
        System.gc();
        int dataLength = encodedData.length;
        String encodedStr = new String(encodedData);
        imageHolder.setValue(encodedStr);
        
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "send_file");
        cmd.put("e_file", "image.jpg");
        cmd.put("e_user", chatEntry.getId());
        cmd.put("e_network", chatEntry.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatEntry.getAccount().getStatusText());
        cmd.put("e_length", String.valueOf(dataLength));
        cmd.put("e_data", imageHolder);
        enqueueRequest(cmd);
    }
    
    public final void retrieveFile(String fileUrl, String target, int maxSize, String format) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "retrieve_file");
        cmd.put("e_url", fileUrl);
        cmd.put("e_user", target);
        cmd.put("e_max", String.valueOf(maxSize));
        cmd.put("e_format", format);
        cmd.put("e_network", "MASTER");
        enqueueRequest(cmd);
    }
    
    public final void requestProxy(String url) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "proxy");
        cmd.put("e_url", url);
        // e_data is sent as an empty string. The proxied body comes back as binary with command
        // "proxy".
        cmd.put("e_data", "");
        enqueueRequest(cmd);
    }
    
    public final void sendRoomMessage(ChatSession chatSession, String text) {
        Hashtable cmd = new Hashtable();
        
        if (chatSession.getId() != null) {
            cmd.put("e_action", "send_message_room");
            cmd.put("e_room", chatSession.getId());
        } else {
            cmd.put("e_action", "send_message");
            cmd.put("e_user", chatSession.getAddress());
        }
        
        cmd.put("e_message", text);
        cmd.put("e_network", chatSession.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatSession.getAccount().getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void sendMessage(ChatEntry chatEntry, String text) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "send_message");
        cmd.put("e_user", chatEntry.getId());
        cmd.put("e_message", text);
        cmd.put("e_network", chatEntry.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatEntry.getAccount().getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void leaveRoom(ChatSession chatSession) {
        Hashtable cmd = new Hashtable();
        
        if (chatSession.getId() != null) {
            cmd.put("e_action", "leave_room");
            cmd.put("e_room", chatSession.getId());
        } else {
            cmd.put("e_action", "leave");
            cmd.put("e_user", chatSession.getAddress());
        }
        
        cmd.put("e_network", chatSession.getAccount().getProvider().toString().toUpperCase());
        cmd.put("e_hash", chatSession.getAccount().getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void acceptInvitation(Account account, String roomId) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_room", roomId);
        cmd.put("e_action", "accept_invitation");
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_hash", account.getStatusText());
        enqueueRequest(cmd);
    }
    
    public final void declineInvitation(Account account, String roomId) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_room", roomId);
        cmd.put("e_action", "decline_invitation");
        cmd.put("e_network", account.getProvider().toString().toUpperCase());
        cmd.put("e_hash", account.getStatusText());
        cmd.put("e_message", "Declined.");
        enqueueRequest(cmd);
    }
    
    public final void requestOauthUrl(MessagingNetwork network) {
        Hashtable cmd = new Hashtable();
        cmd.put("e_action", "get_oauth_url");
        cmd.put("e_version", "J2ME2");
        cmd.put("e_network", network.toString());
        cmd.put("e_lifestreams", "1");
        cmd.put("e_returnurl", "fbconn:done");
        enqueueRequest(cmd);
    }
    
    // Message format: code:time:field2:field3:key=value;key=value;...
    public final void parseServerMessage(String message) {
        if (message == null) {
            return;
        }
        
        // Paired with the resumeUpdates calls made before each send.
        callback.pauseUpdates();
        int colonCount = 0;
        
        for (int i = 0; i < message.length(); ++i) {
            if (message.charAt(i) == ':') {
                colonCount++;
            }
        }
        
        if (colonCount != 4) {
            return;
        }
        
        int partCount = 5;
        String delimiter = "";
        char separator = ':';
        String currentString = message;
        int startPos = 0;
        String[] parts = new String[partCount];
        
        for (int i = 0; i < parts.length; ++i) {
            int endPos = currentString.indexOf(separator, startPos);
            
            if (endPos < 0) {
                endPos = currentString.length() - 1;
            }
            
            // Empty fields, such as the two middle ones in "5:1:::k=v;", become empty strings.
            parts[i] = startPos < endPos ? currentString.substring(startPos, endPos) : delimiter;
            startPos = endPos + 1;
        }
        
        String[] segments = parts;
        responseParams.clear();
        
        int paramStart = 0;
        int semiPos;
        
        // The loop stops two characters before the end, so a final fragment shorter than that is
        // ignored. Each pair ends at ';' or at the end of the field.
        for (; paramStart < segments[4].length() - 2; paramStart = semiPos + 1) {
            semiPos = segments[4].indexOf(';', paramStart);
            
            if (semiPos < 0) {
                semiPos = segments[4].length();
            }
            
            int eqPos = segments[4].indexOf('=', paramStart);
            String paramKey = segments[4].substring(paramStart, eqPos);
            String paramVal;
            
            // When the next '=' lies beyond this pair's ';', the value is empty.
            if (eqPos < semiPos) {
                paramVal = segments[4].substring(eqPos + 1, semiPos);
            } else {
                paramVal = "";
            }
            
            paramVal = TextCodec.urlDecode(paramVal);
            paramVal = paramVal.replace('`', '\'');
            responseParams.put(paramKey, paramVal);
        }
        
        synchronized (this) {
            // Every pushed message updates the server time and resets the poll back-off, so HTTP
            // polling speeds up while events arrive.
            serverTime = segments[1];
            pollDelay = 2000;
        }
        
        int eventCode = Integer.parseInt(segments[0]);
        
        if (eventCode == 36) {
            // Batched messages: encoded content holding one message per line
            String content = (String) responseParams.get("content");
            
            if (content != null) {
                byte[] contentBytes = Base64.decode(content.getBytes());
                ByteArrayInputStream byteStream = new ByteArrayInputStream(contentBytes);
                InputStreamReader reader = null;
                
                try {
                    DecodingStream decodingStream = new DecodingStream(byteStream);
                    // Several spellings of UTF-8 are tried because platforms accept different
                    // names; the platform default is used only if none works.
                    String[] encodingAttempts = new String[] { "UTF-8", "utf-8", "UTF8", "utf8" };
                    
                    for (int i = 0; i < encodingAttempts.length; ++i) {
                        try {
                            reader = new InputStreamReader(decodingStream, encodingAttempts[i]);
                            break;
                        } catch (UnsupportedEncodingException encEx) {
                            continue;
                        }
                    }
                    
                    if (reader == null) {
                        reader = new InputStreamReader(decodingStream);
                    }
                    
                    StringBuffer lineBuffer = new StringBuffer(100);
                    
                    int ch;
                    while ((ch = reader.read()) != -1) {
                        char character = (char) ch;
                        
                        if (character == '\n') {
                            // Each line goes through this method again, which reuses and clears
                            // responseParams and updates serverTime per line.
                            parseServerMessage(lineBuffer.toString());
                            lineBuffer = new StringBuffer(100);
                        } else {
                            lineBuffer.append(character);
                        }
                    }
                    
                    // A trailing line without a newline is parsed only when it has more than five
                    // characters.
                    if (lineBuffer.length() > 5) {
                        parseServerMessage(lineBuffer.toString());
                    }
                } catch (IOException ioEx) {
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException closeEx) {
                        }
                    }
                    
                    try {
                        byteStream.close();
                    } catch (IOException closeEx) {
                    }
                }
            }
        } else {
            callback.handleEvent(eventCode, segments[2], segments[3], responseParams);
        }
        
        if (eventCode != 21) {
            needsPing = true;
        }
    }
    
    /**
     * User requests made while retrying show the reconnecting indicator; pings, logouts and typing
     * do not. Returns false and drops the request once the connection is stopped.
     */
    public final boolean enqueueRequest(Hashtable request) {
        if (getRetryCount() > 0 && 
            !((String) request.get("e_action")).equals("ping") && 
            !((String) request.get("e_action")).equals("logout") && 
            !((String) request.get("e_action")).equals("typing")) {
            callback.onReconnecting();
            
            synchronized (this) {
                reconnectingShown = true;
            }
        }
        
        synchronized (requestQueue) {
            if (!stopped) {
                requestQueue.addLast(request);
                // notifyAll wakes pollLoop from any wait, so a new request is sent without waiting
                // for the timeout.
                requestQueue.notifyAll();
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * With clearQueue false, pollLoop keeps sending what is already queued and exits only once the
     * queue is empty. With true, it exits on its next check.
     */
    public final void stop(boolean clearQueue) {
        synchronized (requestQueue) {
            if (clearQueue) {
                requestQueue.clear();
            }
            
            stopped = true;
            requestQueue.notifyAll();
        }
    }
    
    public final void clearQueue() {
        synchronized (requestQueue) {
            requestQueue.clear();
            requestQueue.notifyAll();
        }
    }
    
    public final Hashtable peekRequest() {
        Hashtable result;
        
        synchronized (requestQueue) {
            result = (Hashtable) requestQueue.peekFirst();
        }
        
        return result;
    }
    
    /**
     * Only the socket resources are released here. Close errors are ignored, and every field is
     * nulled, so calling close twice is harmless.
     */
    private void close() {
        if (socketReader != null) {
            socketReader.stop(false);
        }
        
        socketReader = null;
        
        try {
            if (socketOutput != null) {
                socketOutput.close();
            }
        } catch (IOException closeEx) {
        }
        
        socketOutput = null;
        
        try {
            if (socketConnection != null) {
                socketConnection.close();
            }
        } catch (IOException closeEx) {
        }
        
        socketConnection = null;
        connected = false;
    }
    
    /**
     * True once onConnectResult has finished its shutdown path. A BadStateException exit never
     * sets it.
     */
    public final synchronized boolean isFinished() {
        return finished;
    }
    
    public final int getConnectionMode() {
        return connectionMode;
    }
    
    public final synchronized String getUpdateUrl() {
        return updateUrl;
    }
    
    private synchronized boolean isPaused() {
        return paused;
    }
    
    public final synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }
    
    private synchronized void setRetryCount(int count) {
        retryCount = count;
    }
    
    private synchronized int getRetryCount() {
        return retryCount;
    }
    
    private synchronized long getLastActivity() {
        return lastActivity;
    }
    
    private synchronized void setLastActivity(long activity) {
        lastActivity = activity;
    }
    
    /**
     * Null until a check reply has arrived. It is written under the requestQueue lock, but read
     * here without it.
     */
    public final String getServerHost() {
        return serverHost;
    }
    
    public final String getServerPort() {
        return serverPort;
    }
    
    /**
     * Empty until the first reply or pushed message supplies a time.
     */
    public final String getServerTime() {
        return serverTime;
    }
}
