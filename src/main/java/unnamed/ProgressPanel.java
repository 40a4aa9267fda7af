package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A waiting panel (layout.xml <splash>, e.g. "connecting", "signing in"): the animated splash
 * background (SplashPanel: logo, waves) with the panel's text at the bottom, and, when asked for,
 * a progress bar. The splash background is shared by all these panels; setSharedStyle gives it
 * the main screen, whose soft key bar it leaves free. With style 9 (gradient) the panel draws
 * the gradient instead of the splash.
 */
public final class ProgressPanel extends BaseItem {

    private static final SplashPanel splash = new SplashPanel(null, false, "");
    // the panel whose text the shared splash currently shows
    private static ProgressPanel shown;

    private final String text;
    private final ProgressBar progressBar;
    private boolean progressTextVisible;

    public ProgressPanel(boolean hasProgress, String text, Parent parent) {
        super("", parent);
        this.text = text;
        this.scrollEnabled = false;
        setLayoutMode(2);
        if (hasProgress) {
            progressBar = new ProgressBar("progressbar", parent);
            addChild(progressBar);
        } else {
            progressBar = null;
        }
    }

    public static void setSharedStyle(MainScreen owner) {
        splash.setOwner(owner);
    }

    public final ProgressBar getProgressBar() {
        return progressBar;
    }

    // the progress bar shows its own text, which then stands in for the panel's text
    public final void setProgressTextVisible(boolean visible) {
        progressTextVisible = visible;
        shown = null;
    }

    public final void paint(Graphics g) {
        if (style != 9) {
            if (shown != this) {
                splash.setText(progressTextVisible ? "" : text);
                shown = this;
            }
            splash.paint(g);
        }
        super.paint(g);
    }
}
