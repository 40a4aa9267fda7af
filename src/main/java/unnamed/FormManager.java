/*
 * Turns an XML form description received over the network into a screen of controls. It keeps the
 * field values in a NamedRecord as the user edits them and queues that record on the connector
 * when a submit button fires. load strips the target screen to its spinner, loadForm parses the
 * reply into a separate formScreen, and hideSpinner moves those controls onto the screen. Replies
 * come back through handleResponse, which passes the text to the chat screen for transcoding, and
 * errors go to the listener. finish ends the session, and one shared instance is reached through
 * getInstance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.pki.CertificateException;

import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.MessengerController;

public final class FormManager implements Parent {

    private static FormManager instance;
    private NamedRecord form;
    private BaseItem screen;
    private BaseItem formScreen;
    private FacebookConnector connector;

    /**
     * Tried in order wherever text and bytes are converted; several spellings of UTF-8 are listed
     * so the first one the platform accepts is used.
     */
    private String[] encodings = {"UTF-8", "utf-8", "UTF8", "utf8"};

    /**
     * Non-null while a form session is active; hasForm reports exactly this.
     */
    private Prompt listener;

    private FormManager() {
        this.connector = new FacebookConnector(this);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FormManager getInstance() {
        if (instance == null) {
            instance = new FormManager();
        }
        return instance;
    }

    public final boolean hasForm() {
        if (listener != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void navigate(String url) {
        connector.requestGraph(url);
    }

    /**
     * Returns whether a built form exists. Its controls are appended to the screen only while the
     * spinner is still visible, and the spinner is hidden, so a second call adds nothing. load
     * must have set the screen first.
     */
    public final boolean hideSpinner() {
        boolean existed = (formScreen != null);
        if (existed) {
            Widget spinner = screen.findChildByName("spinner");
            if (spinner.isVisible()) {
                spinner.setVisible(false);
                Enumeration items = formScreen.getChildren().elements();
                while (items.hasMoreElements()) {
                    screen.addChild((Widget) items.nextElement());
                }
                screen.layoutChildren();
            }
        }
        return existed;
    }

    /**
     * Ignored once both screen and listener are cleared, which is the case after finish. The
     * string is encoded with the first accepted UTF-8 name, or the platform default, and read back
     * with the same charset.
     */
    public final void loadForm(String xml) {
        if (screen == null && listener == null) {
            return;
        }
        if (xml == null) {
            throw new IllegalArgumentException("xml cannot be null");
        }
        InputStreamReader in = null;
        //First try to open with a textual encoding
        for (int i = 0; i < encodings.length; i++) {
            try {
                byte[] _xml = xml.getBytes(encodings[i]);
                in = new InputStreamReader(new ByteArrayInputStream(_xml), encodings[i]);
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                continue;
            }
            // Only an unsupported name moves on to the next; the first one that works is kept.
            break;
        }
        //Or with default
        if (in == null) {
            byte[] _xml = xml.getBytes();
            in = new InputStreamReader(new ByteArrayInputStream(_xml));
        }
        XmlElement root = MarkupParser.parse(in);
        try {
            in.close();
        } catch (IOException ioe) {
        }
        // Only a root <form> element builds controls; a redirect form leaves formScreen null, so
        // the spinner stays up.
        if (root != null) {
            if ("form".equals(root.getTagName())) {
                buildForm(root);
            }
        }
        if (formScreen != null) {
            hideSpinner();
        }
    }

    /**
     * Starts a fresh record on every call. When redirect="true" the action is requested at once
     * and nothing is shown. Otherwise the action becomes the record name and the count is 1 for
     * POST in any case and 0 for anything else; a missing method counts as GET.
     */
    private void buildForm(XmlElement element) {
        form = new NamedRecord();
        String action = element.getAttribute("action");
        String method = element.getAttribute("method");
        if (method == null) {
            method = "GET";
        }
        if ("true".equals(element.getAttribute("redirect"))) {
            connector.requestGraph(action);
            formScreen = null;
            return;
        }
        form.setName(action);
        form.setCount("POST".equals(method.toUpperCase()) ? 1 : 0);
        // Controls are gathered here off-screen and move to the visible screen only in
        // hideSpinner.
        formScreen = new BaseItem("", this);
        ImageItem logo = new ImageItem("logo", "facebook", this);
        logo.setFocusable(false);
        logo.setStyle(1);
        formScreen.addChild(logo);
        Vector nodes = element.getChildren();
        if (nodes != null) {
            Enumeration list = nodes.elements();
            while (list.hasMoreElements()) {
                XmlElement item = (XmlElement) list.nextElement();
                Widget child = null;
                if ((child = createControl(item)) != null) {
                    child = createControl(item);
                    formScreen.addChild(child);
                }
            }
        }

    }

    /**
     * Returns a widget, or null when the element only adds a value. Hidden inputs, and checkboxes
     * without text, go straight into the record; such a checkbox is stored as "on" under its
     * value, or under its name when the value is empty. Labels and links are named by id and
     * buttons and inputs by name, with a missing attribute read as empty. A button keeps its type
     * attribute as user data, which handleEvent uses to tell submit from cancel.
     */
    private Widget createControl(XmlElement element) {
        String tag = element.getTagName();
        String id = element.getAttribute("id") == null ? "" : element.getAttribute("id");
        String name = element.getAttribute("name") == null ? "" : element.getAttribute("name");
        Widget control = null;
        if ("label".equals(tag)) {
            String text = element.getAttribute("text");
            TextItem item = new TextItem(id, text, this);
            item.setFocusable(true);
            item.setFixedHeight(true);
            item.setTextColor(0);
            control = item;
        } else if ("button".equals(tag)) {
            String text = element.getAttribute("text");
            TextItem item = new TextItem(name, text, this);
            item.setInline(true);
            item.setTextColor(0);
            item.setStyle(5);
            item.setFocusable(true);
            item.setUserData(element.getAttribute("type"));
            control = item;
        } else if ("link".equals(tag)) {
            String text = element.getAttribute("text");
            TextItem item = new TextItem(id, text, this);
            item.setFocusable(true);
            item.setTextColor(0xff);
            control = item;
        } else if ("input".equals(tag)) {
            // Text and password fields start empty; their values reach the record only through
            // change events handled in handleEvent.
            if (element.getAttributeOrEmpty("type").equals("password")
                    || element.getAttributeOrEmpty("type").equals("text")) {
                String label = element.getAttribute("text");
                TextInputField item = new TextInputField(name, label, "", this);
                if (element.getAttributeOrEmpty("type").equals("password")) {
                    item.setPasswordMode(true);
                }
                item.setEditable(true);
                control = item;
            } else if (element.getAttributeOrEmpty("type").equals("hidden")) {
                String value = element.getAttributeOrEmpty("value");
                form.getEntries().put(name, value);
            } else if (element.getAttributeOrEmpty("type").equals("checkbox")) {
                String caption = element.getAttributeOrEmpty("value");
                String text = element.getAttributeOrEmpty("text");
                // Lower-cased before comparing, so "TRUE" also counts as checked.
                boolean checked = "true".equals(element.getAttributeOrEmpty("checked").toLowerCase());
                if (text.length() > 0) {
                    CheckBox item = new CheckBox(caption.length() > 0 ? caption : name, text, 1, this);
                    control = item;
                    item.setChecked(checked);
                } else {
                    form.getEntries().put(caption.length() > 0 ? caption : name, "on");
                }
            }
        } else if ("image".equals(tag)) {
            RemoteImageItem image = new RemoteImageItem(name == null ? "img" : name, this);
            if ("center".equals(element.getAttribute("align"))) {
                image.setCentered(true);
            }
            control = image;
            if ("base64".equals(element.getAttribute("type"))) {
                String content = element.getAttribute("content");
                try {
                    // The content is taken as UTF-8 bytes before Base64 decoding; an
                    // UnsupportedEncodingException leaves the image unset.
                    byte[] buf = Base64.decode(content.getBytes("UTF-8"));
                    image.setImage(Image.createImage(buf, 0, buf.length));
                } catch (UnsupportedEncodingException e) {
                }
            } else {
                image.setURL(element.getAttribute("content"));
            }
            control.setFocusable(false);
        }
        return control;
    }

    /**
     * Acts only on events with code 1, and only once a form has been built. Edits and checkbox
     * toggles keep the record in step, and an unchecked box removes its entry instead of storing a
     * value. A submit button also stores its own name and text, queues the record and leaves only
     * the focused spinner on screen. Cancel sends event 125 with the screen's user data to the
     * app's event handler.
     */
    public final void handleEvent(UiEvent e) {
        if (form != null) {
            if (e.getSource() instanceof TextInputField && e.getCode() == 1) {
                TextInputField input = (TextInputField) e.getSource();
                String key = input.getName();
                String value = input.getText();
                form.getEntries().put(key, value);
            } else if (e.getSource() instanceof CheckBox && e.getCode() == 1) {
                CheckBox item = (CheckBox) e.getSource();
                if (!item.isChecked()) {
                    form.getEntries().remove(item.getName());
                } else {
                    form.getEntries().put(item.getName(), "on");
                }
            } else if (e.getSource() instanceof TextItem && e.getCode() == 1) {

                TextItem item = (TextItem) e.getSource();
                Object action = item.getUserData();
                // String.valueOf turns a missing type into "null", so a button without a type does
                // nothing.
                if ("submit".equals(String.valueOf(action))) {
                    form.getEntries().put(item.getName(), item.getText());
                    connector.enqueueRequest(form);
                    // removeAllChildren drops the spinner as well, so it is fetched first and then
                    // added back.
                    Widget spinner = screen.findChildByName("spinner");
                    screen.removeAllChildren();
                    spinner.setVisible(true);
                    screen.addChild(spinner);
                    screen.layoutChildren();
                    MessengerController.getInstance2().getDisplayManager().setFocus(spinner);
                    RemoteImageItem.clearQueue();
                } else if ("cancel".equals(String.valueOf(action))) {
                    UiEvent evt = new UiEvent(MessengerController.getInstance2().getDisplayManager(),
                            125, null, screen.getUserData());
                    MessengerController.getInstance2().getEventHandler().handleEvent(evt);
                }
            }
        }
    }

    /**
     * A null response ends the session by dismissing the listener and calling finish. Otherwise a
     * content type containing gzip is Base64-encoded so the binary data can travel as a string,
     * and any other type is decoded with the first accepted UTF-8 name. The text goes on to the
     * chat screen together with the origin record's name and the type.
     */
    public final void handleResponse(NamedRecord origin, byte[] response, String type) {
        String out = null;
        if (response != null) {
            if (type != null) {
                if (type.toLowerCase().indexOf("gzip") != -1) {
                    out = new String(Base64.encode(response));
                } else {
                    for (int i = 0; i < encodings.length; i++) {
                        try {
                            out = new String(response, encodings[i]);
                            break;
                        } catch (UnsupportedEncodingException e) {
                            // An unsupported name falls back to the platform default only if no
                            // text exists yet; a later accepted name still replaces it.
                            if (out == null) {
                                out = new String(response);
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < encodings.length; i++) {
                    try {
                        out = new String(response, encodings[i]);
                        break;//Don't repeat on success
                    } catch (UnsupportedEncodingException e) {
                        if (out == null) {
                            out = new String(response);
                        }
                    }
                }
            }
            MessengerController.getInstance2().getChatScreen().requestTranscode(out,
                    MessagingNetwork.facebookConnectNetwork.toString(), origin.getName(), type);
        } else {
            if (listener != null) {
                listener.dismiss();
            }
            finish();
        }
    }

    public final void handleFailure(NamedRecord origin, String message, Exception e) {
        // Certificate and security exceptions are reported with title 2, and everything else with
        // title 1.
        if (e instanceof CertificateException || e instanceof SecurityException) {
            showError(2, message);
        } else {
            showError(1, message);
        }
    }

    /**
     * The session ends only when the listener's onCommand returns true; with no listener the error
     * is dropped.
     */
    public final void showError(int title, String message) {
        if (listener != null) {
            if (listener.onCommand(title, message)) {
                finish();
            }
        }
    }

    public final void setListener(Prompt listener) {
        this.listener = listener;
    }

    /**
     * Must come before loadForm and hideSpinner. It keeps the screen, strips it down to its child
     * named spinner, shows that child and gives it focus.
     */
    public final void load(BaseItem screen) {
        this.screen = screen;
        Widget spinner = screen.findChildByName("spinner");
        screen.removeAllChildren();
        screen.addChild(spinner);
        spinner.setVisible(true);
        MessengerController.getInstance2().getDisplayManager().setFocus(spinner);
    }

    /**
     * After this, hasForm is false and loadForm ignores replies; the record and formScreen are
     * left as they were.
     */
    public final void finish() {
        listener = null;
        screen = null;
        RemoteImageItem.clearQueue();
        CookieHttpConnection.clearCookies();
    }
}
