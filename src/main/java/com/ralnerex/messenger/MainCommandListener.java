/*
 * Handles every UI event of the messenger: handleEvent routes a UiEvent first by its source (none,
 * the main screen, or one kind of widget) and then by its integer code. It turns each event into
 * panel switches, alerts, chat actions or account changes. Events from the main screen go to
 * handleMenuCommand, and codes 6 to 11 and 53 go on to handleAlertResult, which branches on the id
 * of the alert currently shown. Many widget events are rebuilt as main-screen events and sent back
 * through handleEvent, so widget input and menu input share one path. State kept between calls
 * (previousTarget, pendingPhotoTarget, fbConnectMode) links multi-step flows such as quicktexts,
 * invitations and photo sending. attachScreens must run before the first event, because navigator,
 * settingsStore, dispatcher and alertManager stay null until then.
 */
package com.ralnerex.messenger;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.UiEvent;
import unnamed.Account;
import unnamed.AccountNameEditor;
import unnamed.AdBanner;
import unnamed.AdModel;
import unnamed.AnimatedIcon;
import unnamed.AvatarItem;
import unnamed.BannerAd;
import unnamed.BannerManager;
import unnamed.BaseItem;
import unnamed.ChatEntry;
import unnamed.ChatImageLine;
import unnamed.Button;
import unnamed.CheckBox;
import unnamed.ContactComparator;
import unnamed.ContactsList;
import unnamed.DetailScreen;
import unnamed.DirectInputForm;
import unnamed.PopupManager;
import unnamed.DropDown;
import unnamed.EmoticonPicker;
import unnamed.Envelope;
import unnamed.FileBrowser;
import unnamed.FileNode;
import unnamed.FocusManager;
import unnamed.FormManager;
import unnamed.RadioButton;
import unnamed.TextInput;
import unnamed.IdNamePair;
import unnamed.LevelSelector;
import unnamed.MainScreen;
import unnamed.MessageAlert;
import unnamed.MessageList;
import unnamed.MessengerConnection;
import unnamed.NodeGroup;

import unnamed.ObjectHolder;
import unnamed.Parent;
import unnamed.ImageItem;
import unnamed.ProgressBar;
import unnamed.RemoteImageItem;
import unnamed.ScrollText;
import unnamed.SmsSender;
import unnamed.TabBar;
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.TimedAd;
import unnamed.TimerBar;
import unnamed.TitledScreen;
import unnamed.TreeAction;
import unnamed.VideoCapturePanel;
import unnamed.View;
import unnamed.Widget;

public final class MainCommandListener implements Parent {
	/**
	 * Controller given at construction. Through it the listener reaches the connection
	 * (getChatScreen), the settings, the current user, the pending-connection list and the event
	 * queue.
	 */
	private final MessengerController session;

	/**
	 * LayoutManager singleton, cached once. Every user-visible string is fetched from it by a
	 * %KEY% lookup, and it also supplies settings such as build and device.
	 */
	private final LayoutManager resources;

	/**
	 * Account list taken from the controller once, at construction. The broadcast, add-buddy,
	 * presence and nickname loops iterate it. The code-56 loop only ends if session.removeSession
	 * shrinks this same Vector.
	 */
	private final Vector sessions;

	/**
	 * Set by attachScreens. Receives account updates and the reconnect and go-offline requests.
	 */
	private EventDispatcher dispatcher;

	/**
	 * Main screen set by attachScreens. It owns the panels, the tab bar, focus, soft keys and the
	 * conversation list, and nearly every branch goes through it.
	 */
	private MainScreen navigator;

	/**
	 * Popup manager taken from navigator.getPopups() in attachScreens. Some later code calls
	 * navigator.getPopups() directly, so both names are used for showing alerts.
	 */
	private PopupManager alertManager;

	/**
	 * Settings store set by attachScreens. It is read and written by saveGeneralSettings, the
	 * quicktext editor and the language rebuild.
	 */
	private Settings settingsStore;

	/**
	 * Set true by addAccount(true) and by openAddAccountPanel for the addaccount_ea and
	 * fbConnectRequired routes, and false by addAccount(false). Other code can read it only
	 * through isFbConnectMode.
	 */
	private boolean fbConnectMode = false;

	/**
	 * Tab to go back to after side views such as the profile, quicktexts, emoticons and the invite
	 * list. Codes 26, 40 and 81 and showInviteBuddies set it, and code 81 clears it to null when
	 * started from panel index 2.
	 */
	private DetailScreen previousTarget;

	/**
	 * Tab that was selected when a photo source was chosen. A DirectInputForm here sends the image
	 * into that conversation; any other value or null makes it the avatar. It is cleared after a
	 * file result, a failed load or code 114.
	 */
	private DetailScreen pendingPhotoTarget;

	/**
	 * Only caches references here. The screen objects arrive later through attachScreens, so
	 * handleEvent must not run between the two calls.
	 */
	public MainCommandListener(MessengerController session) {
		this.session = session;
		this.resources = LayoutManager.getInstance();
		this.sessions = session.getSessions();
	}

	/**
	 * Wires in the UI objects. This must be called before any event is handled, since every branch
	 * of handleEvent uses navigator or alertManager.
	 */
	public final void attachScreens(MainScreen navigator,
			Settings settingsStore, EventDispatcher dispatcher) {
		this.navigator = navigator;
		this.settingsStore = settingsStore;
		this.dispatcher = dispatcher;
		this.alertManager = navigator.getPopups();
	}

	/**
	 * Single entry point for UI events. Each branch ends in screen changes or controller calls,
	 * and several branches build a new UiEvent and call handleEvent again. A widget press can
	 * therefore pass through this method twice, once as a widget event and once as a main-screen
	 * code.
	 */
	public final void handleEvent(UiEvent e) {
		// With no source, the code alone selects the action. These are notifications raised by
		// language installs, emoticon downloads and the chat text-entry screen, not by a widget.
		if (e.getSource() == null) {
			// Codes 23 and 22 both go back to the previous panel first and then show a warning
			// alert over it. The two differ only in alert id and text.
			if (e.getCode() == 23) {
				navigator.switchPanel(navigator.getPreviousIndex(), true);
				alertManager.show(new MessageAlert("languagenospace",
						resources.getText("%TXT_ALERT%"),
						resources.getText("%%TXT_LANG_NOSPACE%%"),
						"warning", 0, this, null));
			} else if (e.getCode() == 22) {
				navigator.switchPanel(navigator.getPreviousIndex(), true);
				alertManager.show(new MessageAlert("languagefailed",
						resources.getText("%TXT_ALERT%"),
						resources.getText("%TXT_LANGUAGE_FAILED%"),
						"warning", 0, this, null));
			} else if (e.getCode() == 21) {
				// Language pack installed: rebuild the screens
				navigator.resetPanel(-1);
				// The rebuild runs in this order: panels reset, layout read again (a start with a
				// stored session cleared it), screen init, accounts reset, layout cleared, settings
				// reloaded, screens rebuilt, stored files deleted. Each step sees the state left by
				// the ones before it, so reordering changes what the rebuilt screens show.
				LayoutManager.getInstance().init();
				navigator.init();
				session.resetAccounts();
				LayoutManager.getInstance().clearLayout();
				settingsStore.load();
				session.initScreens();
				session.deleteStoredFiles();

				// With a current user the panel with index 10 opens, filled again. Without one, the
				// networks_logo image inside panel 8 is cleared and panel 24 opens.
				if (session.getCurrentUser() != null) {
					session.fillAccountForms();
					navigator.switchPanel(10, false);
				} else {
					Widget netLogo = navigator.getPanel(8).getRoot()
							.findChildByName("innerPanel")
							.findChildByName("networks_logo");
					// The instanceof test also skips a missing widget, since null is never an
					// instance of ImageItem.
					if (netLogo instanceof ImageItem) {
						((ImageItem) netLogo).setImage(null);
					}
					navigator.switchPanel(24, true);
				}
			} else if (e.getCode() == 34) {
				// The event data is an int array: index 0 is the space needed and index 1 the free
				// space. Both are divided by 1024 with integer division before being shown in kB,
				// so 2,500,000 becomes 2441 kB.
				int spaceArr[] = (int[]) e.getData();
				ScrollText scroll = (ScrollText) navigator.getPanel(17)
						.getRoot().findChildByName("scroll");

				StringBuffer buff = new StringBuffer();
				buff.append("`c000000`");
				buff.append(resources.getText("%TXT_SURE_TO_DL%"));
				buff.append("\n\n");
				buff.append(resources.getText("%TXT_SPACE_REQ%"));
				buff.append(" ").append(spaceArr[0] / 1024).append(" kB\n");
				buff.append(resources.getText("%TXT_FREE_SPACE%")).append(" ")
						.append(spaceArr[1] / 1024).append(" kB");

				// The confirmation text is written into the scroll widget of panel 17 before that
				// panel is shown, so it is in place when the panel appears.
				scroll.setText(buff.toString());
				navigator.switchPanel(17, true);
			} else if (e.getCode() == 35) {
				// Codes 35 and 33 both return to the emoticon view in the contacts tab, then warn
				// with their own alert id and text.
				navigator.selectItemInTab("contactstree", "emoselect", true);
				alertManager.show(new MessageAlert("emopackna",
						resources.getText("%TXT_ALERT%"),
						resources.getText("%TXT_EMO_NA%"),
						"warning", 0, this, null));
			} else if (e.getCode() == 33) {
				navigator.selectItemInTab("contactstree", "emoselect", true);
				alertManager.show(new MessageAlert("rmsfull",
						resources.getText("%TXT_ALERT%"),
						resources.getText("%TXT_RMS_FULL%"),
						"warning", 0, this, null));
			} else if (e.getCode() == 31) {
				// The pending emo_dl_started notice is marked dismissed before the success notice
				// appears. After that the picker is taken out of download mode, sent a UiEvent
				// with code 2 and re-laid out, with three separate lookups of emoselect.
				alertManager.markDismissed("emo_dl_started");
				alertManager.show(new TimedAd("emosuccess",
						resources.getText("%TXT_EMO_DL_SUCCESS%"),
						"info", this, null, alertManager));

				((EmoticonPicker) navigator.findContactsItem("emoselect"))
						.setDownloading(false);
				((EmoticonPicker) navigator.findContactsItem("emoselect"))
						.handleEvent(new UiEvent(null, 2, null));
				((EmoticonPicker) navigator.findContactsItem("emoselect"))
						.layoutChildren();
			} else if (e.getCode() == 32) {
				((EmoticonPicker) navigator.findContactsItem("emoselect"))
						.setDownloading(false);
				// On failure the picker leaves download mode, but the emoticon view is not
				// reselected, unlike codes 33 and 35.
				alertManager.show(new MessageAlert("emofailed",
						resources.getText("%TXT_ALERT%"),
						resources.getText("%TXT_EMO_DL_FAILED%"),
						"warning", 0, this, null));
			} else if (e.getCode() == 4) {
				// Code 4 carries message text. The conversation target comes from the chat
				// screen's receiver, account and contact. The chat screen text is cleared only
				// after openChat has used the event's text.
				navigator.switchPanel(0, false);
				openChat((String) e.getData(),
						navigator.getChatScreen().getTag(),
						navigator.getChatScreen().getAccount(),
						navigator.getChatScreen().getContact());
				navigator.getChatScreen().setString("");
			} else if (e.getCode() == 2) {
				// Codes 2 and 3 just select the emoticon or quicktext view in the contacts tab.
				navigator.selectItemInTab("contactstree", "emoselect", true);
			} else if (e.getCode() == 3) {
				navigator.selectItemInTab("contactstree", "quicktexts", true);
			} else if (e.getCode() == 5) {
				// Code 5 leaves the chat screen without sending. The tab-close check runs before
				// the reopen logic below, so a closed empty tab is never chosen as the chat to
				// reopen.
				navigator.getChatScreen().setString("");
				// an empty conversation tab other than the contacts tree is closed
				if (!"contactstree".equals(navigator.getTabBar()
						.getSelectedScreen().toString())
						&& navigator.getTabBar().getSelectedScreen()
								.getChildren().size() == 0) {
					navigator.getTabBar().removeScreen(
							navigator.getTabBar().getSelectedScreen());
					navigator.getTabBar().selectScreen(
							(DetailScreen) navigator.getTabBar().getScreens()
									.firstElement());
				}

				// Decides which chat to reopen on the server side. With no receiver but a known
				// contact, a private chat opens. Otherwise the conversation found for the account
				// and receiver decides: fewer than two participants means a private chat with its
				// contact, and two or more need a conference id.
				String currentReceiver = navigator.getChatScreen().getTag();
				ChatEntry contact = navigator.getChatScreen().getContact();

				if (currentReceiver == null && contact != null) {
					session.getChatScreen().sendTyping(contact, false);
				} else {
					ChatSession conversation = (ChatSession) navigator
							.findConversation(
									navigator.getChatScreen().getAccount(),
									currentReceiver).getUserData();

					if (conversation.getParticipants().size() < 2) {
						ChatEntry conversationCont = conversation.getContact();
						if (conversationCont != null) {
							session.getChatScreen().sendTyping(
									conversationCont, false);
						}
					} else if (conversation.getId() != null) {
						session.getChatScreen().sendRoomTyping(conversation,
								false);
					}
				}

				navigator.switchPanel(0, false);
			} else if (e.getCode() == 6) {
				// Code 6 posts a comment on the envelope held by the chat screen. Text that is
				// blank after trimming is not posted, but the envelope is always cleared and panel
				// 0 shown.
				String comment = (String) e.getData();
				comment = (comment != null) ? comment.trim() : null;

				if (!"".equals(comment)) {
					Envelope envelope = navigator.getChatScreen().getEnvelope();
					navigator.getChatScreen().setString("");
					session.getChatScreen().sendComment(envelope.getSession(),
							envelope.getId(), comment);
				}

				navigator.getChatScreen().setEnvelope(null);
				navigator.switchPanel(0, false);
			} else if (e.getCode() == 7) {
				navigator.getChatScreen().setString("");
				navigator.getChatScreen().setEnvelope(null);
				navigator.switchPanel(0, false);
			} else if (e.getCode() == 8) {
				// Code 8 sends the same trimmed text to every account in the list whose status is
				// 2 and whose network isPrimary(). Accounts failing either test get nothing, and
				// blank text sends nothing.
				String post = (String) e.getData();
				post = (post != null) ? post.trim() : null;

				navigator.getChatScreen().setString("");
				navigator.getChatScreen().setEnvelope(null);

				if (!"".equals(post)) {
					for (int i = 0; i < sessions.size(); i++) {
						Account account = (Account) sessions.elementAt(i);
						if (account.getStatus() == 2
								&& account.getProvider().isFbConnect()) {
							session.getChatScreen().sendPostMessage(account, post);
						}
					}
				}

				navigator.switchPanel(0, false);
			} else if (e.getCode() == 9) {
				// Code 9 only discards the typed text and returns to panel 0.
				navigator.getChatScreen().setString("");
				navigator.switchPanel(0, false);
			}
		} else if (e.getSource() == navigator) {
			// Everything whose source is the main screen is a menu or soft-key command, handled by
			// code in handleMenuCommand.
			handleMenuCommand(e);
		} else if (e.getSource() instanceof VideoCapturePanel) {
			// A capture result first restores the previous panel, then shows a confirmation alert
			// with the captured Image from the event argument. The data string matches the label
			// passed to capture() in handleMenuCommand: tp_ok for panel 20 and imageok for panel
			// 15.
			navigator.switchPanel(navigator.getPreviousIndex(), true);

			if (e.getData().equals("tp_ok")) {
				VideoCapturePanel capturePanel = (VideoCapturePanel) navigator
						.getPanel(20).getRoot();
				// Size shown in kB by integer division, so a getDataSize() of 150,000 becomes 146.
				// The alert's listener is the controller's event handler, and its buttons return
				// through handleAlertResult's tp_ok branch.
				int imsize = capturePanel.getDataSize() / 1024;

				MessageAlert happyImAlert = new MessageAlert("tp_ok",
						resources.getText("%TXT_T_HAPPYIMG%"),
						resources.getText("%TXT_SENDTHISIMG%")
								+ " (" + imsize + "kB)", "camera",
						6, session.getEventHandler(), null);

				ImageItem photo = new ImageItem("snapshot",
						(Image) e.getArgument(), this);
				photo.setFocusable(false);
				photo.setAlignment(11);
				happyImAlert.addChild(photo);
				happyImAlert.setWidth(happyImAlert.getWidth());

				navigator.getPopups().show(happyImAlert);
			} else if (e.getData().equals("imageok")) {
				MessageAlert happyImAlert = new MessageAlert("imageok",
						resources.getText("%TXT_T_HAPPYIMG%"),
						resources.getText("%TXT_M_HAPPYIMG%"), "camera",
						1, session.getEventHandler(), null);

				ImageItem photo = new ImageItem("snapshot",
						(Image) e.getArgument(), this);
				photo.setFocusable(false);
				photo.setAlignment(11);
				happyImAlert.addChild(photo);
				happyImAlert.setWidth(happyImAlert.getWidth());

				navigator.getPopups().show(happyImAlert);
			}
		} else if (e.getSource() instanceof TextInputField
				&& e.getCode() == 2) {
			// Text fields with code 2, and level selectors with code 1 below, ask for focus. Focus
			// moves only when the widget reports itself focusable.
			if (e.getSource().isFocusable()) {
				navigator.setFocus(e.getSource());
			}
		} else if (e.getSource() instanceof CheckBox && e.getCode() == 1) {
			// A checkbox change refreshes the soft keys (Select/Unselect, Invite). The
			// silentlogin box shows its warning only when it becomes checked and the warning is
			// still enabled in settings; the alert's answer can switch the warning off.
			navigator.updateSoftKeys();
			if ("silentlogin".equals(e.getSource().toString())
					&& session.getSettings().isSilentLoginWarningEnabled()
					&& ((CheckBox) e.getSource()).isChecked()) {
				MessageAlert alert = new MessageAlert("silent_warning",
						resources.getText("%TXT_LOGIN_SILENT%"),
						resources.getText("%TXT_SILENT_WARNING%"),
						"warn", 7, this, null);
				navigator.getPopups().show(alert);
			}
		} else if (e.getSource() instanceof RemoteImageItem) {
			// Only code 1 from fbconnect_btn acts. The name of the button's parent selects the
			// route in openAddAccountPanel.
			if (e.getCode() == 1
					&& e.getSource().toString().equals("fbconnect_btn")) {
				openAddAccountPanel(e.getSource().getParent().getName());
			}
		} else if (e.getSource() instanceof LevelSelector && e.getCode() == 1) {
			if (e.getSource().isFocusable()) {
				navigator.setFocus(e.getSource());
			}
		} else if (e.getSource() instanceof TextInputField) {
			// Text fields other than code 2 land here. A DropDown counts as a TextInputField in
			// this branch, which is how code 11 from a drop-down reaches onProviderSelected.
			if (e.getCode() == 1 && navigator.isContactsTab("add_buddy")) {
				navigator.updateSoftKeys();
			} else if (e.getSource() instanceof DropDown && e.getCode() == 11) {
				onProviderSelected(e);
			}
		} else if (e.getSource() instanceof ProgressBar
				&& e.getSource().toString().equals("img_upload_pb")) {
			// The bar's parent is the img_upload alert built by uploadImage, whose data array
			// holds the image at index 0 and the account at index 1. Code 1 posts them into the
			// selected tab before marking the alert dismissed; code 2 only marks it dismissed.
			if (e.getCode() == 1) {
				navigator.addMessage(navigator.getTabBar().getSelectedScreen(),
						((Object[]) ((MessageAlert) e.getSource().getParent())
								.getUserData())[0],
						((Object[]) ((MessageAlert) e.getSource().getParent())
								.getUserData())[1]);
				alertManager.markDismissed("img_upload");
			} else if (e.getCode() == 2) {
				alertManager.markDismissed("img_upload");
			}
		} else if (e.getSource() instanceof View) {
			// An Envelope selected in a View is re-sent as code 119 unless the details panel is
			// already open. The envelope goes in as the fourth constructor argument, which the
			// code-119 branch reads through getArgument().
			if (e.getCode() == 1
					&& !navigator.isLifestreamTab("lifestream_details")
					&& e.getData() != null && e.getData() instanceof Envelope) {
				handleEvent(new UiEvent(navigator, 119, null, e.getData()));
			}
		} else if (e.getSource() instanceof TimerBar) {
			// Any event from a TimerBar, whatever its code, asks the dispatcher to reconnect.
			dispatcher.reconnect();
		} else if (e.getSource() == navigator.getContactsList()) {
			if (e.getCode() == 32) {
				// Code 32 from the contacts tree acts on the selected node. A contact opens a
				// conversation, a group toggles open or shut, and a TreeAction runs itself; code
				// 33 only refreshes the soft keys.
				if (e.getData() instanceof ChatEntry) {
					ChatEntry contact = (ChatEntry) e.getData();
					boolean open = true;
					// offline contacts only open where offline messaging is allowed
					if (contact.getPresence() == PresenceStatus.OFFLINE) {
						open = contact.getAccount().getProvider()
								.allowsOfflineMessages()
								&& session.getSettings()
										.isOfflineMessagingEnabled();
					}
					if (open) {
						openConversation(contact);
					}
				} else if (e.getData() instanceof NodeGroup) {
					navigator.getContactsList().toggleSelectedGroup();
				} else if (e.getData() instanceof TreeAction) {
					((TreeAction) e.getData()).activate();
				}
			} else if (e.getCode() == 33) {
				navigator.updateSoftKeys();
			}
		} else if (e.getSource() instanceof TabBar) {
			// Code 1 means a tab was selected. Its highlight is cleared, the notifier refreshes
			// for the lifestream tab, and chat tabs clear the new-message flag of each contact.
			// Focus then goes to the tab's input item, or to the tab itself when it has none.
			if (e.getCode() == 1) {
				DetailScreen screen = (DetailScreen) e.getData();
				screen.setHighlighted(false);
				unnamed.LifestreamManager notifier = session.getNotifier();
				if (notifier != null && "lifestream".equals(screen.getName())) {
					notifier.refresh();
				} else if (navigator.getTabBar() != null
						&& screen.getUserData() instanceof ChatSession) {
					Enumeration contacts = screen.getContacts().elements();
					while (contacts.hasMoreElements()) {
						((ChatEntry) contacts.nextElement())
								.setNewMessages(false);
					}
				}
				Widget target = screen.getInputItem();
				if (target == null) {
					target = screen;
				}
				navigator.setFocus(target);
			} else if (e.getCode() == 2) {
				// Code 2 on the lifestream tab shows its main view again, without changing panels.
				if ("lifestream".equals(((DetailScreen) e.getData()).getName())) {
					navigator.selectItemInTab("lifestream", "lifestream_main",
							false);
				}
			}
		} else if (e.getSource() instanceof EmoticonPicker) {
			// Any picker event is handled as menu code 16, which inserts the selected emoticon
			// shortcut.
			handleEvent(new UiEvent(navigator, 16, null));
		} else if (e.getSource() instanceof AccountNameEditor
				&& e.getCode() == 41) {
			// An editor change with code 41 is stored only while the quicktexts panel is current.
			// It is saved under the editor's own index.
			if (navigator.isContactsTab("quicktexts")) {
				AccountNameEditor editor = (AccountNameEditor) e.getSource();
				settingsStore.saveQuicktext(editor.getIndex(), editor.getText());
			}
		} else if (e.getSource() instanceof TextItem) {
			// Not part of the else-chain below: a Button with code 11 takes focus and then still
			// goes through the code-1 checks.
			if (e.getSource() instanceof Button && e.getCode() == 11) {
				navigator.setFocus(e.getSource());
			}

			if (e.getCode() == 1) {
				// On the quicktexts panel a press edits the entry (code 80) when the previous
				// panel index is 2, and otherwise uses it as text (code 24).
				if (navigator.isContactsTab("quicktexts")) {
					if (navigator.getPreviousIndex() == 2) {
						handleEvent(new UiEvent(navigator, 80, null));
					} else {
						handleEvent(new UiEvent(navigator, 24, null));
					}
				} else if (navigator.isContactsTab("fileexplorer")) {
					handleEvent(new UiEvent(navigator, 113, null));
				} else if (e.getSource().toString().equals("about")) {
					handleEvent(new UiEvent(navigator, 45, null));
				} else if (e.getSource().toString().equals("gobtn")) {
					handleEvent(new UiEvent(navigator, 58, null));
				} else if (e.getSource().toString().equals("signinbtn")) {
					handleEvent(new UiEvent(navigator, 79, null));
				} else if (e.getSource().toString().equals("add_comment_button")) {
					((EmoticonPicker) navigator.findContactsItem("emoselect"))
							.setEmoticonSet(MessagingNetwork.facebookConnectNetwork, null);
					// The comment button switches the emoticon set to the FACEBOOK network, then
					// opens the comment editor through code 121 with the envelope held as the
					// button's data.
					handleEvent(new UiEvent(navigator, 121,
							((TextItem) e.getSource()).getUserData()));
				} else if (e.getSource().toString().equals("like_button")) {
					TextItem ti = (TextItem) e.getSource();
					Envelope env = (Envelope) ti.getUserData();
					// The flag flips first, so the label and the code follow the new state. A post
					// that becomes liked gets the unlike label and code 122; one that becomes
					// unliked gets the like label and code 123.
					env.setLiked(!env.isLiked());
					ti.setText(resources.getText(env.isLiked() ? "%TXT_UNLIKE%"
							: "%TXT_LIKE%"));

					handleEvent(new UiEvent(navigator, env.isLiked() ? 122 : 123,
							env));
				} else if (e.getSource().toString()
						.equals("load_more_comments_button")) {
					// Loading more comments passes the button's data on as code 124.
					handleEvent(new UiEvent(navigator, 124,
							((TextItem) e.getSource()).getUserData()));
				} else if (e.getSource().toString().equals("edit_quicktexts")) {
					handleEvent(new UiEvent(navigator, 81, null));
				} else if (e.getSource().toString().equals("login_btn")) {
					((CheckBox) navigator.getPanel(10).getRoot()
							.findChildByName("remember")).setChecked(true);
					// The remember box on panel 10 is ticked before that panel is shown.
					navigator.switchPanel(10, true);
				} else if (e.getSource().toString().equals("create_ea_btn")) {
					handleEvent(new UiEvent(navigator, 62, null));
				} else if (e.getSource().toString().startsWith("signbutton")) {
					// The open editor is saved first: signbutton_net saves the network editor and
					// any other signbutton name saves the presence editor. A false result stops
					// here, leaving the panel as it is.
					boolean signin;

					if (e.getSource().toString().equals("signbutton_net")) {
						signin = saveNetworkAccount();
					} else {
						signin = savePresenceAccount();
					}
					if (!signin) {
						return;
					}

					TextItem button = (TextItem) e.getSource();
					Account account = (Account) button.getUserData();

					if (account != null) {
						// The button label set by showAccountEditor decides the direction. The
						// sign-in text makes signInAccount run; any other label signs the account
						// out, and the session is reset first on networks that need it.
						if (button.getText().equals(
								resources.getText("%TXT_SIGNIN%"))) {
							signInAccount(account);
						} else {
							if (account.getProvider().needsSessionReset()) {
								session.resetSession(account);
							}
							session.getChatScreen().sendLogout(account);
							dispatcher.updateAccount(account, true);
						}
					}

					// After either direction the accounts list is shown again.
					navigator.setSettingsTab("settings_accounts",
							"settings_accounts_main");
				} else if (e.getSource().toString().equals("deletebutton_pres")) {
					// The delete button goes to the controller's event handler as code 67 from the
					// controller's navigator, which shows the remove confirmation.
					session.getEventHandler().handleEvent(
							new UiEvent(session.getDisplayManager(), 67, null));
				} else if (e.getSource() instanceof ChatImageLine
						&& !((ChatImageLine) e.getSource()).isShared()
						&& navigator.getCurrentIndex() == 0
						&& navigator.getTabBar().getSelectedScreen().getUserData() instanceof ChatSession
						&& !navigator.getPopups().isActive()) {
					// An image line that is not yet shared, pressed in a chat tab on panel 0 with
					// no popup open, is shared through code 95.
					handleEvent(new UiEvent(navigator, 95, null));
				} else if (e.getSource() instanceof Button
						&& navigator.getCurrentIndex() == 0
						&& navigator.getTabBar().getSelectedScreen().getUserData() instanceof ChatSession
						&& !navigator.getPopups().isActive()) {
					// Any other chat line in a chat tab opens the reply screen (code 22) with the
					// conversation's contact, so the tapped line is not used for the reply prefix.
					ChatEntry contact = ((ChatSession) navigator.getTabBar()
							.getSelectedScreen().getUserData()).getContact();
					handleEvent(new UiEvent(navigator, 22, contact));
				} else if (e.getSource().toString()
						.equals("post_lifestream_button")) {
					((EmoticonPicker) navigator.findContactsItem("emoselect"))
							.setEmoticonSet(MessagingNetwork.facebookConnectNetwork, null);
					// Posting to the lifestream uses the FACEBOOK emoticon set and opens panel 1
					// with the chat screen in mode 2.
					navigator.getChatScreen().setMode(2);
					navigator.switchPanel(1, true);
				} else if (e.getSource().toString().equals("promo_btn")
						&& e.getSource() instanceof TextItem) {
					// The promo button's data selects a destination; anything that is not an
					// Integer does nothing.
					Object payload = ((TextItem) e.getSource()).getUserData();
					if (payload instanceof Integer) {
						switch (((Integer) payload).intValue()) {
						case 1: {
							DropDown drop = (DropDown) navigator
									.findSettingsItem("addaccount_ea")
									.findChildByName("provider");

							// Index stays 0 when no network in the drop-down is primary. With
							// options whose networks are non-primary, primary, primary, index
							// becomes 1, because the loop stops at the first hit.
							int len = drop.getOptionList().getChildren().size();
							int index = 0;
							// preselect the first primary network
							for (int i = 0; i < len; i++) {
								if (((MessagingNetwork) drop.getOptionList().getValue(i))
										.isFbConnect()) {
									index = i;
									break;
								}
							}
							drop.selectIndex(index);
							drop.notifySelectionChanged();

							navigator.setSettingsTab("settings_accounts",
									"addaccount_ea");
						}
							break;
						case 2:
							navigator.setSettingsTab("settings_lifestreams",
									"settings_lifestreams_main");
							break;
						case 3:
							navigator.setSettingsTab("settings_accounts",
									"settings_accounts_main");
							break;
						default:
							break;
						}
					}
				}
			}
		} else if (e.getSource() instanceof AvatarItem) {
			// Pressing an avatar starts the same photo-source choice as menu code 90.
			choosePhotoSource(e);
		} else if (e.getSource() instanceof DirectInputForm
				&& e.getCode() == 23) {
			// Code 23 from a direct-input form is handed to the menu send logic with the same code
			// and data.
			handleEvent(new UiEvent(navigator, 23, e.getData()));
		}
	}

