/*
 * Runs the messenger's single full-screen widget. It owns one panel per layout name in
 * screenNames, plus a header row, a soft-key bar and a popup layer, and it routes painting, key
 * and pointer input between them. init must run after construction to build the panels.
 * switchPanel then makes one panel active, and setFocus moves focus only within that active panel.
 * Every focus change rebuilds the soft-key labels and event codes through updateSoftKeys. Incoming
 * chat lines go through addMessage and addOfflineMessage into per-session message vectors listed
 * in conversations. signOut sets exit deadlines that paint polls before asking the controller to
 * exit, and key handling, painting and several refresh steps synchronize on the controller's lock.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.MainCommandListener;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessagingNetwork;
import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.RecentChats;
import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.SoundPlayer;
import com.ralnerex.messenger.UsageCounter;
import com.ralnerex.messenger.User;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Widget with no parent that is never focusable itself. It is registered with LayoutManager as a
 * listener in its constructor, so layout changes can reach relayout and refreshLayout.
 */
public final class MainScreen extends Widget {

    /**
     * Index into panels of the visible panel, or -1 when none is active. With -1, setFocus accepts
     * nothing, focusNext does nothing, and switchPanel stores no focus for a previous panel.
     */
    private int currentIndex = -1;
    /**
     * The panel that was current before the last switchPanel call. The quicktexts branch of
     * updateSoftKeys compares it with 2 to tell whether the list was opened from the settings
     * panel.
     */
    private int previousIndex;
    /**
     * ChatSession objects in creation order. createConversation appends to this vector and
     * findConversation scans it.
     */
    private final Vector conversations;
    
    /**
     * Layout names, one per panel. init builds panels[i] from screenNames[i], so a name's position
     * is its panel index. For example, 0 is tab, 1 edittext, 2 settings, 9 ea_signup, 10
     * ea_signin, 18 addaccount_nli and 26 fbconnect_panel. The numbers passed to switchPanel and
     * the cases in updateSoftKeys refer to these positions, so inserting or reordering an entry
     * shifts every index after it.
     */
    private static String screenNames[] = {
        "tab", "edittext",
        "settings", "aboutpanel", "log", "send_sms", "ct_inprogress",
        "lang", "langinstall", "ea_signup",
        "ea_signin", "creating_ea", "signing_in_ea", "login_failed", "ea_forgot",
        "dp_view", "emodl_check", "emodl_sure", "addaccount_nli", "ct_failed", "takepicture",
        "keytest_warning", "keytest_left", "keytest_right",
        "startup", "helppanel", "fbconnect_panel"
    };

    /**
     * Controller that supplies the lock, event handler, settings, sessions, current user and
     * connection used throughout this class.
     */
    private final MessengerController app;
    
    private final SoftKeyBar softKeys; // left, center and right softkeys
    /**
     * Header row drawn above the active panel. Its height, plus the soft-key bar height, is
     * subtracted from the canvas height to size the active panel.
     */
    private final ContactRow headerBar;
    /**
     * Elapsed-millisecond time after which paint exits if the connection is gone or finished. -1
     * means no sign-out is in progress, and paint then draws the normal screen.
     */
    private int exitDeadline = -1;
    /**
     * Later limit set by signOut. Once it passes, paint requests exit even if the connection has
     * not finished.
     */
    private int exitDeadlineLong = -1;
    /**
     * Created only by signOut. While exiting, paint draws it in place of everything else.
     */
    private SplashPanel splashScreen;
    
    /**
     * Holders created in init, parallel to screenNames. Every entry is null until init runs.
     */
    private final PanelHolder[] panels;
    /**
     * Root widget of the panel chosen by switchPanel. Switching to panel 1 leaves this untouched,
     * because that index hands the display to chatScreen instead.
     */
    private Widget activePanel;
        
    /**
     * Built lazily by initContactsTree, which showHome calls while this is still null.
     */
    private ContactsList contactsList;
    /**
     * Created by initContactsTree only when the lifestream setting is enabled.
     */
    private LifestreamPanel lifestreamList;
    /**
     * Built in init over the settings_accounts_main item. Before a new instance is built, the old
     * one is removed from the controller's listeners.
     */
    private AccountListManager accountsPanel;
    /**
     * Popup layer. It is painted last, and it gets keys and pointer events before the active panel
     * does.
     */
    private final PopupManager popups;
    /**
     * Separate compose screen. switchPanel(1) makes it the current Display content instead of
     * painting it here.
     */
    private ComposeBox chatScreen;
    /**
     * Root of panel 0 as a TabBar, set by initContactsTree. createConversation inserts chat views
     * into it as tabs.
     */
    private TabBar tabBar;
    
    /**
     * Chat screen that paint adds pendingText to. setPendingItem always sets it together with
     * pendingText.
     */
    private DetailScreen pendingItem;
    /**
     * Controller lock shared by paint, key handling, contact refresh and background regeneration.
     */
    private final Object lock;
    /**
     * Text queued by setPendingItem. The next paint adds it under the lock as a message from the
     * session's account, then clears both pending fields.
     */
    private String pendingText;
    
    /**
     * Widget holding focus. Many soft-key choices in updateSoftKeys depend on its type.
     */
    private Widget focusedItem;
    /**
     * Item that held focus before the last accepted change. setFocus hands it to
     * FocusManager.startChecking when it is selectable and focusMoved is false.
     */
    private Widget previousFocus;  
    // when set, the next focus change does not hand the previous item to FocusManager
    private boolean focusMoved;
    
    /**
     * Gradient strip regenerated whenever the layout changes, and drawn behind the top of the
     * screen.
     */
    private Image backgroundImage;
    /**
     * Counts presses of key code 35 while the about panel is shown. It wraps back to 0 on the
     * third press.
     */
    private int aboutClicks = 0;
    /**
     * Plain about text saved while connection details are shown. null means the plain text is
     * showing, so the next third press appends the details.
     */
    private String aboutText;
    
    /**
     * While true, updateSoftKeys offers only the connect and cancel keys, whatever panel is shown.
     */
    private boolean disconnected = false;

    /**
     * Sets only the centre slot (index 1) from the focused widget's type. A check box offers
     * select or unselect depending on whether it is checked, an editable drop-down offers change,
     * an editable text field offers edit, and a text item of style 5 or 6 offers select. Anything
     * else clears the slot. Callers set slots 0 and 2 themselves, before or after this call.
     */
    private void updateFocusSoftKeys() {
        if(focusedItem instanceof CheckBox){
            softKeys.setSlot(1,theme.getText(((CheckBox)focusedItem).isChecked()?"%TXT_UNSELECT%":"%TXT_SELECT%"),-1,null);
        }
        else if(focusedItem instanceof DropDown && ((DropDown)focusedItem).isEditable()){
            softKeys.setSlot(1,theme.getText("%TXT_CHANGE%"),-1,null);
        }
        else if(focusedItem instanceof TextInputField && ((TextInputField)focusedItem).isEditable()){
            softKeys.setSlot(1,theme.getText("%TXT_EDIT%"),-1,null);
        }
        else if(focusedItem instanceof TextItem && (((TextItem)focusedItem).getStyle()==5 ||((TextItem)focusedItem).getStyle()==6)){
            softKeys.setSlot(1,theme.getText("%TXT_SELECT%"),-1,null);
        } 
        else {
            softKeys.setSlot(1,null,-1,null);
        }
    }

    /**
     * Static widget that, while set, takes all pointer events of types 2 and 3. pointerEvent
     * clears it when a type 1 event arrives.
     */
    public static PointerTarget dragTarget = null;
    
    /**
     * Creates the header, soft keys, popups and an empty panel array sized to screenNames. The
     * panels themselves are not created until init, so init must run before any panel is switched
     * to or painted.
     */
    public MainScreen(MessengerController controller) {
        super(null);
        setFocusable(false);

        app = controller;
        // The lock is fetched once here, so every synchronized block in this class uses the same
        // object.
        lock = app.getLock();

        softKeys = new SoftKeyBar(this, app);
        headerBar = new ContactRow(this);
        popups = new PopupManager(this);
        
        ((MainCommandListener) app.getEventHandler()).attachScreens(this,null,null);
        
        // Starts empty; only createConversation adds sessions.
        conversations = new Vector();
        panels = new PanelHolder[screenNames.length];

        // Registering here lets LayoutManager call back into this screen.
        LayoutManager.getInstance().addListener(this);
    }
          
    public SoftKeyBar getSoftKeys() {
        return softKeys;
    }

    /**
     * Creates every PanelHolder, then adjusts the loaded layouts. The vibra option is dropped if
     * the device cannot vibrate, the status drop-down is filled, the compose screen is built,
     * accountsPanel is recreated, the lifestream settings are built or removed, and the signup
     * form's default focus is chosen. It ends by resetting both indices to -1, so the first
     * switchPanel stores no focus into any holder.
     */
    public void init() {
        Parent eventHandler = app.getEventHandler();

        // Mapping panels to their xml files
        for (int i = 0; i < screenNames.length; i++) {
            panels[i] = new PanelHolder(screenNames[i], eventHandler);
        }
        
        // Panel 2 (settings) is a TabBar, and init reads and edits its items below.
        TabBar settingsPanel =(TabBar)panels[2].getRoot();
        
        // Removing the check box from its parent means later lookups of vibra return nothing. This
        // is why regenerateSettings null-checks it.
        if(!SoundPlayer.getInstance().isVibrateSupported()){
            CheckBox vibra = (CheckBox)settingsPanel.findItem("vibra");
            vibra.getParent().removeChild(vibra);
        }
        
        DropDown statusDrop = (DropDown)findSettingsItem("settings_ea_main").findChildByName("status");
        // Cleared first so the drop-down holds exactly the statuses added below, even when init
        // runs again.
        statusDrop.getOptionList().clear();
        TextItem editQuickTexts = (TextItem)findSettingsItem("settings_general_main").findChildByName("edit_quicktexts");
        
        editQuickTexts.setIcon(new AnimatedIcon("edit_acc",1));

        Enumeration availableStatuses = PresenceStatus.elements(null);
        while(availableStatuses.hasMoreElements()){
            PresenceStatus status = (PresenceStatus)availableStatuses.nextElement();
            // OFFLINE is left out, and ONLINE becomes the initial selection. If the enumeration
            // yields ONLINE, one other status and OFFLINE, the list gets two options with ONLINE
            // selected.
            if(status!=PresenceStatus.OFFLINE){
                statusDrop.getOptionList().addItem(status.getName());
                if(status == PresenceStatus.ONLINE){
                    statusDrop.selectByText(status.getName());
                }
            }
        }

        // Create the chat screen.
        chatScreen = new ComposeBox(eventHandler, app.getCanvas());

        DropDown newAcc = (DropDown)findSettingsItem("addaccount_ea").findChildByName("provider");
        // Fires selection-changed on the provider drop-downs of the add-account form and of panel
        // 18 (addaccount_nli), so their listeners run once with the initial selection.
        newAcc.notifySelectionChanged();
        ((DropDown)panels[18].getRoot().findChildByName("provider")).notifySelectionChanged();

        // accountsPanel is still null the first time init runs, and it holds the previous instance
        // on later runs.
        app.removeListener(accountsPanel);
        TabPanel accountsTab = (TabPanel)settingsPanel.findTab("settings_accounts");
        accountsPanel = new AccountListManager(app, accountsTab.findItem("settings_accounts_main"));
        
        // Lifestream settings are built only when the layout setting equals "1". Otherwise, their
        // tab is removed from the settings panel.
        if ("1".equals(LayoutManager.getInstance().getSetting("lifestream"))) {
            LifestreamManager.getInstance().buildList(findSettingsItem("settings_lifestreams_main"));
        } else {
            removeLifestreams();
        }
        
        // Runs after the panels exist, because the gradient height reads panel 2's top offset.
        regenerateBackground();
        ProgressPanel.setSharedStyle(this);

        //Set focus on the default item of create new account
        Widget selectItem = panels[9].getRoot().findChildByName("username");
        // Panel 9 (ea_signup) opens with its username field focused.
        panels[9].setFocusItem(selectItem);
        
        // Both indices return to -1 so the holders keep the focus items set above rather than
        // whatever focus existed.
        previousIndex = -1;
        currentIndex = -1;
    }

