package Zenrovik;

import java.util.TimerTask;

/**
 * Each run moves the text by 15 pixels at most. It goes forward until getOffsetX reaches 0, then
 * back until scrollX is at rightEdge minus the arrow width, pausing at each end.
 */
final class SlowScrollTask extends TimerTask {
  private int scrollPosition;
  private final VideoPlayerPage page;

  public SlowScrollTask(VideoPlayerPage page) {
    super();
    this.page = page;
    // Every new task starts in the forward phase.
    VideoPlayerPage.setEndFlag(page, false);
  }

  public final void run() {
    if(VideoPlayerPage.isEndFlag(this.page)) {
      this.scrollPosition = VideoPlayerPage.getScrollX(this.page) - VideoPlayerPage.getRightEdge(this.page) + VideoPlayerPage.getScrollArrow(this.page).getWidth();
      if(this.scrollPosition <= 0) {
        VideoPlayerPage.setScrollX(this.page, (short)(VideoPlayerPage.getRightEdge(this.page) - VideoPlayerPage.getScrollArrow(this.page).getWidth()));
        VideoPlayerPage.setEndFlag(this.page, false);

        try {
          // Sleeping inside run holds the Timer thread, so every task on this Timer waits 2.5
          // seconds.
          Thread.sleep(2500L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        return;
      } else if(this.scrollPosition < 15) {
        VideoPlayerPage.subtractScrollX(this.page, this.scrollPosition);
      } else {
        VideoPlayerPage.subtractScrollX(this.page, 15);
      }

      VideoPlayerPage.setRowY(this.page, VideoPlayerPage.getLeft(this.page));
      VideoPlayerPage.getCanvas(this.page).repaint();
      return;
    } else if(VideoPlayerPage.getOffsetX(this.page) <= 0) {
      VideoPlayerPage.setEndFlag(this.page, true);

      try {
        Thread.sleep(2500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return;
    } else if(VideoPlayerPage.getOffsetX(this.page) < 15) {
      VideoPlayerPage.addScrollX(this.page, (int)VideoPlayerPage.getOffsetX(this.page));
    } else {
      VideoPlayerPage.addScrollX(this.page, 15);
    }

    VideoPlayerPage.setRowY(this.page, VideoPlayerPage.getLeft(this.page));
    VideoPlayerPage.getCanvas(this.page).repaint();
  }
}
