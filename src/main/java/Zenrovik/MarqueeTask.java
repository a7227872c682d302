package Zenrovik;

import java.util.TimerTask;

// Timer task that scrolls a line of text one way, pauses, then scrolls it back.
final class MarqueeTask extends TimerTask {

    private int remaining;
    private final PageView marquee;

    public MarqueeTask(PageView marquee) {
        this.marquee = marquee;
        // Starts in the forward phase, where the text moves through advanceTextX.
        PageView.setBusy(marquee, false);
    }

    public final void run() {
        if (PageView.getBusy(marquee)) {
            // remaining is the distance from textX to rightEdge minus the marker width.
            remaining = PageView.getTextX(marquee) - PageView.getRightEdge(marquee) + PageView.getMarkerImage(marquee).getWidth();
            if (remaining <= 0) {
                PageView.setTextX(marquee, (short) (PageView.getRightEdge(marquee) - PageView.getMarkerImage(marquee).getWidth()));
                PageView.setBusy(marquee, false);
                try {
                    // Sleeping inside run holds the timer thread, so the next tick comes no
                    // earlier than 2.5 s later.
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Steps are at most 15 pixels. For example, 37 remaining moves 15, 15, then 7.
                if (remaining < 15) {
                    PageView.shiftTextX(marquee, remaining);
                } else {
                    PageView.shiftTextX(marquee, 15);
                }
                PageView.setCurrentY(marquee, PageView.getTop(marquee));
                PageView.getCanvas(marquee).repaint();
            }
        } else if (PageView.getOffsetX(marquee) <= 0) {
            PageView.setBusy(marquee, true);
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (PageView.getOffsetX(marquee) < 15) {
                PageView.advanceTextX(marquee, PageView.getOffsetX(marquee));
            } else {
                PageView.advanceTextX(marquee, 15);
            }
            PageView.setCurrentY(marquee, PageView.getTop(marquee));
            PageView.getCanvas(marquee).repaint();
        }
    }
}
