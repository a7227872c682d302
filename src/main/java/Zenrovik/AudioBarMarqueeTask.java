package Zenrovik;

import java.util.TimerTask;

/**
 * AudioBar's title marquee, the same back-and-forth cycle as SlowScrollTask: at most 15 pixels a
 * tick, forward until getClipOffset reaches 0, then back until cursorX is at rightEdge minus the
 * arrow width, pausing 2.5 seconds at each end.
 */
final class AudioBarMarqueeTask extends TimerTask {
    private boolean returning;
    private int remaining;
    private final AudioBar bar;

    public AudioBarMarqueeTask(AudioBar bar) {
        this.bar = bar;
        this.returning = false;
    }

    public final void run() {
        if (this.returning) {
            this.remaining = AudioBar.getCursorX(this.bar) - AudioBar.getRightEdge(this.bar) + AudioBar.getArrowImage(this.bar).getWidth();
            if (this.remaining <= 0) {
                AudioBar.setCursorX(this.bar, (short) (AudioBar.getRightEdge(this.bar) - AudioBar.getArrowImage(this.bar).getWidth()));
                this.returning = false;
                try {
                    // The pause holds the Timer thread.
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            if (this.remaining < 15) {
                AudioBar.shiftCursorX(this.bar, this.remaining);
            } else {
                AudioBar.shiftCursorX(this.bar, 15);
            }
            AudioBar.setTextY(this.bar, AudioBar.getTop(this.bar));
            AudioBar.getOwner(this.bar).repaint();
            return;
        }
        if (AudioBar.getClipOffset(this.bar) <= 0) {
            this.returning = true;
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        if (AudioBar.getClipOffset(this.bar) < 15) {
            AudioBar.advanceCursorX(this.bar, AudioBar.getClipOffset(this.bar));
        } else {
            AudioBar.advanceCursorX(this.bar, 15);
        }
        AudioBar.setTextY(this.bar, AudioBar.getTop(this.bar));
        AudioBar.getOwner(this.bar).repaint();
    }
}
