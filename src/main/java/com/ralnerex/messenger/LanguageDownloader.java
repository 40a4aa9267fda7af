/*
 * Downloads language data over HTTP. parseMatrix reads an index of available languages into the
 * parallel names and fileNames vectors. fetchLanguage downloads one chosen file, keeps its %TXT
 * entries, saves them to the record store and reloads the UI text. Both methods read a character
 * stream, skip everything up to a "**start**" marker, and split the rest into entries with a small
 * state machine. A shared counter gives each download a number; abort() or a newer download
 * changes the counter, and the older download then stops at its next entry boundary.
 * sendDeviceInfo sets the query string that parseMatrix sends, so it must be called first for
 * those parameters to reach the server.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AppConfig;
import unnamed.HandlerUI;
import unnamed.Parent;
import unnamed.ProgressBar;
import unnamed.RecordStores;
import unnamed.UiEvent;

public final class LanguageDownloader {

    /**
     * True once abort() or a later fetchLanguage or parseMatrix call has moved abortCount past the
     * number this download recorded at its start; synchronized so the read sees increments made on
     * other threads.
     */
    private synchronized boolean isStale(int fetchNumber) {
        return this.abortCount != fetchNumber;
    }

    /**
     * Directory URL that both language file names and matrix.php are appended to; built once in
     * the static initializer from AppConfig's resource URL.
     */
    private static String languageBaseUrl;
    /**
     * Display names of the languages, filled by parseMatrix; the element at index i pairs with the
     * element of fileNames at the same index.
     */
    private final Vector names;
    /**
     * Download file names, each a language code plus ".txt", e.g. "de_DE.txt"; parseMatrix appends
     * to both vectors and nothing here clears them, so repeated calls accumulate entries.
     */
    private final Vector fileNames;
    /**
     * Generation counter shared by abort() and both downloads; each download takes the incremented
     * value as its own number, so starting one also invalidates any download still running.
     */
    private int abortCount = 0;
    /**
     * Query string appended to matrix.php; stays empty until sendDeviceInfo is called.
     */
    private String requestParams = "";
    /**
     * Charset spellings tried in order when opening the reader, since a platform may accept only
     * some of them; if none is accepted the platform default is used.
     */
    private static final String[] encodings = { "UTF-8", "utf-8", "UTF8", "utf8" };
    static {
        languageBaseUrl = new StringBuffer().append(AppConfig.getInstance().getResourceUrl()).append("/languages/1.2/").toString();
    }
    public LanguageDownloader() {
        this.names = new Vector();
        this.fileNames = new Vector();
    }
    /**
     * Only moves the counter; a running download notices at its next entry boundary or after its
     * connection is closed, and then returns without posting any event.
     */
    public final synchronized void abort() {
        ++this.abortCount;
    }
    public final Vector getNames() {
        return this.names;
    }
    public final Vector getFileNames() {
        return this.fileNames;
    }
    /**
     * Runs on the caller's thread and blocks on the network. The outcome goes to
     * parent.handleEvent: 23 when the reported length exceeds free record store space; 22 on I/O
     * or security errors, fewer than 25 kept entries or a failed save; 21 after a successful save
     * and reload. A stale download returns with no event. fileName must hold at least five
     * characters, because its first five become the stored language code.
     */
    public final void fetchLanguage(final Parent parent, final String fileName, final ProgressBar progressBar) {
        // Free space is read before connecting so the content length can be compared against it.
        final int freeSpace = RecordStores.testCapacity();
        int fetchNumber;
        synchronized (this) {
            fetchNumber = ++this.abortCount;
        }
        HttpConnection openConnection = null;
        InputStream openInputStream = null;
        InputStreamReader inputStreamReader = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int lineCount = 0;
        progressBar.setProgress(0);
        try {
            // The URL is languageBaseUrl plus fileName passed through HandlerUI.QueryTheUrl, and
            // HandlerUI.Request is applied to the connection before the stream is opened.
            openConnection = (HttpConnection)Connector.open(HandlerUI.QueryTheUrl(new StringBuffer().append(LanguageDownloader.languageBaseUrl).append(fileName).toString()));
            openConnection.setRequestMethod("GET");
            HandlerUI.Request(openConnection);
            openInputStream = openConnection.openInputStream();
            // getLength() gives -1 when the server sends no length; -1 never exceeds freeSpace, so
            // such downloads continue and the progress bar stays at 0.
            final int length = (int)openConnection.getLength();
            if (length > freeSpace) {
                parent.handleEvent(new UiEvent(null, 23, null));
                // This return still runs the finally block, which closes the reader, stream and
                // connection.
                return;
            }
            String encoding = null;
            int i = 0;
            // Stops at the first charset the reader accepts and remembers it, so kept lines are
            // re-encoded with the same charset.
            while (i < LanguageDownloader.encodings.length) {
                try {
                    inputStreamReader = new InputStreamReader(openInputStream, LanguageDownloader.encodings[i]);
                    encoding = LanguageDownloader.encodings[i];
                }
                catch (UnsupportedEncodingException ex) {
                    ++i;
                    continue;
                }
                break;
            }
            if (inputStreamReader == null) {
                inputStreamReader = new InputStreamReader(openInputStream);
            }
            int bytesRead = 0;
            final StringBuffer sb = new StringBuffer();
            boolean started = false;
            boolean inValue = false;
            // One-character lookahead: when a separator is followed by something other than '%',
            // that character is held here and handled by the next iteration instead of a fresh
            // read. A lookahead of -1 looks the same as no lookahead, so the reader is simply read
            // again.
            int pending = -1;
            // Counts '%' characters in the current entry; once two have been seen, an '=' switches
            // on inValue, after which a space also counts as a possible separator.
            int percentCount = 0;
            int value;
            do {
                if (pending != -1) {
                    value = pending;
                    pending = -1;
                }
                else {
                    value = inputStreamReader.read();
                }
                // Progress is estimated by counting UTF-8 bytes for each decoded character; e.g.
                // with length 2000 and 500 bytes read the bar shows 25, and it is capped at 100.
                bytesRead += utf8Length(value);
                progressBar.setProgress(length > 0 ? Math.min(100, bytesRead * 100 / length) : 0);
                // Separators are LF, CR, end of stream, or a space inside a value; before the
                // start marker they are treated as ordinary characters.
                if (started && (value == 10 || value == 13 || value == -1 || (value == 32 && inValue))) {
                    // Checked at every separator, so an aborted or superseded download stops
                    // before it touches the record store.
                    if (this.isStale(fetchNumber)) {
                        return;
                    }
                    // an entry continues on the next line unless that line starts with '%'
                    if (value != -1 && (pending = inputStreamReader.read()) != 37) {
                        // The separator itself is kept, so an entry that spans lines keeps its
                        // line break, while the peeked character waits in pending.
                        sb.append((char)value);
                    }
                    else {
                        // The entry ended at end of stream or at a separator followed by '%'; tags
                        // are stripped before the %TXT test, and entries without %TXT are dropped.
                        final String line = stripTags(sb.toString());
                        if (line.indexOf("%TXT") != -1) {
                            if (encoding != null) {
                                byteArrayOutputStream.write(line.getBytes(encoding));
                            }
                            else {
                                byteArrayOutputStream.write(line.getBytes());
                            }
                            // Each kept entry is newline-terminated except the one ended by end of
                            // stream.
                            if (value != -1) {
                                byteArrayOutputStream.write(10);
                            }
                            // Counts kept entries for the minimum-size check after the download.
                            ++lineCount;
                        }
                        // This reset matters because the '%' waiting in pending starts the next
                        // entry and must be counted afresh.
                        sb.delete(0, sb.length());
                        percentCount = 0;
                        inValue = false;
                    }
                }
                else {
                    if (!started) {
                        // content begins after the "**start**" marker
                        if (sb.toString().indexOf("**start**") != -1) {
                            sb.delete(0, sb.length());
                            started = true;
                        }
                    }
                    else if ((char)value == '%') {
                        ++percentCount;
                    }
                    else if (percentCount >= 2 && (char)value == '=') {
                        inValue = true;
                    }
                    sb.append((char)value);
                }
            } while (value != -1);
        }
        catch (IOException ex) {
            parent.handleEvent(new UiEvent(null, 22, null));
            return;
        }
        catch (SecurityException ex) {
            parent.handleEvent(new UiEvent(null, 22, null));
            return;
        }
        finally {
            // Each close is attempted on its own and its error ignored, so one failed close does
            // not skip the others.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (IOException ex) {}
            }
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                }
                catch (Exception ex) {}
            }
            if (openConnection != null) {
                try {
                    openConnection.close();
                }
                catch (Exception ex) {}
            }
        }
        // A download superseded while the stream was being read or closed stops here, before the
        // record store is written.
        if (this.isStale(fetchNumber)) {
            return;
        }
        final LayoutManager instance = LayoutManager.getInstance();
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        }
        catch (IOException ex) {}
        // too few text entries means the download is not a usable language file
        if (lineCount < 25) {
            // The threshold is 25 kept %TXT entries; e.g. a response with no such entries ends
            // here with event 22.
            parent.handleEvent(new UiEvent(null, 22, null));
            return;
        }
        MessengerController.getInstance2().getDisplayManager().resetPanel(-1);
        // Only a successful save leads to reloading the text file and updating the settings; a
        // failed save reports 22 and leaves the settings untouched.
        if (RecordStores.save("language.txt", byteArray)) {
            instance.loadTextFile("language.txt", true);
            final Settings settings = MessengerController.getInstance2().getSettings();
            settings.setLanguageSaved(false);
            // The build number comes from the "build" setting of the text just loaded, so
            // loadTextFile must run first; Integer.parseInt throws if that setting is not numeric.
            settings.setLanguageBuild(Integer.parseInt(LayoutManager.getInstance().getSetting("build")));
            // The first five characters of the file name become the language code, e.g.
            // "de_DE.txt" gives "de_DE".
            settings.setLanguageCode(fileName.substring(0, 5));
            settings.saveSettings();
            // Font metrics depend on the script of the newly saved language, so they are refreshed
            // before the screens are rebuilt.
            instance.updateFontMetrics(settings.isLatinScript());
            MessengerController.getInstance2().initScreens();
            parent.handleEvent(new UiEvent(null, 21, null));
            return;
        }
        parent.handleEvent(new UiEvent(null, 22, null));
    }
    /**
     * Returns s with every <...> tag removed, each '>' replaced by a newline and each "&apos;"
     * replaced by an apostrophe; e.g. "a<b>c&apos;d" becomes "a\nc'd". An unclosed '<' drops the
     * rest of the string, and any string containing QT_EMPTY is returned unchanged.
     */
    private static String stripTags(String s) {
        if (s.indexOf("QT_EMPTY") != -1) {
            return s;
        }
        boolean outsideTag = true;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char current;
            if ((current = s.charAt(i)) == '<') {
                outsideTag = false;
            }
            else if (current == '>') {
                outsideTag = true;
                sb.append('\n');
            }
            else if (outsideTag) {
                sb.append(current);
            }
        }
        String result;
        // Repeats until no "&apos;" remains, replacing the first occurrence on each pass; 6 is the
        // length of "&apos;".
        for (result = sb.toString(); result.indexOf("&apos;") != -1; result = new StringBuffer().append(result.substring(0, result.indexOf("&apos;"))).append("'").append(result.substring(result.indexOf("&apos;") + 6)).toString()) {}
        return result;
    }
    /**
     * Stores the device details as the query string for the next parseMatrix request; nothing is
     * sent here, and the middle value is always "0".
     */
    public final void sendDeviceInfo(final String phone, final String version, final String left, final String right) {
        this.requestParams = new StringBuffer().append("?phone=").append(phone).append("&v=").append(version).append("&left=").append(left).append("&right=").append(right).append("&middle=").append("0").toString();
    }
    /**
     * Blocking download of the language list. Unlike fetchLanguage it posts no events: IOException
     * and SecurityException reach the caller, a stale run returns early, and results are only
     * appended to names and fileNames.
     */
    public final void parseMatrix(final ProgressBar progressBar) throws IOException {
        int fetchNumber;
        synchronized (this) {
            fetchNumber = ++this.abortCount;
        }
        HttpConnection openConnection = null;
        InputStream openInputStream = null;
        InputStreamReader inputStreamReader = null;
        try {
            openConnection = (HttpConnection)Connector.open(HandlerUI.QueryTheUrl(new StringBuffer().append(LanguageDownloader.languageBaseUrl).append("matrix.php").append(this.requestParams).toString()));
            openConnection.setRequestMethod("GET");
            HandlerUI.Request(openConnection);
            openInputStream = openConnection.openInputStream();
            // Same charset selection as fetchLanguage, but the chosen name is not kept because
            // nothing is re-encoded.
            for (int i = 0; i < LanguageDownloader.encodings.length; ++i) {
                try {
                    inputStreamReader = new InputStreamReader(openInputStream, LanguageDownloader.encodings[i]);
                }
                catch (UnsupportedEncodingException ex) {
                    continue;
                }
                break;
            }
            if (inputStreamReader == null) {
                inputStreamReader = new InputStreamReader(openInputStream);
            }
            final int length = (int)openConnection.getLength();
            int bytesRead = 0;
            final StringBuffer sb = new StringBuffer();
            boolean started = false;
            boolean inValue = false;
            // inValue is set by an '=' that follows a space, and equalsPos records where that '='
            // sits; seenUnderscore is set when an underscore lands four characters after it, as in
            // "= de_", which marks the start of a language code.
            boolean seenUnderscore = false;
            int equalsPos = 0;
            int read;
            do {
                read = inputStreamReader.read();
                bytesRead += utf8Length(read);
                progressBar.setProgress(length > 0 ? Math.min(100, bytesRead * 100 / length) : 0);
                // Once a code has started, a space ends the line, so text after the code is cut
                // off and handled as a separate line that fails the checks below.
                if (started && (read == 10 || read == 13 || read == -1 || (read == 32 && inValue && seenUnderscore))) {
                    if (this.isStale(fetchNumber)) {
                        return;
                    }
                    // accept lines of the form "Name = xx_YY..."
                    final String line = sb.toString();
                    // Uses the first underscore anywhere in the line; the test needs " = " plus
                    // two lowercase letters before that underscore and two uppercase letters after
                    // it, with at least three characters before it.
                    final int underscore = line.indexOf(95);
                    if (line.indexOf(" = ") != -1 && underscore != -1 && underscore - 2 > 0 && underscore + 2 < line.length() && line.charAt(underscore - 1) >= 'a' && line.charAt(underscore - 2) >= 'a' && line.charAt(underscore - 1) <= 'z' && line.charAt(underscore - 2) <= 'z' && line.charAt(underscore + 1) >= 'A' && line.charAt(underscore + 2) >= 'A' && line.charAt(underscore + 1) <= 'Z' && line.charAt(underscore + 2) <= 'Z') {
                        final int equals;
                        // Splits at the first '='; e.g. "German = de_DE" gives name "German" and
                        // file "de_DE.txt".
                        if ((equals = line.indexOf(61)) >= 0) {
                            final String name = line.substring(0, equals).trim();
                            final String file = line.substring(equals + 1).trim();
                            this.names.addElement(name);
                            this.fileNames.addElement(new StringBuffer().append(file).append(".txt").toString());
                        }
                    }
                    // All per-line state is reset so the next line's '=' and underscore positions
                    // are measured afresh.
                    sb.delete(0, sb.length());
                    inValue = false;
                    seenUnderscore = false;
                    equalsPos = 0;
                }
                else {
                    if (!started) {
                        if (sb.toString().indexOf("**start**") != -1) {
                            sb.delete(0, sb.length());
                            started = true;
                        }
                    }
                    else if ((char)read == '=' && sb.charAt(sb.length() - 1) == ' ') {
                        inValue = true;
                        equalsPos = sb.length();
                    }
                    else if (inValue && (char)read == '_' && sb.charAt(sb.length() - 1) >= 'a' && sb.charAt(sb.length() - 1) <= 'z' && equalsPos == sb.length() - 4) {
                        seenUnderscore = true;
                    }
                    sb.append((char)read);
                }
            } while (read != -1);
        }
        finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (IOException ex) {}
            }
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                }
                catch (IOException ex) {}
            }
            if (openConnection != null) {
                try {
                    openConnection.close();
                }
                catch (IOException ex) {}
            }
        }
    }
    /**
     * Number of bytes the character would take in UTF-8, used only to estimate progress against
     * the content length; e.g. 'A' counts 1, 'é' (233) counts 2 and '€' (8364) counts 3, and end
     * of stream (-1) counts 1.
     */
    private static int utf8Length(final int c) {
        if (c < 128) {
            return 1;
        }
        if (c < 2048) {
            return 2;
        }
        if (c < 65536) {
            return 3;
        }
        return 4;
    }
}
