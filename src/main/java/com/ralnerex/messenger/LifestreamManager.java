/*
 * Singleton that builds and runs the lifestream settings list: a header, one checkbox per account
 * whose provider can invite, and a drop-down for how many updates to show. buildList must run
 * first, because the other methods work on the list it stores. Account checkboxes come and go
 * through the contact listener callbacks, which also load each account's settings table from the
 * "lifestream_settings" store into settingsByAccount. saveSettings reads the widgets back,
 * persists the per-account flags and the shared limit, and asks the chat screen to re-enable
 * lifestream for the signed-in accounts affected.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Account;
import unnamed.AnimatedIcon;
import unnamed.BaseItem;
import unnamed.DropDown;
import unnamed.Parent;
import unnamed.CheckBox;
import unnamed.SettingsStore;
import unnamed.TextItem;
import unnamed.UiEvent;

public final class LifestreamManager implements Parent, ContactListener, ContactListener2 {

    private static LifestreamManager instance = null;
    /**
     * The container given to buildList; its last child is the limit drop-down, and account
     * checkboxes are inserted in front of it.
     */
    private BaseItem list;
    /**
     * Per-account settings tables keyed by Account, each with an "enabled" entry; filled by
     * onContactAdded and kept in step with the store by saveSettings.
     */
    private final Hashtable settingsByAccount;
    /**
     * Selectable limits; the drop-down has one more option after these that means unlimited and is
     * stored as -1.
     */
    private static final int LIMITS[] = {
        10, 20, 30
    };
    private final SettingsStore store;

    private LifestreamManager() {
        super();
        settingsByAccount = new Hashtable();
        store = new SettingsStore("lifestream_settings");
    }

    public static synchronized LifestreamManager getInstance() {
        if (instance == null) {
            instance = new LifestreamManager();
        }
        return instance;
    }

    public final void buildList(BaseItem lifestreamList) {
        list = lifestreamList;
        String description = LayoutManager.getInstance().getText("%TXT_SEE_UPD_FRM%");
        TextItem headerItem = new TextItem("header", description, this);
        headerItem.setTextColor(0x666666);
        headerItem.setStyle(7);
        headerItem.setAlignment(1);
        headerItem.setBackgroundColor(0xffffff);
        headerItem.setFocusable(false);
        headerItem.setInline(true);
        list.addChild(headerItem);
        list.layoutChildren();
        String amountTitle = LayoutManager.getInstance().getText("%TXT_LIFESTREAM_AMOUNT%");
        // One slot per limit plus a final unlimited entry, so with three limits the options are
        // 10, 20, 30 and the unlimited text at index 3.
        String amounts[] = new String[LIMITS.length + 1];
        for (int i = 0; i < amounts.length; i++) {
            if (i == amounts.length - 1) {
                amounts[i] = LayoutManager.getInstance().getText("%TXT_UNLIMITED%");
            } else {
                amounts[i] = String.valueOf(LIMITS[i]);
            }
        }

        DropDown amountDropDown = new DropDown("header", amountTitle, amounts, this);
        list.addChild(amountDropDown);
        list.layoutChildren();
    }

    public final boolean isEnabled(Account account) {
        if (account.getProvider().canInvite()) {
            Hashtable settings = (Hashtable) settingsByAccount.get(account);
            return isEnabled(settings);
        } else {
            return false;
        }
    }

    private static boolean isEnabled(Hashtable settings) {
        // Going through String.valueOf lets both the stored string "true" and the Boolean that
        // saveSettings writes count as enabled.
        return "true".equals(String.valueOf(settings.get("enabled")));
    }

    public final int getLimit() {
        // Returns -1 when nothing is stored, which is also the value the unlimited option saves.
        return store.getInt("lifestream_limit", -1);
    }

    public final void onContactAdded(Account account) {
        if (account.getProvider().canInvite()) {
            account.addListener(this);
            Hashtable settings = store.getTable(keyFor(account));
            // An account with no saved table starts out enabled.
            if (settings == null) {
                settings = new Hashtable();
                settings.put("enabled", "true");
            }
            boolean enabled = isEnabled(settings);
            CheckBox session = new CheckBox("session", account.getDisplayName(), 0, new AnimatedIcon(account.getProvider().getCode(), 1), new AnimatedIcon(account.getProvider().getCode() + "_grey", 1), this);
            // The checkbox is usable only while the account's status is 2; contactUpdated keeps
            // this in step later.
            session.setEnabled(account.getStatus() == 2);
            session.setUserData(account);
            session.setChecked(enabled);
            // Inserting at size-1 keeps the drop-down last: right after buildList the children are
            // header and drop-down, so the first checkbox goes in at index 1.
            list.insertChild(session, list.getChildren().size() - 1);
            list.layoutChildren();
            settingsByAccount.put(account, settings);
        }
    }

    public final void onContactRemoved(Account account) {
        if (account.getProvider().canInvite()) {
            Vector items = list.getChildren();
            for (int i = 0; i < items.size(); i++) {
                BaseItem item = (BaseItem) items.elementAt(i);
                if (item instanceof CheckBox) {
                    CheckBox session = (CheckBox) item;
                    if (account.equals(session.getUserData())) {
                        list.removeChild(session);
                        list.layoutChildren();
                        // The map size is checked before this account is removed from it below, so
                        // relayout runs only when another account is still tracked.
                        if (settingsByAccount.size() > 1) {
                            MessengerController.getInstance2().getDisplayManager().relayout();
                        }
                    }
                }
            }
            account.removeListener(this);
            settingsByAccount.remove(account);
        }
    }

    public final void updateSession(Account account) {
        CheckBox session = null;
        // Can be called before buildList; with no list or no matching checkbox nothing changes.
        if (list != null) {
            Vector items = list.getChildren();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.elementAt(i);
                if ((item instanceof CheckBox) && account.equals(((CheckBox) item).getUserData())) {
                    session = (CheckBox) item;
                    break;
                }
            }

        }
        if (session != null) {
            session.setTitle(account.getDisplayName());
        }
    }

    public final void refreshItems() {
        Vector items = list.getChildren();
        for (int i = 0; i < items.size(); i++) {
            BaseItem item = (BaseItem) items.elementAt(i);
            if (item instanceof CheckBox) {
                CheckBox session = (CheckBox) item;
                if (session.getUserData() instanceof Account) {
                    Account account = (Account) session.getUserData();
                    Hashtable settings = (Hashtable) settingsByAccount.get(account);
                    session.setChecked(isEnabled(settings));
                }
            } else
            if (item instanceof DropDown) {
                DropDown dropDown = (DropDown) item;
                int limit = getLimit();
                // Defaults to the unlimited option, so a stored -1, or any value not in LIMITS,
                // selects index 3.
                int index = LIMITS.length;
                for (int j = 0; j < LIMITS.length; j++) {
                    if (LIMITS[j] == limit) {
                        index = j;
                    }
                }
                dropDown.selectIndex(index);
            }
        }

    }

    /**
     * Widget changes are not acted on here; saveSettings reads checked states and the selection
     * back from the widgets.
     */
    public final void handleEvent(UiEvent event) {}

    public final boolean saveSettings() {
        boolean dataSaved = false;
        Vector items = list.getChildren();
        for (int i = 0; i < items.size(); i++) {
            BaseItem item = (BaseItem) items.elementAt(i);
            if (item instanceof CheckBox) {
                CheckBox session = (CheckBox) item;
                if (session.getUserData() instanceof Account) {
                    Account account = (Account) session.getUserData();
                    Hashtable settings = (Hashtable) settingsByAccount.get(account);
                    boolean oldSetting = isEnabled(settings);
                    boolean newSetting = session.isChecked();
                    settings.put("enabled", new Boolean(newSetting));
                    // Every checkbox is written to the store on each save, changed or not; the
                    // store.save() call at the end persists them all together.
                    store.setTable(keyFor(account), settings);
                    settingsByAccount.put(account, settings);
                    // Only a changed flag counts as saved data, and for an account with status 2
                    // and a status text it is pushed to the chat screen with the current limit.
                    if (newSetting != oldSetting) {
                        if (!dataSaved) {
                            dataSaved = true;
                        }
                        if (account.getStatus() == 2 && account.getStatusText() != null) {
                            MessengerController.getInstance2().getChatScreen().enableLifestream(account, newSetting, getLimit());
                        }
                    }
                }
                continue;
            }
            if (item instanceof DropDown) {
                DropDown dropDown = (DropDown) item;
                int oldLimit = store.getInt("lifestream_limit", -1);
                int newSelection = dropDown.getOptionList().getSelected();
                // The last option maps to -1; selection 1 gives 20, and selection 3 gives
                // unlimited.
                int newLimit = newSelection != LIMITS.length ? LIMITS[newSelection] : -1;
                if (oldLimit != newLimit) {
                    if (!dataSaved) {
                        dataSaved = true;
                    }
                    store.setInt("lifestream_limit", newLimit);
                    // A new limit is re-sent for each session account that has lifestream enabled,
                    // status 2 and a status text.
                    Enumeration e = MessengerController.getInstance2().getSessions().elements();
                    do {
                        if (!e.hasMoreElements()) {
                            break;
                        }
                        Account account = (Account) e.nextElement();
                        if (isEnabled(account) && account.getStatus() == 2 && account.getStatusText() != null) {
                            MessengerController.getInstance2().getChatScreen().enableLifestream(account, true, newLimit);
                        }
                    } while (true);
                }
            }
        }

        store.save();
        return dataSaved;
    }

    public final void contactUpdated(Account account) {
        Vector items = list.getChildren();
        for (int i = 0; i < items.size(); i++) {
            BaseItem item = (BaseItem) items.elementAt(i);
            if (item instanceof CheckBox) {
                CheckBox session = (CheckBox) item;
                if (account.equals(session.getUserData())) {
                    session.setEnabled(account.getStatus() == 2);
                    // Only the first checkbox that matches the account is updated.
                    return;
                }
            }
        }

    }

    private static String keyFor(Account account) {
        // Keys come from the account's toString, so two accounts with equal strings share the same
        // saved settings.
        return account.toString().replace('.', '!');
    }

}
