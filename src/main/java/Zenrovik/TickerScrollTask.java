/*
 * Timer task that moves a TickerPanel's text back and forth by at most 15 px per run. Moving
 * forward, it increases scrollX while getEdgeGap is positive. Moving back, it decreases scrollX
 * until it reaches screenWidth - 12. At each end it flips direction and sleeps 2500 ms inside run,
 * which holds up the timer's thread for that time.
 */
package Zenrovik;

import java.util.TimerTask;

final class TickerScrollTask extends TimerTask {

    private int delta;
    private boolean movingBack;
    private final TickerPanel owner;

    public TickerScrollTask(TickerPanel panel) {
        owner = panel;
        movingBack = false;
    }

    public final void run() {
        if (movingBack) {
            // With movingBack set, scrollX falls toward screenWidth - 12. When less than 15 px
            // remain, it steps only the remaining distance.
            delta = TickerPanel.getScrollX(owner) - (GameCanvas.screenWidth - 12);
            // A delta of zero or less means scrollX is at or past the target, so it is set to
            // exactly screenWidth - 12.
            if (delta <= 0) {
                TickerPanel.setScrollX(owner, (short) (GameCanvas.screenWidth - 12));
                movingBack = false;
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (delta < 15) TickerPanel.decreaseScrollX(owner, delta);
                else TickerPanel.decreaseScrollX(owner, 15);
                TickerPanel.getGame(owner).repaint();
            }
        } else {
            // A gap of zero or less ends the forward sweep and reverses direction.
            if (TickerPanel.getEdgeGap(owner) <= 0) {
                movingBack = true;
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // The step is the smaller of the gap and 15, e.g. a gap of 9 adds 9 and a gap of
                // 40 adds 15.
                if (TickerPanel.getEdgeGap(owner) < 15) TickerPanel.increaseScrollX(owner, TickerPanel.getEdgeGap(owner));
                else TickerPanel.increaseScrollX(owner, 15);
                TickerPanel.getGame(owner).repaint();
            }
        }
    }

}
