package Zenrovik;

import java.util.TimerTask;

// Replaces the owner's popup with a new one when the timer fires.
final class ReloadTask extends TimerTask {
    private final ListView owner;

    ReloadTask(ListView owner) {
        this.owner = owner;
    }

    public final void run() {
        // The old popup is cancelled before the new one replaces it, then scrolling is stopped.
        owner.cancelPopup();
        ListView.setPopup(owner, new ReloadProgress(owner));
        owner.cancelScroll();
    }
}
