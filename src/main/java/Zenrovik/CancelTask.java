package Zenrovik;

import java.util.TimerTask;

// Runs the owner's delayed step once, then cancels and releases its timer.
final class CancelTask extends TimerTask {
    private final PagedTextView owner;

    /**
     * One-shot helper whose run ends by releasing the owner's delay timer.
     */
    CancelTask(PagedTextView owner) {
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