    /**
     * Requires initContactsTree to have built contactsList. The refresh holds the lock so it
     * cannot interleave with paint.
     */
    public void refreshContacts() {
        synchronized (lock) {
            contactsList.refreshList();
        }
    }

    /**
     * Recomputes sizes after a layout change. The active panel fills the space between the header
     * and the soft keys. On a 320-pixel-high canvas with a 40-pixel header and a 30-pixel bar, it
     * gets height 250.
     */
    public void relayout() {
        headerBar.refresh();
        regenerateBackground();
        softKeys.updateLayout();
              
        // only needs refreshing if active.
        if (activePanel != null) {
            activePanel.setWidth(MainCanvas.getCanvasWidth());
            activePanel.setHeight(MainCanvas.getCanvasHeight() - headerBar.getHeight() - softKeys.getBarHeight());
            activePanel.layoutChildren();
        }
        
        // Popups lay themselves out after the panel, so they can use the new sizes.
        popups.relayout();
    }
    
    /**
     * Routes a pointer event through, in order: the drag target, the soft keys, the popups, the
     * header row over the contacts list, and finally the active panel's root, in coordinates
     * relative to that root. Each earlier stage that takes the event stops it from going further.
     */
    public void pointerEvent(int x, int y, int type){
        // While a drag target exists, types 2 and 3 go only to it. They are translated into the
        // target's own coordinates, plus its scroll offsets.
        if(dragTarget!=null && (type==3 || type==2)){
            dragTarget.pointerEvent(dragTarget.translateX(x) + dragTarget.getOffsetX(), dragTarget.translateY(y) + dragTarget.getOffsetY(), type);
            return;
        }
        // A type 1 event ends any drag before the other handlers see it.
        if(type==1){
            dragTarget = null;
        }
        
        // The soft-key bar and popups get the event first; either one returning true consumes it.
        if (softKeys.handlePointer(x,y,type) || popups.handlePointer(x,y,type)) {
            return;
        }
        // With the header expanded over the contacts list, a touch in the list area collapses the
        // header on type 1 and refocuses the list. Other types there are dropped, while type 1
        // continues to the checks below.
        if (headerBar.isVisible() && y >= headerBar.getHeight() && headerBar.isExpanded() &&focusedItem==contactsList&&y<MainCanvas.getCanvasHeight()-softKeys.getBarHeight()) { 
            if(type!=1) return;
            headerBar.setExpanded(false);
            contactsList.setFocused(true);
            updateSoftKeys();
        }
        // Touches on the header itself, while the contacts list has focus, never reach the panel.
        // On type 3, an expanded header receives key type 8, and a collapsed one expands and takes
        // focus from the list.
        if (headerBar.isVisible() && y < headerBar.getHeight()&&focusedItem==contactsList) {
            if(headerBar.isExpanded()){
                if(type==3 && headerBar.isExpanded() && headerBar.isVisible()){
                    headerBar.handleKey(8);
                }
                return;
            }
            if(type==3){
                headerBar.setExpanded(true);
                contactsList.setFocused(false);
                updateSoftKeys();
            }
            return;
        }
        // A type 1 touch within the soft-key band is first offered as key type 8, to the expanded
        // header or else to the focused item. The panel sees it only if that call returns true.
        boolean forward = true;
        if(y>MainCanvas.getCanvasHeight() - softKeys.getBarHeight()&&type==1){
            if(headerBar!=null&&headerBar.isExpanded()){
                forward = headerBar.handleKey(8);
            } else if(focusedItem!=null){
                forward = focusedItem.passKeyToParent(-1,8);
            }
        }
        if(forward){
            // Needs an active panel, because panels[currentIndex] is indexed directly. Coordinates
            // are made relative to the root's left and top.
            panels[currentIndex].getRoot().pointerEvent(x-panels[currentIndex].getRoot().left,y-panels[currentIndex].getRoot().top, type);
        }
    }
    
