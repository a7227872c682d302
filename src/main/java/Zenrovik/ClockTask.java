package Zenrovik;

import java.util.TimerTask;

/**
 * The reading clock. It counts the reading time on from MBook.HREAD, MREAD and SREAD, the counter
 * kept in the mainRS settings record, and keeps the digits BookPageView.paintClock draws. The
 * counter goes back to MBook, so saveSettings stores it with the other settings.
 */
final class ClockTask extends TimerTask {

	int hourTens, hourOnes, minTens, minOnes, secTens, secOnes;

	private final BookPageView view;

	/**
	 * The first run comes as soon as paintClock schedules the task and only shows the count; each
	 * later run, one second apart, adds a second.
	 */
	private boolean counting;

	ClockTask(BookPageView view) {
		this.view = view;
		showCount();
	}

	public final void run() {
		if (counting) {
			MBook.SREAD++;
			if (MBook.SREAD > 59) {
				MBook.SREAD = 0;
				MBook.MREAD++;
				if (MBook.MREAD > 59) {
					MBook.MREAD = 0;
					MBook.HREAD++;
				}
			}
		}
		counting = true;
		showCount();
		BookPageView.getHost(view).repaint();
	}

	/**
	 * The display has two hour digits, so it shows the hours modulo 100.
	 */
	private void showCount() {
		hourTens = MBook.HREAD / 10 % 10;
		hourOnes = MBook.HREAD % 10;
		minTens = MBook.MREAD / 10;
		minOnes = MBook.MREAD % 10;
		secTens = MBook.SREAD / 10;
		secOnes = MBook.SREAD % 10;
	}
}
