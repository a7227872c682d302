package Zenrovik;

import java.util.TimerTask;

// Moves the owner on to the next page once, then cancels and releases its timer.
final class NextPageTask extends TimerTask {
    private final PagedTextView owner;

    /**
     * One-shot helper whose run ends by releasing the owner's delay timer.
     */
    NextPageTask(PagedTextView owner) {
        this.owner = owner;
    }

    public final void run() {
        // Afterwards the timer and task references are cleared so the owner can schedule a new
        // delay.
        owner.advancePage();
        PagedTextView.getDelayTimer(owner).cancel();
        PagedTextView.clearDelayTask(owner, null);
        PagedTextView.clearDelayTimer(owner, null);
    }
}
