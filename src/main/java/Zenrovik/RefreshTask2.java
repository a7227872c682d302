package Zenrovik;

import java.util.TimerTask;

final class RefreshTask2 extends TimerTask {

  private final CalendarView f1;

  public RefreshTask2(CalendarView v) {
    f1 = v;
  }

  /**
   * Each tick stops scrolling and steps eventCount through the markers, wrapping to 0 after the
   * last one.
   */
  public final void run() {

    f1.stopScroll();
    f1.eventCount++;
    if (f1.eventCount == f1.markers.size()) {
      f1.eventCount = 0;
    }
    f1.owner.repaint();

  }

}
