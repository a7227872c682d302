/*
 * Drives the same two-phase scroll as the reader's fast variant, on a MediaPlayerHost and with
 * 2.5-second pauses. While returning is clear, scrollX advances by the remaining offset, at most
 * 15, until the offset reaches 0, and then returning is set. While returning is set, scrollX moves
 * by its distance from rightEdge minus the arrow width, at most 15, snaps there and clears
 * returning. Each step resets rowY to the host's top and repaints.
 */
package Zenrovik;

import java.util.TimerTask;

final class SlowScrollTask extends TimerTask {
  private int scrollPosition;
  private final MediaPlayerHost page;

  public SlowScrollTask(MediaPlayerHost page) {
    super();
    this.page = page;
    MediaPlayerHost.setReturning(page, false);
  }

  public final void run() {
    if(MediaPlayerHost.isReturning(this.page)) {
      // For example, scrollX 150, rightEdge 160 and a 12-pixel arrow give 2.
      this.scrollPosition = MediaPlayerHost.getScrollX(this.page) - MediaPlayerHost.getRightEdge(this.page) + MediaPlayerHost.getScrollArrow(this.page).getWidth();
      if(this.scrollPosition <= 0) {
        MediaPlayerHost.setScrollX(this.page, (short)(MediaPlayerHost.getRightEdge(this.page) - MediaPlayerHost.getScrollArrow(this.page).getWidth()));
        MediaPlayerHost.setReturning(this.page, false);

        try {
          // The sleep holds the Timer's thread, so the next run waits.
          Thread.sleep(2500L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        return;
      } else if(this.scrollPosition < 15) {
        MediaPlayerHost.subtractScrollX(this.page, this.scrollPosition);
      } else {
        MediaPlayerHost.subtractScrollX(this.page, 15);
      }

      MediaPlayerHost.setRowY(this.page, MediaPlayerHost.getTop(this.page));
      MediaPlayerHost.getCanvas(this.page).repaint();
      return;
    } else if(MediaPlayerHost.getOffsetX(this.page) <= 0) {
      MediaPlayerHost.setReturning(this.page, true);

      try {
        Thread.sleep(2500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return;
    } else if(MediaPlayerHost.getOffsetX(this.page) < 15) {
      MediaPlayerHost.addScrollX(this.page, MediaPlayerHost.getOffsetX(this.page));
    } else {
      MediaPlayerHost.addScrollX(this.page, 15);
    }

    MediaPlayerHost.setRowY(this.page, MediaPlayerHost.getTop(this.page));
    MediaPlayerHost.getCanvas(this.page).repaint();
  }
}
