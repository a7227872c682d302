/*
 * A timer task that alternates two phases, kept in back: each tick moves the row text at most 15
 * pixels and repaints, and a 2.5-second pause marks each phase change.
 */
package Zenrovik;

import java.util.TimerTask;

/**
 * Marquee of ListPanel's focused row: moves the text right while it runs past the left edge,
 * pauses, moves it back to the row's right edge, pauses, and starts over.
 */
final class RowMarqueeTask extends TimerTask {

    private int remaining;
    /**
     * False while the text moves right, true while it returns left.
     */
    private boolean back;
    private final ListPanel panel;

    RowMarqueeTask(ListPanel panel) {
        this.panel = panel;
        back = false;
    }

    public final void run() {
        if (back) {
            // Pixels left before the text is back at the right edge less the icon width; for textX
            // 120, right edge 100 and icon width 10, that is 30, or two 15-pixel steps.
            remaining = ListPanel.getTextX(panel) - ListPanel.getRightEdge(panel) + ListPanel.getNormalIcon(panel).getWidth();
            if (remaining <= 0) {
                ListPanel.setTextX(panel, (short) (ListPanel.getRightEdge(panel) - ListPanel.getNormalIcon(panel).getWidth()));
                back = false;
                try {
                    // The pause runs on the timer thread, so later ticks wait behind it.
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (remaining < 15) {
                    ListPanel.decreaseTextX(panel, remaining);
                } else {
                    ListPanel.decreaseTextX(panel, 15);
                }
                ListPanel.setRowY(panel, ListPanel.getTop(panel));
                ListPanel.getHost(panel).repaint();
            }
        } else if (ListPanel.getCursorX(panel) <= 0) {
            back = true;
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // The last step is shortened so it ends on the remaining distance.
            if (ListPanel.getCursorX(panel) < 15) {
                ListPanel.increaseTextX(panel, ListPanel.getCursorX(panel));
            } else {
                ListPanel.increaseTextX(panel, 15);
            }
            ListPanel.setRowY(panel, ListPanel.getTop(panel));
            ListPanel.getHost(panel).repaint();
        }
    }
}
