/*
 * Shows a scrollable list of book entries decoded from an index resource, and opens the selected
 * entry's data file in the canvas's textView one chunk at a time. The constructor parses the index
 * into tokens and lineStarts before any sizes are derived from the entry count. paint draws the
 * visible rows and a selection bar, and handleKey moves the selection, wrapping at both ends. A
 * selected row too wide for the view sets scrollPending, and the next paint starts a
 * FastScrollTask that shifts textX through the static accessors. viewingBook decides whether paint
 * and handleKey serve the list or the reading mode, where chunkIndex and offsets track the
 * position.
 */
package Zenrovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class BookReader {
  /**
   * Set by the constructor, cleared by setActive and reported by getActive.
   */
  private boolean active;
  
  /**
   * Only read or written through the static isTurning and setTurning accessors.
   */
  private boolean turning;
  
  /**
   * True while the chosen entry's text is open in textView; paint and handleKey branch on it
   * between list mode and reading mode.
   */
  private boolean viewingBook;
  
  private GameCanvas canvas;
  
  private short x;
  
  private short y;
  
  private short width;
  
  private short height;
  
  private Image arrow;
  
  /**
   * Set by drawLine when the selected row runs past the left edge and no task exists; the next
   * paint consumes it by starting the timer.
   */
  private boolean scrollPending;
  
  /**
   * Glyph codes from the index as decimal strings, with -1 or -2 marking where each entry starts
   * and a final -1 after the last one.
   */
  private Vector tokens;
  
  /**
   * Chunk boundaries of the open data file as decimal strings; chunk k is read from offsets[k] up
   * to, but not including, offsets[k+1] - 1.
   */
  private Vector offsets;
  
  /**
   * For each entry, the position in tokens of its -1 or -2 marker.
   */
  private Vector lineStarts;
  
  private String resourcePath;
  
  /**
   * Right limit of the text area, just left of the right selection cap.
   */
  private short rightEdge;
  
  /**
   * Y of the row being drawn; paint restarts it at y and advances it by lineHeight per row.
   */
  private short lineY;
  
  private short lineHeight;
  
  /**
   * Start x of the selected row's text; FastScrollTask moves it to scroll a row wider than the
   * view.
   */
  private short textX;
  
  /**
   * How far the selected row's pen ran past the left edge x, updated after each glyph.
   */
  private short textOffset;
  
  /**
   * Y of the selected row, saved by drawLine for the selection bar.
   */
  private short selectedRowY;
  
  private short code;
  
  /**
   * Number of entries, one per marker byte in the index.
   */
  private int pageCount;
  
  /**
   * Index of the selected entry; entry n opens /1/(n+1).dat.
   */
  private int currentPage;
  
  /**
   * Index of the entry shown in the top row.
   */
  private int firstRow;
  
  /**
   * Rows that fit in height, clamped to pageCount when the list is shorter, so it never exceeds
   * pageCount.
   */
  private int rowCount;
  
  /**
   * Index of the chunk currently handed to textView.
   */
  private int chunkIndex;
  
  /**
   * Non-null while a scroll task is scheduled, which keeps drawLine from requesting another.
   */
  private FastScrollTask task = null;
  
  private Timer timer;
  
  private TiledLayer gapLayer;
  
  /**
   * Bytes of the open data file, with each chunk's last byte overwritten by -1.
   */
  private byte[] data;
  
  /**
   * parseIndex must run before rowCount and the scroll range are derived, since both depend on
   * pageCount.
   */
  public BookReader(GameCanvas canvas, int x, int y, int width, int height) {
    this.canvas = canvas;
    this.x = (short)x;
    this.y = (short)y;
    this.width = (short)width;
    this.height = (short)height;
    try {
      this.arrow = Image.createImage("/gfx/60.png");
    } catch (IOException e) {
      e.printStackTrace();
    } 
    this.resourcePath = "/1/c.bin";
    this.scrollPending = false;
    this.viewingBook = false;
    if (GameCanvas.pointerMode) {
      this.canvas.pointerPanel.setMode(1);
      GameCanvas.inputMode = 1;
    } 
    this.canvas.resetPanels();
    this.active = true;
    this.canvas.frameView.setActive(true);
    GameCanvas.currentMode = 10;
    parseIndex(this.resourcePath);
    this.rightEdge = (short)(this.x + this.width - this.canvas.highlightRight.getWidth());
    this.lineY = this.y;
    this.currentPage = 0;
    this.firstRow = 0;
    // Rows are at least 25 pixels tall even when glyphs are shorter.
    this.lineHeight = (short)Math.max(25, GlyphSet.glyphHeight);
    this.textX = (short)(this.rightEdge - this.arrow.getWidth());
    // Example: height 200 and lineHeight 25 give 8 rows; with only 5 entries rowCount drops to 5
    // below and the scroll panel is hidden.
    this.rowCount = this.height / this.lineHeight;
    this.canvas.scrollPanel.setRange(this.pageCount - this.rowCount, this.lineHeight);
    this.canvas.scrollPanel.setVisible(true);
    if (this.pageCount <= this.rowCount) {
      this.rowCount = this.pageCount;
      this.canvas.scrollPanel.setVisible(false);
    } 
    // The gap layer is one row of tile 1 that fills the selection bar between its left and right
    // caps.
    this.gapLayer = new TiledLayer(this.width - this.canvas.highlightLeft.getWidth() - this.canvas.highlightRight.getWidth(), 1, this.canvas.highlightTile, this.canvas.highlightTile.getWidth(), this.canvas.highlightTile.getHeight());
    this.gapLayer.fillCells(0, 0, this.width - this.canvas.highlightLeft.getWidth() - this.canvas.highlightRight.getWidth(), 1, 1);
    // Filled by loadChunk each time an entry is opened.
    this.offsets = new Vector();
  }
  
  /**
   * In reading mode this only shows the back command; in list mode it draws the visible rows, then
   * the selection bar on top of the selected one.
   */
  public final void paint(Graphics graphics) {
    if (this.viewingBook) {
      if (GameCanvas.pointerMode) {
        this.canvas.pointerPanel.setCommands(this.canvas.backKeyLabel, null, null);
      } else {
        this.canvas.frameView.drawCommands(graphics, this.canvas.backKeyLabel, null, null, false);
      } 
    } else {
      this.lineY = this.y;
      if (GameCanvas.pointerMode) {
        this.canvas.pointerPanel.setCommands(this.canvas.backKeyLabel, null, this.canvas.selectKeyLabel);
      } else {
        this.canvas.frameView.drawCommands(graphics, this.canvas.backKeyLabel, null, this.canvas.selectKeyLabel, false);
      } 
      // The clip stops row text at the right cap.
      graphics.setClip(this.x, this.y, this.width - this.canvas.highlightRight.getWidth(), this.height);
      for (int i = this.firstRow; i < this.firstRow + this.rowCount; i++) {
        if (i == this.currentPage) {
          // lineStarts holds strings, so the token index is parsed back to an int.
          drawLine(graphics, Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.lineStarts.elementAt(i)).append(""))) ), true);
        } else {
          drawLine(graphics, Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.lineStarts.elementAt(i)).append(""))) ), false);
        } 
        this.lineY += this.lineHeight;
      } 
      // A row too wide was drawn this pass: its text restarts at the right and scrolls after 300
      // ms, then every 100 ms.
      if (this.scrollPending) {
        this.textX = (short)(this.rightEdge - this.arrow.getWidth());
        this.timer = new Timer();
        this.task = new FastScrollTask(this);
        this.timer.schedule(this.task, 300L, 100L);
        this.scrollPending = false;
      } 
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Anchors 10 and 6 are RIGHT|VCENTER and LEFT|VCENTER, so both caps are centred vertically
      // on the selected row.
      graphics.drawImage(this.canvas.highlightRight, this.x + this.width - 1, this.selectedRowY + this.lineHeight / 2, 10);
      graphics.drawImage(this.canvas.highlightLeft, this.x, this.selectedRowY + this.lineHeight / 2, 6);
      this.gapLayer.setPosition(this.x + this.canvas.highlightLeft.getWidth(), this.selectedRowY + this.lineHeight / 2 - this.canvas.highlightTile.getHeight() / 2);
      this.gapLayer.paint(graphics);
    } 
  }
  
  /**
   * In reading mode arrow and back keys go to textView or change chunks; in list mode up and down
   * move the selection and back closes this reader.
   */
  public final void handleKey(int keyCode) {
    switch (keyCode) {
      // -7 and -5 both open the selected entry; enterReader ignores them while already reading.
      case -7:
      case -5:
        enterReader();
        break;
      case -6:
        // Back from reading returns to the list, restoring the scroll panel's list bounds, range
        // and position.
        if (this.viewingBook) {
          this.canvas.textView.handleKey(-6);
          this.viewingBook = false;
          this.canvas.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
          this.canvas.scrollPanel.setRange(this.pageCount - this.rowCount, this.lineHeight);
          this.canvas.scrollPanel.scroll(this.firstRow);
          this.canvas.scrollPanel.setVisible(true);
          if (this.pageCount <= this.rowCount) {
            this.rowCount = this.pageCount;
            this.canvas.scrollPanel.setVisible(false);
          } 
          this.canvas.offsetX = GameCanvas.screenWidth;
          this.canvas.textView.reset();
          this.canvas.frameView.reset();
          this.canvas.frameView.clear();
          if (GameCanvas.pointerMode)
            this.canvas.pointerPanel.reset(); 
          new ScreenTransition(this.canvas, 2, new boolean[] { true, false });
          return;
        } 
        // Back from the list stops the marquee timer and any caret, item list or popup, then
        // activates shelfView and drops this reader from the canvas.
        if (this.timer != null)
          this.timer.cancel(); 
        this.canvas.caretIcon.stop();
        this.canvas.caretIcon.setVisible(false);
        if (this.canvas.itemListPanel != null) {
          this.canvas.itemListPanel.stopScroll();
          this.canvas.itemListPanel = null;
        } 
        if (this.canvas.popupView != null) {
          this.canvas.popupView.stop();
          this.canvas.popupView = null;
        } 
        this.canvas.offsetX = GameCanvas.screenWidth;
        this.canvas.shelfView.activate();
        // MBook.MSHOW picks the first transition flag.
        if (MBook.MSHOW == 0) {
          new ScreenTransition(this.canvas, 2, new boolean[] { false, false });
        } else {
          new ScreenTransition(this.canvas, 2, new boolean[] { true, false });
        } 
        this.canvas.bookReader = null;
        return;
      case -4:
        nextChunk();
        return;
      case -3:
        {
          // Previous chunk; at chunk 0 nothing happens.
          if (this.viewingBook && this.chunkIndex > 0) {
            this.chunkIndex--;
            int pos = 0;
            int start = Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.offsets.elementAt(this.chunkIndex)).append(""))));
            int end;
            // The end excludes the -1 byte at offsets[chunkIndex+1] - 1. Example: offsets 0, 120,
            // 250 make chunk 0 bytes 0 to 118.
            byte[] chunk = new byte[(end = Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.offsets.elementAt(this.chunkIndex + 1)).append("")))) - 1) - start];
            for (int k = start; k < end; k++) {
              chunk[pos] = this.data[k];
              pos++;
            } 
            this.canvas.textView.setText(chunk, start);
            this.canvas.repaint();
          } 
          return;
        }
      case -2:
        if (this.viewingBook) {
          this.canvas.textView.handleKey(-2);
          break;
        } 
        this.lineY = this.y;
        this.textX = (short)(this.rightEdge - this.arrow.getWidth());
        // Scroll only when the selection is on the bottom row and entries lie below. Example: 10
        // entries, 4 rows, firstRow 0, currentPage 3 gives firstRow 1, currentPage 4; at
        // currentPage 9 the list wraps to the top.
        if (this.firstRow + this.rowCount < this.pageCount && this.currentPage - this.firstRow == this.rowCount - 1) {
          this.firstRow++;
          this.currentPage++;
          this.canvas.scrollPanel.scroll(1);
        } else if (this.currentPage == this.pageCount - 1) {
          this.firstRow = 0;
          this.currentPage = 0;
          this.canvas.scrollPanel.reset();
        } else {
          this.currentPage++;
        } 
        // The running marquee belongs to the old selection; cancelling it lets the next paint
        // request one for the new row.
        if (this.timer != null) {
          this.timer.cancel();
          this.timer = null;
          this.task = null;
        } 
        this.canvas.repaint();
        return;
      case -1:
        if (this.viewingBook) {
          this.canvas.textView.handleKey(-1);
          break;
        } 
        // Up in the list: on the top row it scrolls by one, or from the first entry wraps to the
        // last.
        if (this.currentPage == this.firstRow) {
          if (this.firstRow == 0) {
            this.currentPage = this.pageCount - 1;
            // rowCount never exceeds pageCount, so this never goes negative.
            this.firstRow = this.pageCount - this.rowCount;
            this.canvas.scrollPanel.scrollToEnd();
          } else {
            this.firstRow--;
            this.currentPage--;
            this.canvas.scrollPanel.scroll(-1);
          } 
        } else {
          this.currentPage--;
        } 
        if (this.timer != null) {
          this.timer.cancel();
          this.timer = null;
          this.task = null;
        } 
        this.textX = (short)(this.rightEdge - this.arrow.getWidth());
        this.lineY = this.y;
        this.canvas.repaint();
        return;
      default:
        break;
    } 
  }
  
  // Glyph codes are stored as three decimal digits offset by 100; '#' and '$' start a new entry.
  private void parseIndex(String path) {
    // The whole resource is read into an array sized by available().
    InputStream inputStream = getClass().getResourceAsStream(path);
    byte[] bytes = null;
    try {
      bytes = new byte[inputStream.available()];
      new DataInputStream(inputStream).readFully(bytes);
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    } 
    StringBuffer stringBuffer = new StringBuffer();
    int digitCount = 1;
    this.tokens = new Vector();
    this.lineStarts = new Vector();
    this.pageCount = 0;
    // digitCount counts only digit bytes across the whole file, so each entry must hold a multiple
    // of three digits for the groups to line up.
    for (int index = 1; index <= bytes.length; index++) {
      short s1 = (short)bytes[index - 1];
      // Each marker starts a new entry: its token position goes to lineStarts and the marker
      // itself becomes a -1 or -2 token.
      if ((char)s1 == '#' || (char)s1 == '$') {
        this.pageCount++;
        this.lineStarts.addElement(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.size()).append(""))));
        if ((char)s1 == '#') {
          this.tokens.addElement("-1");
        } else if ((char)s1 == '$') {
          this.tokens.addElement("-2");
        } 
      } else {
        stringBuffer.append((char)s1);
        if (digitCount % 3 == 0) {
          // Example: digits 2, 0, 0 give 100; digits 0, 5, 0 give -50, wrapped to 206.
          if ((s1 = (short)(Short.parseShort(stringBuffer.toString()) - 100)) < 0)
            s1 = (short)(s1 + 256); 
          this.tokens.addElement(String.valueOf(String.valueOf(new StringBuffer().append(s1).append(""))));
          stringBuffer.delete(0, stringBuffer.length());
        } 
        digitCount++;
      } 
    } 
    // This final -1 stops drawLine's glyph loop after the last entry.
    this.tokens.addElement("-1");
  }
  
  private void nextChunk() {
    // offsets has one element more than there are chunks, so chunkIndex + 2 < size means a
    // following chunk exists.
    if (this.viewingBook && this.chunkIndex + 2 < this.offsets.size()) {
      this.chunkIndex++;
      int pos = 0;
      int start = Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.offsets.elementAt(this.chunkIndex)).append(""))));
      int end;
      byte[] chunk = new byte[(end = Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.offsets.elementAt(this.chunkIndex + 1)).append("")))) - 1) - start];
      for (int k = start; k < end; k++) {
        chunk[pos] = this.data[k];
        pos++;
      } 
      this.canvas.textView.setText(chunk, start);
      this.canvas.repaint();
    } 
  }
  
  /**
   * Opens the selected entry in textView at chunk 0; does nothing while already reading.
   */
  private void enterReader() {
    if (!this.viewingBook) {
      if (this.timer != null) {
        this.timer.cancel();
        this.timer = null;
        this.task = null;
      } 
      this.viewingBook = true;
      loadChunk(String.valueOf(String.valueOf((new StringBuffer()).append("/1/").append(this.currentPage + 1).append(".dat"))));
      this.chunkIndex = 0;
      int start = Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.offsets.elementAt(0)).append(""))));
      int end;
      byte[] chunk = new byte[(end = Integer.parseInt(String.valueOf(String.valueOf(new StringBuffer().append(this.offsets.elementAt(1)).append("")))) - 1) - start];
      // offsets[0] is always 0, so k indexes chunk and data alike.
      for (int k = start; k < end; k++)
        chunk[k] = this.data[k]; 
      // MBook.FULLSCR 0 keeps the text inside the framed area; any other value gives it nearly the
      // whole screen.
      if (MBook.FULLSCR == 0) {
        this.canvas.textView.setBounds(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, this.height);
      } else {
        this.canvas.textView.setBounds(10, 0, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 45);
      } 
      this.canvas.textView.setFontSize(true);
      this.canvas.textView.setText(chunk, start);
      this.canvas.offsetX = -GameCanvas.screenWidth;
      this.canvas.textView.setFlag(true);
      this.canvas.frameView.reset();
      this.canvas.frameView.clear();
      if (GameCanvas.pointerMode)
        this.canvas.pointerPanel.reset(); 
      new ScreenTransition(this.canvas, 6, new boolean[] { true, false });
    } 
  }
  
  /**
   * Draws one entry from its marker token, right to left, so the pen x decreases. Only the
   * selected row starts at textX and can scroll; others start at the arrow and stop at x.
   */
  private void drawLine(Graphics graphics, int index, boolean selected) {
    this.code = Short.parseShort(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.elementAt(index)).append(""))) );
    if (selected) {
      // Both marker kinds are drawn the same way.
      if (this.code == -1) {
        index++;
        this.code = Short.parseShort(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.elementAt(index)).append(""))) );
        short s = this.textX;
        while (this.code != -1 && this.code != -2) {
          MBook.fonts.drawGlyph(graphics, s, this.lineY, this.code);
          // Codes for which isHarakat is true leave the pen in place, so they draw over the
          // previous glyph's position.
          if (!GameCanvas.isHarakat(this.code))
            s = (short)(s - MBook.fonts.charWidth(this.code)); 
          this.textOffset = (short)(this.x - s);
          // The glyph that crosses x is still drawn and clipped; the loop then stops.
          if (s >= this.x) {
            index++;
            this.code = Short.parseShort(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.elementAt(index)).append(""))) );
            continue;
          } 
          // The line is wider than the view; start scrolling it.
          if (this.task == null)
            this.scrollPending = true; 
          break;
        } 
        // Anchor 10 puts the arrow's right edge at rightEdge, where unscrolled text begins.
        graphics.drawImage(this.arrow, this.rightEdge, this.lineY + this.lineHeight / 2, 10);
      } else if (this.code == -2) {
        index++;
        this.code = Short.parseShort(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.elementAt(index)).append(""))) );
        short s = this.textX;
        while (this.code != -1 && this.code != -2) {
          MBook.fonts.drawGlyph(graphics, s, this.lineY, this.code);
          if (!GameCanvas.isHarakat(this.code))
            s = (short)(s - MBook.fonts.charWidth(this.code)); 
          this.textOffset = (short)(this.x - s);
          if (s >= this.x) {
            index++;
            this.code = Short.parseShort(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.elementAt(index)).append(""))) );
            continue;
          } 
          if (this.task == null)
            this.scrollPending = true; 
          break;
        } 
        graphics.drawImage(this.arrow, this.rightEdge, this.lineY + this.lineHeight / 2, 10);
      } 
      // paint centres the selection bar on the selected row's y.
      this.selectedRowY = this.lineY;
    } else {
      // Unselected rows start where the selected row's text starts before scrolling.
      short s = (short)(this.rightEdge - this.arrow.getWidth());
      if (this.code == -1) {
        // Anchor 6 is LEFT|VCENTER, so the arrow spans from s to rightEdge.
        graphics.drawImage(this.arrow, s, this.lineY + this.lineHeight / 2, 6);
      } else if (this.code == -2) {
        graphics.drawImage(this.arrow, s, this.lineY + this.lineHeight / 2, 6);
      } 
      index++;
      this.code = Short.parseShort(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.elementAt(index)).append(""))) );
      while (this.code != -1 && this.code != -2) {
        MBook.fonts.drawGlyph(graphics, s, this.lineY, this.code);
        if (!GameCanvas.isHarakat(this.code))
          s = (short)(s - MBook.fonts.charWidth(this.code)); 
        // Unselected rows never scroll; text past x is dropped.
        if (s < this.x)
          break; 
        index++;
        this.code = Short.parseShort(String.valueOf(String.valueOf(new StringBuffer().append(this.tokens.elementAt(index)).append(""))) );
      } 
    } 
  }
  
  // Splits the text into chunks at line breaks once at least MBook.LOAD bytes have been read.
  private void loadChunk(String path) {
    // Bytes since the last split, compared with MBook.LOAD.
    short count = 0;
    this.offsets.removeAllElements();
    this.offsets.addElement("0");
    InputStream inputStream = getClass().getResourceAsStream(path);
    try {
      this.data = new byte[inputStream.available()];
      new DataInputStream(inputStream).readFully(this.data);
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    } 
    // The last byte becomes -1 like the replaced break bytes, so every chunk ends on a -1 that
    // readers exclude.
    this.data[this.data.length - 1] = -1;
    for (int i = 0; i < this.data.length; i++) {
      // A split needs both enough bytes and a -10 or -13 byte. Example: with LOAD 100 and the
      // first such byte at index 119, offset 120 is recorded and counting restarts.
      if (count >= MBook.LOAD && (this.data[i] == -10 || this.data[i] == -13)) {
        this.offsets.addElement(String.valueOf(String.valueOf(new StringBuffer().append(i + 1).append(""))));
        this.data[i] = -1;
        count = 0;
      } 
      count++;
    } 
    // The closing offset is the file length, so the last chunk stops before its final -1 byte.
    this.offsets.addElement(String.valueOf(String.valueOf(new StringBuffer().append(this.data.length).append(""))));
  }
  
  public final boolean getActive() {
    return this.active;
  }
  
  /**
   * The argument is ignored; this always clears active.
   */
  public final void setActive(boolean ignored) {
    this.active = false;
  }
  
  // Accessors used by FastScrollTask.
  static boolean setTurning(BookReader reader, boolean turning) {
    reader.turning = turning;
    return turning;
  }
  
  static boolean isTurning(BookReader reader) {
    return reader.turning;
  }
  
  static short getTextX(BookReader reader) {
    return reader.textX;
  }
  
  static short getRightEdge(BookReader reader) {
    return reader.rightEdge;
  }
  
  static Image getArrow(BookReader reader) {
    return reader.arrow;
  }
  
  static short setTextX(BookReader reader, short textX) {
    reader.textX = textX;
    return textX;
  }
  
  /**
   * Subtracts from textX and returns the new value.
   */
  static short shiftTextX(BookReader reader, int amount) {
    return reader.textX -= amount;
  }
  
  static short setLineY(BookReader reader, short lineY) {
    reader.lineY = lineY;
    return lineY;
  }
  
  static short getY(BookReader reader) {
    return reader.y;
  }
  
  static GameCanvas getCanvas(BookReader reader) {
    return reader.canvas;
  }
  
  static short getTextOffset(BookReader reader) {
    return reader.textOffset;
  }
  
  /**
   * Adds to textX and returns the new value.
   */
  static short advanceTextX(BookReader reader, int amount) {
    return reader.textX += amount;
  }
}
