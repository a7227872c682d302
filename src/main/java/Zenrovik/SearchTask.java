package Zenrovik;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs the search that SearchScreen schedules once on its timer. The task holds the search's
 * working state under the names PageLoader uses: run fills it from the screen's accessors, lets a
 * PageLoader walk the chosen pages (it advances the progress bar, keeps the pages with hits, sorts
 * them and shows the result list or the "nothing found" popup, turns keys back on and cancels the
 * timer), then hands the results back to the screen.
 */
final class SearchTask extends TimerTask {

  /** The screen, also the owner of the TextBuffers PageLoader makes. */
  final SearchScreen screen;

  GameCanvas canvas;
  TextBuffer currentBuffer;
  /** The chosen TextBuffers, the screen's searchFiles; pages without hits are removed. */
  Vector pendingList;
  Vector itemList;
  /** The result titles: each page's title codes, then its hit count between 222 and 223. */
  Vector resultCodes;
  /** The result data: where each page's entry ends in resultCodes. */
  Vector resultEnds;
  /** 0 matches the query as text, 1 as a key sequence. */
  int mode;
  byte[] queryBytes;
  boolean hasResults;
  /** The height of the result list. */
  int listHeight;
  boolean sortDescending;
  boolean isBusy;
  int pageIndex;
  short[] notFoundTitle;
  short[] notFoundText;
  Timer loadTimer;
  SearchTask loadTask;
  ContentEntry loader;

  SearchTask(SearchScreen screen) {
    this.screen = screen;
  }

  public final void run() {
    canvas = SearchScreen.getHost(screen);
    pendingList = SearchScreen.getSearchFiles(screen);
    mode = SearchScreen.getSearchMode(screen);
    queryBytes = SearchScreen.getQuery(screen);
    listHeight = SearchScreen.getScreenBoxH(screen);
    sortDescending = SearchScreen.getFirstOption(screen);
    notFoundTitle = SearchScreen.getNotFoundTitle(screen);
    notFoundText = SearchScreen.getNotFoundText(screen);
    loadTimer = SearchScreen.getTimer(screen);
    loadTask = this;
    resultEnds = new Vector();
    new PageLoader(this);
    SearchScreen.setCurrentBuffer(screen, currentBuffer);
    SearchScreen.setResultTitles(screen, resultCodes);
    SearchScreen.setResultData(screen, resultEnds);
    if (hasResults) {
      SearchScreen.setResultsShown(screen, true);
      SearchScreen.resetSelectedIndex(screen, pageIndex);
    }
    // With results the list takes over and the screen stops painting; with none it stays.
    SearchScreen.setActive(screen, isBusy);
    SearchScreen.setPendingEntry(screen, loader);
    SearchScreen.clearTimerTask(screen, loadTask);
    SearchScreen.clearTimer(screen, loadTimer);
    canvas.repaint();
  }
}