	/**
	 * Takes the bytes and optional preview of a loaded image file. Non-empty bytes produce a
	 * fileimageok alert whose data array holds the bytes at index 0 and the preview at index 1;
	 * handleAlertResult reads that array back when the user confirms. Null or empty bytes show a
	 * failure and drop the pending target.
	 */
	public final void handleImageData(byte[] file, Image image) {
		if (file != null && file.length != 0) {
			ObjectHolder holder = new ObjectHolder(file);
			// The preview is prepared only when an Image was given, and a null preview is carried
			// through to the alert data as it is.
			Image preview = image == null ? null : LayoutManager
					.scaleToHalfWidth(image);

			MessageAlert fileImgAlert;

			// A conversation target gets a text with the file size in kB by integer division, so
			// 4096 bytes shows as 4kB. Any other target gets a text that depends on whether a
			// preview exists.
			if (pendingPhotoTarget instanceof DirectInputForm) {
				fileImgAlert = new MessageAlert("fileimageok",
						resources.getText("%TXT_T_HAPPYIMG_FILE%"),
						resources.getText("%TXT_SENDTHISIMG%")
								+ " (" + file.length / 1024 + "kB)", "camera",
						1, session.getEventHandler(),
						new Object[] { holder, preview });
			} else {
				String msg;
				if (preview == null)
					msg = resources.getText("%TXT_M_NOHAPPYIMG%");
				else
					msg = resources.getText("%TXT_M_HAPPYIMG%");
				fileImgAlert = new MessageAlert("fileimageok",
						resources.getText("%TXT_T_HAPPYIMG_FILE%"), msg, "info",
						1, session.getEventHandler(),
						new Object[] { holder, preview });
			}

			// The photo item is added even when the preview is null.
			ImageItem photo = new ImageItem("snapshot", preview, this);
			photo.setFocusable(false);
			photo.setAlignment(11);
			fileImgAlert.addChild(photo);
			fileImgAlert.setWidth(fileImgAlert.getWidth());
			navigator.getPopups().show(fileImgAlert);
		} else {
			MessageAlert error = new MessageAlert("fileimagefail",
					resources.getText("%TXT_T_FILE_NOT_LOADED%"),
					resources.getText("%TXT_FILE_NOT_LOADED%"), "warning", 0,
					this, null);
			navigator.getPopups().show(error);
			// Only the failure path clears the target here; the success path leaves it for the
			// fileimageok branch of handleAlertResult.
			pendingPhotoTarget = null;
		}
	}

	/**
	 * Rebuilds the file explorer screen from one directory node. The back entry comes first when
	 * the node has a parent, then one entry per child. Each entry keeps its FileNode as data,
	 * which menu code 113 reads to open a directory or select a file.
	 */
	public final void showFileListing(FileNode listing) {
		TitledScreen screen = (TitledScreen) navigator
				.findContactsItem("fileexplorer");
		screen.removeAllChildren();

		// A node without a parent gets neither a new title nor a back entry.
		if (listing.getParent() != null) {
			screen.setTitle(listing.getPath());
			addFileEntry("", listing.getParent(), screen, true);
		}

		Enumeration children = listing.elements();
		// elements() can return null here, which leaves only the back entry.
		if (children != null) {
			while (children.hasMoreElements()) {
				FileNode child = (FileNode) children.nextElement();
				addFileEntry(null, child, screen, false);
			}
		}
		navigator.selectItemInTab("contactstree", "fileexplorer", true);
	}

	/**
	 * A non-null name replaces the node's own name as label; the back entry passes "". The back
	 * entry shows only the up-icon markup, while other entries get a file or directory icon markup
	 * followed by the label.
	 */
	private void addFileEntry(String name, FileNode child, BaseItem listing,
			boolean back) {
		String label = name == null ? child.getName() : name;

		TextItem c = new TextItem(label, back ? "`idir_up`"
				: ((child.isFile() ? "`ipic`  " : "`idir`  ") + label), this);
		c.setUserData(child);
		c.setFocusable(true);
		listing.addChild(c);
	}

	private void openPhotoPicker() {
		// When file browsing is not enabled nothing happens, and no alert is shown.
		if (FileBrowser.isFileBrowsingEnabled()) {
			new ReloadThread(this).start();
		}
	}

