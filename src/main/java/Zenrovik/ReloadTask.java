package Zenrovik;

import java.util.TimerTask;

// Replaces the owner's popup with a new one when the timer fires.
final class ReloadTask extends TimerTask {
    private final PagedTextView owner;

    ReloadTask(PagedTextView owner) {
        this.owner = owner;
    }

    public final void run() {
        // The old popup is cancelled before the new one replaces it, then scrolling is stopped.
        owner.cancelPopup();
        PagedTextView.setPopup(owner, new ProgressThread2(owner));
        owner.cancelScroll();
    }
}
