package Zenrovik;

import java.util.TimerTask;

/**
 * Scrolls the owner panel back and forth, 15 steps per run at most. It moves right while
 * getScrollBase is positive, then left until getScrollX minus getRightEdge plus the thumb width
 * reaches zero. Each phase ends with a one-second sleep and a flip of returning. Every moving run
 * sets scrollY back to getTop and repaints.
 */
final class TickerTask extends TimerTask {
    private boolean returning;
    private int remaining;
    private final ContactListPanel owner;

    public TickerTask(ContactListPanel owner) {
        this.owner = owner;
        this.returning = false;
    }

    public final void run() {
        if (this.returning) {
            // Example: scrollX 50, right edge 100 and thumb 40 give -10, so scrollX is clamped to
            // 60.
            this.remaining = ContactListPanel.getScrollX(this.owner) - ContactListPanel.getRightEdge(this.owner) + ContactListPanel.getThumbImage(this.owner).getWidth();
            if (this.remaining <= 0) {
                ContactListPanel.setScrollX(this.owner, (short) (ContactListPanel.getRightEdge(this.owner) - ContactListPanel.getThumbImage(this.owner).getWidth()));
                this.returning = false;
                try {
                    // Sleeping holds the timer's thread, so the next run starts at least a second
                    // later.
                    Thread.sleep(1000L);
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (this.remaining < 15) {
                ContactListPanel.scrollLeft(this.owner, this.remaining);
            } else {
                ContactListPanel.scrollLeft(this.owner, 15);
            }
            ContactListPanel.setScrollY(this.owner, ContactListPanel.getTop(this.owner));
            ContactListPanel.getOwner(this.owner).repaint();
            return;
        }
        if (ContactListPanel.getScrollBase(this.owner) <= 0) {
            this.returning = true;
            try {
                Thread.sleep(1000L);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        // The step is min(scrollBase, 15), so the last step does not overshoot; 20 gives 15.
        if (ContactListPanel.getScrollBase(this.owner) < 15) {
            ContactListPanel.scrollRight(this.owner, ContactListPanel.getScrollBase(this.owner));
        } else {
            ContactListPanel.scrollRight(this.owner, 15);
        }
        ContactListPanel.setScrollY(this.owner, ContactListPanel.getTop(this.owner));
        ContactListPanel.getOwner(this.owner).repaint();
    }
}