	/**
	 * Reacts to a selection in the provider drop-down of the account forms or the buddysession
	 * drop-down of the add-buddy form. It retitles and prefills the username field for the chosen
	 * network, shows or hides the fields that network uses, and for buddysession refills the group
	 * list.
	 */
	private void onProviderSelected(UiEvent e) {
		DropDown drop = (DropDown) e.getSource();
		if (drop.toString().equals("provider")
				|| drop.toString().equals("buddysession")) {

			Widget parent = ((DropDown) e.getSource()).getParent();
			MessagingNetwork network = null;

			if (drop.toString().equals("provider")) {
				// The provider is the first network, in the order given by MessagingNetwork.elements(),
				// whose toString appears case-insensitively inside the chosen option text. An
				// option text "x Foo y" matches a network named "foo". The network stays null when
				// none matches.
				Enumeration providers = MessagingNetwork.elements();
				while (providers.hasMoreElements()) {
					MessagingNetwork candidate = (MessagingNetwork) providers.nextElement();
					if (((String) e.getData()).toLowerCase().indexOf(
							candidate.toString().toLowerCase()) != -1) {
						network = candidate;
						break;
					}
				}
			} else {
				// For buddysession the network comes from the account selected in the drop-down.
				network = ((Account) drop.getOptionList().getSelectedValue())
						.getProvider();
			}

			if (network != null) {
				String titleKey = "%TXT_IDNAME_"
						+ network.toString().toUpperCase() + "%";
				String title;
				// The title key is built from the upper-cased network name. When getText hands
				// back the key unchanged, the default title is used; the default-username key
				// falls back to the empty string the same way.
				if ((title = resources.getText(titleKey)).equals(titleKey)) {
					title = resources.getText("%TXT_IDNAME_DEFAULT%");
				}

				String userKey = "%TXT_DEFID_"
						+ network.toString().toUpperCase() + "%";
				String preUser;
				if ((preUser = resources.getText(userKey)).equals(userKey)) {
					preUser = "";
				}

				((TextInputField) parent.findChildByName("username"))
						.setTitle(title);
				// The prefilled name replaces the field except on edit_network with a non-empty
				// username. There the user's existing name is kept.
				if (!navigator.isSettingsPanel("edit_network")
						|| ((TextInputField) parent.findChildByName("username"))
								.getText().equals("")) {
					((TextInputField) parent.findChildByName("username"))
							.setText(preUser);
				}
			}

			// On edit_network any provider change clears the password field.
			if (navigator.isSettingsPanel("edit_network")) {
				((TextInputField) parent.findChildByName("password")).setText("");
			}

			if (drop.toString().equals("provider")) {
				if (drop.getOptionList().getSelectedValue() != null) {
					BaseItem provPanel = (BaseItem) drop.getParent();

					// The FACEBOOK provider hides the username and password fields, shows
					// fbconnect_btn and hides signinbtn. Other providers do the reverse. Null
					// checks cover only the two buttons, which may be missing from a form.
					if (drop.getOptionList().getSelectedValue().equals(
							MessagingNetwork.facebookConnectNetwork)) {
						provPanel.findChildByName("password").setVisible(false);
						provPanel.findChildByName("username").setVisible(false);
						provPanel.findChildByName("fbconnect_btn").setVisible(true);

						Widget siBtn = provPanel.findChildByName("signinbtn");
						if (siBtn != null)
							siBtn.setVisible(false);
					} else {
						provPanel.findChildByName("password").setVisible(true);
						provPanel.findChildByName("username").setVisible(true);

						Widget fbSignupBtn = provPanel
								.findChildByName("fbconnect_btn");
						if (fbSignupBtn != null)
							fbSignupBtn.setVisible(false);

						Widget siBtn = provPanel.findChildByName("signinbtn");
						if (siBtn != null)
							siBtn.setVisible(true);
					}
				}

				navigator.updateSoftKeys();
			}

			if (drop.toString().equals("buddysession")) {
				// The group list is rebuilt from the selected account's groups. It is selected at
				// index 0 when the list is not empty and hidden when it is empty.
				DropDown group = (DropDown) navigator.findContactsItem(
						"add_buddy").findChildByName("buddygroup");
				group.getOptionList().clear();

				Account selection = (Account) drop.getOptionList().getSelectedValue();
				Enumeration groups = selection.getGroups();
				while (groups.hasMoreElements()) {
					IdNamePair item = (IdNamePair) groups.nextElement();
					group.getOptionList().addValueItem(item.getName(), item);
				}

				if (group.getOptionList().getChildren().size() > 0) {
					group.selectIndex(0);
					group.setVisible(true);
				} else
					group.setVisible(false);
			}
		}
	}

	/**
	 * Sends text to a conversation and reopens the matching chat. The tab is looked up by buddyId,
	 * then by the contact's id, and created from the contact when neither exists. The reopen step
	 * and the final focus run even when nothing was sent.
	 */
	private void openChat(String text, String buddyId, Account account,
			ChatEntry innerContact) {
		String message = text;
		MessagingNetwork network = account.getProvider();
		// Networks with a text filter decorate the text before the blank check, so the check sees
		// the decorated text.
		if (network != null && network.hasTextFilter()) {
			message = ImageLoader.forNetwork(network).decorate(message);
		}

		// Only non-blank text is sent, appended as a sent line and has its tab selected.
		if (message.trim().length() > 0) {
			DetailScreen conv = null;
			if (buddyId != null) {
				conv = navigator.findConversation(account, buddyId);
			}

			if (conv == null) {
				conv = navigator.findConversation(account, innerContact.getId());
			}

			if (conv == null) {
				conv = navigator.createConversation(innerContact.getId(),
						innerContact.getAccount(),
						innerContact.getDisplayName());
			}

			session.getChatScreen().sendRoomMessage((ChatSession) conv.getUserData(), message);

			navigator.addMessage(conv, message, account);
			navigator.getTabBar().selectScreen(conv);
		}

		// Same reopen rule as code 5: a null buddyId with a known contact opens a private chat.
		// Otherwise fewer than two participants means a private chat with the conversation's
		// contact, and two or more need a conference id.
		if (buddyId == null && innerContact != null) {
			session.getChatScreen().sendTyping(innerContact, false);
		} else {
			ChatSession conversation = (ChatSession) navigator
					.findConversation(account, buddyId).getUserData();

			if (conversation.getParticipants().size() < 2) {
				ChatEntry conversationCont = conversation.getContact();
				if (conversationCont != null) {
					session.getChatScreen().sendTyping(conversationCont,
							false);
				}
			} else if (conversation.getId() != null) {
				session.getChatScreen().sendRoomTyping(conversation, false);
			}
		}

		navigator.setFocus(navigator.getTabBar().getSelectedScreen()
				.getInputItem());
	}

	/**
	 * Opens or reuses the conversation for a contact. The loop keeps the last match: a one-to-one
	 * session on the same Account object (compared by reference) with the contact's buddy id, or
	 * any session whose single participant is that id. A match just selects its tab and closes
	 * popups.
	 */
	private void openConversation(ChatEntry s) {
		DetailScreen previous = null;

		Enumeration e = navigator.getConversations().elements();
		while (e.hasMoreElements()) {
			ChatSession ses = (ChatSession) e.nextElement();
			if ((ses.getAccount() == s.getAccount() && ses.getId() == null && ses
					.getAddress().equals(s.getId()))
					|| (ses.getParticipants().size() == 1 && ((String) ses
							.getParticipants().firstElement()).equals(s.getId()))) {
				previous = ses.getView();
			}
		}

		if (previous != null) {
			navigator.getTabBar().selectScreen(previous);
			alertManager.dismiss(true);
			return;
		}

		// An envelope is looked up only when the lifestream is enabled.
		Envelope env = settingsStore.isLifestreamEnabled() ? MessengerController
				.getInstance2().getNotifier().find(s) : null;

		// Without direct text input and with no envelope, the separate chat screen (panel 1) opens
		// aimed at the contact with an empty prefix. Otherwise a conversation tab is created,
		// given a null sent line, selected and focused.
		if (!session.getSettings().isDirectTextInput() && env == null) {
			navigator.getChatScreen().setTarget(s.getAccount(), s, null);
			navigator.getChatScreen().setTickerText("");
			navigator.switchPanel(1, true);
			session.getChatScreen().sendTyping(s, true);
		} else {
			DetailScreen conversation = navigator.createConversation(s.getId(),
					s.getAccount(), s.getDisplayName());
			navigator.addMessage(conversation, null, s.getAccount());
			navigator.getTabBar().selectScreen(conversation);
			navigator.setFocus(conversation);
		}

		((EmoticonPicker) navigator.findContactsItem("emoselect"))
				.setEmoticonSet(s.getAccount().getProvider(), null);
	}

