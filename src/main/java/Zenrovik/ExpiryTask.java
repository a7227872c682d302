package Zenrovik;

import java.util.TimerTask;

/**
 * One-shot timer of a Popup: when the popup's delay has passed it hides the popup, stops its
 * timer (which lets keys through again) and repaints.
 */
final class ExpiryTask extends TimerTask {

    private final Popup popup;

    ExpiryTask(Popup popup) {
        this.popup = popup;
    }

    public final void run() {
        popup.deactivate(false);
        popup.stop();
        Popup.getHost(popup).repaint();
    }
}
