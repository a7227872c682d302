/*
 * Runs a scrollable menu of 17 rows drawn from glyph-code labels, over a tiled background with
 * soft-key bars along the bottom. The constructor and open put the canvas into mode 12 with soft
 * keys off. paint draws either the wrapping list or, once item 6 or 7 is chosen, the canvas's
 * pageSelectBar. handleKey scrolls the list, takes the fourth visible row as the choice and acts
 * on it; leaving clears running, mostly sets mode 3 and turns soft keys back on, and the caller
 * reads isRunning and getSelectedIndex.
 */
package Zenrovik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class BookMenu {
  private GameCanvas canvas;
  private boolean running;
  private int left;
  private int top;
  private int width;
  private int height;
  /**
   * -1 while nothing is chosen; a confirm that closes the menu without an action of its own leaves
   * the chosen item here.
   */
  private int selectedIndex;
  // glyph codes of the menu labels, drawn right to left
  private short[][] labels = new short[18][];
  /**
   * Pixel width of each label, summed once in the constructor from charWidth and used to centre
   * the label.
   */
  private short[] labelWidths = new short[18];
  /**
   * Item shown in the top row, kept within 0..16 by the scroll keys, so label 17 is never reached
   * through it.
   */
  private int firstItem;
  private int centerX;
  private int menuY;
  private TiledLayer background;
  private TiledLayer leftBar;
  private TiledLayer rightBar;
  private LayerManager layers;
  private int barWidth;
  /**
   * When false, paint and the confirm keys work on pageSelectBar instead of the list.
   */
  private boolean menuVisible;

  public BookMenu(GameCanvas canvas) {
    this.canvas = canvas;
    // Soft keys stay off while the menu is open, and every path that clears running turns them
    // back on.
    GameCanvas.softKeysEnabled = false;
    if(GameCanvas.pointerMode) {
      canvas.pointerPanel.setMode(1);
      GameCanvas.inputMode = 1;
    }

    this.running = true;
    GameCanvas.currentMode = 12;
    this.left = 0;
    this.top = 0;
    this.width = GameCanvas.screenWidth;
    this.height = GameCanvas.screenHeight;
    // Nothing is chosen until a confirm key is pressed.
    this.selectedIndex = -1;
    this.labels[0] = new short[]{7, 129, 88, 8, 25, 125, 8, 73, 119, 8, 129, 14};
    this.labels[1] = new short[]{91, 28, 51, 125, 8, 73, 119, 8, 129, 14};
    this.labels[2] = new short[]{7, 29, 95, 8, 59, 82, 130, 8, 122, 56};
    this.labels[3] = new short[]{123, 98, 8, 123, 70, 117, 28, 7, 29, 73};
    this.labels[4] = new short[]{129, 8, 25, 25, 7, 97, 14};
    this.labels[5] = new short[]{79, 30, 67, 79, 70, 93, 44, 232, 232, 232};
    this.labels[6] = new short[]{79, 30, 67, 79, 70, 99, 112, 92, 70, 232, 232, 232};
    this.labels[7] = new short[]{83, 121, 8, 61, 99, 112, 92, 70};
    this.labels[8] = new short[]{89, 30, 93, 38, 122, 84, 64};
    this.labels[9] = new short[]{122, 124, 68, 73, 7, 99, 120, 74};
    this.labels[10] = new short[]{82, 130, 121, 8, 129, 38, 93, 68, 25, 115, 8, 29};
    this.labels[11] = new short[]{7, 29, 95, 8, 59, 79, 70, 7, 129, 121, 130, 60};
    this.labels[12] = new short[]{7, 29, 95, 8, 59, 79, 70, 79, 120, 68, 83, 68, 15};
    this.labels[13] = new short[]{7, 129, 88, 8, 25, 91, 8, 97, 130, 70};
    this.labels[14] = new short[]{123, 121, 8, 129, 38, 91, 8, 97, 130, 70};
    this.labels[15] = new short[]{91, 28, 51, 91, 8, 97, 130, 70};
    this.labels[16] = new short[]{27, 93, 130, 30, 69, 243, 122, 84, 64};
    this.labels[17] = new short[]{123, 121, 8, 129, 38, 82, 68, 95, 84, 70};

    // Glyph widths are summed per label; for example, glyphs 5, 6 and 5 wide give 16.
    for(int label = 0; label < this.labels.length; ++label) {
      short labelWidth = 0;

      for(int glyph = 0; glyph < this.labels[label].length; ++glyph) {
        labelWidth = (short)(labelWidth + MBook.fonts.charWidth(this.labels[label][glyph]));
      }

      this.labelWidths[label] = labelWidth;
    }

    // Has width / 30 + 1 columns and height / 30 + 1 rows, so 176 x 208 gives 6 x 7, each cell
    // filled with tile 1.
    this.background = new TiledLayer(this.width / 30 + 1, this.height / 30 + 1, this.canvas.menuTile, this.canvas.menuTile.getWidth(), this.canvas.menuTile.getHeight());
    this.background.fillCells(0, 0, this.width / 30 + 1, this.height / 30 + 1, 1);
    this.firstItem = 0;
    this.centerX = this.width / 2;
    // The list starts 18 pixels below the top of the menuFrame frame drawn in paint; e.g. height 208
    // and a 120-pixel frame give 178 / 2 - 60 + 18 = 47.
    this.menuY = (this.height - 30) / 2 - this.canvas.menuFrame.getHeight() / 2 + 18;
    this.layers = new LayerManager();
    // Each bottom bar gets a third of the width left beside softBarRight and softBarLeft, e.g. (176 - 40 -
    // 40) / 3 = 32. The same value is the column count of each bar below.
    this.barWidth = this.width - this.canvas.softBarRight.getWidth() - this.canvas.softBarLeft.getWidth();
    this.barWidth /= 3;
    this.leftBar = new TiledLayer(this.barWidth, 1, this.canvas.softBarTile, this.canvas.softBarTile.getWidth(), this.canvas.softBarTile.getHeight());
    this.leftBar.fillCells(0, 0, this.barWidth, 1, 1);
    // Both bars are one softBarTile high and sit on the bottom edge; the right bar starts barWidth
    // in from the right edge.
    this.leftBar.setPosition(0, 0 + this.height - this.canvas.softBarTile.getHeight());
    this.layers.append(this.leftBar);
    this.rightBar = new TiledLayer(this.barWidth, 1, this.canvas.softBarTile, this.canvas.softBarTile.getWidth(), this.canvas.softBarTile.getHeight());
    this.rightBar.fillCells(0, 0, this.barWidth, 1, 1);
    this.rightBar.setPosition(0 + this.width - this.barWidth, 0 + this.height - this.canvas.softBarTile.getHeight());
    this.layers.append(this.rightBar);
    this.menuVisible = true;
  }

  // Draws the glyphs from x leftwards and returns the width used.
  private static int drawLabel(Graphics graphics, short[] glyphs, int x, int y) {
    // Each glyph is drawn at the cursor, and the cursor then moves left by that glyph's width, so
    // the first glyph sits rightmost. For example, x 118 with a 60-pixel label ends at 58 and
    // returns 60.
    int cursorX = x;

    for(int index = 0; index < glyphs.length; ++index) {
      MBook.fonts.drawGlyph(graphics, cursorX, y, glyphs[index]);
      cursorX -= MBook.fonts.charWidth(glyphs[index]);
    }

    return x - cursorX;
  }

  public final void paint(Graphics graphics) {
    this.background.paint(graphics);
    this.layers.paint(graphics, 0, 0);
    // softBarRight is anchored TOP|LEFT (20) at barWidth and softBarLeft TOP|RIGHT (24) at width -
    // barWidth, and both take their y from softBarRight's height.
    graphics.drawImage(this.canvas.softBarRight, 0 + this.barWidth, 0 + this.height - this.canvas.softBarRight.getHeight(), 20);
    graphics.drawImage(this.canvas.softBarLeft, 0 + this.width - this.barWidth, 0 + this.height - this.canvas.softBarRight.getHeight(), 24);
    if(this.menuVisible) {
      // Anchor 17 is TOP|HCENTER, and it is used for every centred image here.
      graphics.drawImage(this.canvas.menuFrame, this.centerX, this.menuY - 18, 17);
      int item = this.firstItem;
      int y = this.menuY;
      // The clip keeps the rows inside a 108-pixel band as wide as the frame, so only the rows
      // that fall in it show.
      graphics.setClip(this.centerX - this.canvas.menuFrame.getWidth() / 2, this.menuY, this.canvas.menuFrame.getWidth(), 108);

      // rows wrap around the list; the last label is only shown in place of item 7 in full screen
      for(int row = 0; row < this.labels.length - 1; ++row) {
        if(item == 7) {
          if(MBook.FULLSCR == 1) {
            drawLabel(graphics, this.labels[this.labels.length - 1], this.centerX + this.labelWidths[this.labelWidths.length - 1] / 2, y - 4);
          } else {
            drawLabel(graphics, this.labels[item], this.centerX + this.labelWidths[item] / 2, y - 4);
          }
        } else {
          // Starting half the label's width right of centerX centres the label, because drawLabel
          // moves left.
          drawLabel(graphics, this.labels[item], this.centerX + this.labelWidths[item] / 2, y - 4);
        }

        // A row takes 17 pixels plus one separator height; a 3-pixel separator, for example, gives
        // 20 per row.
        y += 17;
        // The last of the 17 rows (row 16) gets no separator below it.
        if(row < this.labels.length - 2) {
          graphics.drawImage(this.canvas.menuSeparator, this.centerX, y, 17);
        }

        y += this.canvas.menuSeparator.getHeight();
        ++item;
        // Wrapping after 16 keeps label 17 out of the normal sequence.
        if(item == this.labels.length - 1) {
          item = 0;
        }
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.drawImage(this.canvas.imageV, this.centerX, this.menuY + 43, 17);
      // With a pointer, the panel gets imageM and imageO as commands; otherwise imageBb and imageO
      // are drawn centred over the two bars.
      if(GameCanvas.pointerMode) {
        this.canvas.pointerPanel.setCommands(this.canvas.imageM, null, this.canvas.imageO);
      } else {
        graphics.drawImage(this.canvas.imageBb, 0 + this.barWidth / 2, 0 + this.height - this.canvas.imageBb.getHeight() + 2, 17);
        graphics.drawImage(this.canvas.imageO, 0 + this.width - this.barWidth / 2, 0 + this.height - this.canvas.imageO.getHeight() + 2, 17);
      }

    } else {
      // menuVisible is false only while pageSelectBar holds a PageSelectBar.
      if(GameCanvas.pointerMode) {
        this.canvas.pointerPanel.setCommands(this.canvas.imageBb, null, this.canvas.imageO);
      } else {
        graphics.drawImage(this.canvas.imageBb, 0 + this.barWidth / 2, 0 + this.height - this.canvas.imageBb.getHeight() + 2, 17);
        graphics.drawImage(this.canvas.imageO, 0 + this.width - this.barWidth / 2, 0 + this.height - this.canvas.imageO.getHeight() + 2, 17);
      }

      this.canvas.pageSelectBar.paint(graphics);
    }
  }

  public final void handleKey(int keyCode) {
    // Every key except the digit and '#' keys is ignored unless inputBuffer is shown.
    switch(keyCode) {
    // -6 cancels: it stops editing, clears the choice, drops any page bar and returns to mode 3
    // with the caret icon restarted.
    case -6:
      if(this.canvas.inputBuffer.isActive()) {
        if(GameCanvas.pointerMode) {
          this.canvas.pointerPanel.setMode(1);
          GameCanvas.inputMode = 1;
        }

        this.canvas.caretIcon.start();
        this.canvas.inputBuffer.setEditing(false);
        this.selectedIndex = -1;
        this.running = false;
        // Dropping pageSelectBar also ends any open page selection bar.
        this.canvas.pageSelectBar = null;
        GameCanvas.softKeysEnabled = true;
        GameCanvas.currentMode = 3;
        this.canvas.repaint();
      }
      break;
    // -5 and -7 both confirm.
    case -5:
    case -7:
      if(this.canvas.inputBuffer.isActive()) {
        if(this.menuVisible) {
          // the highlighted row is the fourth visible one
          this.selectedIndex = this.firstItem + 3;
          // Wraps over 17 items, so firstItem 15 gives 18, which becomes 1.
          if(this.selectedIndex > this.labels.length - 1) {
            this.selectedIndex -= this.labels.length - 1;
          }

          // Items 16, 15 and 14 hand over to bookPage as deleteAnnotation, openAnnotation and
          // close; item 14 leaves currentMode unchanged.
          if(this.selectedIndex == 16) {
            this.selectedIndex = -1;
            this.running = false;
            GameCanvas.currentMode = 3;
            GameCanvas.softKeysEnabled = true;
            this.canvas.bookPage.deleteAnnotation();
          } else if(this.selectedIndex == 15) {
            this.selectedIndex = -1;
            this.running = false;
            GameCanvas.currentMode = 3;
            GameCanvas.softKeysEnabled = true;
            this.canvas.bookPage.openAnnotation();
          } else if(this.selectedIndex == 14) {
            this.selectedIndex = -1;
            this.running = false;
            GameCanvas.softKeysEnabled = true;
            this.canvas.bookPage.close();
          } else if(this.selectedIndex == 11) {
            // Item 11 stops marking, flags the page for redraw, closes the menu and only then
            // starts auto-scroll.
            this.canvas.textView.stopMarking();
            this.canvas.bookPage.needsRedraw = true;
            this.selectedIndex = -1;
            this.running = false;
            GameCanvas.currentMode = 3;
            GameCanvas.softKeysEnabled = true;
            this.canvas.repaint();
            this.canvas.textView.startAutoScroll();
          } else if(this.selectedIndex == 10) {
            // The menu closes as for items 14 to 16; a refused add stays on the page (mode 3).
            this.running = false;
            GameCanvas.softKeysEnabled = true;
            this.canvas.bookPage.addAnnotation();
            this.selectedIndex = -1;
          } else if(this.selectedIndex == 9) {
            // Item 9 toggles orientation only when hasEnoughMemory holds. Otherwise the menu stays
            // open and a Popup shows textTableS and textTableT for 1000 ms, reusing popupView when
            // one exists.
            if(GameCanvas.hasEnoughMemory()) {
              this.canvas.textView.toggleOrientation();
              this.running = false;
              GameCanvas.currentMode = 3;
              GameCanvas.softKeysEnabled = true;
              this.selectedIndex = -1;
              this.canvas.caretIcon.start();
              this.canvas.repaint();
            } else {
              GameCanvas.softKeysEnabled = false;
              this.selectedIndex = -1;
              if(this.canvas.popupView == null) {
                this.canvas.popupView = new Popup(this.canvas, this.canvas.textTableS, this.canvas.textTableT, 1000L);
                this.canvas.repaint();
                this.canvas.popupView.start();
              } else {
                this.canvas.popupView.setContent(this.canvas.textTableS, this.canvas.textTableT, 1000L);
                this.canvas.repaint();
                this.canvas.popupView.start();
              }
            }
          } else if(this.selectedIndex == 8) {
            // Item 8 flips FULLSCR and resizes the views. Windowed uses 25, 45 with width minus 42
            // and height minus 90, full screen uses 10, 20 with width minus 12 and height minus
            // 60; on 176 x 208 that is 134 x 118 against 164 x 148.
            if(MBook.FULLSCR == 1) {
              MBook.FULLSCR = 0;
              this.canvas.caretIcon.stop();
              this.canvas.textView.setBoundsAndRebuild(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, GameCanvas.screenHeight - 45 - 45);
              // contentsView may not exist yet.
              if(this.canvas.contentsView != null) {
                this.canvas.contentsView.setBounds(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, GameCanvas.screenHeight - 45 - 45);
              }

              if(this.canvas.frameView.isOverflowing()) {
                this.canvas.frameView.requestScroll(true);
              }
            } else {
              MBook.FULLSCR = 1;
              this.canvas.frameView.clear();
              this.canvas.caretIcon.stop();
              this.canvas.textView.setBoundsAndRebuild(10, 20, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 60);
              if(this.canvas.contentsView != null) {
                this.canvas.contentsView.setBounds(10, 20, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 60);
              }
            }

            // The new FULLSCR value is saved before the menu closes.
            this.canvas.saveSettings();
            this.running = false;
            GameCanvas.currentMode = 3;
            GameCanvas.softKeysEnabled = true;
            this.selectedIndex = -1;
            this.canvas.caretIcon.start();
            this.canvas.repaint();
          } else if(this.selectedIndex == 7) {
            // Items 7 and 6 open a PageSelectBar (flag true and false) and hide the list, while
            // running stays true so keys still arrive here.
            this.canvas.pageSelectBar = new PageSelectBar(this.canvas, true);
            this.menuVisible = false;
            this.selectedIndex = -1;
            this.canvas.repaint();
          } else if(this.selectedIndex == 6) {
            this.canvas.pageSelectBar = new PageSelectBar(this.canvas, false);
            this.menuVisible = false;
            this.selectedIndex = -1;
            this.canvas.repaint();
          } else {
            // Any other item closes the menu but keeps selectedIndex, so getSelectedIndex reports
            // the choice.
            this.running = false;
            GameCanvas.currentMode = 3;
            GameCanvas.softKeysEnabled = true;
            this.canvas.repaint();
          }
        } else {
          if(GameCanvas.pointerMode) {
            this.canvas.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
          }

          // With the page bar open, a confirm is passed to it as -7, and the bar is then dropped
          // and the whole menu closes.
          this.canvas.pageSelectBar.handleKey(-7);
          this.canvas.inputBuffer.setEditing(false);
          this.canvas.pageSelectBar = null;
          this.menuVisible = true;
          this.running = false;
          GameCanvas.currentMode = 3;
          GameCanvas.softKeysEnabled = true;
          this.canvas.caretIcon.start();
          this.canvas.repaint();
        }
      }
      break;
    case -2:
      if(this.canvas.inputBuffer.isActive()) {
        if(this.menuVisible) {
          // -2 and -1 move firstItem through 0..16 and wrap at both ends; for example, -1 at 0
          // gives 16.
          ++this.firstItem;
          if(this.firstItem >= this.labels.length - 1) {
            this.firstItem = 0;
          }

          this.canvas.repaint();
        }
      }
      break;
    case -1:
      if(this.canvas.inputBuffer.isActive()) {
        if(this.menuVisible) {
          --this.firstItem;
          if(this.firstItem < 0) {
            this.firstItem = this.labels.length - 2;
          }

          this.canvas.repaint();
        }
      }
      break;
    // Codes 35 and 48 to 57 are '#' and '0' to '9'. They reach the page bar whether or not
    // inputBuffer is shown.
    case Canvas.KEY_POUND:
    case Canvas.KEY_NUM0:
    case Canvas.KEY_NUM1:
    case Canvas.KEY_NUM2:
    case Canvas.KEY_NUM3:
    case Canvas.KEY_NUM4:
    case Canvas.KEY_NUM5:
    case Canvas.KEY_NUM6:
    case Canvas.KEY_NUM7:
    case Canvas.KEY_NUM8:
    case Canvas.KEY_NUM9:
      // Digits and '#' go only to an open page bar and are dropped otherwise.
      if(this.canvas.pageSelectBar != null) {
        this.canvas.pageSelectBar.handleKey(keyCode);
      }
    }

  }

  /**
   * Reopens the same instance as the constructor sets it up: list shown, page bar dropped, mode
   * 12, soft keys off, while firstItem keeps its value.
   */
  public final void open() {
    this.running = true;
    this.menuVisible = true;
    this.canvas.pageSelectBar = null;
    GameCanvas.currentMode = 12;
    this.selectedIndex = -1;
    GameCanvas.softKeysEnabled = false;
    if(GameCanvas.pointerMode) {
      this.canvas.pointerPanel.setMode(1);
      GameCanvas.inputMode = 1;
    }

  }

  public final boolean isRunning() {
    return this.running;
  }

  /**
   * Stops the menu, so isRunning reports false afterwards.
   */
  public final void setRunning(boolean running) {
    this.running = false;
  }

  public final int getSelectedIndex() {
    return this.selectedIndex;
  }

  /**
   * Clears the choice back to -1.
   */
  public final void resetSelection(int index) {
    this.selectedIndex = -1;
  }
}