	/**
	 * Main-screen commands selected by code. Alert answers (codes 6 to 11 and 53) are passed to
	 * handleAlertResult, and several codes re-enter handleEvent or open confirmation alerts whose
	 * answers come back here.
	 */
	private void handleMenuCommand(UiEvent e) {
		int code = e.getCode();
		if (code == 107) {
			// Codes 107 and 104 only switch to panels 22 and 23.
			navigator.switchPanel(22, true);
		} else if (code == 104) {
			navigator.switchPanel(23, true);
		} else if (code == 105) {
			// The revision is the MIDlet-Version property, a dash and the build setting, so
			// version v and build b give "v-b". Device info is sent before the test panel opens
			// and the connection test starts.
			String build = resources.getSetting("build");
			String revision = AppMIDlet.getInstance().getAppProperty(
					"MIDlet-Version")
					+ "-" + build;

			String device = resources.getSetting("device");

			String leftKey = Integer.toString(session.getSettings()
					.getLeftKey());
			String rightKey = Integer.toString(session.getSettings()
					.getRightKey());

			session.getLanguageDownloader().sendDeviceInfo(device, revision, leftKey,
					rightKey);

			navigator.switchPanel(6, true);
			session.startLoginWorker();
		} else if (code == 103) {
			// Code 103 clears the input field of the selected tab when that tab is a direct-input
			// form.
			DetailScreen conv = navigator.getTabBar().getSelectedScreen();
			if (conv instanceof DirectInputForm) {
				TextInput in = ((DirectInputForm) conv).getInputField();
				in.clear();
				navigator.updateSoftKeys();
			}
		} else if (code == 113) {
			// Acts on the focused file-explorer entry. A file first returns to the screen that
			// asked for it and is then handed to the browser as the selection; a directory is
			// browsed. Anything without a FileNode is ignored.
			Widget focused;
			FileNode focusedNode;
			if ((focused = navigator.getFocusedItem()) != null
					&& focused instanceof TextItem
					&& (focusedNode = (FileNode) ((TextItem) focused).getUserData()) != null) {
				if (focusedNode.isFile()) {
					returnToPrevious();
					FileBrowser.getInstance().selectFile(focusedNode);
				} else {
					FileBrowser.getInstance().browse(focusedNode);
				}
			}
		} else if (code == 12) {
			// Codes 12 and 13 close popups, then start the camera or the file picker.
			alertManager.dismiss(true);
			startPhotoCapture(e);
		} else if (code == 13) {
			alertManager.dismiss(true);
			openPhotoPicker();
		} else if (code == 114) {
			// Code 114 cancels browsing: back to the previous screen, and the image target is
			// dropped.
			returnToPrevious();
			pendingPhotoTarget = null;
		} else if (code == 115) {
			// Code 115 goes up one level only when the current node exists and has a parent.
			FileNode child = FileBrowser.getInstance().getCurrent();
			if (child != null && child.getParent() != null) {
				child = child.getParent();
				FileBrowser.getInstance().browse(child);
			}
		} else if (code == 87) {
			((VideoCapturePanel) navigator.getPanel(15).getRoot()).stopPlayer();
			// Panel 15 is the avatar camera: code 87 stops it and returns, code 93 captures with
			// label imageok. Panel 20 is the conversation camera with codes 92 and 91 and label
			// tp_ok.
			navigator.switchPanel(navigator.getPreviousIndex(), true);
		} else if (code == 93) {
			((VideoCapturePanel) navigator.getPanel(15).getRoot())
					.capture("imageok");
		} else if (code == 92) {
			((VideoCapturePanel) navigator.getPanel(20).getRoot()).stopPlayer();
			navigator.switchPanel(navigator.getPreviousIndex(), true);
		} else if (code == 91) {
			((VideoCapturePanel) navigator.getPanel(20).getRoot())
					.capture("tp_ok");
		} else if (code == 86) {
			// Codes 86 and 85 only open panel 14 or return to the previous panel.
			navigator.switchPanel(14, true);
		} else if (code == 85) {
			navigator.switchPanel(navigator.getPreviousIndex(), true);
		} else if (code == 112) {
			// Code 112 shows one of two alerts depending on isUpdateAvailable. The updatemessage
			// alert's answer is handled in handleAlertResult, where code 6 opens the update URL.
			alertManager.dismiss(true);

			if (session.isUpdateAvailable()) {
				alertManager.show(new MessageAlert("updatemessage",
						resources.getText("%TXT_UPDT_T%"),
						resources.getText("%TXT_UPDTAV%"), "info", 2, this,
						null));
			} else {
				alertManager.show(new MessageAlert("noupdate",
						resources.getText("%TXT_UPDT_T%"),
						resources.getText("%TXT_NUPDTAV%"), "info", 0, this,
						null));
			}
		} else if (code == 109) {
			// The password-recovery name is trimmed and must be 5 to 20 characters long inclusive:
			// "abcd" is refused and "abcde" accepted. On success the pending connections are
			// emptied, the accounts reset, and the requestPassword connection becomes the only
			// pending entry.
			String loginName = ((TextInputField) navigator.getPanel(14)
					.getRoot().findChildByName("username")).getText()
					.trim();

			if (loginName.length() < 5 || loginName.length() > 20) {
				MessageAlert alert = new MessageAlert("",
						resources.getText("%TXT_INVALIDENTRY%"),
						LayoutManager.getInstance().getText(
								"%TXT_LOGINNAME_LENGTH%"), "warning", 0, this,
						null);
				navigator.getPopups().show(alert);
				return;
			}

			navigator.switchPanel(navigator.getPreviousIndex(), true);
			Vector conns = MessengerController.getInstance2()
					.getPendingList();
			conns.removeAllElements();
			MessengerController.getInstance2().resetAccounts();

			conns.addElement(MessengerController.getInstance2().getChatScreen()
					.requestPasswordRetrieve(loginName));

			MessageAlert alert = new MessageAlert("ea_forgot_go",
					resources.getText("%TXT_FORGOTMAILSENT%"),
					LayoutManager.getInstance().getText(
							"%TXT_FORGOTMAILSENT_M%"), "info", 0, this, null);
			navigator.getPopups().show(alert);
		} else if (code == 83) {
			// Codes 83 and 84 answer the ea_choice alert: panel 10, or panel 9 with its username
			// field focused.
			navigator.switchPanel(10, true);
		} else if (code == 84) {
			navigator.switchPanel(9, true);
			navigator.setFocus(navigator.getPanel(9).getRoot()
					.findChildByName("username"));
		} else if (code == 101) {
			// Code 101 asks through ea_choice which way to continue; handleAlertResult turns code
			// 8 into 83 and anything else into 84.
			alertManager.dismiss(true);

			MessageAlert choice = new MessageAlert("ea_choice",
					resources.getText("%TXT_EBUDDYACCOUNT%"),
					LayoutManager.getInstance().getText("%TXT_SUREID%"),
					"info", 1, this, null);
			navigator.getPopups().show(choice);
		} else if (code == 77) {
			// Code 77 rebuilds connections through reloadAccounts.
			reloadAccounts();
		} else if (code == 75) {
			// Codes 75 and 76 act on the account selected in the accounts panel: 75 goes through
			// signInAccount and 76 signs it out, resetting the session first where needed. Both
			// refresh soft keys even with no selection.
			alertManager.dismiss(true);

			Account account = navigator.getAccountsPanel().getFocusedSession();
			if (account != null) {
				signInAccount(account);
			}

			navigator.updateSoftKeys();
		} else if (code == 76) {
			alertManager.dismiss(true);

			Account account = navigator.getAccountsPanel().getFocusedSession();
			if (account != null) {
				if (account.getProvider().needsSessionReset()) {
					session.resetSession(account);
				}

				session.getChatScreen().sendLogout(account);
				dispatcher.updateAccount(account, true);
			}

			navigator.updateSoftKeys();
		} else if (code == 79) {
			// Code 79 adds the account from panel 18 and shows the progress panel only if
			// addAccount accepted the details.
			alertManager.dismiss(true);
			if (addAccount(false)) {
				navigator.switchPanel(12, true);
				navigator.getAccountsPanel().startProgress();
			}
		} else if (code == 69) {
			// Code 69 resets the add-account form: empty username and password, username
			// validation state 2, provider back to index 0.
			alertManager.dismiss(true);

			navigator.setSettingsTab("settings_accounts",
					"settings_accounts_main");
			navigator.regenerateSettings();

			TextInputField username = (TextInputField) navigator
					.findSettingsItem("addaccount_ea").findChildByName(
							"username");
			username.setText("");
			username.setPosition(2);

			TextInputField password = (TextInputField) navigator
					.findSettingsItem("addaccount_ea").findChildByName(
							"password");
			password.setText("");

			DropDown drop = (DropDown) navigator.findSettingsItem(
					"addaccount_ea").findChildByName("provider");
			drop.selectIndex(0);
			drop.notifySelectionChanged();
		} else if (code == 66) {
			// Code 66 shows the add-account form with the provider focused. A FACEBOOK provider
			// hides username and password and shows fbconnect_btn; other providers make every
			// child visible and then hide fbconnect_btn. The panel is shown once more after the
			// visibility changes.
			alertManager.dismiss(true);

			navigator.setSettingsTab("settings_accounts", "addaccount_ea");

			DropDown drop = (DropDown) navigator.findSettingsItem(
					"addaccount_ea").findChildByName("provider");
			navigator.setFocus(drop);

			BaseItem fbSettingsPanel = session.getDisplayManager().findSettingsItem(
					"addaccount_ea");
			if (drop.getOptionList().getSelectedValue().equals(MessagingNetwork.facebookConnectNetwork)) {
				fbSettingsPanel.findChildByName("username").setVisible(false);
				fbSettingsPanel.findChildByName("password").setVisible(false);
				fbSettingsPanel.findChildByName("fbconnect_btn").setVisible(true);
			} else {
				Vector settings = fbSettingsPanel.getChildren();
				for (int i = 0; i < settings.size(); i++) {
					Widget set = (Widget) settings.elementAt(i);
					set.setVisible(true);
				}
				fbSettingsPanel.findChildByName("fbconnect_btn").setVisible(false);
			}
			navigator.setSettingsTab("settings_accounts", "addaccount_ea");
		} else if (code == 67) {
			// Code 67 asks for confirmation with the selected account as alert data. The
			// remove_account branch of handleAlertResult reads it back and removes the account on
			// code 8.
			alertManager.dismiss(true);

			Account account = navigator.getAccountsPanel().getFocusedSession();
			if (account != null) {
				String user = account.getDisplayName();

				String accountStr = resources.getText("%TXT_SURETOREMOVE%");

				accountStr += "\n" + user;

				MessageAlert alert = new MessageAlert("remove_account",
						resources.getText("%TXT_T_SURETOREMOVE%"), accountStr,
						"warning", 1, this, account);
				alertManager.show(alert);
			}
		} else if (code == 63) {
			// Codes 63 and 64 add an account in normal or FACEBOOK-connect mode and ignore whether
			// validation passed.
			alertManager.dismiss(true);
			addAccount(false);
		} else if (code == 64) {
			alertManager.dismiss(true);
			addAccount(true);
		} else if (code == 57) {
			// Code 57 counts the minimize and closes popups. Display.setCurrent(null) is the MIDP
			// request to send the MIDlet to the background.
			UsageCounter.getInstance().increment("minimize");
			alertManager.dismiss(true);
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
		} else if (code == 3) {
			// Code 3 asks before signing out. With a survey URL the surveyexit alert names the
			// survey. Otherwise the exit alert carries ad model 1 as data, and its type is 8 when
			// an ad exists and 1 when none does.
			alertManager.dismiss(true);

			if (session.getSurveyUrl() != null) {
				String msg = resources.getText("%TXT_SURVEYSIGNOUT%") + " '"
						+ session.getSurveyName() + "'. "
						+ resources.getText("%TXT_PARTICIPATE%");

				MessageAlert alert = new MessageAlert("surveyexit",
						resources.getText("%TXT_T_SURETOSIGNOUT%"), msg,
						"warning", 1, this, null);

				alertManager.show(alert);
			} else {
				AdModel m = session.getLoadingView().getAd(1);

				MessageAlert alert = new MessageAlert("exit",
						resources.getText("%TXT_T_SURETOSIGNOUT%"),
						resources.getText("%TXT_SURETOSIGNOUT%"), "warning",
						(m == null ? 1 : 8), this, m);

				if (m != null) {
					// Ad type 0 is shown as an AdBanner and type 1 as a BannerAd, and the alert is
					// laid out again with it. Other types add nothing, but the model stays as alert
					// data for the exit branch.
					if (m.getType() == 0) {
						AdBanner adb = new AdBanner(m);
						adb.setWidth(alert.getWidth());
						alert.addChild(adb);
					} else if (m.getType() == 1) {
						BannerAd bAd = new BannerAd(m);
						bAd.setWidth(alert.getWidth());
						alert.addChild(bAd);
					}
					alert.setWidth(alert.getWidth());
				}
				alertManager.show(alert);
			}
		} else if (code == 54) {
			// Code 54 confirms termination; the terminate branch of handleAlertResult calls
			// requestExit on code 8.
			alertManager.dismiss(true);
			alertManager.show(new MessageAlert("terminate",
					resources.getText("%TXT_T_SURETOSIGNOUT%"),
					resources.getText("%TXT_SURETOSIGNOUT%"), "warning", 1,
					this, null));
		} else if (code == 4) {
			// Code 4 opens the menu and code 5 removes the alert manager's menu.
			navigator.openMenu();
		} else if (code == 5) {
			alertManager.setMenu(null);
		} else if (code == 8 || code == 9 || code == 6 || code == 7
				|| code == 53 || code == 10 || code == 11) {
			// Alert button codes go to handleAlertResult, which reads the id of the alert
			// currently shown.
			handleAlertResult(e);
		} else if (code == 2) {
			// Codes 2 and 78 open the account editor or a conversation, with the data or the
			// argument carried by the event.
			showAccountEditor(e);
		} else if (code == 78) {
			alertManager.dismiss(true);
			openConversation((ChatEntry) e.getArgument());
		} else if (code == 22) {
			// Code 22 opens the reply screen for the selected tab. The target id is the conference
			// id, or the buddy id when there is none. The data may carry the contact, and the
			// emoticon set follows the conversation's network.
			DetailScreen selected = navigator.getTabBar().getSelectedScreen();
			ChatSession conversation = (ChatSession) selected.getUserData();

			ChatEntry textInputContact = null;
			if (e.getData() instanceof ChatEntry) {
				textInputContact = (ChatEntry) e.getData();
			}

			String id = conversation.getId() == null ? conversation
					.getAddress() : conversation.getId();
			navigator.getChatScreen().setTarget(conversation.getAccount(),
					textInputContact, id);

			// the last line of the conversation is offered as reply prefix
			Widget lastLine = (Widget) selected.getChildren().lastElement();
			String prefix = lastLine instanceof Button ? ((Button) lastLine)
					.getText() : "";
			navigator.getChatScreen().setTickerText(prefix);
			((EmoticonPicker) navigator.findContactsItem("emoselect"))
					.setEmoticonSet(conversation.getAccount().getProvider(), null);
			navigator.switchPanel(1, true);

			// Two or more participants open a conference only when it has an id. Otherwise the
			// private chat with the conversation's contact is opened, if that contact is known.
			if (conversation.getParticipants().size() >= 2) {
				if (conversation.getId() != null) {
					session.getChatScreen().sendRoomTyping(conversation, true);
				}
			} else {
				ChatEntry conversationCont = conversation.getContact();
				if (conversationCont != null) {
					session.getChatScreen().sendTyping(conversationCont,
							true);
				}
			}
		} else if (code == 14) {
			// Code 14 prepares the general settings before showing them, and code 15 toggles the
			// selected tree group.
			navigator.regenerateSettings();
			navigator.setSettingsTab("settings_general",
					"settings_general_main");
		} else if (code == 15) {
			navigator.getContactsList().toggleSelectedGroup();
		} else if (code == 17) {
			// Code 17 leaves the emoticon picker. With a target screen, that tab is shown again in
			// panel 0; without one the chat screen (panel 1) returns.
			DetailScreen emoScr = ((EmoticonPicker) navigator.getFocusedItem())
					.getListener();
			if (emoScr != null) {
				navigator.selectItemInTab("contactstree", "contactstree_main",
						false);
				((TabBar) navigator.getPanel(0).getRoot())
						.selectScreen(emoScr);
			} else {
				navigator.selectItemInTab("contactstree", "contactstree_main",
						false);
				navigator.switchPanel(1, true);
			}
		} else if (code == 16) {
			// Code 16 uses the selected shortcut. With no target it goes into the chat screen.
			// With a direct-input form target and direct input on, it is inserted into that form's
			// field. In any other case it is sent at once through a no-source code 4.
			String shortcut = ((EmoticonPicker) navigator.getFocusedItem())
					.getSelectedShortcut();

			DetailScreen emoScr = ((EmoticonPicker) navigator.getFocusedItem())
					.getListener();
			if (emoScr == null) {
				navigator.getChatScreen().insertText(shortcut);

				navigator.selectItemInTab("contactstree", "contactstree_main",
						false);
				navigator.switchPanel(1, true);
			} else {
				navigator.selectItemInTab("contactstree", "contactstree_main",
						false);
				((TabBar) navigator.getPanel(0).getRoot())
						.selectScreen(emoScr);

				if ((emoScr instanceof DirectInputForm)
						&& session.getSettings().isDirectTextInput()) {
					((DirectInputForm) emoScr).getInputField().insert(shortcut);
					navigator.switchPanel(0, false);
					navigator.setFocus(emoScr.getInputItem());
				} else {
					handleEvent(new UiEvent(null, 4, shortcut));
				}
			}
		} else if (code == 102) {
			// Code 102 goes back to the general settings from panel index 2, or to the previous
			// panel from anywhere else.
			if (navigator.getCurrentIndex() == 2) {
				navigator.setSettingsTab("settings_general",
						"settings_general_main");
			} else {
				navigator.switchPanel(navigator.getPreviousIndex(), true);
			}
		} else if (code == 19) {
			saveGeneralSettings();
		} else if (code == 20) {
			// Code 20 adds a buddy. The alias must pass the selected account network's username
			// check. A group id is sent only when the group drop-down is visible and the chosen
			// group's id is not empty; otherwise an empty group is sent.
			TextInputField nickname = (TextInputField) navigator
					.findContactsItem("add_buddy").findChildByName("username");
			Account account = (Account) ((DropDown) navigator.findContactsItem(
					"add_buddy").findChildByName("buddysession")).getOptionList()
					.getSelectedValue();
			String alias = nickname.getText();

			if (!account.getProvider().isAllowedFor(alias)) {
				alertManager.show(new MessageAlert("invalidbuddy",
						resources.getText("%TXT_T_NOTADDBUDDY%"),
						resources.getText("%TXT_INVALIDENTRY%"), "warning", 0,
						this, null));
				return;
			}

			DropDown groups = (DropDown) navigator.findContactsItem("add_buddy")
					.findChildByName("buddygroup");
			String group = "";
			IdNamePair tmpGroup;
			if (groups.isVisible()
					&& !(tmpGroup = (IdNamePair) groups.getOptionList().getSelectedValue())
							.getId().equals("")) {
				group = tmpGroup.getId();
			}
			session.getChatScreen().addContact(account, alias, group);
			navigator.selectItemInTab("contactstree", "contactstree_main", true);
		} else if (code == 21) {
			// Code 21 only returns to the contacts view.
			navigator.selectItemInTab("contactstree", "contactstree_main", true);
		} else if (code == 25) {
			// Code 25 leaves quicktext edit mode before returning to the contacts view and the
			// previous panel.
			setQuicktextEditMode(false);
			navigator.selectItemInTab("contactstree", "contactstree_main", false);
			navigator.switchPanel(navigator.getPreviousIndex(), true);
		} else if (code == 24) {
			// Code 24 uses the focused quicktext as text. If the previous panel index is not 1,
			// the previous tab returns: a direct-input form with direct input on gets the text
			// inserted, and otherwise the text is sent at once through a no-source code 4. From
			// panel 1 the text is inserted into the chat screen.
			UsageCounter.getInstance().increment("qtext");
			String msg = ((TextItem) navigator.getFocusedItem()).getText();
			if (navigator.getPreviousIndex() != 1) {
				navigator.selectItemInTab("contactstree", "contactstree_main",
						false);
				if (previousTarget != null) {
					navigator.getTabBar().selectScreen(previousTarget);

					if ((previousTarget instanceof DirectInputForm)
							&& session.getSettings().isDirectTextInput()) {
						((DirectInputForm) previousTarget).getInputField()
								.insert(msg);

						navigator.getTabBar().selectScreen(previousTarget);
						navigator.switchPanel(0, false);
						navigator.setFocus(previousTarget.getInputItem());
						return;
					}
				}

				handleEvent(new UiEvent(null, 4, msg));
			} else {
				navigator.selectItemInTab("contactstree", "contactstree_main",
						false);
				if (previousTarget != null) {
					navigator.getTabBar().selectScreen(previousTarget);
				}
				navigator.getChatScreen().insertText(msg);
				navigator.switchPanel(navigator.getPreviousIndex(), true);
			}
		} else if (code == 80) {
			((AccountNameEditor) navigator.getFocusedItem()).edit();
		} else if (code == 26) {
			// Passing this code-26 event makes updateProfile skip the avatar request. The tab
			// selected now is remembered so code 27 can return to it.
			updateProfile((ChatEntry) e.getArgument(), e);

			previousTarget = navigator.getTabBar().getSelectedScreen();

			navigator.selectItemInTab("contactstree", "profile", true);

			UsageCounter.getInstance().increment("viewprofile");
		} else if (code == 90) {
			// Code 90 starts the photo-source choice with the event, and code 27 closes the
			// profile.
			choosePhotoSource(e);
		} else if (code == 27) {
			AvatarItem avItem = (AvatarItem) navigator.findContactsItem(
					"profile").findChildByName("picture");
			// The avatar's owner is cleared before leaving, then the remembered tab is selected
			// again.
			avItem.setContact(null);

			navigator.selectItemInTab("contactstree", "contactstree_main", true);

			navigator.getTabBar().selectScreen(previousTarget);
		} else if (code == 29) {
			// Code 29 aims the chat screen at the selected conversation, by conference id or buddy
			// id. It binds the emoticon set to the conversation's screen, so codes 16 and 17
			// return to that tab.
			ChatSession chat = (ChatSession) navigator.getTabBar()
					.getSelectedScreen().getUserData();
			String cs = chat.getId() == null ? chat.getAddress() : chat.getId();

			navigator.getChatScreen().setTarget(chat.getAccount(), null, cs);

			alertManager.dismiss(false);

			((EmoticonPicker) navigator.findContactsItem("emoselect"))
					.setEmoticonSet(chat.getAccount().getProvider(),
							chat.getView());
			navigator.selectItemInTab("contactstree", "emoselect", true);
		} else if (code == 40) {
			// Code 40 aims the chat screen like code 29 and remembers the tab before opening
			// quicktexts, which code 24 returns to.
			ChatSession chat = (ChatSession) navigator.getTabBar()
					.getSelectedScreen().getUserData();
			String cs = chat.getId() == null ? chat.getAddress() : chat.getId();

			navigator.getChatScreen().setTarget(chat.getAccount(), null, cs);

			alertManager.dismiss(false);
			previousTarget = navigator.getTabBar().getSelectedScreen();
			navigator.selectItemInTab("contactstree", "quicktexts", true);
		} else if (code == 30) {
			// Code 30 sends a nudge and writes a local note into the selected tab.
			alertManager.dismiss(false);

			ChatSession chat = (ChatSession) navigator.getTabBar()
					.getSelectedScreen().getUserData();

			session.getChatScreen().buzzRoom(chat);

			navigator.addMessage(navigator.getTabBar().getSelectedScreen(),
					"`c808080`" + resources.getText("%TXT_YOUSENTNUDGE%"), null);
			navigator.updateSoftKeys();
		} else if (code == 32) {
			// Code 32 closes the selected chat. A direct-input form with pending text has sending
			// disabled, and a recent chat's contact is removed from RecentChats.
			alertManager.dismiss(false);

			DetailScreen screen = navigator.getTabBar().getSelectedScreen();
			ChatSession chat = (ChatSession) screen.getUserData();

			if (screen instanceof DirectInputForm) {
				DirectInputForm inputScreen = (DirectInputForm) screen;

				if (inputScreen.isTyping()) {
					inputScreen.setTyping(false);
				}

				if (inputScreen.hasChatLines()) {
					RecentChats.getInstance().removeChat(chat.getContact());
				}
			}

			// leaveChat is sent only for conferences (non-null id) or for networks that require a
			// leave notice. The session is then removed from both the conversation list and the
			// tab bar.
			if (chat.getAccount().getProvider().requiresLeaveNotice()
					|| chat.getId() != null) {
				session.getChatScreen().leaveRoom(chat);
			}

			navigator.getConversations().removeElement(chat);
			navigator.getTabBar().removeScreen(
					navigator.getTabBar().getSelectedScreen());
			// the tab shown in its place takes the focus and soft keys
			navigator.getTabBar().selectScreen(
					navigator.getTabBar().getSelectedScreen());
		} else if (code == 33) {
			// Code 33 opens the add-buddy form.
			showAddBuddy(e);
		} else if (code == 34) {
			// Code 34 confirms deletion with the contact as alert data; the delete branch of
			// handleAlertResult reads it back.
			alertManager.dismiss(false);
			ChatEntry innerContact = (ChatEntry) e.getArgument();
			MessageAlert alert = new MessageAlert("delete",
					resources.getText("%TXT_T_SURETODELETE%"),
					resources.getText("%TXT_SURETODELETE%") + "\n"
							+ innerContact.getId(), "warning", 1, this,
					innerContact);
			alertManager.show(alert);
		} else if (code == 35) {
			alertManager.dismiss(false);

			// Code 35 flips the block flag locally before sending the update, so updateBlocked
			// sees the new state.
			ChatEntry entry = (ChatEntry) e.getArgument();
			entry.setBlocked(!entry.isBlocked());
			session.getChatScreen().blockContact(entry);

			navigator.updateSoftKeys();
		} else if (code == 31) {
			// Code 31 builds the invite list, which also remembers the current tab.
			showInviteBuddies();
		} else if (code == 37) {
			// Code 37 leaves the invite list: back to the remembered tab unless it is the contacts
			// tree itself.
			if (!previousTarget.toString().equals("contactstree")) {
				navigator.selectItemInTab("contactstree", "contactstree_main",
						false);
				navigator.getTabBar().selectScreen(previousTarget);
			} else {
				navigator.selectItemInTab("contactstree", "contactstree_main",
						true);
			}
		} else if (code == 36) {
			// Code 36 sends the invitations before returning to the remembered tab, which
			// inviteSelectedBuddies may have replaced by a new conference tab.
			inviteSelectedBuddies();

			navigator.selectItemInTab("contactstree", "contactstree_main", false);
			navigator.getTabBar().selectScreen(previousTarget);
		} else if (code == 38) {
			// Codes 38 and 39 switch to panel 4 or back to the previous panel.
			navigator.switchPanel(4, true);
		} else if (code == 39) {
			navigator.switchPanel(navigator.getPreviousIndex(), true);
		} else if (code == 41) {
			// Code 41 swaps the tab's lines for the participant lines, whose first element is a
			// ScrollText. It is filled with a heading and one line per participant: the display
			// name when the contact is known, otherwise the raw id. Code 42 swaps the messages
			// back.
			alertManager.dismiss(false);

			DetailScreen screen = navigator.getTabBar().getSelectedScreen();
			ChatSession chat = (ChatSession) screen.getUserData();

			ScrollText participantList = (ScrollText) chat.getSummaryItems()
					.firstElement();

			// Integer.toString(0, 16) is "0", so the heading starts with the fixed markup `c0`.
			StringBuffer sb = new StringBuffer("`c" + Integer.toString(0, 16)
					+ "`" + resources.getText("%TXT_PARTICIPANTS%") + "\n\n");

			Enumeration participants = chat.getParticipants().elements();
			while (participants.hasMoreElements()) {
				String participant = (String) participants.nextElement();
				ChatEntry contact = session.getMessageList().findContact(participant,
						chat.getAccount());

				sb.append(contact == null ? participant : contact.getDisplayName());
				sb.append('\n');
			}

			participantList.setText(sb.toString());

			screen.setChildren(chat.getSummaryItems());

			// The input field is put into participants mode so it reflects the swapped lines; code
			// 42 turns the mode off again.
			TextInput inf = ((DirectInputForm) screen).getInputField();
			if (inf != null)
				inf.setParticipantsMode(true);

			navigator.getTabBar().layoutChildren();
			navigator.setFocus(participantList);

			// Index and scroll are reset after the relayout so the list starts at the heading.
			screen.setSelectedIndex(0);
			screen.setScrollTop(0);
		} else if (code == 42) {
			DetailScreen sel = navigator.getTabBar().getSelectedScreen();
			Vector msgs = ((ChatSession) sel.getUserData()).getMessages();

			sel.setChildren(msgs);

			TextInput inf = ((DirectInputForm) sel).getInputField();
			if (inf != null)
				inf.setParticipantsMode(false);

			// the participant list held the page's focus: it goes where a chosen tab puts it
			sel.setFocusedItem(null);
			navigator.getTabBar().selectScreen(sel);
		} else if (code == 45) {
			// Code 45 shows about inside settings from panel index 2. Elsewhere the text widget of
			// panel 3 is made the panel's child and re-laid out before that panel is shown.
			if (navigator.getCurrentIndex() == 2) {
				navigator.setSettingsTab("settings_general", "aboutpanel");
			} else {
				ScrollText text = (ScrollText) navigator.getPanel(3)
						.getRoot().findChildByName("text");
				navigator.getPanel(3).setFocusItem(text);
				navigator.getPanel(3).getRoot().layoutChildren();
				navigator.switchPanel(3, true);
			}
		} else if (code == 46) {
			// Codes 46 and 96 share showSendSms, which reads the code to choose the invite form or
			// the plain form; only the usage counter differs.
			showSendSms(e);
			UsageCounter.getInstance().increment("smsinvite");
		} else if (code == 47) {
			// Code 47 starts the connection test before showing its panel.
			session.startLoginWorker();
			navigator.switchPanel(6, true);
		} else if (code == 48) {
			// Code 48 ends a failed test: the test stops, the queue aborts, any connection is
			// closed, the controller's connection is set to null, and a type-5 alert explains.
			session.stopLoginWorker();
			session.getLanguageDownloader().abort();
			MessengerConnection conn = session.getChatScreen();
			if (conn != null) {
				conn.stop(true);
			}
			session.setChatScreen(null);
			MessageAlert alert = new MessageAlert("connTestFailed",
					resources.getText("%TXT_CT_FAILED1%"),
					resources.getText("%TXT_CT_FAILED2%"), "warning", 5, this,
					null);
			alertManager.show(alert);
		} else if (code == 49) {
			// Code 49 opens the language panel with the list of the connection test, which runs
			// first when no list was loaded since the start. Code 51 asks for confirmation with the
			// chosen option's text; the answer returns through the confirmlanguage branch.
			if (session.getLanguageDownloader().getNames().isEmpty()) {
				handleEvent(new UiEvent(navigator, 47, null));
			} else {
				dispatcher.onLanguagesLoaded(true);
			}
		} else if (code == 51) {
			DropDown drop = (DropDown) navigator.getPanel(7).getRoot()
					.findChildByName("language");
			TextItem item = (TextItem) drop.getOptionList().getChildren().elementAt(
					drop.getOptionList().getSelected());

			MessageAlert lang = new MessageAlert("confirmlanguage",
					resources.getText("%TXT_SURE%"), item.getText(),
					"question", 2, this, null);
			alertManager.show(lang);
		} else if (code == 52) {
			// Code 52 aborts the queue and stays on the language panel.
			session.getLanguageDownloader().abort();
			navigator.switchPanel(7, true);
		} else if (code == 50) {
			// Code 50 requests the platform to open a fixed web address and then exits. Any
			// exception from the request is swallowed, and the exit is then skipped.
			alertManager.dismiss(false);

			try {
				AppMIDlet.getInstance().platformRequest(
						"http://m.messenger.example");
				session.requestExit();
			} catch (Exception se) {
			}
		} else if (code == 55) {
			// Code 55 stops reconnecting and takes the accounts offline.
			navigator.setDisconnected(false);
			session.getChatScreen().setPaused(false);
			dispatcher.goOffline();
		} else if (code == 56) {
			// Code 56 signs everything out. Each account is updated and removed until the shared
			// list is empty, then the connection logs out, closes and is dropped, focus is cleared
			// and panel 10 opens.
			navigator.setDisconnected(false);

			while (!sessions.isEmpty()) {
				Account account = (Account) sessions.firstElement();

				dispatcher.updateAccount(account, false);
				session.removeSession(account);
			}

			MessengerConnection conn = session.getChatScreen();
			if (conn != null) {
				conn.sendMasterLogout();
				conn.stop(false);
				session.setChatScreen(null);
			}
			navigator.clearFocus(null);
			navigator.switchPanel(10, true);
		} else if (code == 58) {
			// Code 58 registers a new user only if no field on panel 9 is invalid; otherwise the
			// first invalid field gets focus.
			Widget invalid = FocusManager.findInvalidField(navigator
					.getPanel(9).getRoot());

			if (invalid == null) {
				settingsStore.saveSettings();
				session.setOnline(true);

				TextInputField username = (TextInputField) navigator
						.getPanel(9).getRoot().findChildByName("username");
				TextInputField password = (TextInputField) navigator
						.getPanel(9).getRoot().findChildByName("password");
				TextInputField email = (TextInputField) navigator.getPanel(9)
						.getRoot().findChildByName("email");

				String user = username.getText();
				String passwordText = password.getText();
				String emailText = email.getText();

				boolean newsletter = ((CheckBox) navigator.getPanel(9)
						.getRoot().findChildByName("newsletter"))
						.isChecked();

				RadioButton gender = (RadioButton) navigator.getPanel(9)
						.getRoot().findChildByName("gender");

				TextInputField age = (TextInputField) navigator.getPanel(9)
						.getRoot().findChildByName("age");
				// A non-numeric age leaves ageNum null, and then no birth date is set.
				Integer ageNum = null;
				try {
					ageNum = new Integer(Integer.parseInt(age.getText()));
				} catch (Exception ex) {
				}

				User me = new User(user, passwordText);

				me.setEmail(emailText);
				// Any gender value other than "M" is stored as 'F'.
				me.setGender("M".equals(gender.getValue()) ? 'M' : 'F');
				me.setNewsletter(newsletter);

				if (ageNum != null) {
					// The birth date is today's day and month minus the age in years, so an age of
					// 30 gives the current year minus 30. Calendar.MONTH counts from 0, hence the
					// +1.
					me.setBirthDay(Calendar.getInstance().get(Calendar.DATE));
					me.setBirthMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
					me.setBirthYear(Calendar.getInstance().get(Calendar.YEAR)
							- ageNum.intValue());
				}

				session.setCurrentUser(me);
				session.getSettings().saveSettings();

				// The pending connections are emptied and the accounts reset before the register
				// connection is added. A RefreshTask is set as the controller's pending task
				// before registering.
				Vector conns = session.getPendingList();
				conns.removeAllElements();

				session.resetAccounts();
				RefreshTask runnable = new RefreshTask(this);
				session.setPendingTask(runnable);

				conns.addElement(session.getChatScreen().requestNetworkSupport());

				navigator.switchPanel(11, true);
			} else {
				navigator.setFocus(invalid);
			}
		} else if (code == 59) {
			navigator.switchPanel(10, true);
		} else if (code == 65) {
			// Code 65 signs in with the data from panel 10. A username or password that is empty
			// after trimming shows an alert and stops.
			TextInputField username = (TextInputField) navigator.getPanel(10)
					.getRoot().findChildByName("username");
			TextInputField password = (TextInputField) navigator.getPanel(10)
					.getRoot().findChildByName("password");

			boolean silentBoolean = ((CheckBox) navigator.getPanel(10)
					.getRoot().findChildByName("silentlogin")).isChecked();
			boolean remember = ((CheckBox) navigator.getPanel(10)
					.getRoot().findChildByName("remember")).isChecked();

			String user = username.getText().trim();
			String passwordText = password.getText().trim();

			if (user.equals("") || passwordText.equals("")) {
				MessageAlert alert = new MessageAlert("details",
						resources.getText("%TXT_INVALIDENTRY%"),
						resources.getText("%TXT_M_NOTALLDETAILS%"), "warning",
						0, this, null);
				alertManager.show(alert);
				return;
			}

			User me = new User(user, passwordText);
			me.setSilentLogin(silentBoolean);

			// Silent login sets the user and the status drop-down of settings_ea_main to INVISIBLE
			// before the user is stored.
			if (silentBoolean) {
				((DropDown) navigator.findSettingsItem("settings_ea_main")
						.findChildByName("status"))
						.selectByText(PresenceStatus.INVISIBLE.getName());
				me.setPresence(PresenceStatus.INVISIBLE);
			}

			me.setRemember(remember);
			session.setCurrentUser(me);
			session.getSettings().saveSettings();

			// Same order as registration: the list is emptied, the accounts reset, the pending
			// RefreshRunnable set, then the register connection added and the progress panel
			// shown.
			Vector conns = session.getPendingList();
			conns.removeAllElements();

			session.resetAccounts();

			RefreshRunnable runnable = new RefreshRunnable(this, me);
			session.setPendingTask(runnable);

			conns.addElement(session.getChatScreen().requestNetworkSupport());
			navigator.switchPanel(12, true);

			// give up waiting for the sign-in after 90 seconds
			Timer timer = new Timer();
			// The timeout task is built with this listener, and the Timer is handed to the
			// controller as its idle timer.
			timer.schedule(new SignInTimeoutTask(this), 90000L);
			session.setIdleTimer(timer);
		} else if (code == 62) {
			// Code 62 clears the logo on panel 24 and ticks remember on panel 10 before opening
			// registration on panel 9.
			Widget netLogo = navigator.getPanel(24).getRoot()
					.findChildByName("networks_logo");

			if (netLogo instanceof ImageItem)
				((ImageItem) netLogo).setImage(null);

			((CheckBox) navigator.getPanel(10).getRoot()
					.findChildByName("remember")).setChecked(true);

			navigator.switchPanel(9, true);
		} else if (code == 70) {
			// Code 70 drops the connection and returns to registration; code 73 does the same
			// cleanup through disconnect but returns to the previous panel.
			if (session.getChatScreen() != null) {
				session.getChatScreen().stop(true);
			}
			session.setChatScreen(null);

			navigator.switchPanel(9, true);
		} else if (code == 73) {
			disconnect();
		} else if (code == 106) {
			// Code 106 opens ad 0 only while the contacts list has focus.
			if (navigator.getFocusedItem() instanceof ContactsList) {
				BannerManager.openLink(session.getLoadingView().getAd(0));
			}
		} else if (code == 72) {
			navigator.setSettingsTab("settings_accounts",
					"settings_accounts_main");
		} else if (code == 117) {
			navigator.setSettingsTab("settings_accounts",
					"settings_accounts_main");
		} else if (code == 116) {
			// Code 116 saves the edit_ralnerex form. A non-null invalid email and unequal or missing
			// passwords each add a line to the error text. Fields are marked with validation state
			// 1 when they fail and 2 when they pass.
			BaseItem ralnerexForm = navigator.findSettingsItem("edit_ralnerex");

			String passwordText = ((TextInputField) ralnerexForm
					.findChildByName("password")).getText();
			String passwordText2 = ((TextInputField) ralnerexForm
					.findChildByName("password2")).getText();
			String email = ((TextInputField) ralnerexForm
					.findChildByName("email")).getText();
			boolean newsletter = ((CheckBox) ralnerexForm
					.findChildByName("newsletter")).isChecked();

			String errors = null;
			if (email != null && !FocusManager.isValidEmail(email)) {
				((TextInputField) ralnerexForm.findChildByName("email"))
						.setPosition(1);
				errors = resources.getText("%TXT_INVALID_EMAIL%");
			} else {
				((TextInputField) ralnerexForm.findChildByName("email"))
						.setPosition(2);
			}

			if (passwordText != null && passwordText2 != null
					&& passwordText.equals(passwordText2)) {
				((TextInputField) ralnerexForm.findChildByName("password"))
						.setPosition(2);
				((TextInputField) ralnerexForm.findChildByName("password2"))
						.setPosition(2);
			} else {
				((TextInputField) ralnerexForm.findChildByName("password"))
						.setPosition(1);
				((TextInputField) ralnerexForm.findChildByName("password2"))
						.setPosition(1);
				String str = resources.getText("%TXT_INVALID_PASSWORDS%");
				errors = (errors == null ? str : errors + "\n" + str);
			}

			boolean exit;
			if (errors != null) {
				alertManager.show(new MessageAlert("invalidentry",
						resources.getText("%TXT_T_NOTSAVEACCOUNT%"), errors,
						"warning", 0, this, null));
				exit = false;
			} else {
				User user = session.getCurrentUser();

				// Each setter's boolean result counts as a changed flag, and the server is updated
				// only when at least one flag is set.
				boolean em = user.setEmail(email);
				boolean news = user.setNewsletter(newsletter);
				boolean pass = user.setPassword(passwordText);

				if (em || news || pass) {
					session.getChatScreen().sendUpdateProfile(user, em, pass, news);
				}
				exit = true;
			}

			// After an error the same form is shown again, so the fields keep what the user typed.
			if (exit) {
				navigator.setSettingsTab("settings_accounts",
						"settings_accounts_main");
			} else {
				navigator.setSettingsTab("settings_accounts", "edit_ralnerex");
			}
		} else if (code == 71) {
			// Code 71 ignores the result because savePresenceAccount always returns true; code 74
			// leaves the form open when saveNetworkAccount fails.
			savePresenceAccount();
			navigator.setSettingsTab("settings_accounts",
					"settings_accounts_main");
		} else if (code == 74) {
			if (saveNetworkAccount()) {
				navigator.setSettingsTab("settings_accounts",
						"settings_accounts_main");
			}
		} else if (code == 82) {
			navigator.setSettingsTab("settings_accounts",
					"settings_accounts_main");
		} else if (code == 88) {
			((EmoticonPicker) navigator.findContactsItem("emoselect"))
					.setDownloading(true);
			// Code 88 puts the picker into download mode and shows a timed notice. The download
			// URL is built from the picker's set name, and the storage calls back with codes 31 or
			// 32.
			navigator.selectItemInTab("contactstree", "emoselect", true);

			alertManager.show(new TimedAd("emo_dl_started",
					resources.getText("%TXT_DOWNLOADING_EMO%"), "info", this,
					null, alertManager));

			String packUrl = ImageLoader.emoticonUrl(((EmoticonPicker) navigator
					.findContactsItem("emoselect")).getEmoticonSet());

			session.getEmoticonDownloader().startDownload(this, packUrl);
		} else if (code == 89) {
			// Code 89 only returns to the emoticon view.
			navigator.selectItemInTab("contactstree", "emoselect", true);
		} else if (code == 81) {
			// Code 81 from panel index 2 opens quicktexts in edit mode with no tab to return to.
			// From anywhere else it remembers the current tab for code 24.
			if (navigator.getCurrentIndex() == 2) {
				previousTarget = null;
				setQuicktextEditMode(true);
			} else {
				previousTarget = navigator.getTabBar().getSelectedScreen();
			}

			navigator.selectItemInTab("contactstree", "quicktexts", true);
		} else if (code == 95) {
			((ChatImageLine) navigator.getFocusedItem()).share();

			// Code 95 shares the focused image line and refreshes the soft keys.
			navigator.updateSoftKeys();
		} else if (code == 96) {
			showSendSms(e);
			UsageCounter.getInstance().increment("smsoffline");
		} else if (code == 98) {
			// Code 98 leaves the SMS form without sending.
			navigator.selectItemInTab("contactstree", "contactstree_main", true);
		} else if (code == 97) {
			// Code 97 sends an SMS only when both the number and the text are non-blank after
			// trimming. The invite instructions item marks the invite form, and then extId 46 is
			// passed along so codes 99 and 100 pick the invite texts.
			BaseItem smsForm = navigator.findContactsItem("send_sms");

			TextInputField receiver = (TextInputField) smsForm
					.findChildByName("phonenumber");
			TextInputField textMessage = (TextInputField) smsForm
					.findChildByName("textmessage");

			String to = receiver.getText();
			String text = textMessage.getText();

			if (to != null && !to.trim().equals("") && text != null
					&& !text.trim().equals("")) {
				Integer extId = null;
				if (smsForm.findChildByName("invite_friend_instructions") != null) {
					extId = new Integer(46);
				}

				SmsSender.send(to.trim(), text.trim(), navigator,
						session.getEventHandler(), extId);
				navigator.selectItemInTab("contactstree", "contactstree_main",
						true);
			} else {
				MessageAlert error = new MessageAlert("smsfailed",
						resources.getText("%TXT_ALERT%"),
						resources.getText("%TXT_SEND_SMS_EMPTY_FIELDS%"),
						"warning", 0, this, null);
				alertManager.show(error);
			}
		} else if (code == 99) {
			// Codes 99 and 100 report the SMS result; data equal to Integer 46 selects the invite
			// wording.
			Object invite = e.getData();
			String noticeLabel;
			if (invite != null && invite instanceof Integer
					&& ((Integer) invite).intValue() == 46)
				noticeLabel = resources.getText("%TXT_SMSSUCCESS%");
			else
				noticeLabel = resources.getText("%TXT_SEND_SMS_SUCCESS%");
			alertManager.show(new TimedAd("smsok", noticeLabel, "info", this,
					null, alertManager));
		} else if (code == 100) {
			Object invite = e.getData();
			String noticeLabel;
			if (invite != null && invite instanceof Integer
					&& ((Integer) invite).intValue() == 46)
				noticeLabel = resources.getText("%TXT_SMSFAILED%");
			else
				noticeLabel = resources.getText("%TXT_SEND_SMS_FAIL%");
			MessageAlert error = new MessageAlert("smsfailed",
					resources.getText("%TXT_ALERT%"), noticeLabel, "warning", 0,
					this, null);
			alertManager.show(error);
		} else if (code == 23) {
			// Code 23 sends what was typed in a direct-input tab: the field is emptied and sending
			// disabled before openChat gets the text.
			boolean direct = session.getSettings().isDirectTextInput();
			DetailScreen screen = navigator.getTabBar().getSelectedScreen();
			ChatSession chat = null;
			String text = null;
			if (direct && screen instanceof DirectInputForm) {
				DirectInputForm form = (DirectInputForm) screen;
				text = form.getInputField().getText();
				chat = (ChatSession) screen.getUserData();

				form.getInputField().setText("");
				form.setTyping(false);
			}

			if (chat != null) {
				openChat(text, chat.getId() == null ? chat
						.getAddress() : chat.getId(),
						chat.getAccount(),
						chat.getContact());
			}
		} else if (code == 108) {
			// Codes 108, 110 and 111 close settings, open panel 25 or return to the contacts view.
			navigator.showHome();
		} else if (code == 110) {
			navigator.switchPanel(25, true);
		} else if (code == 111) {
			navigator.selectItemInTab("contactstree", "contactstree_main", true);
		} else if (code == 119) {
			// Code 119 shows envelope details. The current tab becomes the return screen only when
			// it is a direct-input form, and code 120 reads it back.
			if (e.getArgument() != null && e.getArgument() instanceof Envelope) {
				DetailScreen back = navigator.getTabBar().getSelectedScreen() instanceof DirectInputForm ? navigator
						.getTabBar().getSelectedScreen()
						: null;
				session.getNotifier().showDetails((Envelope) e.getArgument(),
						back);
			}
		} else if (code == 120) {
			// Code 120 clears the notifier's return screen before using it. With none it shows the
			// lifestream main view; otherwise it reselects that tab and closes popups.
			DetailScreen back = session.getNotifier().getReturnScreen();
			session.getNotifier().setReturnScreen(null);
			if (back == null) {
				navigator.selectItemInTab("lifestream", "lifestream_main", true);
			} else {
				navigator.getTabBar().selectScreen(back);
				alertManager.dismiss(true);
			}
		} else if (code == 121) {
			// Code 121 aims the chat screen at the envelope and opens panel 1 for the comment,
			// which code 6 posts.
			if (e.getData() instanceof Envelope) {
				Envelope env = (Envelope) e.getData();
				if (env != null) {
					navigator.getChatScreen().setEnvelope(env);
					navigator.switchPanel(1, true);
				}
			}
		} else if (code == 122 || code == 123) {
			// Codes 122 and 123 send a like or an unlike, but only for an envelope that has an
			// account.
			boolean like = code == 122;
			Envelope env;
			if (e.getData() instanceof Envelope
					&& (env = (Envelope) e.getData()) != null
					&& env.getSession() != null) {
				session.getChatScreen().sendLike(env.getSession(), env.getId(),
						like);
			}
		} else if (code == 125) {
			// Code 125 routes to the page named by the argument string. FormManager.finish() runs
			// in every case, even with no matching name.
			if (e.getArgument() != null && e.getArgument() instanceof String) {
				if (((String) e.getArgument()).equals("addaccount_ea")) {
					navigator.setSettingsTab("settings_accounts",
							"addaccount_ea");
				} else if (((String) e.getArgument()).equals("addaccount_nli")) {
					navigator.switchPanel(18, true);
				} else if (((String) e.getArgument()).equals("fbConnectRequired")) {
					navigator.setSettingsTab("settings_accounts",
							"settings_accounts_main");
				}
			}
			FormManager.getInstance().finish();
		}
	}

