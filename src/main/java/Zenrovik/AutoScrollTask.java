package Zenrovik;

import java.util.TimerTask;

// Starts the owner's next one-line scroll when the timer fires.
final class AutoScrollTask extends TimerTask {
    private final PagedTextView owner;

    AutoScrollTask(PagedTextView owner) {
        this.owner = owner;
    }

    public final void run() {
        // A running line scroll is stopped before the new one replaces it, then the timer is
        // released.
        owner.stopLineScroll();
        PagedTextView.setLineScroll(owner, new LineScrollThread(owner));
        owner.cancelScroll();
    }
}
