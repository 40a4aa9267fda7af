// The ads (MessengerController.getLoadingView()): asks the gateway for banners (get_banner) for the
// contact list and the exit alert again after each answer's timeout, keeps the current AdModels
// (0 contact list, 1 exit alert) while ads are on, and opens an ad's address in the browser.
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerController;

public final class BannerManager implements Runnable {

    private final AdModel[] ads = new AdModel[2];
    private int width;
    private int height;
    private boolean enabled;
    private boolean active = true;
    private DelayedTask refresh;

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // on after the master login: the first banners are asked for at once
    public final void enable(boolean enabled) {
        this.enabled = enabled;
        run();
    }

    // off for paying users
    public final synchronized void setActive(boolean active) {
        this.active = active;
        if (!active) {
            registerBanner(null);
        }
    }

    // the banners are asked for again after this many seconds
    public final synchronized void setInterval(int seconds) {
        if (refresh != null) {
            refresh.cancel();
        }
        refresh = new DelayedTask(this);
        refresh.setWakeTime(System.currentTimeMillis() + seconds * 1000L);
        refresh.start();
    }

    // the gateway's banner id; null = no banner now, the current ads are dropped
    public final synchronized void registerBanner(String bannerId) {
        if (bannerId == null) {
            ads[0] = null;
            ads[1] = null;
        }
    }

    // the server's banner for a slot
    public final synchronized void setAd(int slot, AdModel ad) {
        ads[slot] = ad;
    }

    public final synchronized AdModel getAd(int slot) {
        return active ? ads[slot] : null;
    }

    public static void openLink(AdModel ad) {
        try {
            AppMIDlet.getInstance().platformRequest(HandlerUI.QueryTheUrl(ad.getURL()));
        } catch (ConnectionNotFoundException e) {
        }
    }

    public final void run() {
        MessengerConnection connection = MessengerController.getInstance2().getChatScreen();
        if (enabled && active && connection != null) {
            connection.requestBanner(width, height, "png", 0, 0);
            connection.requestBanner(width, height, "png", 0, 1);
        }
    }
}
