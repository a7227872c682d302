/*
 * Timer task that moves ContentsView's text X in steps of at most 15 pixels and repaints after
 * each step. The busy flag picks the direction. While busy is false and the view's offset X is
 * positive, each tick advances the text by min(offsetX, 15). When offset X reaches zero or less,
 * the task sets busy and pauses. While busy, it shifts the text by the distance to its rest
 * position, snaps there, clears busy and pauses again.
 */
package Zenrovik;

import java.util.TimerTask;

// Timer task that scrolls a line of text one way, pauses, then scrolls it back.
final class MarqueeTask extends TimerTask {

    private int remaining;
    private final ContentsView marquee;

    public MarqueeTask(ContentsView marquee) {
        this.marquee = marquee;
        // Starts in the advancing, non-busy direction.
        ContentsView.setBusy(marquee, false);
    }

    public final void run() {
        if (ContentsView.getBusy(marquee)) {
            // remaining = textX − (rightEdge − marker width), the distance to the rest position.
            // E.g. textX 140, rightEdge 120 and marker 8 give 28, so this tick shifts by 15.
            remaining = ContentsView.getTextX(marquee) - ContentsView.getRightEdge(marquee) + ContentsView.getMarkerImage(marquee).getWidth();
            if (remaining <= 0) {
                ContentsView.setTextX(marquee, (short) (ContentsView.getRightEdge(marquee) - ContentsView.getMarkerImage(marquee).getWidth()));
                ContentsView.setBusy(marquee, false);
                try {
                    // The sleep runs on the Timer's single thread, so it holds back every later
                    // tick of that timer by 2.5 s. This is what makes the pause.
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (remaining < 15) {
                    ContentsView.shiftTextX(marquee, remaining);
                } else {
                    ContentsView.shiftTextX(marquee, 15);
                }
                // currentY is reset to the view's top before each repaint.
                ContentsView.setCurrentY(marquee, ContentsView.getTop(marquee));
                ContentsView.getCanvas(marquee).repaint();
            }
        } else if (ContentsView.getOffsetX(marquee) <= 0) {
            ContentsView.setBusy(marquee, true);
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (ContentsView.getOffsetX(marquee) < 15) {
                ContentsView.advanceTextX(marquee, ContentsView.getOffsetX(marquee));
            } else {
                ContentsView.advanceTextX(marquee, 15);
            }
            ContentsView.setCurrentY(marquee, ContentsView.getTop(marquee));
            ContentsView.getCanvas(marquee).repaint();
        }
    }
}