	/**
	 * Applies the edit_network form to the Account stored as the provider drop-down's data. The
	 * first matching case wins: the network changed, the username changed (compared ignoring
	 * case), a new password was typed, or only the auto sign-in flag changed. Returns false only
	 * when validation fails, so callers keep the form open.
	 */
	private boolean saveNetworkAccount() {
		BaseItem panel = navigator.findSettingsItem("edit_network");
		DropDown drop = (DropDown) panel.findChildByName("provider");
		String user = ((TextInputField) panel.findChildByName("username"))
				.getText();
		String password = ((TextInputField) panel.findChildByName("password"))
				.getText();
		boolean autoSignIn = ((CheckBox) panel.findChildByName("autosignin"))
				.isChecked();

		Account account = (Account) drop.getUserData();
		MessagingNetwork network = MessagingNetwork.getEnabled(drop.getOptionList().getSelected());

		if (network != account.getProvider()) {
			Account update = new Account(network, user);
			update.setPassword(password);

			int result;
			// validateAccount result 1 marks the username and picks the INVALID_EMAIL text; any
			// other non-zero result picks M_NOTALLDETAILS. The key is built as %TXT_name%.
			if ((result = MessengerController.validateAccount(update)) != 0) {
				String error;
				if (result == 1) {
					error = "INVALID_EMAIL";
					((TextInputField) panel.findChildByName("username"))
							.setPosition(1);
				} else {
					error = "M_NOTALLDETAILS";
				}

				alertManager.show(new MessageAlert("details",
						resources.getText("%TXT_INVALIDENTRY%"),
						resources.getText("%TXT_" + error + "%"), "warning", 0,
						this, null));
				return false;
			}

			((TextInputField) panel.findChildByName("username"))
					.setPosition(0);

			// A network change removes the old account and adds the new one. The new account
			// becomes the drop-down data, so a second save compares against it.
			session.getChatScreen().sendRemoveLogin(account);
			session.getChatScreen().sendAddLogin(update,
					session.getCurrentUser());

			drop.setUserData(update);
		} else if (!user.toLowerCase().equals(account.getUser().toLowerCase())) {
			if (!account.getProvider().isAllowedFor(user)) {
				((TextInputField) panel.findChildByName("username"))
						.setPosition(1);

				alertManager.show(new MessageAlert("invalidentry",
						resources.getText("%TXT_INVALIDENTRY%"),
						resources.getText("%TXT_INVALID_EMAIL%"), "warning", 0,
						this, null));
				return false;
			}

			((TextInputField) panel.findChildByName("username"))
					.setPosition(2);

			account.setAutoConnect(autoSignIn);

			String newUser = user;
			// The eight-asterisk text is the placeholder showAccountEditor writes, so it counts as
			// no new password; an empty password is then sent.
			if (!password.equals("") && !password.equals("********")) {
				account.setPassword(password);
			} else {
				account.setPassword("");
			}
			// updateAccount is called with the new name while the account still holds the old one;
			// setUser runs only afterwards.
			session.getChatScreen().sendUpdateLogin(account,
					session.getCurrentUser(), newUser);

			account.setUser(newUser);
		} else if (!password.equals("") && !password.equals("********")) {
			account.setAutoConnect(autoSignIn);
			account.setPassword(password);

			session.getChatScreen().sendUpdateLogin(account,
					session.getCurrentUser(), null);
		} else if (autoSignIn != account.isAutoConnect()) {
			account.setAutoConnect(autoSignIn);
			account.setPassword("");

			session.getChatScreen().sendUpdateLogin(account,
					session.getCurrentUser(), null);
		}

		return true;
	}

