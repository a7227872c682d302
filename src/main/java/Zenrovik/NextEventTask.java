package Zenrovik;

import java.util.TimerTask;

final class NextEventTask extends TimerTask {

  private final CalendarView view;

  public NextEventTask(CalendarView v) {
    view = v;
  }

  /**
   * Each tick stops scrolling and steps eventIndex through the markers, wrapping to 0 after the
   * last one.
   */
  public final void run() {

    view.stopScroll();
    CalendarView.nextEvent(view);
    if (CalendarView.getEventIndex(view) == CalendarView.getMarkerIndexes(view).size()) {
      CalendarView.resetEventIndex(view, 0);
    }
    CalendarView.getCanvas(view).repaint();

  }

}
