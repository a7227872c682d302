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
    CalendarView.nextEvent(f1);
    if (CalendarView.getEventIndex(f1) == CalendarView.getMarkerIndexes(f1).size()) {
      CalendarView.resetEventIndex(f1, 0);
    }
    CalendarView.getCanvas(f1).repaint();

  }

}