	/**
	 * Applies the edit_presence form to the Account held as the username item's data. For a status
	 * other than 3 and 0 only the auto sign-in flag can change. For status 3 or 0 a typed
	 * password, not the placeholder, is sent with the flag, and a changed flag alone is sent with
	 * an empty password. It always returns true.
	 */
	private boolean savePresenceAccount() {
		BaseItem panel = navigator.findSettingsItem("edit_presence");
		boolean autoSignIn = ((CheckBox) panel.findChildByName("autosignin"))
				.isChecked();

		Account account = (Account) ((TextItem) panel
				.findChildByName("username")).getUserData();

		if (account.getStatus() != 3 && account.getStatus() != 0) {
			if (autoSignIn != account.isAutoConnect()) {
				account.setAutoConnect(autoSignIn);

				session.getChatScreen().sendUpdateLogin(account,
						session.getCurrentUser(), null);
			}
		} else {
			String password = ((TextInputField) panel
					.findChildByName("password")).getText();

			if (!password.equals("") && !password.equals("********")) {
				account.setAutoConnect(autoSignIn);
				account.setPassword(password);

				session.getChatScreen().sendUpdateLogin(account,
						session.getCurrentUser(), null);
			} else if (autoSignIn != account.isAutoConnect()) {
				account.setAutoConnect(autoSignIn);
				account.setPassword("");

				session.getChatScreen().sendUpdateLogin(account,
						session.getCurrentUser(), null);
			}
		}

		return true;
	}

	/**
	 * Sends signIn for the account with the current user's presence, then sets status 1, clears
	 * the failed flag and refreshes the soft keys.
	 */
	private void signInAccount(Account account) {
		session.getChatScreen().sendLoginNetwork(account,
				session.getCurrentUser().getPresence());
		account.setStatus(1);
		account.setValid(true);
		navigator.updateSoftKeys();
	}

	/**
	 * Switches every AccountNameEditor in the quicktexts view between editable and fixed; other
	 * children are skipped.
	 */
	private void setQuicktextEditMode(boolean editable) {
		BaseItem quicktextPanel = navigator.findContactsItem("quicktexts");

		Vector children = quicktextPanel.getChildren();

		for (int count = 0; count < children.size(); count++) {
			if (children.elementAt(count) instanceof AccountNameEditor) {
				((AccountNameEditor) children.elementAt(count)).setEditable(editable);
			}
		}
	}

	/**
	 * Prepares the send_sms view and selects it. Code 46 builds the invite form: the instructions
	 * item is inserted once at index 1 and the message is fixed text that cannot be edited. Any
	 * other code removes the instructions and makes the message editable.
	 */
	private void showSendSms(UiEvent e) {
		TitledScreen sms = (TitledScreen) navigator.findContactsItem("send_sms");

		TextItem info = sms.getTitleItem();

		TextInputField to = (TextInputField) sms.findChildByName("phonenumber");
		to.setText("");
		TextInputField message = (TextInputField) sms
				.findChildByName("textmessage");
		TextItem warning = (TextItem) sms.findChildByName("sms_warning");
		// The warning colour is set each time the form opens.
		warning.setTextColor(0x666666);

		Widget instruction = sms.findChildByName("invite_friend_instructions");

		// invite a friend
		if (e.getCode() == 46) {
			if (instruction == null) {
				TextItem instructionItem = new TextItem(
						"invite_friend_instructions",
						resources.getText("%TXT_SMSINSTRUCTION%"),
						session.getEventHandler());
				instructionItem.setFocusable(true);
				sms.insertChild(instructionItem, 1);
			}
			to.setTitle(resources.getText("%TXT_SMSNONUMBER%"));
			info.setText(resources.getText("%TXT_SMSAFRIEND%"));

			message.setTitle(resources.getText("%TXT_SMS_CONTENT%"));
			// A double quote is appended to the localized invite text.
			message.setText(resources.getText("%TXT_SMSTEXT%") + "\"");
			message.setEditable(false);
		} else {
			if (instruction != null) {
				sms.removeChild(instruction);
			}

			to.setTitle(resources.getText("%TXT_PHONE_NUMBER%"));
			info.setText(resources.getText("%TXT_SEND_TEXT_MESSAGE%"));

			message.setTitle(resources.getText("%TXT_MESSAGE%"));
			message.setText(resources.getText("%TXT_SEND_SMS_TXTMESSAGE%"));
			message.setEditable(true);
		}

		navigator.selectItemInTab("contactstree", "send_sms", true);
	}

	/**
	 * Picks one of four editors for an account: edit_ralnerex when the event data is a User,
	 * nw_not_sup for an unsupported network, edit_presence, or edit_network. The account comes
	 * from the event data and falls back to the accounts panel's selection; with neither nothing
	 * opens.
	 */
	private void showAccountEditor(UiEvent e) {
		if (e.getData() != null && e.getData() instanceof User) {
			User user = (User) e.getData();

			BaseItem account = navigator.findSettingsItem("edit_ralnerex");

			((TextItem) account.findChildByName("username"))
					.setText("`istatus_normal_ralnerex` " + user.getUser());
			((TextItem) account.findChildByName("username")).setPosition(1);

			navigator.setSettingsTab("settings_accounts", "edit_ralnerex");
			return;
		}

		Account a = null;
		// A current user that is a FACEBOOK user always gets edit_network for its accounts.
		boolean fb = session.getCurrentUser() != null ? session
				.getCurrentUser().isFacebookUser() : false;

		if (e.getData() != null && e.getData() instanceof Account) {
			a = (Account) e.getData();
		}
		if (a == null) {
			a = navigator.getAccountsPanel().getFocusedSession();
		}

		if (a == null) {
			return;
		}

		if (a.getProvider() == MessagingNetwork.unknownNetwork) {
			BaseItem account = navigator.findSettingsItem("nw_not_sup");
			((TextItem) account.findChildByName("username")).setText(a.getUser());
			((TextItem) account.findChildByName("username"))
					.setIcon(new AnimatedIcon(a.getProvider().getCode()
							+ "_grey", 1));
			ScrollText scroll = (ScrollText) account.findChildByName("scroll");
			// put the service name in place of {0} or (0)
			String tmp = resources.getText("%TXT_NW_NOT_SUP%");
			// Only the first {0}, or else (0), is replaced, and exactly three characters are cut.
			// "Service {0} missing" with service name S becomes "Service S missing".
			int startOffset = tmp.indexOf("{0}");
			if (startOffset == -1) {
				startOffset = tmp.indexOf("(0)");
			}
			if (startOffset != -1) {
				tmp = tmp.substring(0, startOffset) + a.getNickname()
						+ tmp.substring(startOffset + 3);
			}
			scroll.setText("\n\n`cfa5800`" + tmp + "\n\n`c282828`"
					+ resources.getText("%TXT_NW_SUP%") + " "
					+ MessagingNetwork.getEnabledLabels());
			navigator.setSettingsTab("settings_accounts", "nw_not_sup");
			return;
		}

		// && binds tighter than ||, so presence editing is chosen for non-FACEBOOK users when the
		// status is neither 3 nor 0, or the account is valid, or the network is FACEBOOK.
		if (!fb
				&& (a.getStatus() != 3 && a.getStatus() != 0 || a.isValid() || a
						.getProvider().equals(MessagingNetwork.facebookConnectNetwork))) {
			BaseItem account = navigator.findSettingsItem("edit_presence");

			((TextItem) account.findChildByName("username")).setText(MessagingNetwork
					.formatContact(a));
			((TextItem) account.findChildByName("username")).setPosition(1);

			((TextInputField) account.findChildByName("password"))
					.setText("********");

			((CheckBox) account.findChildByName("autosignin")).setChecked(a
					.isAutoConnect());
			((TextItem) account.findChildByName("signbutton_pres")).setUserData(a);
			((TextItem) account.findChildByName("deletebutton_pres")).setUserData(a);

			TextInputField item = (TextInputField) account
					.findChildByName("password");
			// For a status other than 3 and 0 the password is hidden and the button reads
			// sign-out. Otherwise it reads sign-in, and the password shows except on FACEBOOK. The
			// signbutton handler reads this label back.
			if (a.getStatus() != 3 && a.getStatus() != 0) {
				item.setVisible(false);

				((TextItem) account.findChildByName("signbutton_pres"))
						.setText(resources.getText("%TXT_SIGNOUT%"));
			} else {
				if (a.getProvider().equals(MessagingNetwork.facebookConnectNetwork)) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}

				((TextItem) account.findChildByName("signbutton_pres"))
						.setText(resources.getText("%TXT_SIGNIN%"));
			}

			((TextItem) account.findChildByName("username")).setUserData(a);
			navigator.setSettingsTab("settings_accounts", "edit_presence");
			navigator.regenerateSettings();
			return;
		}

		// The network editor refills the provider drop-down with every network, as icon markup
		// plus localized name, and selects the account's own network. onProviderSelected later
		// searches these option texts for a network name.
		BaseItem account = navigator.findSettingsItem("edit_network");

		DropDown provider = (DropDown) account.findChildByName("provider");
		provider.setUserData(a);
		provider.getOptionList().clear();

		((TextItem) account.findChildByName("signbutton_net")).setUserData(a);
		((TextItem) account.findChildByName("signbutton_net"))
				.setText(resources.getText("%TXT_SIGNIN%"));

		Enumeration networks = MessagingNetwork.elements();
		while (networks.hasMoreElements()) {
			MessagingNetwork network = (MessagingNetwork) networks.nextElement();
			String label = "`i" + network.getCode() + "` "
					+ resources.getText("%TXT_"
							+ network.getCode().toUpperCase() + "%");

			provider.getOptionList().addItem(label);

			if (network == a.getProvider()) {
				provider.selectByText(label);
			}
		}

		// Same title lookup as onProviderSelected: a key returned unchanged falls back to the
		// default title.
		String titleKey = "%TXT_IDNAME_"
				+ a.getProvider().toString().toUpperCase() + "%";
		String title;
		if ((title = resources.getText(titleKey)).equals(titleKey)) {
			title = resources.getText("%TXT_IDNAME_DEFAULT%");
		}
		((TextInputField) account.findChildByName("username")).setTitle(title);
		((TextInputField) account.findChildByName("username")).setText(a
				.getUser());
		((TextInputField) account.findChildByName("username"))
				.setPosition(0);

		((TextInputField) account.findChildByName("password"))
				.setText("********");

