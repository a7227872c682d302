package Zenrovik;

import java.util.TimerTask;

/**
 * Marquee of the highlighted shelf title in list mode. It moves the title right while it still
 * runs past the left edge, pauses, moves it back to the right edge, pauses, and starts over.
 */
final class ScrollTask extends TimerTask {

    private int remaining;
    private boolean back;
    private final ShelfView view;

    ScrollTask(ShelfView view) {
        this.view = view;
        back = false;
    }

    /**
     * The right edge ShelfView itself resets the title to.
     */
    private int rightEdge() {
        return ShelfView.getLeft(view) + ShelfView.getWidth(view) - ShelfView.getPageImages(view)[1].getWidth()
                - ShelfView.getHost(view).highlightRight.getWidth() - 2;
    }

    public final void run() {
        if (back) {
            remaining = ShelfView.getTextX(view) - rightEdge();
            if (remaining <= 0) {
                ShelfView.setTextX(view, (short) rightEdge());
                back = false;
                try {
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (remaining < 15) {
                    ShelfView.subtractTextX(view, remaining);
                } else {
                    ShelfView.subtractTextX(view, 15);
                }
                ShelfView.setRowTop(view, ShelfView.getTop(view));
                ShelfView.getHost(view).repaint();
            }
        } else if (ShelfView.getTextOffset(view) <= 0) {
            back = true;
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (ShelfView.getTextOffset(view) < 15) {
                ShelfView.addTextX(view, ShelfView.getTextOffset(view));
            } else {
                ShelfView.addTextX(view, 15);
            }
            ShelfView.setRowTop(view, ShelfView.getTop(view));
            ShelfView.getHost(view).repaint();
        }
    }
}