    /**
     * Rebuilds all three soft keys from scratch. An active popup that supplies its own keys wins,
     * then the disconnected state, then a switch on currentIndex. Panel 0 is narrowed further by
     * which named tab item is selected, and it falls back to the chat-view menu when no name
     * matches. Each slot gets a label, an event code (-1 when the slot carries no event) and
     * optionally a submenu of UiEvent entries.
     */
    public void updateSoftKeys() {
        softKeys.clearAll();
        
        if(popups.isActive() && popups.addSoftKeys(softKeys)) {
            return;
        }
        
        if(disconnected){
            softKeys.setSlot(0, theme.getText("%TXT_CONNECT%"), 55, null);
            softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 56, null);
            return;
        }
        // Case numbers are panel indices, matching positions in screenNames.
        switch (currentIndex) {
            case 0: {
                UiEvent[] profileOptions = null;
                // Decides whether add buddy is offered in the contact menus.
                boolean connected = app.hasActiveSession();
                headerBar.setContact(app.getCurrentUser());
                
                if (isContactsTab("contactstree_main")) { // contacts tab

                    // With the header expanded, only edit and quit are set. The break skips the
                    // settings key at the end of this branch.
                    if(headerBar.isExpanded()){
                        softKeys.setSlot(1,theme.getText("%TXT_EDIT%"),-1, null);
                        softKeys.setSlot(0, theme.getText("%TXT_QUIT%"), 3, null);
                        break;
                    }
                    ChatItem choice = contactsList.getSelectedItem();
                    // Minimize appears in menus only when the theme setting equals "1".
                    boolean showMinimize = theme.getSetting("minimize").equals("1");
                    
                    if (choice instanceof NodeGroup || choice instanceof PaintableItem) {
                        // Five entries at most: add buddy, SMS, minimize, help and quit, in that
                        // order. Each missing feature shrinks the array by one, so p ends on the
                        // last index for quit. Example: connected, no SMS and minimize shown gives
                        // size 4, holding add buddy, minimize, help and quit.
                        int size = 5;
                        if(!connected) size--;
                        if(!SmsSender.isAvailable()) size--;
                        if(!showMinimize) size--;
                        
                        UiEvent[] contactListOptions = new UiEvent[size];
                        int p=0;

                        if(connected){
                            contactListOptions[p++]=new UiEvent(this, 33,theme.getText("%TXT_ADD_BUDDY%"));
                        }

                        if(SmsSender.isAvailable()) {
                            contactListOptions[p++] = new UiEvent(this, 46,theme.getText("%TXT_SMSAFRIEND%"));
                        }
                        
                        if(showMinimize)
                            contactListOptions[p++] = new UiEvent(this, 57, theme.getText("%TXT_MINIMIZE%"));
                        
                        contactListOptions[p++] = new UiEvent(this, 110, theme.getText("%TXT_HELP%"));
                        contactListOptions[p] = new UiEvent(this, 3, theme.getText("%TXT_QUIT%"));
                        
                        softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"),-1, contactListOptions);
                        
                        // An advert row gets the visit key in the centre.
                        if(choice instanceof PaintableItem){
                            softKeys.setSlot(1, theme.getText("%TXT_VISITAD%"), 106, null);
                        } else if (choice instanceof NodeGroup && ((NodeGroup)choice).size() - ((contactsList.isGrouped())?((NodeGroup)choice).getSelectedCount():0) != 0) {
                            // A group gets expand or collapse only if entries remain after its
                            // selected count is subtracted, which happens only when the list is
                            // grouped. A grouped group of 4 with 4 selected gets an empty centre
                            // slot.
                            softKeys.setSlot(1, theme.getText(((NodeGroup)choice).isOpen()?"%TXT_COLLAPSE%":"%TXT_EXPAND%"), 15,null);
                        } else {
                            softKeys.setSlot(1, null,-1, null);
                        }
                    } else if (choice instanceof ChatEntry) {
                        // special commands for contact entries.  this is the most common scenario.
                        ChatEntry entry = (ChatEntry)choice;
                        // Start conference is offered only when the provider allows it and the
                        // contact is not offline.
                        boolean showStartConference = entry.getAccount().getProvider().canStartConference() && entry.getPresence() != PresenceStatus.OFFLINE;
                        boolean canSignIn = entry.getAccount().getProvider().canSignIn();
                        boolean canChatFlag = entry.getAccount().getProvider().canChatFlag();
                        boolean addSmsBeforeSending = SmsSender.isAvailable();
                        // An offline text (SMS) entry is added to the menu only when SMS is
                        // available, the provider lacks the chat flag and the contact is offline.
                        // When this is true, no centre chat key is set below.
                        boolean sendOffline = addSmsBeforeSending && (!canChatFlag) && entry.getPresence() == PresenceStatus.OFFLINE;
                        
                        boolean showDeleteOption = entry.getAccount().getProvider().isNotFbConnectOrHyvesAlt();

                        // Ten entries at most: view profile, send text, start conference, add
                        // buddy, block, delete, SMS, minimize, help and quit. Each absent option
                        // lowers the size by one. Example: connected, online contact, SMS
                        // available, minimize hidden, sign-in, conference and delete supported.
                        // sendOffline and minimize are both false, giving size 8.
                        int size = 10;
                        if(!connected) size--;
                        if(!sendOffline) size--;
                        if(!addSmsBeforeSending) size--;
                        if(!showMinimize) size--;
                        if(!canSignIn) size--;
                        if(!showStartConference) size--;
                        if(!showDeleteOption) size--;
                        
                        UiEvent[] contactListOptions = new UiEvent[size];
                        int currentOpt = 0;
                        contactListOptions[currentOpt++] = new UiEvent(this, 26, theme.getText("%TXT_VIEW_PROFILE%"), entry);
                        if(sendOffline)
                            contactListOptions[currentOpt++] = new UiEvent(this, 96, theme.getText("%TXT_SEND_TEXT_MESSAGE%"), entry);
                        
                        if(showStartConference)
                            contactListOptions[currentOpt++] = new UiEvent( this, 31, theme.getText("%TXT_STARTCONFERENCE%"));

                        if(connected)
                            contactListOptions[currentOpt++] = new UiEvent(this, 33, theme.getText("%TXT_ADD_BUDDY%"));

                        if (canSignIn) {
                            // The label follows the contact's current block state, and the entry
                            // carries the contact.
                            contactListOptions[currentOpt++] = new UiEvent(this, 35, theme.getText((entry.isBlocked()) ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), entry);
                        }
                        if(showDeleteOption)
                            contactListOptions[currentOpt++] = new UiEvent(this, 34,theme.getText("%TXT_DELETE%"), entry);
                        if(addSmsBeforeSending)
                            contactListOptions[currentOpt++] = new UiEvent(this, 46,theme.getText("%TXT_SMSAFRIEND%"));
                        if(showMinimize)
                            contactListOptions[currentOpt++] = new UiEvent(this, 57, theme.getText("%TXT_MINIMIZE%"));
                        
                        contactListOptions[currentOpt++] = new UiEvent(this, 110, theme.getText("%TXT_HELP%"));
                        contactListOptions[currentOpt] = new UiEvent(this, 3, theme.getText("%TXT_QUIT%"));
                        
                        softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"), -1, contactListOptions);
                        UiEvent[] extra = null;
                        boolean showConversation = false;
                        // If sendOffline is false, an online contact always gets a chat key. An
                        // offline contact gets chat with a two-entry submenu (offline message and
                        // text message) only when SMS is available and the provider has the chat
                        // flag. Otherwise, it gets chat only if the provider has the chat flag.
                        if (!sendOffline) {
                            if (entry.getPresence() == PresenceStatus.OFFLINE){
                                if (!addSmsBeforeSending || !canChatFlag) {
                                    showConversation = canChatFlag;
                                } else {
                                    extra = new UiEvent[2];
                                    extra[0] = new UiEvent(this,78, theme.getText("%TXT_SEND_OFFLINE_MESSAGE%"), entry);
                                    extra[1] = new UiEvent(this,96, theme.getText("%TXT_SEND_TEXT_MESSAGE%"), entry);
                                    showConversation = true;
                                }
                            }
                            else {
                                showConversation = true;
                            }
                        }
                        if (showConversation) {
                            softKeys.setSlot(1, theme.getText("%TXT_CHAT%"),-1, extra);
                        }
                    } else {
                        // otherwise just add "options" cmds.
                        softKeys.setSlot(0, theme.getText("%TXT_QUIT%"), 3, null);
                    }

                    // Every contacts-tab case except the expanded header ends with the settings
                    // key on the right.
                    softKeys.setSlot(2, theme.getText("%TXT_SETTINGS%"), 14, null);
                    break;
                }
                // In the emoticon picker, the centre key inserts when the picker has no listener
                // and sends when it has one. It switches to download while the download entry is
                // selected.
                if(isContactsTab("emoselect")){ //emoticon picker
                    EmoticonPicker picker =(EmoticonPicker)findContactsItem("emoselect");
                    if(picker.isDownloadSelected()){
                        softKeys.setSlot(1, theme.getText("%TXT_DOWNLOAD%"),-1, null);
                    } else {
                        softKeys.setSlot(1, theme.getText(picker.getListener()==null?"%TXT_INSERT%":"%TXT_SEND%"),16, null);
                    }
                    
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 17, null);
                    break;
                }
                if(isContactsTab("quicktexts")){ //quicktext set
                    // When the list was opened from settings (previous panel 2), edit moves to the
                    // centre and insert is not offered.
                    if(previousIndex==2){
                        softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), 80, null);
                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 25, null);
                        break;
                    }
                    softKeys.setSlot(0, theme.getText("%TXT_EDIT%"), 80, null);
                    softKeys.setSlot(1, theme.getText("%TXT_INSERT%"), 24, null);
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 25, null);
                    break;
                }
                // The profile menu is built only when block or delete applies. With neither, the
                // left slot stays empty.
                if(isContactsTab("profile")){ //view profile panel
                    AvatarItem item = (AvatarItem)findContactsItem("profile").findChildByName("picture");
                    ChatEntry contact = item.getContact();
                    
                    boolean canSignIn = contact.getAccount().getProvider().canSignIn();
                    boolean showDeleteOption = contact.getAccount().getProvider().isNotFbConnectOrHyvesAlt();
                    
                    int size = 2;
                  
                    if (!canSignIn) size--;
                    if (!showDeleteOption) size--;
                    
                    if(size>0){
                        // p is not advanced after delete, because delete is the last possible
                        // entry.
                        profileOptions = new UiEvent[size];
                        int p =0;
                        
                        if (canSignIn) {
                            profileOptions[p++] = new UiEvent(this, 35, theme.getText((contact.isBlocked()) ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), contact);
                        }
                        if(showDeleteOption) 
                            profileOptions[p] = new UiEvent(this, 34,theme.getText("%TXT_DELETE%"), contact);
                    }
                    
                    if(profileOptions!=null)
                        softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"), -1,profileOptions);
                    
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 27, null);
                    break;
                }
                if(isContactsTab("add_buddy")){ // add buddy panel
                    // The add key appears only once the username field holds at least one
                    // character.
                    String buddy = ((TextInputField)findContactsItem("add_buddy").findChildByName("username")).getValueItem().getText();
                        
                    if(buddy.length()>0) {
                        softKeys.setSlot(0, theme.getText("%TXT_ADD%"), 20, null);
                    }
                    softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 21, null);
                    break;
                }
                if(isContactsTab("invite_buddy")){ // invite buddy panel

                    // Any checked box enables invite on the left. allPreselected becomes true as
                    // soon as one checked box is also selectable, which picks unselect over select
                    // for the centre key.
                    if(findContactsItem("invite_buddy").getChildren().size()>0){
                        boolean somethingSelected = false;
                        boolean allPreselected = false;
                        Enumeration en = findContactsItem("invite_buddy").getChildren().elements();

                        while(en.hasMoreElements()){
                            Object object = en.nextElement();
                            if(object instanceof CheckBox && ((CheckBox)object).isChecked()){
                                somethingSelected = true;
                                if(((CheckBox)object).isSelectable()){
                                    allPreselected = true;
                                }
                            }
                        }                
                        if(somethingSelected){
                            softKeys.setSlot(0, theme.getText("%TXT_INVITE%"), 36, null);
                        }
                        if(focusedItem instanceof CheckBox)
                            softKeys.setSlot(1, theme.getText(allPreselected?"%TXT_UNSELECT%":"%TXT_SELECT%"),-1, null);
                    }
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 37, null);
                    break;
                }
                if(isContactsTab("send_sms")){ // send sms panel
                    softKeys.setSlot(0,theme.getText("%TXT_SEND%"),97,null);
                    if(focusedItem instanceof TextInputField && ((TextInputField)focusedItem).isEditable()){
                        softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                    }
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 98, null);
                    break;
                }
                if(isContactsTab("fileexplorer")){
                    FileNode data;
                    if(focusedItem instanceof TextItem && (data = (FileNode)((TextItem)focusedItem).getUserData()) instanceof FileNode && data!=null){
                        // Folders get select and files get open, both on event 113.
                        if(!data.isFile()) {
                            softKeys.setSlot(1,theme.getText("%TXT_SELECT%"),113, null);
                        } else {
                            softKeys.setSlot(1,theme.getText("%TXT_OPEN%"),113, null);
                        }
                    }
                    softKeys.setSlot(0, theme.getText("%TXT_REFRESH%"), 115, null);
                    softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 114, null);
                    break;
                }
                if(isLifestreamTab("lifestream_details")){
                    // On the lifestream details page, expandable panels toggle with the centre
                    // key, and only the three named buttons offer select.
                    if(focusedItem instanceof ExpandablePanel){
                        softKeys.setSlot(1, theme.getText(((ExpandablePanel)focusedItem).isExpanded()?"%TXT_COLLAPSE%":"%TXT_EXPAND%"),-1, null);
                    } else if(focusedItem instanceof TextItem && ("add_comment_button".equals(focusedItem.getName()) || "like_button".equals(focusedItem.getName()) || "load_more_comments_button".equals(focusedItem.getName()))) {
                        softKeys.setSlot(1, theme.getText("%TXT_SELECT%"), -1, null);
                    }
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 120, null);
                    break;
                }
                if(isLifestreamTab("lifestream_main")){
                    UiEvent[] extra = new UiEvent[1];
                    extra[0] = new UiEvent(this, 3, theme.getText("%TXT_QUIT%"));
                    softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"), -1,extra);
                    // A focused lifestream View passes its envelope along with the details event;
                    // other items fall back to the generic centre key.
                    if(focusedItem instanceof View){
                        softKeys.setSlot(1, theme.getText("%TXT_VIEW_LIFESTREAM_DETAILS%"), 119, null, ((View)focusedItem).getEnvelope());
                    } else{
                        updateFocusSoftKeys();
                    }
                    softKeys.setSlot(2, theme.getText("%TXT_SETTINGS%"), 14, null);
                    break;
                }
                if(isLifestreamTab("lifestream_promo")){
                    UiEvent[] extra = new UiEvent[1];
                    extra[0] = new UiEvent(this, 3, theme.getText("%TXT_QUIT%"));
                    softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"), -1,extra);
                    updateFocusSoftKeys();
                    softKeys.setSlot(2, theme.getText("%TXT_SETTINGS%"), 14, null);
                    break;
                }
                // normal chat screen
                DetailScreen view = tabBar.getSelectedScreen();
                ChatSession session = (ChatSession) view.getUserData();

                // When the view shows the session's summary items rather than its messages, only
                // back is offered.
                if (view.getChildren() == session.getSummaryItems()) {
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 42, null);
                    break;
                }

                // More than one participant makes this a group chat, which changes the nudge
                // check, the profile entry and the conference wording.
                boolean multiParticipant = session.getParticipants().size() > 1;
                boolean canSendNudge = session.getAccount().getProvider().supportsNudge(multiParticipant);
                boolean canSendConference = session.getAccount().getProvider().canStartConference();
                boolean canTakePicture = LayoutManager.isPictureTakingSupported();
                boolean canSendFiles = FileBrowser.isFileBrowsingEnabled();
                // Images can be sent only in one-to-one chats, and only when the camera or file
                // browsing is available.
                boolean showSendImage = (canTakePicture || canSendFiles) && !multiParticipant;

                boolean directTextInput = app.getSettings().isDirectTextInput();
                // The chat entry goes into the menu only when direct text input is off.
                boolean hasDirectText = !directTextInput;

                Envelope envelope = null;
                // A lifestream View focused inside a direct input form supplies an envelope, which
                // takes over the centre key and suppresses the delete key.
                if (view instanceof DirectInputForm && focusedItem instanceof View) {
                    envelope = ((View) focusedItem).getEnvelope();
                }

                // Four entries are always present: emoticon, quicktext, participants/profile/add
                // buddy, and close chat. One more is added per optional feature. Example: direct
                // input off, nudge supported, no conference and image allowed gives 4+1+1+0+1 = 7.
                UiEvent[] extra = new UiEvent[4 + (hasDirectText? 1: 0) + (canSendNudge?1:0) + (canSendConference?1:0) + (showSendImage?1:0)];
                int pos = 0;
                
                if (hasDirectText) {
                    extra[pos++] = new UiEvent(this, 22, theme.getText("%TXT_CHAT%"));
                }
                if (canSendNudge) {
                    extra[pos++] = new UiEvent(this, 30, theme.getText("%TXT_SEND_NUDGE%"));
                }
                if(showSendImage){
                    ChatEntry entry = session.getContact();
                    extra[pos++] = new UiEvent(this, 90, theme.getText("%TXT_SEND_IMAGE%"), entry);
                }
                extra[pos++] = new UiEvent(this, 29, theme.getText("%TXT_INSERT_EMOTICON%"));
                extra[pos++] = new UiEvent(this, 40, theme.getText("%TXT_INSERT_QUICKTEXT%"));
               
                // Group chats list participants. One-to-one chats offer the profile, or add buddy
                // carrying the session when the other party has no contact entry.
                if (multiParticipant) {
                    extra[pos++] = new UiEvent(this, 41, theme.getText("%TXT_VIEW_PARTICIPANTS%"));
                } else {
                    ChatEntry contact = session.getContact();
                    if (contact == null) {
                        // the other party is not on the contact list
                        extra[pos++] = new UiEvent(this, 33, theme.getText("%TXT_ADD_BUDDY%"), session);
                    } else {
                        extra[pos++] = new UiEvent(this, 26, theme.getText("%TXT_VIEW_PROFILE%"), contact);
                    }
                }

                // The conference entry reads invite in a group chat and start conference
                // otherwise.
                if(canSendConference){
                    if (multiParticipant) {
                        extra[pos++] = new UiEvent(this, 31, theme.getText("%TXT_INVITE%"));
                    } else {
                        extra[pos++] = new UiEvent(this, 31, theme.getText("%TXT_STARTCONFERENCE%"));
                    }
                }
                // Close chat always takes the final index, which pos reaches exactly when the size
                // sum above matches the entries added.
                extra[pos] = new UiEvent(this, 32, theme.getText("%TXT_CLOSE_CHAT%"));

                softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"),-1, extra);
                
                // The centre key goes, in priority order, to download for an image line without
                // content, then to lifestream details, then to send when direct input has text,
                // and otherwise to chat.
                if(focusedItem instanceof ChatImageLine && !((ChatImageLine)focusedItem).hasContent()) {
                    softKeys.setSlot(1, theme.getText("%TXT_DOWNLOAD%"), 95, null);
                } else if(envelope!=null){
                    softKeys.setSlot(1, theme.getText("%TXT_VIEW_LIFESTREAM_DETAILS%"), 119, null, envelope);
                } else if(directTextInput && view instanceof DirectInputForm && !((DirectInputForm)view).isInputEmpty()) {
                    softKeys.setSlot(1, theme.getText("%TXT_SEND%"), 23, null);
                } else {
                    softKeys.setSlot(1, theme.getText("%TXT_CHAT%"), 22, null);
                }
                
                // The right key is delete under direct input with no envelope. Otherwise, it is
                // invite in a conference-capable group chat, or close chat.
                if(app.getSettings().isDirectTextInput() && envelope == null) {
                    softKeys.setSlot(2, theme.getText("%TXT_DELETE%"),103, null);
                    break;
                }
                if (canSendConference) {
                    if (multiParticipant) {
                        softKeys.setSlot(2, theme.getText("%TXT_INVITE%"),31, null);
                        break;
                    }
                    softKeys.setSlot(2, theme.getText("%TXT_CLOSE_CHAT%"), 32, null);
                    break;
                }
                softKeys.setSlot(2, theme.getText("%TXT_CLOSE_CHAT%"), 32, null);
                break;
            }
            // Panel 2 (settings): the action depends on which named item of the selected tab is
            // showing.
            case 2:
                // On the accounts list, the right key is always back or cancel on event 108. The
                // centre key depends on what is focused.
                if(isSettingsPanel("settings_accounts_main")){
                    Account account = accountsPanel.getFocusedSession();
                    // With no account focused, the centre key reads edit on an account row and add
                    // elsewhere.
                    if(account==null){
                        if(accountsPanel.isAccountItemFocused()){
                            softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 108, null);
                            softKeys.setSlot(1, theme.getText("%TXT_EDIT%"),-1, null);
                        } else {
                            softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 108, null);
                            softKeys.setSlot(1, theme.getText("%TXT_ADD%"),-1, null);
                        }
                    } else if(account.getProvider()==MessagingNetwork.unknownNetwork){
                        // An account on the unknown network gets cancel instead of back.
                        softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 108, null);
                        softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                    } else {
                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 108, null);
                        // Edit is withheld while the account status is 1 or 4.
                        if(account.getStatus()!=1 && account.getStatus()!=4) {
                            softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                        }
                    }
                } else {
                    // The about panel offers a check-for-updates menu and back.
                    if (isSettingsPanel("aboutpanel")) { // about panel
                        UiEvent[] extra = new UiEvent[1];
                        extra[0] = new UiEvent(this, 112, theme.getText("%TXT_CHCKUPD%"));
                        softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"), -1,extra);
                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 102, null);
                        break;
                    }
                    if(isSettingsPanel("edit_presence")){
                        softKeys.setSlot(0, theme.getText("%TXT_OK%"), 71, null);
                        updateFocusSoftKeys();
                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 72, null);
                        break;
                    }
                    if(isSettingsPanel("edit_network")){
                        softKeys.setSlot(0, theme.getText("%TXT_OK%"), 74, null);
                        updateFocusSoftKeys();
                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 72, null);
                        break;
                    }
                    if(isSettingsPanel("edit_ralnerex")){
                        softKeys.setSlot(0, theme.getText("%TXT_OK%"), 116, null);
                        updateFocusSoftKeys();
                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 117, null);
                        break;
                    }
                    if(isSettingsPanel("nw_not_sup")) {
                        softKeys.setSlot(0, theme.getText("%TXT_OK%"), 82, null);
                        break;
                    }
                    if(isSettingsPanel("addaccount_ea")) {

                        // In the add-account form, the left key reads sign in except on the
                        // register button, check boxes, remote images, or when Facebook Connect is
                        // the chosen provider; there it is blank.
                        if (focusedItem instanceof TextItem) { // register button
                            softKeys.setSlot(0, "",-1, null);
                        } else if(focusedItem instanceof DropDown){
                            // The provider is looked up through the display manager, not through
                            // this screen's own findSettingsItem.
                            DropDown dropDown = (DropDown)app.getDisplayManager().findSettingsItem("addaccount_ea").findChildByName("provider");
                            MessagingNetwork opt = (MessagingNetwork)dropDown.getOptionList().getSelectedValue();
                            if(MessagingNetwork.facebookConnectNetwork.equals(opt)) {
                                softKeys.setSlot(0, "", -1, null);
                            }
                            else {
                                softKeys.setSlot(0, theme.getText("%TXT_SIGNIN%"), 64, null);
                            }
                        } else if (!(focusedItem instanceof CheckBox) && !(focusedItem instanceof RemoteImageItem)) {
                            softKeys.setSlot(0, theme.getText("%TXT_SIGNIN%"), 64, null);
                        } else {
                            softKeys.setSlot(0, "",-1, null);
                        }

                        if(focusedItem instanceof DropDown || focusedItem instanceof CheckBox){
                            softKeys.setSlot(1, theme.getText("%TXT_CHANGE%"),-1, null);
                        } else if(focusedItem instanceof TextInputField){
                            softKeys.setSlot(1, theme.getText("%TXT_EDIT%"),-1, null);
                        }

                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 69, null);
                        break;
                    }
                    if(isSettingsPanel("fbconnect_settings_panel")){ // rename fbconnect account
                        if(focusedItem instanceof TextInputField){
                            softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                        }

                        softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 125, null, findSettingsItem("fbconnect_settings_panel").getUserData());
                        break;
                    }
                    // Generic settings items get back on event 108 and a centre key chosen by the
                    // focused widget. The about and edit_quicktexts text items are recognized by
                    // their toString names.
                    softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 108, null);
                    if(focusedItem instanceof DropDown || focusedItem instanceof CheckBox && ((CheckBox)focusedItem).isEnabled()){
                        softKeys.setSlot(1, theme.getText("%TXT_CHANGE%"), -1, null);
                    } else if(focusedItem instanceof TextInputField){
                        softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                    } else if(focusedItem instanceof TextItem && focusedItem.toString().equals("about")){
                        softKeys.setSlot(1, theme.getText("%TXT_OPEN%"), -1, null);
                    } else if(focusedItem instanceof TextItem && focusedItem.toString().equals("edit_quicktexts")){
                        softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                    } else if(focusedItem instanceof AvatarItem && ((AvatarItem)focusedItem).isEditable()){
                        softKeys.setSlot(1, theme.getText("%TXT_CHANGE%"), -1, null);
                    }
                }
                
                // Only the accounts list and the generic settings branch reach this line. Every
                // other settings branch breaks earlier and keeps its own left key.
                softKeys.setSlot(0, theme.getText("%TXT_OK%"), 19, null);
                break;
            // Cases 3 to 8 are aboutpanel, log, ct_inprogress, lang and langinstall, per
            // screenNames. Case 5 (send_sms) falls to default.
            case 3:
                softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 102, null);
                break;
            case 4:
                softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 39, null);
                break;
            case 6:
                softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 48, null);
                break;
            case 7:
                softKeys.setSlot(0, theme.getText("%TXT_OK%"), 51, null);
                softKeys.setSlot(1, theme.getText("%TXT_CHANGE%"), -1, null);
                break;
            case 8:
                softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 52, null);
                break;
            // Panel 9 (ea_signup) has a fixed options menu. Its centre key follows the focused
            // field.
            case 9:
                softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"), -1, 
                        new UiEvent[]{   
                            new UiEvent(this, 101, theme.getText("%TXT_SKIP_IF_MEMBER%")),
                            new UiEvent(this, 49, theme.getText("%TXT_LANGUAGE%")),
                            new UiEvent(this, 45, theme.getText("%TXT_ABOUT%")),
                            new UiEvent(this, 3, theme.getText("%TXT_QUIT%")),
                        }
                );
                updateFocusSoftKeys();
                break;
            // Panel 10 (ea_signin) adds sign-up and forgotten-password entries, and puts sign in
            // on the right.
            case 10:
                softKeys.setSlot(0, theme.getText("%TXT_OPTIONS%"),-1,
                        new UiEvent[]{
                            new UiEvent(this, 62, theme.getText("%TXT_EA_SIGNUP%")),
                            new UiEvent(this, 86, theme.getText("%TXT_FORGOTPW%")),
                            new UiEvent(this, 49, theme.getText("%TXT_LANGUAGE%")),
                            new UiEvent(this, 45, theme.getText("%TXT_ABOUT%")),
                            new UiEvent(this, 3, theme.getText("%TXT_QUIT%"))
                        }
                );
                updateFocusSoftKeys();
                softKeys.setSlot(2, theme.getText("%TXT_SIGNIN%"), 65, null);
                break;
            // Cases 11 to 15 are creating_ea, signing_in_ea, login_failed, ea_forgot and dp_view.
            case 11:
                softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 70, null);
                break;
            case 12:
                softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 73, null);
                break;
            case 13:
                softKeys.setSlot(0, theme.getText("%TXT_QUIT%"), 54, null);
                softKeys.setSlot(2, theme.getText("%TXT_RETRY%"), 77, null);
                break;
            case 14:
                softKeys.setSlot(0, theme.getText("%TXT_BACK%"), 85, null);
                softKeys.setSlot(2, theme.getText("%TXT_RETRIEVEPW%"), 109, null);
                break;
            case 15:
                softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 87, null);
                softKeys.setSlot(1, theme.getText("%TXT_SNAP%"), 93, null);
                break;
            // Case 17 is emodl_sure. Case 16 (emodl_check) has no keys.
            case 17:
                softKeys.setSlot(1, theme.getText("%TXT_YES%"), 88, null);
                softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 89, null);
                break;
            // Case 18 is addaccount_nli, with quit on the left and the centre key from the focused
            // field.
            case 18:
                softKeys.setSlot(0, theme.getText("%TXT_QUIT%"), 3, null);
                updateFocusSoftKeys();
                break;
            // Cases 19 to 23 are ct_failed, takepicture, keytest_warning, keytest_left and
            // keytest_right. Each key-test panel shows only the key being tested.
            case 19:
                softKeys.setSlot(0, theme.getText("%TXT_GOTO%"), 50, null);
                softKeys.setSlot(1, theme.getText("%TXT_RETRY%"), 47, null);
                softKeys.setSlot(2, theme.getText("%TXT_QUIT%"), 54, null);
                break;
            case 20:
                softKeys.setSlot(1, theme.getText("%TXT_SNAP%"), 91, null);
                softKeys.setSlot(2, theme.getText("%TXT_CANCEL%"), 92, null);
                break;
            case 21:
                softKeys.setSlot(1, theme.getText("%TXT_OK%"), 107, null);
                break;
            case 22:
                softKeys.setSlot(0, theme.getText("%TXT_LEFTKEY%"), 104, null);
                break;
            case 23:
                softKeys.setSlot(2, theme.getText("%TXT_RIGHTKEY%"), 105, null);
                break;
            // Case 25 is helppanel. Case 24 (startup) has no keys.
            case 25:
                softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 111, null);
                break;
            case 26:
                if(focusedItem instanceof TextInputField){
                    softKeys.setSlot(1, theme.getText("%TXT_EDIT%"), -1, null);
                }
                // Panel 26 (fbconnect_panel) passes its root's user data with the back event, like
                // the fbconnect settings item above.
                softKeys.setSlot(2, theme.getText("%TXT_BACK%"), 125, null, panels[26].getRoot().getUserData());
                break;
            // Panels 1, 5, 16 and 24, and any other index, keep all three slots empty.
            default:
                break;
        }

        // Whenever the switch is reached, a focused advert row overrides the centre key, whatever
        // was set above.
        if (focusedItem instanceof PaintableItem){
            softKeys.setSlot(1, theme.getText("%TXT_VISITAD%"), 106, null);
        }  
    }

    /**
     * The gradient covers the canvas width, and its height is the header height plus the settings
     * TabBar's top offset. It is built from theme palette colours 3, 4 and 5. The image is
     * replaced under the lock because paint reads it.
     */
    private void regenerateBackground() {
        TabBar settings = ((TabBar)panels[2].getRoot());
        synchronized (lock) {
            int height = headerBar.getHeight() + settings.getTopOffset();
            backgroundImage = LayoutManager.createGradientImage(MainCanvas.getCanvasWidth(), height, theme.getColor(LayoutManager.colorPalette3),theme.getColor(LayoutManager.colorPalette4),theme.getColor(LayoutManager.colorPalette5));
        }
    }

    /**
     * Menu input is handled entirely by the popup layer.
     */
    public void dispatchInput(SelectionMenu menu) {
        popups.dispatchInput(menu);
    }

    /**
     * Does nothing while panel 0 is shown. When app.noSessionsBusy() is true, it opens the
     * settings accounts tab instead and shows an info popup. It refreshes the settings widgets
     * first only if settings were not already visible. Otherwise, it builds the contacts tree if
     * needed, selects contactstree_main, activates panel 0 and focuses that tab's selection.
     */
    public void showHome() {
        if (currentIndex != 0) {
            if (app.noSessionsBusy()) {
                if (currentIndex != 2) {
                    regenerateSettings();
                    switchPanel(2, false);
                }
                TabBar sp = ((TabBar)panels[2].getRoot());
                sp.activateTab(sp.findTab("settings_accounts"));
                
                InfoPopup popup = new InfoPopup("all_accounts_disabled", "ALLDISABLED", 0, app.getEventHandler(), null);
                popups.show(popup);
                return;
            }
            if (contactsList == null) {
                initContactsTree();
            }
            TabPanel tab = (TabPanel) ((TabBar)panels[0].getRoot()).findTab("contactstree");

            if (tab != null) {
                tab.selectByName("contactstree_main");
                ((TabBar)panels[0].getRoot()).activateTab(tab);
            }
            
            // switchPanel(0) focuses the holder's default item first, and setFocus then moves
            // focus to the tab's refreshed selection.
            switchPanel(0, false);
            setFocus(tab.refreshSelection());
        }
    }

    /**
     * Marks focusMoved when leaving a selectable focused item, so the focus change in switchPanel
     * does not start FocusManager checking on it. It then resets FocusManager and shows panel 10
     * (ea_signin) as temporary, which pauses the popups.
     */
    public void showSignIn(int keyCode, boolean start){

        if(10!=currentIndex && focusedItem instanceof Selectable && ((Selectable)focusedItem).isSelectable()){
            focusMoved = true;
        }
        FocusManager.reset();
        switchPanel(10, true);
    }
    
    /**
     * Changes the visible panel.
     * @param panelIndex
     */
    public void switchPanel(final int panelIndex, boolean temporary) {
        // A temporary switch pauses the popup layer; this method never unpauses it.
        if(temporary){
            popups.setPaused(true);
        }
        
        // The outgoing panel's focused widget is stored in its holder, so it can be focused again
        // when that panel returns.
        if (currentIndex >= 0 && focusedItem != null) {
            panels[currentIndex].setFocusItem(focusedItem);
        } 
        // previousIndex is updated even for panel 1, so updateSoftKeys and getPreviousIndex see
        // where the user came from.
        previousIndex = currentIndex;
        currentIndex = panelIndex;
         
        // Panel 1 shows the compose screen as the Display's current content. The header,
        // activePanel and focus keep their values.
        if (panelIndex == 1) {
            Display display = Display.getDisplay(AppMIDlet.getInstance());
            display.setCurrent(chatScreen);
            return;
        }
        PanelHolder s = panels[panelIndex];
        // The header's visibility and title come from the holder of the panel being shown.
        headerBar.setVisible(s.isPanelVisible());
        headerBar.setTitle(s.getHeaderText());
        activePanel = s.getRoot();
        
        activePanel.paddingLeft = 0;
        activePanel.setLeft(0);
        activePanel.setTop(headerBar.getHeight());
        activePanel.setWidth(MainCanvas.getCanvasWidth());
        // Fills the space between the header and the soft-key bar, the same formula relayout uses.
        activePanel.setHeight(MainCanvas.getCanvasHeight() - headerBar.getHeight() - softKeys.getBarHeight());
        activePanel.layoutChildren();
        // Focus goes to the holder's default item. setFocus accepts it only if it is a visible
        // descendant of this panel's root.
        setFocus(s.getDefaultItem());
    }

    /**
     * Selects itemName in the named settings tab, activates that tab, shows settings as a
     * temporary panel, and focuses the tab's refreshed selection.
     */
    public void setSettingsTab(String tabName, String itemName) {
        TabPanel sp = (TabPanel) ((TabBar)panels[2].getRoot()).findTab(tabName);
        if (sp != null) {
            sp.selectByName(itemName);
            ((TabBar)panels[2].getRoot()).activateTab(sp);
        }
        switchPanel(2, true);
        setFocus(sp.refreshSelection());
    }
    
    /**
     * Without switchTab, this only selects the item inside the tab of panel 0, and leaves the
     * visible panel and focus alone.
     */
    public void selectItemInTab(String tabName, String itemName, boolean switchTab) {
        TabPanel sp = (TabPanel) ((TabBar)panels[0].getRoot()).findTab(tabName);
        if (sp != null) {
            sp.selectByName(itemName);
            if(switchTab)
                ((TabBar)panels[0].getRoot()).activateTab(sp);
        }
        if(switchTab){
            switchPanel(0, true);
            setFocus(sp.refreshSelection());
        }

    }

    /**
     * Registers a new ChatSession and inserts its view as a tab. Needs tabBar from
     * initContactsTree.
     */
    public DetailScreen createConversation(String identifier, Account account, String address) {
        ChatSession session = new ChatSession(identifier, account, address);

        conversations.addElement(session);

        // When a chat view is selected, the new tab goes at the selected tab's index; otherwise it
        // goes at index 2.
        int insertionIndex = tabBar.getSelectedScreen() instanceof DirectInputForm ? tabBar.getIndex() : 2;
        tabBar.addTab(session.getView(),insertionIndex);
        tabBar.layoutChildren();
        return session.getView();
    }
    
    /**
     * Rebuilds panel 0's tabs. It fetches the contacts and lifestream tabs, clears the bar,
     * re-adds the lifestream tab at index -1 only when enabled, then re-adds the contacts tab at
     * Integer.MAX_VALUE. Each tab's item is replaced by a fresh list widget.
     */
    public void initContactsTree(){
        tabBar = (TabBar)panels[0].getRoot();
        TabPanel t = (TabPanel)tabBar.findTab("contactstree");
        TabPanel lifestream = (TabPanel) tabBar.findTab("lifestream");
        // The tab objects are read before clearing, so the same instances can be added back below.
        tabBar.clearTabs();

        if(app.getSettings().isLifestreamEnabled()){
            //add a panel for lifestreams
            lifestreamList = new LifestreamPanel("lifestream_main", app.getNotifier(), app.getEventHandler());
            lifestream.replaceItem(lifestreamList);
            lifestream.lock(true);
            tabBar.addTab(lifestream,-1);
        }
        
        contactsList = new ContactsList("contactstree_main", app.getEventHandler());
        //set contactslist in tree view/sorted options set from settings
        if(app.getSettings()!=null)
            contactsList.setSortOptions(app.getSettings().getSortBy(), app.getSettings().getShowBy(), app.getSettings().isHideOffline());
        t.replaceItem(contactsList);

        contactsList.setFocusable(true);
        tabBar.addTab(t,Integer.MAX_VALUE);
        
        // The list becomes panel 0's stored focus item. focusedItem is assigned directly, without
        // setFocus, only when the contacts tab is already visible, so the soft keys are not
        // rebuilt here.
        panels[0].setFocusItem(contactsList);
        if(isContactsTab("contactstree_main"))
            focusedItem = contactsList;
        tabBar.layoutChildren();
    }

    /**
     * Linear search over conversations for the first session on the same Account object (reference
     * equality). Its id must match case-insensitively, or its address when the id is null.
     * Example: id "ABC" matches a session with a null id and address "abc". Returns null when
     * nothing matches.
     */
    public DetailScreen findConversation(Account account, String id) {
        DetailScreen view = null;
        Enumeration en = conversations.elements();
        while (en.hasMoreElements()) {
            ChatSession session = (ChatSession) en.nextElement();
            String conversation;

            if (account == session.getAccount()
                    && (conversation = (session.getId()==null)?session.getAddress():session.getId()).toLowerCase().equals(id.toLowerCase())) {
                view = session.getView();
                break;
            }
        }
        return view;
    }
    
    /**
     * Forwards the show notification to the contacts/chat TabBar once it exists.
     */
    protected void showNotify() {
        if(tabBar!=null)
            tabBar.showNotify();
    }

    /**
     * Handles a key under the controller lock, offering it in turn to the soft keys, popups,
     * about-panel counter, contacts header, selected chat input form and focused item. Any handler
     * that returns false ends processing. When the focused item passes the key on, type 1 or 6
     * moves focus to the previous or next eligible item, and the key then goes to a TabBar root.
     * Every path returns false.
     */
    public boolean passKeyToParent(int keyCode, int type) {
        synchronized(lock){
            if(!softKeys.handleKey(keyCode)) {
                return false;
            }
            if(!popups.handleKey(keyCode,type)){
                return false;
            }

            // pressing '#' three times on the about panel toggles the connection details
            if(isSettingsPanel("aboutpanel") && keyCode == 35){
                // The third press toggles between the plain about text and the same text with the
                // connection details appended.
                aboutClicks++;
                if(aboutClicks == 3){
                    aboutClicks = 0;
                    ScrollText text = ((ScrollText)findSettingsItem("aboutpanel").findChildByName("text"));
                    String string;
                    if(aboutText!=null){
                        string = aboutText;
                        aboutText = null;
                    } else {
                        aboutText = text.getText();
                        // The connection line reads SOCKET when the connection mode is 2, and HTTP
                        // for any other mode, followed by server host:port.
                        string = aboutText + "\n\nConnection: "+ ((app.getChatScreen().getConnectionMode()==2)?"SOCKET":"HTTP")+"\nServer: "+app.getChatScreen().getServerHost()+":"+app.getChatScreen().getServerPort();
                    }
                    text.setText(string);
                    findSettingsItem("aboutpanel").layoutChildren();
                }
            }
            
            // While the contacts list has focus, key types 1 and 6 move between the list and the
            // header row before any item sees them.
            if(focusedItem==contactsList){
                if(type == 1){
                    // Type 1 on an expanded header collapses it, refocuses the list and expands
                    // every group. On a collapsed header, it expands the header only if the list
                    // reports its header as open.
                    if(headerBar.isExpanded()) {
                        headerBar.setExpanded(false);
                        contactsList.setFocused(true);
                        contactsList.expandAll();
                        updateSoftKeys();
                        return false;
                    }
                    if(contactsList.isHeaderOpen()){
                        headerBar.setExpanded(true);
                        contactsList.setFocused(false);
                        updateSoftKeys();
                        return false;
                    }
                } else if(type == 6){
                    // Type 6 on an expanded header collapses it and every group. Otherwise, it
                    // expands the header when the list reports itself expandable.
                    if(headerBar.isExpanded()) {
                        headerBar.setExpanded(false);
                        contactsList.setFocused(true);
                        contactsList.collapseAll();
                        updateSoftKeys();
                        return false;
                    }
                    if(contactsList.isExpandable()){
                        headerBar.setExpanded(true);
                        contactsList.collapseAll();
                        contactsList.setFocused(false);
                        updateSoftKeys();
                        return false;
                    }
                } else if(headerBar.isExpanded()){
                    // Any other key type goes to the expanded header alone.
                    headerBar.handleKey(type);
                    return false;
                } else if(type == 8 && !softKeys.activateCenter()){
                    return false;
                }
            }
            
            // A selected chat input form gets the key before the focused item.
            if (currentIndex == 0 && tabBar.getSelectedScreen() instanceof DirectInputForm) {
                DirectInputForm form = (DirectInputForm)tabBar.getSelectedScreen();
                if (!form.passKeyToParent(keyCode,type)) {
                    return false;
                }
            }
            
            if (focusedItem != null && focusedItem.passKeyToParent(keyCode, type)) {
                // The focused item passed the key on, so a type 1 or 6 key moves focus along the
                // chain instead.
                if((type == 1 || type == 6) && focusedItem != null){
                    Widget next = focusedItem;
                    // Only panel 9 (ea_signup) walks into tab items; every other panel passes true
                    // to skip them.
                    boolean skipTabs = currentIndex != 9;

                    // skip items that are not eligible for focus
                    while ((next = (type == 1) ? next.getPreviousFocus(skipTabs) : next.getNextFocus(skipTabs)) != focusedItem
                            && (!next.isFocusable() || !next.isVisible())) {
                    }
                    // The walk stops on the first focusable, visible item, or back at the current
                    // item, in which case setFocus ignores it.
                    if (next != null) {
                        // Moving backwards sets focusMoved, so the item just left is not handed to
                        // FocusManager.
                        if(type == 1)
                            focusMoved = true;
                        setFocus(next);
                    }
                }
                
                // TabBar roots also get the key, which is how they handle their own keys. Other
                // panels treat key type 8 as the centre soft key.
                if (currentIndex != -1 && panels[currentIndex].getRoot() instanceof TabBar) {
                    panels[currentIndex].getRoot().passKeyToParent(keyCode, type);
                } else if(type == 8){
                    softKeys.activateCenter();
                    return false;
                }
            }
            return false;
        }
    }
    
    /**
     * Focuses the given widget with focusMoved set, so the previous item is not passed to
     * FocusManager.
     */
    public void moveFocusTo(Widget current, boolean next) {
        focusMoved = true;
        setFocus(current);
    }

    public void setFocus(Widget newFocus) {
        // only an item of the active panel may get the focus
        Widget activeWidget = (currentIndex != -1) ? panels[currentIndex].getRoot() : null;

        // A change is accepted only for a non-null, visible widget that differs from the current
        // one and lies inside the active panel's root. With no active panel, nothing is accepted.
        if (newFocus != null && newFocus != focusedItem && newFocus.isVisible()
                && activeWidget != null && activeWidget.containsDescendant(newFocus)) {
            // The old item stops scrolling to itself before the new one starts, so only one item
            // per screen does.
            if (focusedItem != null) {
                focusedItem.setScrollToFocus(false);
                focusedItem.updateChildren();
            }
            
            previousFocus = focusedItem;
            focusedItem = newFocus;
            focusedItem.setScrollToFocus(true);
            focusedItem.updateChildren();
            focusedItem.scrollParentToSelf();
            
            // A selectable item that loses focus starts FocusManager checking, unless the move was
            // flagged by focusMoved.
            if(!focusMoved && previousFocus instanceof Selectable && ((Selectable)previousFocus).isSelectable()){
                FocusManager.startChecking((Selectable)previousFocus);
            }
            
            // The flag covers exactly one accepted focus change.
            focusMoved = false;
        }
        // Soft keys are rebuilt on every call, even when the focus change was rejected.
        updateSoftKeys();
    }

    /**
     * Walks the active panel's focus chain from its root until it finds a focusable, visible item
     * or returns to the root. It then lets setFocus decide whether that item is accepted.
     */
    public void focusNext() {
        if (currentIndex != -1) {
            Widget start = panels[currentIndex].getRoot();
            Widget current = start;

            while ((current = current.getNextFocus(true)) != start && (!current.isFocusable() || !current.isVisible())) {
            }
            
            if(current!=null)
                setFocus(current);
        }
    }


    /**
     * Adds a message to a chat screen.
     * 
     * @param screen the DetailScreen to which this message will be added.
     */
    public void addMessage(DetailScreen screen, Object message, Object sender) {
        // Builds a chat line for message and appends it to the session's message vector, or
        // replaces the last child when the screen shows that vector. It then optionally moves
        // focus to the new line, keeps the vector at 30 lines and relayouts. Messages that are
        // neither an Image nor a String are dropped before anything is added.
        ChatSession session = (ChatSession) screen.getUserData();    
        
        int status = 0;
        Object lastSender = null;
        
        // Only scroll to the new message if the user has not scrolled up in the visible chat.
        boolean updateFocus;
        // Outside direct text input on panel 0, focus follows the new line unless this screen is
        // the selected tab, has a focused widget, and that widget is not the last message. In
        // every other case focus follows.
        if (!MessengerController.getInstance2().getSettings().isDirectTextInput() && currentIndex == 0) {
            updateFocus = !(tabBar.getSelectedScreen() == screen && screen.getWidget() != null && screen.getWidget() != session.getMessages().lastElement());
        } else {
            updateFocus = true;
        }

        Object obj;
        
        // The previous sender is read from the last child when the screen shows the message vector
        // itself, and from the vector otherwise. Only Button lines carry a sender in their user
        // data.
        if (screen.getChildren() == session.getMessages()) {
            if (!screen.getChildren().isEmpty() && (obj = screen.getChildren().lastElement()) instanceof Button) {
                lastSender = ((Button) obj).getUserData();
            }
        } else {
            if (!session.getMessages().isEmpty() && (obj = session.getMessages().lastElement()) instanceof Button) {
                lastSender = ((Button) obj).getUserData();
            }
        }

        // An Account sender gets status 3 when it also sent the previous line, and 4 otherwise.
        // Other senders that are not a String or ChatEntry get 7. A String or ChatEntry gets 5 on
        // a change of sender and stays 0 for the same one. Example: two lines in a row from one
        // ChatEntry get 5, then 0.
        if (!(sender instanceof String) && !(sender instanceof ChatEntry)) {
            if (sender instanceof Account) {
                if (lastSender != sender) {
                    status = 4;
                } else {
                    status = 3;
                }
            } else {
                status = 7;
            }
        } else if (lastSender != sender) {
            status = 5;
        }

        Button currentItem;
        if(message instanceof Image){
            currentItem = new ChatImageLine(app.getEventHandler(), session.getAccount().getProvider(), status, sender, -1, (Image)message);
        } else {
            if (!(message instanceof String)) {
                return;
            }
            if(ChatImageLine.isFileLink((String)message)){
                int idx = ((String)message).indexOf("http://");
                String link = ((String)message).substring(idx);
                currentItem = new ChatImageLine(app.getEventHandler(), session.getAccount().getProvider(), status, sender,-1, link);
            } else {
                currentItem = new Button((String)message, app.getEventHandler(), session.getAccount().getProvider(), status, sender,-1);
            }
        }

        // Add to the txt buttons to the screen and list of messages
        if (screen.getChildren() == session.getMessages()) {
            // When the screen shows the message vector directly, replaceLast performs the add.
            // Otherwise, the line is appended to the vector and parented to the screen by hand.
            screen.replaceLast(currentItem);
        } else {
            session.getMessages().addElement(currentItem);
            currentItem.setParent(screen);
        }
        
        if (updateFocus) {
            // A focusable line becomes the screen's focus. If the screen is the selected tab, it
            // is stored as panel 0's focus item, and it gets live focus only while panel 0 shows
            // this message list.
            if(currentItem.isFocusable()){
                screen.setFocusedItem(currentItem);
                if (screen == tabBar.getSelectedScreen()) {
                    panels[0].setFocusItem(currentItem);

                    if (currentIndex == 0 && screen.getChildren() == session.getMessages()) {
                        setFocus(currentItem);
                    }
                }
            } else if (screen.getWidget() != null) {
                // A non-focusable line leaves focus alone but refreshes the currently focused
                // widget.
                screen.getWidget().updateChildren();
            }
        }
        
        // Limit to 30 items in each list
        if (session.getMessages().size() > 30) {
            // Checked before removal: whether the line about to be dropped is the screen's focused
            // widget.
            boolean adjustFocus = screen.getWidget() == (Widget) session.getMessages().firstElement();
            
            // One line is added per call, so a single removal restores the cap: 31 lines become
            // 30.
            session.getMessages().removeElementAt(0);
            Button firstItem = (Button) session.getMessages().elementAt(0);
            
            // The new first line has lost its predecessor. Status 0 becomes 5 and 3 becomes 4, the
            // values a line gets when its sender differs from the previous line.
            if (firstItem.getStatus() == 0) {
                firstItem.setStatus(5);
            }

            if (firstItem.getStatus() == 3) {
                firstItem.setStatus(4);
            }
            
            // If the dropped line had focus, focus moves to the new first line, with the same
            // selected-tab and panel-0 conditions as a new message.
            if (adjustFocus) {
                screen.setFocusedItem((Widget) session.getMessages().firstElement());
                if (screen == tabBar.getSelectedScreen()) {
                    panels[0].setFocusItem(screen.getWidget());
                    if (currentIndex == 0 && screen.getChildren() == session.getMessages()) {
                        setFocus((Widget) session.getMessages().firstElement());
                    }
                }
            }
        } 
        
        screen.layoutChildren();

        // Show the message in the ticker of the compose screen if it belongs to this session
        if (currentIndex == 1 || isContactsTab("emoselect") || isContactsTab("quicktexts")) {
            // Only on the compose screen, emoticon picker or quicktext list does the newest text
            // appear in the compose ticker. The session must match the screen's tag by id, by
            // address when its id is null, or, without a tag, the compose contact's id.
            boolean active = false;
            if (chatScreen.getTag() != null) {
                active |= session.getId()==null && session.getAddress().equals(chatScreen.getTag());
                active |= session.getId()!=null && session.getId().equals(chatScreen.getTag());
            } else {
                active |= session.getAddress().equals(chatScreen.getContact().getId());
            }
            if (active && message instanceof String) {
                chatScreen.setTickerText((String)message);
            }
        }
    }

    /**
     * Appends a stored offline message with its sent timestamp. A notice line (status 6) goes in
     * front unless the previous line already has status 1 or 2. Traced: on an empty screen, the
     * first offline line gets 2, and the next one lowers it to 1 and takes 2 itself. After an
     * ordinary status-0 line, the notice is added and the offline line gets 1, as do the ones
     * after it. Unlike addMessage, there is no 30-line trim here.
     */
    public void addOfflineMessage(DetailScreen screen, Object value, Object sender, long sentTimestamp){
        ChatSession session = (ChatSession) screen.getUserData();
        
        int status = 1;
        Button lastItem = null;
        Object obj;
        // only refresh focus if viewing most recent screen!
        boolean updateFocus = (currentIndex == 0 && tabBar.getSelectedScreen() == screen)?(screen.getWidget() == null || screen.getWidget() == (Widget)session.getMessages().lastElement()):true;
        
        if (screen.getChildren() == session.getMessages()) {
            if (!screen.getChildren().isEmpty()) {
                obj = screen.getChildren().lastElement();
                if (obj instanceof Button) {
                    lastItem = (Button) obj;
                }
            }
        } else {
            if (!session.getMessages().isEmpty()) {
                obj = session.getMessages().lastElement();
                if (obj instanceof Button) {
                    lastItem = (Button) obj;
                }
            }
        }
        
        // lastItem was captured before the notice is added, so the notice's own status never
        // affects the status choice below.
        if(lastItem==null || lastItem.getStatus()!=1&&lastItem.getStatus()!=2){
            Button noticeItem = new Button(theme.getText("%TXT_REC_OFFL%"), app.getEventHandler(), MessagingNetwork.unknownNetwork, 6, null,-1L);

            if(screen.getChildren()==session.getMessages()){
                screen.replaceLast(noticeItem);
            } else {
                session.getMessages().addElement(noticeItem);
                noticeItem.setParent(screen);
            }
        }
        
        // Senders other than String or ChatEntry get 7, whatever came before.
        if (!(sender instanceof String) && !(sender instanceof ChatEntry)) {
            status = 7;
        } else if (lastItem == null || lastItem.getStatus()==2) {
            if(lastItem!=null)
                lastItem.setStatus(1);
            status = 2;
        }

        Button currentItem;
        // add message.
        if(value instanceof Image){
            currentItem =  new ChatImageLine(app.getEventHandler(),session.getAccount().getProvider(), status, sender, sentTimestamp , (Image)value);
        } else {
            if (!(value instanceof String)) {
                return;
            }
            if (ChatImageLine.isFileLink((String)value)){
                int idx = ((String)value).indexOf("http://");
                String link = ((String)value).substring(idx);
                currentItem =  new ChatImageLine(app.getEventHandler(),session.getAccount().getProvider(), status, sender, sentTimestamp , link);
            } else {
                currentItem =  new Button((String)value, app.getEventHandler(),session.getAccount().getProvider(), status, sender, sentTimestamp);
            }
        }
        
        if (screen.getChildren() == session.getMessages()) {
            screen.replaceLast(currentItem);
        } else {
            session.getMessages().addElement(currentItem);
            currentItem.setParent(screen);
        }
        // Unlike addMessage, the new line becomes the screen's focused item without a focusability
        // check.
        if(updateFocus){
            screen.setFocusedItem(currentItem);
            if(screen == tabBar.getSelectedScreen()){
                panels[0].setFocusItem(currentItem);
                if(currentIndex==0 && screen.getChildren()==session.getMessages()){
                    setFocus(currentItem);
                }
            }
        }

        screen.layoutChildren();

        // Show the message in the ticker of the compose screen if it belongs to this session
        if(currentIndex == 1 || isContactsTab("emoselect") || isContactsTab("quicktexts")){
            // Same ticker matching as in addMessage: by tag and session id or address, or else by
            // the compose contact's id.
            boolean active = false;
            if (chatScreen.getTag() != null) {
                active |= session.getId()==null && session.getAddress().equals(chatScreen.getTag());
                active |= session.getId()!=null && session.getId().equals(chatScreen.getTag());
            } else {
                active |= session.getAddress().equals(chatScreen.getContact().getId());
            }
            if (active && value instanceof String) {
                chatScreen.setTickerText((String)value);
            }
        }
    }

    /**
     * Draws one frame. During sign-out, only the splash is drawn, and exit is requested once a
     * deadline passes. Otherwise, under the lock, it first adds any pending text, then paints the
     * background, soft keys, header, active panel and popups, in that order, so popups end up on
     * top.
     */
    public void paint(Graphics g) {
        if (exitDeadline != -1) { // exiting
            splashScreen.paint(g);
            MessengerConnection mc = app.getChatScreen();
            // Example: signOut at 1000 ms sets deadlines of 4000 and 11000 in mode 2. Exit is
            // requested at the first paint after 4000 if the connection is null or finished, and
            // otherwise after 11000. isExitRequested stops the settings save and exit request from
            // repeating on later frames.
            if ((((mc == null || mc.isFinished()) && MainCanvas.getElapsedMillis() > exitDeadline) ||
                    MainCanvas.getElapsedMillis() > exitDeadlineLong) && !app.isExitRequested()) {
                app.getSettings().saveSettings();
                app.requestExit();
            }
            return;
        }
        
        synchronized(lock) {
            // Text queued by setPendingItem is added here, from the session's account, so it gets
            // status 3 or 4 like any Account-sent line.
            if(pendingText!=null){
                addMessage(pendingItem, pendingText, ((ChatSession) pendingItem.getUserData()).getAccount());
                pendingItem=null;
                pendingText=null;
            }

            g.setColor(theme.getColor(LayoutManager.colorPalette4));
            g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());

            // The gradient starts one pixel above the header's bottom edge.
            if(backgroundImage!=null)
                g.drawImage(backgroundImage, 0, headerBar.getHeight()-1,Graphics.LEFT|Graphics.TOP);
            
            softKeys.paint(g);
            // When the header paints a row, drawing is clipped to the band between the header and
            // the soft keys, so the panel cannot cover either.
            if(headerBar.isVisible() && headerBar.paintRow(g)) {
                g.setClip(0, headerBar.getHeight(), MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight() - headerBar.getHeight() - softKeys.getBarHeight());
            }

            // Needs activePanel, which only a switchPanel call to an index other than 1 sets.
            activePanel.paint(g);
            popups.paint(g);
        }
    }
    
    /**
     * Saves recent chats, switches paint to the splash by setting exitDeadline, logs out and stops
     * the connection, then sets the exit deadlines. paint completes the exit later.
     */
    public void signOut() {
        User user = app.getCurrentUser();
        RecentChats.getInstance().refreshReadFlags();
        RecentChats.getInstance().saveRecentChats(user);
        // Focus and all soft keys are dropped, so nothing acts on the old screen while signing
        // out.
        focusedItem = null;
        softKeys.clearAll();

        splashScreen = new SplashPanel();
        splashScreen.setText(theme.getText("%TXT_SIGNINGOUT%"));
        
        // Theme images are cleared after the splash is created.
        theme.clearImages();
        
        MessengerConnection connection = app.getChatScreen();
        if(connection != null){
            // Usage counts are sent only when there is a user with a last status. Sessions are
            // synced before the master logout and stop.
            if(user!=null && user.getLastStatus()!=null){
                connection.sendFeatureLog(user, UsageCounter.getInstance().toString());
            }
            app.syncAllSessions();
            connection.sendMasterLogout();
            connection.stop(false);            
        }
        // paint exits after 3 seconds if the connection is gone or finished. The hard limit is 15
        // seconds in connection mode 1, and 10 seconds otherwise.
        exitDeadline = MainCanvas.getElapsedMillis() + 3000;
        
        if(connection!=null&&connection.getConnectionMode()==1) {
            exitDeadlineLong = MainCanvas.getElapsedMillis() + 15000;
            return;
        }
        exitDeadlineLong = MainCanvas.getElapsedMillis() + 10000;
    }

    /**
     * Marks no panel as active, whatever the argument. setFocus then accepts nothing until the
     * next switchPanel.
     */
    public void resetPanel(int i) {
        currentIndex = -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public ContactsList getContactsList(){
        return contactsList;
    }
    
    public TabBar getTabBar() {
        return tabBar;
    }

    public PanelHolder getPanel(int i) {
        return panels[i];
    }
    
    public ComposeBox getChatScreen() {
        return chatScreen;
    }
    
    /**
     * The text is not added here but on the next paint, under the lock.
     */
    public void setPendingItem(String text, DetailScreen item){
        pendingText = text;
        pendingItem = item;
    }

    public Vector getConversations() {
        return conversations;
    }
    
    public Widget getFocusedItem(){
        return focusedItem;
    }

    /**
     * Clears focus whatever widget is passed in.
     */
    public void clearFocus(Widget clearedItem) {
        focusedItem = null;
    }

    public int getPreviousIndex() {
        return previousIndex;
    }

    public PopupManager getPopups() {
        return popups;
    }

    public boolean isPopupShowing() {
        return popups.isActive();
    }

    /**
     * Opens the left soft key, which holds the options menu on most panels.
     */
    public void openMenu() {
        softKeys.activateSlot(0);
    }

    public void repaint() {
        app.getCanvas().repaint();
    }

    /**
     * Sends key type 8 with code 0 to an active popup. Otherwise it goes to the focused item, so a
     * focused item must exist.
     */
    public void dispatchBack() {
        if(popups.isActive()) {
            popups.handleKey(0, 8);
            return;
        }
        focusedItem.passKeyToParent(0, 8);
    }

    public PanelHolder[] getPanels() {
        return panels;
    }

    /**
     * Disconnecting puts a fixed prefix and the disconnected text in the header title, and
     * reconnecting clears the title. Either way, the soft keys are rebuilt to show or drop the
     * connect and cancel pair.
     */
    public void setDisconnected(boolean disconnected) {
        if(disconnected){
            headerBar.setTitle("`ccc0000`" + theme.getText("%TXT_DISCONNECTED%"));
            this.disconnected = disconnected;
        } else {
            this.disconnected = disconnected;
            headerBar.setTitle("");
        }
        updateSoftKeys();
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public AccountListManager getAccountsPanel() {
        return accountsPanel;
    }

    /**
     * Gets the title bar for the current panel.
     * @return the titlebar.
     */
    public ContactRow getHeaderBar() {
        // The same row is shared by every panel; switchPanel changes its visibility and title.
        return headerBar;
    }

    /**
     * Sets position 2 on the username, both password fields, email and birthdate of panel 9
     * (ea_signup).
     */
    public void fillSignupForm(int defaultNetwork) {
        PanelHolder panel = panels[9];
        TextInputField username = (TextInputField)panel.getRoot().findChildByName("username");
        TextInputField password = (TextInputField)panel.getRoot().findChildByName("password");
        TextInputField password2 = (TextInputField)panel.getRoot().findChildByName("password2");

        username.setPosition(2);
        password.setPosition(2);
        password2.setPosition(2);

        TextInputField email = (TextInputField)panel.getRoot().findChildByName("email");
        email.setPosition(2);
        EditField dateOfBirth = (EditField)panel.getRoot().findChildByName("birthdate");
        dateOfBirth.setPosition(2);
    }

    /**
     * Sets position 0 on the password, repeated password, email and newsletter fields of the
     * edit_ralnerex settings item.
     */
    public void fillEditRalnerexForm(int defaultValue) {
        BaseItem form = findSettingsItem("edit_ralnerex");
        TextInputField password = (TextInputField)form.findChildByName("password");
        password.setPosition(0);
        TextInputField password2 = (TextInputField)form.findChildByName("password2");
        password2.setPosition(0);
        TextInputField email = (TextInputField)form.findChildByName("email");
        email.setPosition(0);
        CheckBox check = (CheckBox)form.findChildByName("newsletter");
        check.setPosition(0);
    }

    /**
     * Searches the top-level screens of settings (panel 2) by their toString name, then inside
     * each TabPanel. Returns the first match, or null.
     */
    public final BaseItem findSettingsItem(String name) {
        TabBar parent = (TabBar) panels[2].getRoot();
        Vector tabs = parent.getScreens();
        for (int i = 0; i < tabs.size(); i++) {
            DetailScreen p = (DetailScreen) tabs.elementAt(i);

            if (name.equals(p.toString())) {
                return p;
            }
            if (p instanceof TabPanel) {
                BaseItem item;
                if ((item = ((TabPanel)p).findItem(name)) != null) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Same search as findSettingsItem, over the screens of panel 0.
     */
    public final BaseItem findContactsItem(String name) {
        TabBar parent = (TabBar) panels[0].getRoot();
        Vector tabs = parent.getScreens();
        for (int i = 0; i < tabs.size(); i++) {
            DetailScreen p = (DetailScreen) tabs.elementAt(i);

            if (name.equals(p.toString())) {
                return p;
            }
            if (p instanceof TabPanel) {
                BaseItem item;
                if ((item = ((TabPanel)p).findItem(name)) != null) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * True only while settings is visible and its selected tab is a TabPanel whose selected item
     * has this name.
     */
    public boolean isSettingsPanel(String name) {
        if(currentIndex!=2)
            return false;
        TabBar panelRoot = ((TabBar)panels[2].getRoot());
        if(panelRoot.getSelectedScreen() instanceof TabPanel){
            return name.equals(((TabPanel)panelRoot.getSelectedScreen()).getSelectedName());
        } else {
            return false;
        }
    }
    
    /**
     * True only while panel 0 is visible and its selected tab is a TabPanel whose selected item
     * has this name.
     */
    public boolean isContactsTab(String name) {
        if(currentIndex!=0)
            return false;
        TabBar panelRoot = ((TabBar)panels[0].getRoot());
        if(panelRoot.getSelectedScreen() instanceof TabPanel){
            return name.equals(((TabPanel)panelRoot.getSelectedScreen()).getSelectedName());
        } else {
            return false;
        }
    }
    
    public boolean isLifestreamTab(String name) {
        // Also requires the selected tab to be named lifestream. This reads the tabBar field built
        // by initContactsTree.
        boolean currentTab = (currentIndex==0 && "lifestream".equals(tabBar.getSelectedScreen().getName()))?true:false;
        if(!currentTab)
            return false;
        TabBar panelRoot = ((TabBar)panels[0].getRoot());
        
        if(panelRoot.getSelectedScreen() instanceof TabPanel){
            return name.equals(((TabPanel)panelRoot.getSelectedScreen()).getSelectedName());
        } else {
            return false;
        }
    }
    
    /**
     * Copies stored settings into the settings widgets. Optional widgets are null-checked because
     * a layout may lack them, and init can remove vibra. The custom text and nickname fields are
     * reset so they do not count as changed.
     */
    public void regenerateSettings() {
        Settings p = app.getSettings();
        BaseItem settingsGeneralMain = findSettingsItem("settings_general_main");
        DropDown currentCustomColor = (DropDown)settingsGeneralMain.findChildByName("customColor");
        if(null!=currentCustomColor)
            currentCustomColor.selectIndex(p.getColorScheme());

        DropDown currentSortBy = (DropDown)settingsGeneralMain.findChildByName("sortby");
        if(null!=currentSortBy)
            currentSortBy.selectIndex(p.getSortBy());

        DropDown currentShowBy = (DropDown)settingsGeneralMain.findChildByName("showby");
        if(null!=currentShowBy)
            currentShowBy.selectIndex(p.getShowBy());

        CheckBox hideOffline = (CheckBox)settingsGeneralMain.findChildByName("hideoffline");
        if(null!=hideOffline)
            hideOffline.setChecked(p.isHideOffline());

        CheckBox directTextInput = (CheckBox)settingsGeneralMain.findChildByName("directTextInput");
        if(null!=directTextInput)
            directTextInput.setChecked(p.isDirectTextInput());

        LevelSelector sound = (LevelSelector)settingsGeneralMain.findChildByName("sound");
        if(null!=sound)
            sound.setValue(p.getVolume());

        CheckBox vibra = (CheckBox)settingsGeneralMain.findChildByName("vibra");
        if(null!=vibra)
            vibra.setChecked(p.isVibrationEnabled());

        CheckBox blockSpim = (CheckBox)settingsGeneralMain.findChildByName("blockSpimMsgs");
        if(null!=blockSpim)
            blockSpim.setChecked(p.isBlockSpim());

        CheckBox showDyk = (CheckBox)settingsGeneralMain.findChildByName("showdyk");
        if(null!=showDyk)
            showDyk.setChecked(p.isShowTips());

        CheckBox showRecentChats = (CheckBox)settingsGeneralMain.findChildByName("showrecentchats");
        if(null!=showRecentChats)
            showRecentChats.setChecked(p.isShowRecentChats());

        BaseItem eaSettings = findSettingsItem("settings_ea_main");
        TextInputField custom = (TextInputField)eaSettings.findChildByName("custom");
        custom.setText(app.getCurrentUser().getPmText(true));
        custom.resetChanged(false);

        // The nickname field is shown only if some session's provider reports isMsnOrYahoo.
        TextInputField nickname = (TextInputField)eaSettings.findChildByName("nick");
        nickname.setVisible(false);
        nickname.setText("");
        nickname.resetChanged(false);
        Enumeration en = app.getSessions().elements();
        while (en.hasMoreElements()) {
            Account account = (Account)en.nextElement();
            if (account.getProvider().isMsnOrYahoo()) {
                nickname.setVisible(true);
                // The first matching account with a display name fills the field, because later
                // accounts only write while it is still empty.
                if("".equals(nickname.getText()))
                    nickname.setText(account.getDisplayNameRaw());
            }
        }

        // Lifestream items are refreshed only when lifestreams are enabled in settings.
        if(app.getSettings().isLifestreamEnabled()){
            LifestreamManager.getInstance().refreshItems();
        }
    }
    
    /**
     * Removes from the settings TabBar the screen named settings_lifestreams, or any TabPanel
     * containing an item of that name.
     */
    private void removeLifestreams() {
        String text = "settings_lifestreams";
        TabBar sp = ((TabBar)panels[2].getRoot());
        Vector tabs = sp.getScreens();
        for (int i = 0; i < tabs.size(); i++) {
            DetailScreen p = (DetailScreen) tabs.elementAt(i);

            if (text.equals(p.toString())) {
                tabs.removeElementAt(i);
            } else if (p instanceof TabPanel && ((TabPanel) p).findItem(text) != null) {
                tabs.removeElementAt(i);
            }
        }
    }
    
    /**
     * Only the gradient depends on this refresh; panel sizes are handled by relayout.
     */
    public void refreshLayout(){
        regenerateBackground();
    }
}
