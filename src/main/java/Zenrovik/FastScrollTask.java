/*
 * Moves a BookReader's text in capped steps on each timer run, in two phases chosen by the
 * reader's turning flag. In the first phase, textX advances by the remaining text offset, at most
 * 15, until the offset reaches 0. In the second, it moves by its distance from rightEdge minus the
 * arrow width, at most 15, then snaps there. Each phase ends with a one-second pause; each step
 * resets lineY and repaints.
 */
package Zenrovik;

import java.util.TimerTask;

final class FastScrollTask extends TimerTask {
  private int difference;
  private final BookReader reader;

  public FastScrollTask(BookReader reader) {
    super();
    this.reader = reader;
    BookReader.setTurning(reader, false);
  }

  public final void run() {
    if(BookReader.isTurning(this.reader)) {
      // For example, textX 150, rightEdge 160 and a 12-pixel arrow give 2.
      this.difference = BookReader.getTextX(this.reader) - BookReader.getRightEdge(this.reader) + BookReader.getArrow(this.reader).getWidth();
      if(this.difference <= 0) {
        BookReader.setTextX(this.reader, (short)(BookReader.getRightEdge(this.reader) - BookReader.getArrow(this.reader).getWidth()));
        BookReader.setTurning(this.reader, false);

        try {
          // The sleep holds the Timer's thread, so later runs of this task and of any other task
          // on that Timer wait.
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        return;
      } else if(this.difference < 15) {
        BookReader.shiftTextX(this.reader, this.difference);
      } else {
        BookReader.shiftTextX(this.reader, 15);
      }

      BookReader.setLineY(this.reader, BookReader.getY(this.reader));
      BookReader.getCanvas(this.reader).repaint();
      return;
    } else if(BookReader.getTextOffset(this.reader) <= 0) {
      BookReader.setTurning(this.reader, true);

      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return;
    } else if(BookReader.getTextOffset(this.reader) < 15) {
      BookReader.advanceTextX(this.reader, BookReader.getTextOffset(this.reader));
    } else {
      BookReader.advanceTextX(this.reader, 15);
    }

    BookReader.setLineY(this.reader, BookReader.getY(this.reader));
    BookReader.getCanvas(this.reader).repaint();
  }
}