		((CheckBox) account.findChildByName("autosignin")).setChecked(a
				.isAutoConnect());
		navigator.setSettingsTab("settings_accounts", "edit_network");
	}

	/**
	 * A ChatEntry argument starts the conversation camera on panel 20 and stores the contact as
	 * its data, which sendCapturedPhoto reads back. Without one the avatar camera on panel 15
	 * starts.
	 */
	private void startPhotoCapture(UiEvent e) {
		if ((e.getArgument() != null) && (e.getArgument() instanceof ChatEntry)) {
			ChatEntry s = (ChatEntry) e.getArgument();
			navigator.switchPanel(20, true);
			((VideoCapturePanel) navigator.getPanel(20).getRoot()).start();
			((VideoCapturePanel) navigator.getPanel(20).getRoot())
					.setUserData(s);
		} else {
			navigator.switchPanel(15, true);
			((VideoCapturePanel) navigator.getPanel(15).getRoot()).start();
		}
	}

	/**
	 * Reflects a contact's presence change in the UI. An open profile showing that contact is
	 * refreshed. A conversation tab for it gets a notice when either the given status or the
	 * contact's presence is OFFLINE, and its title follows the display name.
	 */
	protected final void onBuddyStatusChanged(ChatEntry s,
			PresenceStatus status, Account a) {
		if (navigator.isContactsTab("profile")
				&& s.equals(navigator.findContactsItem("profile").getUserData())) {
			updateProfile(s, null);
		}

		DetailScreen screen;
		if ((screen = navigator.findConversation(a, s.getId())) != null) {
			if ((status == PresenceStatus.OFFLINE)
					|| (s.getPresence() == PresenceStatus.OFFLINE)) {

				String contact = s.getDisplayName();
				// Names longer than 10 characters are cut: "abcdefghijkl" becomes "abcdefghij...".
				if (contact.length() > 10) {
					contact = contact.substring(0, 10) + "...";
				}

				// The contact's current presence picks the text: OFFLINE gives the signed-off
				// notice, and anything else the signed-in notice.
				if (s.getPresence() == PresenceStatus.OFFLINE) {
					navigator.addMessage(screen, contact + " "
							+ resources.getText("%TXT_SIGNED_OFF%"), null);
				} else {
					navigator.addMessage(screen, contact + " "
							+ resources.getText("%TXT_SIGNED_IN%"), null);
				}
			}

			if (screen.getUserData() instanceof ChatSession) {
				((ChatSession) screen.getUserData()).setTitle(s.getDisplayName());
			}
		}
	}

	/**
	 * Fills the profile view from a contact and stores the contact as the view's data.
	 * onBuddyStatusChanged compares against that data.
	 */
	private void updateProfile(ChatEntry s, UiEvent e) {
		BaseItem active = navigator.findContactsItem("profile");

		TextItem nickname = (TextItem) active.findChildByName("displayname");
		TextItem passport = (TextItem) active.findChildByName("passport");
		TextItem shortStateMsg = (TextItem) active
				.findChildByName("profilestatus");
		TextItem pmTitle = (TextItem) active.findChildByName("pmsg_title");
		TextItem pmMsg = (TextItem) active.findChildByName("pmsg");
		AvatarItem avatar = (AvatarItem) active.findChildByName("picture");

		active.setUserData(s);

		avatar.setContact(s);
		String avatarKey;
		// A known avatar key is shown directly. Without one an avatar is requested, but not when
		// the event is null or carries code 26.
		if ((avatarKey = s.getAvatarKey()) != null) {
			avatar.setImageKey(avatarKey);
		} else if (e != null && e.getCode() != 26) {
			session.getChatScreen().requestPicture(s);
		}

		avatar.attachLabel();
		avatar.setCtcEnabled(false);
		avatar.setCentered(true);
		avatar.setPaddingLeft(2);

		shortStateMsg.setText(s.getStatusText());
		nickname.setRichText(s.getDisplayName(), s.getAccount().getProvider());
		nickname.setTextColor(0x999999);

		passport.setText(s.getId());
		passport.setTextColor(0x999999);

		String status = s.getPersonalMessage();
		// The personal message shows only when it is non-empty and the contact is neither PENDING
		// nor BLOCKED; otherwise both items hide and the text is emptied.
		if (s.getPresence() != PresenceStatus.PENDING
				&& s.getPresence() != PresenceStatus.BLOCKED && status != null
				&& status.length() > 0) {
			pmTitle.setVisible(true);
			pmMsg.setVisible(true);
			pmMsg.setRichText(status, s.getAccount().getProvider());
			pmMsg.setTextColor(0x999999);
		} else {
			pmTitle.setVisible(false);
			pmMsg.setVisible(false);
			pmMsg.setText("");
		}
	}

	/**
	 * Sends invitations for the checked boxes of the invite list. Without a conference in the
	 * remembered tab, the first checked contact fixes the account and, through its network, the
	 * conference id, and some networks open a new tab. Otherwise the remembered conference
	 * supplies the id and account.
	 */
	private void inviteSelectedBuddies() {
		BaseItem form = navigator.findContactsItem("invite_buddy");
		DetailScreen previous = null;
		String id;
		Account acc;
		boolean multiInvite;

		if (!(previousTarget.getUserData() instanceof ChatSession)
				|| ((ChatSession) previousTarget.getUserData()).getId() == null) {
			ChatEntry conversationCont = null;

			Enumeration e = form.getChildren().elements();
			while (e.hasMoreElements()) {
				Widget baseItem = (Widget) e.nextElement();
				if (baseItem instanceof CheckBox
						&& ((CheckBox) baseItem).isChecked()) {
					conversationCont = (ChatEntry) ((CheckBox) baseItem)
							.getUserData();
					break;
				}
			}

			acc = conversationCont.getAccount();
			MessagingNetwork network = acc.getProvider();
			multiInvite = network.supportsMultiInvite();
			id = network.conferenceIdFor(conversationCont);

			if (network.createsConferenceTab()) {
				previous = navigator.createConversation(id, acc,
						conversationCont.getDisplayName());
				navigator.getTabBar().selectScreen(previous);
			}
		} else {
			previous = previousTarget;
			ChatSession conversation = (ChatSession) previous.getUserData();
			id = conversation.getId();
			acc = conversation.getAccount();
			multiInvite = acc.getProvider().supportsMultiInvite();
		}

		// Multi-invite networks collect ids followed by commas; others send one invite per contact
		// inside the loop.
		String jids = "";

		Enumeration e = form.getChildren().elements();
		while (e.hasMoreElements()) {
			Widget baseItem = (Widget) e.nextElement();

			if (baseItem instanceof CheckBox && ((CheckBox) baseItem).isChecked()) {
				ChatEntry innerContact = (ChatEntry) ((CheckBox) baseItem)
						.getUserData();

				// A notice per invited contact is written only when there is a target tab.
				if (previous != null) {
					navigator.addMessage(previous, "`c808080`"
							+ resources.getText("%TXT_INVITINGCHAT%") + " "
							+ innerContact.getDisplayName() + "...", null);
				}

				if (multiInvite) {
					jids = jids + innerContact.getId() + ",";
					continue;
				}

				session.getChatScreen().inviteContact(acc, id, innerContact.getId(),
						resources.getText("%TXT_JOIN_CONFERENCE%"));
			}
		}

		// networks with multi-invite get one comma separated invitation
		if (multiInvite && jids.length() > 0) {
			// The trailing comma is cut, so "a,b," becomes "a,b".
			String list = jids.substring(0, jids.length() - 1);
			session.getChatScreen().inviteContact(acc, id, list,
					resources.getText("%TXT_JOIN_CONFERENCE%"));
		}
	}

	/**
	 * Builds the invite list for the account of the current chat or of the contact selected in the
	 * tree. Contacts must be on that same Account object and not OFFLINE. In a conference, current
	 * participants are left out. The tab is remembered for codes 36 and 37.
	 */
	private void showInviteBuddies() {
		previousTarget = navigator.getTabBar().getSelectedScreen();
		Account acc = null;
		ChatSession conversation = null;
		ChatEntry s = null;
		if (navigator.getTabBar().getSelectedScreen().getUserData() instanceof ChatSession) {
			// entry point from a conversation
			conversation = (ChatSession) navigator.getTabBar()
					.getSelectedScreen().getUserData();
			acc = conversation.getAccount();
		} else if (navigator.isContactsTab("contactstree_main")
				&& navigator.getContactsList().getSelectedItem() instanceof ChatEntry) {
			// entry point from the buddy list
			s = (ChatEntry) navigator.getContactsList().getSelectedItem();
			acc = s.getAccount();
		}

		BaseItem inviteList = navigator.findContactsItem("invite_buddy");
		inviteList.removeAllChildren();

		// Matching contacts go into a new MessageList built with a ContactComparator, and boxes
		// are created in that list's order.
		MessageList contacts = new MessageList(new ContactComparator());

		Enumeration e = session.getMessageList().getAllItems().elements();
		while (e.hasMoreElements()) {
			ChatEntry cc = (ChatEntry) e.nextElement();
			if (cc.getAccount() == acc
					&& cc.getPresence() != PresenceStatus.OFFLINE
					&& (conversation == null || conversation.getId() == null || !conversation
							.getParticipants().contains(cc.getId()))) {
				contacts.addSorted(cc);
			}
		}

		e = contacts.elements();
		while (e.hasMoreElements()) {
			ChatEntry cc = (ChatEntry) e.nextElement();
			boolean selected = false;

			// In a one-to-one chat its buddy starts checked, as does the contact selected in the
			// tree.
			if (conversation != null && conversation.getId() == null
					&& conversation.getAddress().equals(cc.getId())) {
				selected = true;
			}

			CheckBox box = new CheckBox("", cc.getDisplayName(), this);

			box.setUserData(cc);
			// Boxes are appended straight to the children list with their parent set by hand,
			// while the empty notice below goes through add().
			box.setParent(inviteList);
			inviteList.getChildren().addElement(box);

			if (s == cc || selected) {
				box.setChecked(true);
			}
		}

		// Add a warning message if the list is empty
		if (inviteList.getChildren().size() == 0) {
			TextItem empty = new TextItem("",
					resources.getText("%TXT_NOBUDDIES%"), null);
			empty.setAlignment(1);
			empty.setPaddingLeft(8);
			inviteList.addChild(empty);
		}

		inviteList.layoutChildren();
		navigator.selectItemInTab("contactstree", "invite_buddy", true);
	}

	/**
	 * Fills the add-buddy form. The buddy id of a session argument is prefilled, and its account
	 * is preselected when offered.
	 */
	private void showAddBuddy(UiEvent e) {
		alertManager.dismiss(false);

		Account selectedAccount = null;
		String buddyId = null;

		if (e.getArgument() instanceof ChatSession) {
			selectedAccount = ((ChatSession) e.getArgument()).getAccount();
			buddyId = ((ChatSession) e.getArgument()).getAddress();
		}

		DropDown buddySession = (DropDown) navigator.findContactsItem(
				"add_buddy").findChildByName("buddysession");
		TextInputField nickname = (TextInputField) navigator.findContactsItem(
				"add_buddy").findChildByName("username");

		buddySession.getOptionList().clear();

		// only signed in accounts that can add buddies are offered
		int total = 0;
		int idx = 0;
		Enumeration accounts = sessions.elements();
		while (accounts.hasMoreElements()) {
			Account acc;
			if ((acc = (Account) accounts.nextElement()).getStatus() == 2
					&& acc.getProvider().isNotFbConnectOrHyvesAlt()) {
				buddySession.getOptionList().addValueItem(acc.getDisplayName(), acc);
				if (selectedAccount == acc) {
					// idx counts only offered accounts. With accounts A offered, B skipped and C
					// offered and selected, idx is 1.
					idx = total;
				}
				total++;
			}
		}

		buddySession.selectIndex(idx);
		buddySession.notifySelectionChanged();

		if (buddyId != null) {
			nickname.setText(buddyId);
		}

		navigator.selectItemInTab("contactstree", "add_buddy", true);
	}

	/**
	 * Stores the general and status settings from the two settings panels and applies them.
	 * Colour, vibration, recent chats and tips act only when their value changed. The settings are
	 * saved, and lifestream settings too when enabled, before settings close.
	 */
	private void saveGeneralSettings() {
		BaseItem panel = navigator.findSettingsItem("settings_general_main");
		ContactsList instance = navigator.getContactsList();

		boolean hideOffline = ((CheckBox) panel.findChildByName("hideoffline"))
				.isChecked();
		int sortBy = ((DropDown) panel.findChildByName("sortby")).getOptionList()
				.getSelected();
		int showBy = ((DropDown) panel.findChildByName("showby")).getOptionList()
				.getSelected();

		settingsStore.setSorting(sortBy, showBy, hideOffline);

		int colorScheme;
		if ((colorScheme = ((DropDown) panel.findChildByName("customColor"))
				.getOptionList().getSelected()) != settingsStore
				.getColorScheme()) {
			settingsStore.setColorScheme(colorScheme);
			resources.applyColorScheme(colorScheme);
		}

		// The contacts list gets the new sort and is set as panel 0's child again.
		if (instance != null) {
			instance.applySort(sortBy, showBy, hideOffline, true);
			navigator.getPanel(0).setFocusItem(instance);
		}

		boolean directInput = ((CheckBox) panel
				.findChildByName("directTextInput")).isChecked();
		// leaving direct input mode closes conversations without any lines
		if (settingsStore.isDirectTextInput() && !directInput) {
			// Sessions to close are collected first and removed afterwards, because removing from
			// a Vector while enumerating it skips elements.
			Vector emptyChats = new Vector(navigator.getConversations().size());

			Enumeration e = navigator.getConversations().elements();
			while (e.hasMoreElements()) {
				ChatSession s = (ChatSession) e.nextElement();
				DetailScreen conv = s.getView();

				if (conv instanceof DirectInputForm
						&& ((DirectInputForm) conv).getChildren().isEmpty()) {
					emptyChats.addElement(s);
				}
			}

			for (int i = 0; i < emptyChats.size(); i++) {
				ChatSession s = (ChatSession) emptyChats.elementAt(i);
				navigator.getConversations().removeElement(s);
				navigator.getTabBar().removeScreen(s.getView());
			}
		}
		settingsStore.setDirectTextInput(directInput);

		settingsStore.setVolume(((LevelSelector) panel.findChildByName("sound"))
				.getValue());
		// Integer math with the multiplication first maps the stored level to a percentage: level
		// 7 gives 700 / 10 = 70.
		SoundPlayer.getInstance().setVolume(100 * settingsStore.getVolume() / 10);

		boolean vibration;
		// Devices without vibration always store false, whatever the checkbox says.
		if (!SoundPlayer.getInstance().isVibrateSupported()) {
			vibration = false;
		} else {
			vibration = ((CheckBox) panel.findChildByName("vibra")).isChecked();
		}
		if (settingsStore.isVibrationEnabled() != vibration) {
			settingsStore.setVibration(vibration);
			SoundPlayer.getInstance().setVibration(vibration);

			UsageCounter.getInstance().increment(vibration ? "vibon" : "viboff");
		}

		// Spam filter
		boolean blockSpim = ((CheckBox) panel.findChildByName("blockSpimMsgs"))
				.isChecked();
		settingsStore.setBlockSpim(blockSpim);

		// Recent chats
		boolean showRecent = ((CheckBox) panel
				.findChildByName("showrecentchats")).isChecked();
		boolean oldFlag = settingsStore.isShowRecentChats();
		settingsStore.setShowRecentChats(showRecent);
		// Changing the recent-chats flag rebuilds the contact list, where there is one (the group
		// shown or hidden); the tabs stay.
		if (oldFlag != showRecent && instance != null) {
			navigator.refreshContacts();
		}

		boolean showTips = ((CheckBox) panel.findChildByName("showdyk"))
				.isChecked();
		if (settingsStore.isShowTips() != showTips) {
			settingsStore.setShowTips(showTips);

			UsageCounter.getInstance().increment(
					showTips ? "showdyk" : "hidedyk");
		}

		BaseItem edit = navigator.findSettingsItem("settings_ea_main");
		int statusIndex = ((DropDown) edit.findChildByName("status"))
				.getOptionList().getSelected();
		String customText = ((TextInputField) edit.findChildByName("custom"))
				.getText();
		String nickText = ((TextInputField) edit.findChildByName("nick"))
				.getText();
		User me = session.getCurrentUser();
		// The drop-down index is turned into a PresenceStatus.
		PresenceStatus ps = PresenceStatus.fromIndex(statusIndex, null);

		if (customText != null) {
			customText = customText.trim();
		}

		// && binds tighter than ||: the update runs when the presence changed, or when the message
		// differs and the custom field was modified.
		if (me.getPresence() != ps || !me.getPmText(false).equals(customText)
				&& ((TextInputField) edit.findChildByName("custom")).isModified()) {
			// offline, a new status signs in again first
			if (session.getChatScreen().isFinished()) {
				dispatcher.reconnect();
			}
			me.setPresence(ps);
			// The click-here placeholder counts as no message, so an empty text is sent to the
			// networks.
			if (customText != null
					&& !customText.equals(resources
							.getText("%TXT_CLICKHERE_PM%"))) {
				me.setPmText(customText, true);
			} else {
				customText = "";
				me.setPmText(null, true);
			}
			session.getChatScreen().sendStatus(me);

			for (int index = 0; index < sessions.size(); index++) {
				Account acc = (Account) sessions.elementAt(index);
				String msg;
				// Each account's network builds its own presence text from the status and the
				// account state, and a null result means nothing is sent to that account.
				if ((msg = acc.getProvider().presenceMessage(ps,
						acc.getStatus(), customText)) != null) {
					session.getChatScreen().sendStatusMessage(acc, ps, msg);
				}
			}
		}

		// A modified nick is sent to every account with status 2 whose network supports nicknames.
		if (((TextInputField) edit.findChildByName("nick")).isModified()) {
			for (int index = 0; index < sessions.size(); index++) {
				Account acc = (Account) sessions.elementAt(index);

				if (acc.getStatus() == 2 && acc.getProvider().isMsnOrYahoo()) {
					session.getChatScreen().sendScreen(acc, nickText);
				}
			}
		}

		// Store Settings
		settingsStore.saveSettings();
		if (settingsStore.isLifestreamEnabled()) {
			LifestreamManager.getInstance().saveSettings();
		}
		navigator.showHome();
	}

	/**
	 * Closes and drops the connection, then returns to the previous panel. It is synchronized on
	 * this listener.
	 */
	private synchronized void disconnect() {
		// Clean-up any pending connections
		if (session.getChatScreen() != null) {
			session.getChatScreen().stop(true);
		}
		session.setChatScreen(null);

		navigator.switchPanel(navigator.getPreviousIndex(), true);
	}

	/**
	 * Resets the accounts, then asks the connection to reconnect each pending entry, each a
	 * Hashtable. A current user leads to the progress panel, and otherwise focus resets and
	 * registration opens.
	 */
	private void reloadAccounts() {
		session.resetAccounts();

		// Recreate connections
		Enumeration i = session.getPendingList().elements();
		while (i.hasMoreElements()) {
			Hashtable request = (Hashtable) i.nextElement();
			session.getChatScreen().enqueueRequest(request);
		}

		if (session.getCurrentUser() != null) {
			navigator.switchPanel(12, true);
		} else {
			FocusManager.reset();
			navigator.switchPanel(9, true);
		}
	}

	/**
	 * Builds an Account from an add form: the settings form in connect mode, panel 18 otherwise.
	 * It is validated like saveNetworkAccount and sent to the connection. Returns false with an
	 * alert on invalid input and true when the account was handed over.
	 */
	private boolean addAccount(boolean fbConnect) {
		this.fbConnectMode = fbConnect;
		BaseItem addForm;
		if (fbConnect) {
			addForm = navigator.findSettingsItem("addaccount_ea");
		} else {
			addForm = navigator.getPanel(18).getRoot();
		}
		TextInputField user = (TextInputField) addForm
				.findChildByName("username");
		String username = user.getText().trim();

		TextInputField pass = (TextInputField) addForm
				.findChildByName("password");
		String password = pass.getText().trim();

		DropDown drop = (DropDown) addForm.findChildByName("provider");
		MessagingNetwork network = MessagingNetwork.getEnabled(drop.getOptionList().getSelected());

		// Creating the new account in RAM
		Account innerAccount = new Account(network, username);
		innerAccount.setPassword(password);

		// Validating username/password
		int retval;
		if ((retval = MessengerController.validateAccount(innerAccount)) != 0) {
			String s;
			if (retval == 1) {
				s = "INVALID_EMAIL";
				user.setPosition(1);
			} else {
				s = "M_NOTALLDETAILS";
			}

			alertManager.show(new MessageAlert("details",
					resources.getText("%TXT_T_NOTADDNW%"),
					resources.getText("%TXT_" + s + "%"), "warning", 0, this,
					null));
			return false;
		}

		// offline, the account is added after signing in again
		if (session.getChatScreen().isFinished()) {
			dispatcher.reconnect();
		}

		// Connect mode empties the form and sets the provider back to index 0 before the account
		// is sent, then fills the edit form and shows the accounts list.
		if (fbConnect) {
			user.setPosition(0);

			user.setText("");
			pass.setText("");
			drop.selectIndex(0);
			drop.notifySelectionChanged();

			MessengerConnection conn = session.getChatScreen();
			conn.sendAddLogin(innerAccount, session.getCurrentUser());

			navigator.fillEditRalnerexForm(0);
			navigator.setSettingsTab("settings_accounts",
					"settings_accounts_main");
		} else {
			// The normal route makes the drop-down panel 18's child and focuses it while that
			// panel is current. The account is added to the accounts panel before the connection.
			navigator.getPanel(18).setFocusItem(drop);
			if (navigator.getCurrentIndex() == 18) {
				navigator.setFocus(drop);
			}

			navigator.getAccountsPanel().onContactAdded(innerAccount);

			MessengerConnection conn = session.getChatScreen();
			conn.sendAddLogin(innerAccount, session.getCurrentUser());
		}
		return true;
	}

	/**
	 * Lets other code know which add route was last taken.
	 */
	public final boolean isFbConnectMode() {
		return this.fbConnectMode;
	}

	/**
	 * Handles a button press on the alert currently shown, by its id; unknown ids are just
	 * dismissed. Branches that need the alert's data read it before or without dismissing. Code 8
	 * is the accepting answer in most branches, while tp_ok, updatemessage, confirmlanguage and
	 * connectionlost test code 6.
	 */
	private void handleAlertResult(UiEvent e) {
		String id = alertManager.getActiveId();
		if (id.equals("ea_choice")) {
			alertManager.dismiss(false);

			// ea_choice: code 8 leads to panel 10 (code 83) and any other answer to registration
			// (code 84).
			if (e.getCode() == 8)
				handleEvent(new UiEvent(navigator, 83, null));
			else
				handleEvent(new UiEvent(navigator, 84, null));
		} else if (id.equals("imageok")) {
			alertManager.dismiss(false);
			VideoCapturePanel scrPnl = (VideoCapturePanel) navigator
					.getPanel(15).getRoot();
			// imageok: any answer but 8 restarts the avatar camera. Code 8 clears the avatar
			// picture, uploads the captured bytes and resets the camera.
			if (e.getCode() != 8) {
				navigator.switchPanel(15, true);
				scrPnl.start();
				return;
			}
			AvatarItem avatar = (AvatarItem) navigator.findSettingsItem(
					"settings_ea_main").findChildByName("picture");
			avatar.setImageKey(null);
			avatar.resetImage();
			byte[] image = scrPnl.getSnapshotBytes();
			session.getChatScreen().setPicture(new ObjectHolder(image));

			scrPnl.reset();
		} else if (id.equals("fileimageok")) {
			// fileimageok: the data array is taken before dismissing. On code 8 a conversation
			// target gets the image uploaded to its contact, and anything else sets the avatar on
			// a NotifyThread. The target is cleared for every answer.
			Object details = alertManager.getActiveData();
			alertManager.dismiss(false);

			if (e.getCode() == 8) {
				ObjectHolder holder = (ObjectHolder) ((Object[]) details)[0];
				Image av = (Image) ((Object[]) details)[1];
				if (pendingPhotoTarget instanceof DirectInputForm) {
					DirectInputForm selectedForm = (DirectInputForm) pendingPhotoTarget;
					uploadImage(((ChatSession) selectedForm.getUserData())
							.getContact(), holder, av);
				} else {
					AvatarItem avatar = (AvatarItem) navigator
							.findSettingsItem("settings_ea_main")
							.findChildByName("picture");
					avatar.setImageKey(null);
					avatar.resetImage();
					new NotifyThread(this, holder).start();
				}
			}
			pendingPhotoTarget = null;
		} else if (id.equals("tp_ok")) {
			alertManager.dismiss(false);
			VideoCapturePanel scrPnl = (VideoCapturePanel) navigator
					.getPanel(20).getRoot();
			// tp_ok: 6 sends the captured photo, 53 restarts the camera and 7 discards the
			// capture.
			if (e.getCode() == 6) {
				sendCapturedPhoto(scrPnl);
			} else if (e.getCode() == 53) {
				navigator.switchPanel(20, true);
				scrPnl.start();
			} else if (e.getCode() == 7) {
				scrPnl.reset();
			}
		} else if (id.equals("sendingerror")) {
			alertManager.dismiss(false);

			VideoCapturePanel scrPnl = (VideoCapturePanel) navigator
					.getPanel(20).getRoot();

			// sendingerror: 53 retries the send, and any other answer discards the capture.
			if (e.getCode() != 53) {
				scrPnl.reset();
			} else {
				sendCapturedPhoto(scrPnl);
			}
		} else if (id.equals("img_upload")) {
			alertManager.dismiss(false);

			// img_upload: code 7 cancels the upload on the connection.
			if (e.getCode() == 7) {
				session.getChatScreen().requestCancelUpload();
			}
		} else if (id.equals("remove_account")) {
			// remove_account: on 8 the account in the alert data is updated, removed from the
			// controller and then removed on the server.
			if (e.getCode() == 8) {
				Account a = (Account) alertManager.getActiveData();
				dispatcher.updateAccount(a, false);
				session.removeSession(a);
				session.getChatScreen().sendRemoveLogin(a);
			}

			alertManager.dismiss(false);
		} else if (id.equals("updatemessage")) {
			alertManager.dismiss(false);

			if (e.getCode() == 6) {
				try {
					AppMIDlet.getInstance().platformRequest(
							session.getChatScreen().getUpdateUrl());
				} catch (Exception ex) {
				}
			}
		} else if (id.equals("delete")) {
			ChatEntry contact;
			// delete: only code 8 with a contact in the alert data deletes it on the server and
			// locally.
			if (e.getCode() == 8
					&& (contact = (ChatEntry) alertManager.getActiveData()) != null) {
				session.getChatScreen().deleteContact(contact);
				session.removeContact(contact);
			}
			alertManager.dismiss(false);
		} else if (id.equals("new")) {
			// new: any answer replies to the authorization request, and only code 8 accepts.
			ChatEntry contact = (ChatEntry) alertManager.getActiveData();

			session.getChatScreen().acceptContact(contact.getAccount(),
					contact.getId(), e.getCode() == 8);
			alertManager.dismiss(false);
		} else if (id.equals("exit")) {
			// exit: 8 and 11 both sign out, and 11 first opens the ad's link when the data is an
			// AdModel.
			if (e.getCode() == 8 || e.getCode() == 11) {
				Object data;
				if (e.getCode() == 11
						&& (data = alertManager.getActiveData()) != null
						&& data instanceof AdModel) {
					BannerManager.openLink((AdModel) data);
				}
				navigator.signOut();
			}
			alertManager.dismiss(false);
		} else if (id.equals("surveyexit")) {
			// surveyexit signs out for every answer; code 8 also opens the survey URL.
			navigator.signOut();

			if (e.getCode() == 8) {
				try {
					AppMIDlet.getInstance().platformRequest(
							session.getSurveyUrl());
				} catch (Exception ex) {
				}
			}
			alertManager.dismiss(false);
		} else if (id.equals("terminate")) {
			if (e.getCode() == 8) {
				session.requestExit();
			}
			alertManager.dismiss(false);
		} else if (id.equals("reconnecting")) {
			// reconnecting closes popups and reconnects whatever was pressed.
			alertManager.dismiss(true);

			dispatcher.reconnect();
		} else if (id.equals("connectionlost")) {
			// connectionlost: 6 shows the reconnect view, and other answers stop reconnecting and
			// go offline.
			session.setPaused(false);
			alertManager.dismiss(true);

			if (e.getCode() == 6) {
				navigator.setDisconnected(true);
				// the reconnect view: OK, or the 20 s TimerBar running out, reconnects
				MessageAlert wait = new MessageAlert("reconnecting", resources.getText("%TXT_DISCONNECTED%"),
						resources.getText("%TXT_CONNECTION_LOST%"), "info", 0, this, null);
				wait.addChild(new TimerBar("timer", 20, this));
				wait.setWidth(wait.getWidth());
				alertManager.show(wait);
			} else {
				session.getChatScreen().setPaused(false);
				dispatcher.goOffline();
			}
		} else if (id.equals("signout")) {
			if (e.getCode() == 8) {
				// signout: on 8 the account from the data is signed out, with a session reset
				// first where the network needs it.
				Account acc = (Account) alertManager.getActiveData();

				if (acc.getProvider().needsSessionReset()) {
					session.resetSession(acc);
				}

				session.getChatScreen().sendLogout(acc);
				dispatcher.updateAccount(acc, true);
			}

			alertManager.dismiss(false);
		} else if (id.equals("confirmlanguage")) {
			alertManager.dismiss(false);

			// confirmlanguage: on 6 the file at the drop-down's selected index is fetched on a
			// ConnectThread while panel 8 is shown. The install result comes back as no-source
			// codes 21 to 23 or 34.
			if (e.getCode() == 6) {
				DropDown drop = (DropDown) navigator.getPanel(7)
						.getRoot().findChildByName("language");

				String file = (String) session.getLanguageDownloader()
						.getFileNames()
						.elementAt(drop.getOptionList().getSelected());
				LanguageDownloader queue = session.getLanguageDownloader();

				navigator.switchPanel(8, true);
				new ConnectThread(this, queue, file).start();
			}
		} else if (id.equals("silent_warning")) {
			alertManager.dismiss(false);
			// silent_warning: code 10 turns the warning off for later logins.
			if (e.getCode() == 10) {
				session.getSettings().setSilentLoginWarning(false);
			}
		} else if (id.equals("invitation")) {
			// invitation: the data holds the account under "session", the room id under "room" and
			// the inviter under "user". Code 8 accepts and the rest decline.
			Hashtable data = (Hashtable) alertManager.getActiveData();
			alertManager.dismiss(false);
			Account acc = (Account) data.get("session");

			String roomJID = (String) data.get("room");
			String buddyId = (String) data.get("user");

			ChatEntry par = session.getMessageList().findContact(buddyId, acc);

			if (e.getCode() != 8) {
				session.getChatScreen().declineInvitation(acc, roomJID);
			} else {
				session.getChatScreen().acceptInvitation(acc, roomJID);

				if (roomJID != null) {
					DetailScreen inChatScreen;
					// An accepted room gets a tab named after the inviter, or "conference" when
					// the inviter is unknown, and the inviter is added as participant with a join
					// notice.
					if ((inChatScreen = navigator.findConversation(acc, roomJID)) == null) {
						inChatScreen = navigator.createConversation(roomJID,
								acc, par == null ? "conference" : par
										.getDisplayName());
					}

					ChatSession sess = (ChatSession) inChatScreen.getUserData();
					sess.addParticipant(buddyId, roomJID);

					String text = (par == null ? buddyId : par.getDisplayName())
							+ " " + resources.getText("%TXT_JOINEDROOM%");

					if (text != null) {
						navigator.addMessage(sess.getView(), "`c808080`"
								+ text, null);
					}
					navigator.getTabBar().selectScreen(inChatScreen);
				}
			}
		} else if (id.equals("fbConnectRequired")) {
			alertManager.dismiss(false);
			if (e.getCode() == 8) {
				// fbConnectRequired: code 8 opens the connect route.
				openAddAccountPanel("fbConnectRequired");
			}
		} else {
			alertManager.dismiss(false);
		}
	}

	/**
	 * Sends what the conversation camera captured to the contact stored as its data.
	 */
	private void sendCapturedPhoto(VideoCapturePanel scrPnl) {
		uploadImage((ChatEntry) scrPnl.getUserData(),
				new ObjectHolder(scrPnl.getSnapshotBytes()), scrPnl.getSnapshotImage());
	}

	/**
	 * Shows the img_upload alert with a spinner bar, tells the contact a file is coming, then
	 * starts a SendThread with the bar. The alert data {image, account} is what the progress bar
	 * branch of handleEvent reads back.
	 */
	private void uploadImage(ChatEntry contact, ObjectHolder file, Image img) {
		if (img == null) {
			// A missing preview becomes a 1x1 image, so the alert data always holds an Image.
			img = Image.createImage(1, 1);
		}

		MessageAlert alert = new MessageAlert("img_upload",
				resources.getText("%TXT_T_IM_UPLOADING%"),
				resources.getText("%TXT_M_IM_UPLOADING%"), "camera", 4,
				session.getEventHandler(),
				new Object[] { img, contact.getAccount() });

		ProgressBar bar = new ProgressBar("img_upload_pb", this);
		bar.setSpinner(resources.getLineHeight(0));
		alert.addChild(bar);
		alert.setWidth(alert.getWidth());

		navigator.getPopups().show(alert);

		Account innerAccount = contact.getAccount();

		// The sender is named by the account nickname, or by the user name when the nickname is
		// null or empty.
		String displayName = innerAccount.getNickname() == null || innerAccount.getNickname().length() == 0 ? innerAccount
				.getUser() : innerAccount.getNickname();

		session.getChatScreen().sendMessage(contact,
				displayName + " " + resources.getText("%TXT_IS_SENDING%"));

		new SendThread(this, contact, file, bar).start();
	}

	/**
	 * Remembers the current tab as the image target, then offers both sources in a type-9 alert
	 * when file browsing and the camera both exist. Only one starts that source directly; with
	 * neither nothing opens, but the target stays set.
	 */
	private void choosePhotoSource(UiEvent e) {
		alertManager.dismiss(true);

		pendingPhotoTarget = navigator.getTabBar().getSelectedScreen();

		boolean canBrowse = FileBrowser.isFileBrowsingEnabled();
		boolean canCapture = LayoutManager.isPictureTakingSupported();

		if (canBrowse && canCapture) {
			MessageAlert alert = new MessageAlert("selectpicsrc",
					resources.getText("%TXT_T_SEL_PIC_SRC%"),
					resources.getText("%TXT_SEL_PIC_SRC%"), "info", 9,
					session.getEventHandler(), e.getArgument());

			alert.setWidth(alert.getWidth());
			navigator.getPopups().show(alert);
		} else if (canCapture) {
			startPhotoCapture(e);
		} else if (canBrowse) {
			openPhotoPicker();
		}
	}

	/**
	 * Goes back to whoever asked for an image: the conversation tab for a direct-input form
	 * target, and the avatar settings otherwise.
	 */
	private void returnToPrevious() {
		if (pendingPhotoTarget != null
				&& pendingPhotoTarget instanceof DirectInputForm) {
			navigator.selectItemInTab("contactstree", "contactstree_main", false);

			navigator.getTabBar().selectScreen(pendingPhotoTarget);
		} else {
			navigator.setSettingsTab("settings_ea", "settings_ea_main");
		}
	}

	/**
	 * Opens the web form for the FACEBOOK network. The addaccount_ea and fbConnectRequired routes
	 * use the settings form with connect mode on. The addaccount_nli route uses panel 26 and
	 * leaves connect mode unchanged. The network login starts for every value, including unknown
	 * ones.
	 */
	private void openAddAccountPanel(String route) {
		if ("addaccount_ea".equals(route)
				|| "fbConnectRequired".equals(route)) {
			fbConnectMode = true;
			FormManager.getInstance().setListener(new SignupFacebookListener(this));
			DropDown drop = (DropDown) navigator.findSettingsItem("addaccount_ea")
					.findChildByName("provider");
			drop.selectValue(MessagingNetwork.facebookConnectNetwork);

			BaseItem fbSettingsTemplate = session.getDisplayManager()
					.findSettingsItem("fbconnect_settings_panel");
			fbSettingsTemplate.setUserData(route);
			session.getDisplayManager().setSettingsTab("settings_accounts",
					"fbconnect_settings_panel");
			FormManager.getInstance().load(fbSettingsTemplate);
		} else if ("addaccount_nli".equals(route)) {
			FormManager.getInstance().setListener(new FacebookConnectListener(this));

			BaseItem fbWebSettingsTemplate = navigator.getPanel(26)
					.getRoot();
			fbWebSettingsTemplate.setUserData(route);
			navigator.switchPanel(26, true);
			FormManager.getInstance().load(fbWebSettingsTemplate);
		}
		session.getChatScreen().requestOauthUrl(MessagingNetwork.facebookConnectNetwork);
	}

	/**
	 * Shows a plain warning alert with the given id; its answer returns to handleAlertResult
	 * through this listener.
	 */
	public final void showAlert(String id, String title, String text) {
		MessageAlert alert = new MessageAlert(id, title, text, "warning", 0,
				this, null);
		alertManager.show(alert);
	}

	/**
	 * Static accessors that give other classes in the package this listener's private state, and
	 * disconnect for runDisconnect.
	 */
	static MessengerController sessionOf(MainCommandListener listener) {
		return listener.session;
	}

	static MainScreen navigatorOf(MainCommandListener listener) {
		return listener.navigator;
	}

	static void runDisconnect(MainCommandListener listener) {
		listener.disconnect();
	}

	static LayoutManager resourcesOf(MainCommandListener listener) {
		return listener.resources;
	}

	static PopupManager alertManagerOf(MainCommandListener listener) {
		return listener.alertManager;
	}
}
