package Zenrovik;

import java.util.Timer;
import java.util.TimerTask;

/**
 * CalendarView's event-line marquee. Each tick moves the line right by at most 15 pixels until
 * its end is inside the strip (getTextEndX reaches 0), then pauses 2.5 seconds. With more than
 * one event on the day it ends its own timer and hands over to NextEventTask (requestBlink),
 * which stops the scroll and shows the next event; with one event the line starts again from
 * the right edge.
 */
final class ListScrollTask extends TimerTask {
    private final CalendarView view;
    // The timer this task runs on; once stopScroll has dropped it, a late tick does nothing.
    private final Timer timer;

    public ListScrollTask(CalendarView view) {
        this.view = view;
        this.timer = CalendarView.getScrollTimer(view);
        // While this line scrolls, the event switching waits until the line has been shown.
        view.stopBlink();
    }

    public final void run() {
        int remaining = CalendarView.getTextEndX(this.view);
        if (remaining > 0) {
            if (remaining < 15) {
                CalendarView.addScrollX(this.view, remaining);
            } else {
                CalendarView.addScrollX(this.view, 15);
            }
            CalendarView.getCanvas(this.view).repaint();
            return;
        }
        try {
            // The pause holds the Timer thread.
            Thread.sleep(2500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (CalendarView.getScrollTimer(this.view) != this.timer) {
            return;
        }
        if (CalendarView.getMarkerIndexes(this.view).size() > 1) {
            this.timer.cancel();
            CalendarView.requestBlink(this.view);
        } else {
            CalendarView.setScrollX(this.view, CalendarView.getWidth(this.view) - 10);
            CalendarView.getCanvas(this.view).repaint();
        }
    }
}
