/*
 * Holds the messenger's single shared controller, created on first request from a canvas, and the
 * app state that screens and network code share. The constructor wires the command listener, main
 * screen, event dispatcher and settings in a fixed order, then picks a startup panel from whether
 * the stored session is still valid for this build. Later, the account sessions with their
 * listeners, the contact list's grouping and sorting, the current user copied into the login and
 * account forms, the active connection and the background workers and timers are all reached
 * through this object. getOrCreateInstance must run before getInstance2.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.Account;
import unnamed.BannerManager;
import unnamed.ChatEntry;
import unnamed.CheckBox;
import unnamed.ContactComparator;
import unnamed.ContactComparator2;
import unnamed.ContactSorter;
import unnamed.ContactTree;
import unnamed.ContactsList;
import unnamed.DelegatingItem;
import unnamed.DropDown;
import unnamed.Parent;
import unnamed.BaseItem;
import unnamed.ItemComparator;
import unnamed.LifestreamManager;
import unnamed.MainCanvas;
import unnamed.MainScreen;
import unnamed.MessengerConnection;
import unnamed.NodeGroup;
import unnamed.PanelHolder;
import unnamed.ProgressPanel;
import unnamed.RecordStores;
import unnamed.SoftKeyBar;
import unnamed.SortingHandler;
import unnamed.TextInputField;

public final class MessengerController {
  private static MessengerController instance;
  
  /**
   * Account objects, one per added network session; addSession keeps them unique, and the busy and
   * active checks scan them in order.
   */
  private final Vector sessions;
  
  /**
   * ContactListener objects told of every addSession and removeSession call; addListener ignores
   * duplicates.
   */
  private final Vector listeners;
  
  private EventDispatcher commandHandler;
  
  private Parent eventHandler;
  
  private unnamed.LifestreamManager notifier;
  
  private com.ralnerex.messenger.LifestreamManager pushService;
  
  private final Settings settings;
  
  private MainScreen displayManager;
  
  private final MainCanvas canvas;
  
  private final String version;
  
  /**
   * Empty array used only as a monitor: closeActiveScreen holds it while stopping the connection,
   * and getLock hands it to other code.
   */
  private final Object lock;
  
  private final NodeGroup messageList;
  
  private MessengerConnection chatScreen;
  
  private User currentUser;
  
  private boolean exitRequested;
  
  private String surveyUrl;
  
  private String surveyName;
  
  /**
   * Panel index shown first: 10 or 9 when a valid session is kept, 21 or 6 after a reset. The
   * value 6 also makes getOrCreateInstance start the login worker.
   */
  private int startupState;
  
  private BannerManager loadingView;
  
  private final Vector pendingList;
  
  private final LanguageDownloader languageDownloader;
  
  private final EmoticonDownloader emoticonDownloader;
  
  private volatile boolean paused = false;
  
  private volatile boolean online = false;
  
  private volatile boolean updateAvailable = false;
  
  private Timer idleTimer;
  
  /**
   * Accounts keyed by user plus ":" plus the lowercased network name; set back to null once it
   * empties so the null check in takeSessionByKey is enough.
   */
  private Hashtable sessionMap;
  
  /**
   * Run once, then cleared, at the end of refreshProviders.
   */
  private Runnable pendingTask;
  
  private LanguageLoaderThread loginWorker;
  
  private ChatEntry currentScreen;
  
  /**
   * Throws IllegalStateException until getOrCreateInstance has built the instance, and again after
   * releaseInstance.
   */
  public static synchronized MessengerController getInstance2() {
    if (instance == null)
      throw new IllegalStateException("getInstance(AppCanvas ac) should be called first"); 
    return instance;
  }
  
  /**
   * Only the first call uses its canvas argument. The login worker starts after the constructor
   * returns, so the instance is already stored when the worker runs.
   */
  public static synchronized MessengerController getOrCreateInstance(MainCanvas canvas) {
    if (instance == null) {
      instance = new MessengerController(canvas);
      if (instance.startupState == 6)
        instance.startLoginWorker(); 
    } 
    return instance;
  }
  
  public static synchronized boolean isInstanceCreated() {
    if (instance != null)
      return true; 
    return false;
  }
  
  /**
   * Clears the references and the static instance, so the next getOrCreateInstance builds a fresh
   * controller.
   */
  public static synchronized void releaseInstance() {
    if (instance != null) {
      instance.eventHandler = null;
      instance.displayManager = null;
      instance.commandHandler = null;
      instance = null;
    } 
  }
  
  /**
   * The order matters: the main screen is initialised before Settings, which takes its panels.
   * Settings is loaded before it is read for the lifestream flag, sort mode, colours and sound.
   */
  private MessengerController(MainCanvas canvas) {
    this.canvas = canvas;
    this.lock = new byte[0];
    this.exitRequested = false;
    this.listeners = new Vector();
    this.sessions = new Vector();
    this.messageList = new NodeGroup(true);
    this.eventHandler = new MainCommandListener(this);
    this.displayManager = new MainScreen(this);
    this.displayManager.init();
    this.commandHandler = new EventDispatcher(this);
    this.settings = new Settings(this, this.displayManager.getPanels());
    this.settings.load();
    // The notifier, push service and its listener registration exist only when lifestream is
    // enabled in the loaded settings; otherwise getNotifier returns null.
    if (this.settings.isLifestreamEnabled()) {
      this.notifier = new LifestreamManager(this);
      this.pushService = com.ralnerex.messenger.LifestreamManager.getInstance();
      addListener(this.pushService);
    } 
    this.loadingView = new BannerManager();
    // The banner takes 90% of the canvas width and half its height. For example, a 240x320 canvas
    // gives 216x160.
    this.loadingView.setSize(90 * MainCanvas.getCanvasWidth() / 100, MainCanvas.getCanvasHeight() / 2);
    this.displayManager.getSoftKeys().init();
    initScreens();
    // An existing contacts list is re-sorted in place. Without one, the message list's grouping is
    // built directly from the same settings.
    if (this.displayManager.getContactsList() != null) {
      this.displayManager.getContactsList().applySort(this.settings.getSortBy(), this.settings.getShowBy(), this.settings.isHideOffline(), true);
    } else {
      buildScreen(this.settings.getShowBy(), this.settings.getSortBy());
    } 
    // The build number comes from the layout settings; Integer.parseInt throws
    // NumberFormatException if that text is not numeric.
    int build = Integer.parseInt(LayoutManager.getInstance().getSetting("build"));
    this.version = new StringBuffer().append("version ").append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version")).append(" build ").append(build).toString();
    ((MainCommandListener)this.eventHandler).attachScreens(this.displayManager, this.settings, this.commandHandler);
    // The stored session is kept only if it is valid and was saved by this same build. Otherwise
    // every record store is deleted and the settings are reset.
    if (this.settings.isSessionValid() && this.settings.getBuild() == build) {
      LayoutManager.getInstance().clearLayout();
      if (getCurrentUser() != null) {
        fillAccountForms();
        // Goes straight to panel 10 when a user is already known, and to panel 9 when none is.
        this.startupState = 10;
      } else {
        this.startupState = 9;
      } 
    } else {
      RecordStores.deleteAll();
      this.settings.reset();
      fillAccountForms();
      // Panel 21 is used while the soft keys are not yet initialised; panel 6 makes
      // getOrCreateInstance start the login worker.
      if (!this.displayManager.getSoftKeys().isInitialized()) {
        this.startupState = 21;
      } else {
        this.startupState = 6;
      } 
    } 
    LayoutManager.getInstance().applyColorScheme(this.settings.getColorScheme());
    // Volume is stored on a 0 to 10 scale and scaled to a percentage, so 7 becomes 70.
    SoundPlayer.getInstance().setVolume(100 * this.settings.getVolume() / 10);
    SoundPlayer.getInstance().setVibration(this.settings.isVibrationEnabled());
    this.displayManager.switchPanel(this.startupState, true);
    // These three final fields are assigned last, so any code reached during the earlier steps of
    // construction would see them as null.
    this.pendingList = new Vector();
    this.languageDownloader = new LanguageDownloader();
    this.emoticonDownloader = new EmoticonDownloader();
  }
  
  /**
   * Stores the hash as the user's last status. The language is sent to the profile only once, with
   * underscores turned into hyphens, so "en_US" is sent as "lang=en-US", and a saved flag stops a
   * repeat. Recent chats are then loaded, the profile is requested and the banner is enabled.
   */
  public final void onMasterLogin(String hash) {
    this.currentUser.setLastStatus(hash);
    if (!this.settings.hasLanguage() && this.settings.getLanguage() != null) {
      getChatScreen().saveProfile(this.currentUser, new StringBuffer().append("lang=").append(this.settings.getLanguage().replace('_', '-')).toString());
      this.settings.setLanguageSaved(true);
      this.settings.saveSettings();
    } 
    RecentChats.getInstance().loadRecentChats(this.currentUser);
    this.chatScreen.requestProfile();
    this.loadingView.enable(true);
  }
  
  /**
   * Holding the shared lock makes stopping and clearing the connection one step for other code
   * that holds the same lock; panel 10 is shown afterwards whether or not a connection existed.
   */
  public final void closeActiveScreen() {
    synchronized (this.lock) {
      if (this.chatScreen != null) {
        this.chatScreen.stop(true);
        setChatScreen(null);
      } 
      this.displayManager.switchPanel(10, true);
    } 
  }
  
  public final BannerManager getLoadingView() {
    return this.loadingView;
  }
  
  /**
   * Only a SoftKeyBar is resized; the header bar is always refreshed.
   */
  public final void initScreens() {
    SoftKeyBar softKeys;
    if ((softKeys = this.displayManager.getSoftKeys()) instanceof SoftKeyBar)
      ((SoftKeyBar)softKeys).onResize(); 
    this.displayManager.getHeaderBar().refresh();
  }
  
  /**
   * The fixed file is deleted with the flag false and each file listed in the settings with the
   * flag true.
   */
  public final void deleteStoredFiles() {
    ImageLoader.deleteFile("/standard.eep", false);
    Vector files = this.settings.getStoredFiles();
    for (int i = 0; i < files.size(); i++) {
      String file;
      ImageLoader.deleteFile(file = (String)files.elementAt(i), true);
    } 
  }
  
  /**
   * Returns 2 when the user or password is empty, 1 when the network does not allow this user, and
   * 0 otherwise. The empty check runs first, so an empty user gives 2 even for a network that
   * would reject it.
   */
  public static int validateAccount(Account item) {
    String user = item.getUser();
    String psw = item.getPassword();
    MessagingNetwork network = item.getProvider();
    if (user.length() < 1 || psw.length() < 1)
      return 2; 
    if (!network.isAllowedFor(user))
      return 1; 
    return 0;
  }
  
  /**
   * Does nothing without a user, while invisible, without a personal message text or without a
   * connection. Otherwise it resets each GTalk session, then marks the user away and sends that
   * status.
   */
  public final void syncAllSessions() {
    if (this.currentUser == null || this.currentUser.getPresence() == PresenceStatus.INVISIBLE || !this.currentUser.hasPmText() || this.chatScreen == null)
      return; 
    for (int i = 0; i < this.sessions.size(); i++) {
      Account account;
      if ((account = (Account)this.sessions.elementAt(i)).getProvider().isGTalk())
        resetSession(account); 
    } 
    this.currentUser.setPresence(PresenceStatus.AWAY);
    this.chatScreen.sendStatus(this.currentUser);
  }
  
  /**
   * Sends an away status with the personal message only when the session's last message already
   * ends with that text, and only under the same user and connection conditions as
   * syncAllSessions.
   */
  public final void resetSession(Account session) {
    if (!this.currentUser.hasPmText() || !session.getLastMessage().endsWith(this.currentUser.getPmText(false)) || this.currentUser.getPresence() == PresenceStatus.INVISIBLE || this.chatScreen == null)
      return; 
    this.chatScreen.sendStatusMessage(session, PresenceStatus.AWAY, this.currentUser.getPmText(false));
  }
  
  public final void rebuildScreen() {
    buildScreen(this.settings.getShowBy(), this.settings.getSortBy());
  }
  
  /**
   * type 0 or 1 picks a comparator and any other value leaves it null. mode 0, 1 or 2 picks the
   * grouping child and any other value adds none. The existing items are taken before clearing and
   * added back while the list is suspended, then the contacts list is refreshed if it exists.
   */
  public final void buildScreen(int mode, int type) {
    ItemComparator comp = null;
    switch (type) {
      case 0:
        comp = new ContactComparator();
        break;
      case 1:
        comp = new ContactComparator2();
        break;
    } 
    Vector items = this.messageList.getAllItems();
    this.messageList.clear();
    this.messageList.setSuspended(true);
    switch (mode) {
      case 0:
        this.messageList.addChild(new ContactTree(comp));
        break;
      case 1:
        this.messageList.addChild(new ContactSorter(comp));
        break;
      case 2:
        this.messageList.addChild(new SortingHandler(comp));
        break;
    } 
    Enumeration en = items.elements();
    while (en.hasMoreElements())
      this.messageList.addItem((ChatEntry) en.nextElement()); 
    this.messageList.setSuspended(false);
    if (this.displayManager.getContactsList() != null)
      this.displayManager.getContactsList().refreshList(); 
  }
  
  public final boolean isExitRequested() {
    return this.exitRequested;
  }
  
  public final void requestExit() {
    this.exitRequested = true;
  }
  
  public final MainCanvas getCanvas() {
    return this.canvas;
  }
  
  public final MainScreen getDisplayManager() {
    return this.displayManager;
  }
  
  public final synchronized MessengerConnection getChatScreen() {
    return this.chatScreen;
  }
  
  public final synchronized void setChatScreen(MessengerConnection chatScreen) {
    this.chatScreen = chatScreen;
  }
  
  /**
   * Replaces the connection only when there is none or the current one has finished, so a live
   * connection is kept.
   */
  public final void resetAccounts() {
    if (this.chatScreen == null || this.chatScreen.isFinished())
      this.chatScreen = new MessengerConnection(2, this.commandHandler); 
  }
  
  public final Settings getSettings() {
    return this.settings;
  }
  
  public final EventDispatcher getCommandHandler() {
    return this.commandHandler;
  }
  
  public final Parent getEventHandler() {
    return this.eventHandler;
  }
  
  public final Vector getSessions() {
    return this.sessions;
  }
  
  /**
   * True once any session has status 2 on a provider whose isNotFbConnectOrHyves is true; an empty
   * list gives false.
   */
  public final boolean hasActiveSession() {
    boolean res = false;
    for (Enumeration e = this.sessions.elements(); e.hasMoreElements(); ) {
      Account account;
      int status;
      if ((status = (account = (Account) e.nextElement()).getStatus()) == 2 && account.getProvider().isNotFbConnectOrHyves()) {
        res = true;
        break;
      } 
    } 
    return res;
  }
  
  /**
   * False as soon as any session has status 1 or 2; an empty list gives true.
   */
  public final boolean noSessionsBusy() {
    boolean res = true;
    for (Enumeration e = this.sessions.elements(); e.hasMoreElements(); ) {
      int status;
      if ((status = ((Account) e.nextElement()).getStatus()) == 2 || status == 1) {
        res = false;
        break;
      } 
    } 
    return res;
  }
  
  /**
   * Users are compared without case, but the network must be the same object. Returns null if
   * nothing matches.
   */
  public final Account findSession(String user, MessagingNetwork network) {
    for (Enumeration en = this.sessions.elements(); en.hasMoreElements(); ) {
      Account account;
      if ((account = (Account) en.nextElement()).getUser().toLowerCase().equals(user.toLowerCase()) && account.getProvider() == network)
        return account; 
    } 
    return null;
  }
  
  /**
   * Makes sure the contacts tree exists first. Duplicates are not added again, but listeners are
   * still notified for every call.
   */
  public final void addSession(Account session) {
    ContactsList tree;
    if ((tree = this.displayManager.getContactsList()) == null)
      this.displayManager.initContactsTree(); 
    synchronized (this.sessions) {
      if (!this.sessions.contains(session))
        this.sessions.addElement(session); 
    } 
    for (Enumeration en = this.listeners.elements(); en.hasMoreElements(); ((ContactListener)en.nextElement()).onContactAdded(session));
  }
  
  /**
   * Listeners are notified even when the session was not in the list.
   */
  public final void removeSession(Account session) {
    this.sessions.removeElement(session);
    for (Enumeration en = this.listeners.elements(); en.hasMoreElements(); ((ContactListener)en.nextElement()).onContactRemoved(session));
  }
  
  public final void addListener(ContactListener listener) {
    if (!this.listeners.contains(listener))
      this.listeners.addElement(listener); 
  }
  
  public final void removeListener(ContactListener listener) {
    this.listeners.removeElement(listener);
  }
  
  /**
   * A DelegatingItem is unwrapped so the underlying entry is the one removed from recent chats and
   * the message list.
   */
  public final void removeContact(ChatEntry contact) {
    if (contact instanceof DelegatingItem)
      contact = ((DelegatingItem)contact).getTarget(); 
    RecentChats.getInstance().removeChat(contact);
    this.messageList.removeItem(contact);
  }
  
  /**
   * The key keeps the user's case but lowercases the network, so ("bob", "ICQ") looks up
   * "bob:icq". The entry is removed as it is taken, and null is returned when nothing is stored.
   */
  public final Account takeSessionByKey(String user, String network) {
    if (this.sessionMap == null)
      return null; 
    Account account = (Account)this.sessionMap.remove(new StringBuffer().append(user).append(":").append(network.toLowerCase()).toString());
    if (this.sessionMap.isEmpty())
      this.sessionMap = null; 
    return account;
  }
  
  /**
   * Calls with a null network are ignored, and the table is created on first use.
   */
  public final void putSessionByKey(String user, String network, Account account) {
    if (network != null) {
      this.sessionMap = (this.sessionMap == null) ? new Hashtable() : this.sessionMap;
      this.sessionMap.put(new StringBuffer().append(user).append(":").append(network.toLowerCase()).toString(), account);
    } 
  }
  
  public final String getVersion() {
    return this.version;
  }
  
  public final Object getLock() {
    return this.lock;
  }
  
  public final synchronized boolean isPaused() {
    return this.paused;
  }
  
  public final synchronized void setPaused(boolean paused) {
    this.paused = paused;
  }
  
  public final synchronized LanguageDownloader getLanguageDownloader() {
    return this.languageDownloader;
  }
  
  public final synchronized EmoticonDownloader getEmoticonDownloader() {
    return this.emoticonDownloader;
  }
  
  public final Vector getPendingList() {
    return this.pendingList;
  }
  
  public final synchronized User getCurrentUser() {
    return this.currentUser;
  }
  
  /**
   * Also copies the new user into the forms; a null user leaves the forms unchanged.
   */
  public final synchronized void setCurrentUser(User currentUser) {
    this.currentUser = currentUser;
    fillAccountForms();
  }
  
  /**
   * Fills the login fields on panel 10 and the "edit_ralnerex" settings form, then gives the user
   * to the accounts panel and header bar. Each cast expects a child with that name and type to
   * exist.
   */
  public final void fillAccountForms() {
    if (this.currentUser != null) {
      PanelHolder panel = this.displayManager.getPanel(10);
      ((TextInputField)panel.getRoot().findChildByName("username")).setText(this.currentUser.getUser());
      ((TextInputField)panel.getRoot().findChildByName("password")).setText(this.currentUser.getPassword());
      ((CheckBox)panel.getRoot().findChildByName("silentlogin")).setChecked(this.currentUser.isSilentLogin());
      ((CheckBox)panel.getRoot().findChildByName("remember")).setChecked(this.currentUser.isRemember());
      BaseItem form = this.displayManager.findSettingsItem("edit_ralnerex");
      ((TextInputField)form.findChildByName("password")).setText(this.currentUser.getPassword());
      ((TextInputField)form.findChildByName("password2")).setText(this.currentUser.getPassword());
      ((TextInputField)form.findChildByName("email")).setText(this.currentUser.getEmail());
      ((CheckBox)form.findChildByName("newsletter")).setChecked(this.currentUser.isNewsletter());
      this.displayManager.getAccountsPanel().setCurrentUser(this.currentUser);
      this.displayManager.getHeaderBar().setContact(this.currentUser);
    } 
  }
  
  /**
   * Deletes the stored files, then rebuilds all three provider drop-downs from the network list in
   * the same order. Each one selects the first entry and signals the change before the pending
   * task runs once.
   */
  public final void refreshProviders() {
    deleteStoredFiles();
    DropDown[] groups = new DropDown[3];
    groups[0] = (DropDown)this.displayManager.findSettingsItem("addaccount_ea").findChildByName("provider");
    groups[1] = (DropDown)this.displayManager.findSettingsItem("edit_network").findChildByName("provider");
    groups[2] = (DropDown)this.displayManager.getPanel(18).getRoot().findChildByName("provider");
    int i;
    for (i = 0; i < groups.length; i++)
      groups[i].getOptionList().clear(); 
    for (Enumeration en = MessagingNetwork.elements(); en.hasMoreElements(); ) {
      MessagingNetwork p = (MessagingNetwork) en.nextElement();
      for (i = 0; i < groups.length; i++)
        groups[i].getOptionList().addValueItem(p.getDisplayLabel(), p); 
    } 
    for (i = 0; i < groups.length; i++) {
      groups[i].selectIndex(0);
      groups[i].notifySelectionChanged();
    } 
    if (this.pendingTask != null) {
      this.pendingTask.run();
      this.pendingTask = null;
    } 
  }
  
  public final NodeGroup getMessageList() {
    return this.messageList;
  }
  
  /**
   * Resets panel 6's progress bar to 0 and aborts any previous worker before starting a new one,
   * so at most one worker is referenced at a time.
   */
  public final synchronized void startLoginWorker() {
    ProgressPanel progress = (ProgressPanel)this.displayManager.getPanel(6).getRoot();
    progress.getProgressBar().setProgress(0);
    stopLoginWorker();
    this.loginWorker = new LanguageLoaderThread(this, progress);
    this.loginWorker.start();
  }
  
  public final synchronized void stopLoginWorker() {
    if (this.loginWorker != null) {
      this.loginWorker.abort();
      this.loginWorker = null;
    } 
  }
  
  public final boolean isOnline() {
    return this.online;
  }
  
  public final void setOnline(boolean online) {
    this.online = online;
  }
  
  public final String getSurveyUrl() {
    return this.surveyUrl;
  }
  
  public final String getSurveyName() {
    return this.surveyName;
  }
  
  public final void setSurvey(String url, String name) {
    this.surveyUrl = url;
    this.surveyName = name;
  }
  
  public final void setPendingTask(Runnable pendingTask) {
    this.pendingTask = pendingTask;
  }
  
  public final Timer getIdleTimer() {
    return this.idleTimer;
  }
  
  /**
   * Cancels any existing timer before storing the new one.
   */
  public final void setIdleTimer(Timer timer) {
    cancelIdleTimer();
    this.idleTimer = timer;
  }
  
  public final synchronized void cancelIdleTimer() {
    if (this.idleTimer != null) {
      this.idleTimer.cancel();
      this.idleTimer = null;
    } 
  }
  
  public final boolean isUpdateAvailable() {
    return this.updateAvailable;
  }
  
  public final void setUpdateAvailable(boolean updateAvailable) {
    this.updateAvailable = updateAvailable;
  }
  
  public final ChatEntry getCurrentScreen() {
    return this.currentScreen;
  }
  
  public final void setCurrentScreen(ChatEntry currentScreen) {
    this.currentScreen = currentScreen;
  }
  
  public final LifestreamManager getNotifier() {
    return this.notifier;
  }
  
  // Package-level access to a controller's command handler.
  static EventDispatcher commandHandlerOf(MessengerController controller) {
    return controller.commandHandler;
  }
}
