package Zenrovik;

import java.util.TimerTask;

// Runs the owner's delayed step once, then cancels and releases its timer.
final class CancelTask extends TimerTask {
    private final ListView owner;

    /**
     * One-shot helper whose run ends by releasing the owner's delay timer.
     */
    CancelTask(ListView owner) {
        this.owner = owner;
    }

    public final void run() {
        // Afterwards the timer and task references are cleared so the owner can schedule a new
        // delay.
        owner.advancePage();
        ListView.getDelayTimer(owner).cancel();
        ListView.clearDelayTask(owner, null);
        ListView.clearDelayTimer(owner, null);
    }
}
