/*
 * Runs a contact-book screen inside the host canvas. It has three views: a four-row menu, a list
 * mode backed by host.contactListPanel, and a three-field editor that saves to the "contactRS"
 * record store. Two flags pick the view in every method: editing selects the editor, waiting
 * selects list mode, and with both false the menu is shown. tabIndex is the menu row, and it also
 * remembers which row led into the editor or the list. handleKey sends the soft keys to goBack and
 * select and Down to moveNext, and paint reads the same state on each frame. While editing, the
 * active field lives in host.inputBuffer and the other two are kept as Vectors of glyph-code
 * strings, so each field change copies the buffer back into its Vector before loading the next
 * one.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ContactPanel {
  private GameCanvas host;
  private boolean active;
  private int originX;
  private int originY;
  private int width;
  private int height;
  private TiledLayer titleBar;
  private TiledLayer fieldBar;
  private Image leftIcon;
  private Image rightIcon;
  private Image fieldTile;
  private Image arrowDownIcon;
  private Image arrowUpIcon;
  /**
   * Fields held outside the input buffer, one glyph code per element as a decimal String; the
   * third is kept in the reverse of its buffer order.
   */
  private Vector firstColumn;
  private Vector secondColumn;
  private Vector thirdColumn;
  /**
   * -1 for a new contact; otherwise the id of the record being edited, which saveContact deletes
   * after the replacement is added.
   */
  private int recordId;
  private int tabIndex;
  private int contentY;
  /**
   * Highest field index the editor reaches without scrolling; the constructor derives it from
   * height.
   */
  private int maxStep;
  private int cursorX;
  /**
   * Index of the first buffer glyph drawn in the active bar; earlier glyphs are cut off when the
   * text is wider than the bar.
   */
  private int firstVisibleIndex;
  private int columnIndex;
  /**
   * Vertical shift, zero or negative, added to every row drawn in the menu and the editor.
   */
  private int scrollOffset;
  private int fittingRows = 0;
  private boolean editing;
  private boolean waiting;
  private boolean showArrowDown;
  private boolean showArrowUp;
  /**
   * y of the highlighted menu row, recorded while the labels are drawn.
   */
  private short selectionY;
  /**
   * Unscrolled y of the active field's bar; it moves two glyph rows per field, since each field is
   * a label row plus a bar row.
   */
  private short cursorY;
  private short drawY;
  /**
   * Glyph codes of the three field labels, drawn right to left by drawLabel.
   */
  private final short[] firstColumnLabel = { 123, 8, 61, 233 };
  private final short[] secondColumnLabel = { 123, 8, 61, 93, 8, 123, 68, 7, 25, 117, 74, 233 };
  private final short[] thirdColumnLabel = { 97, 121, 8, 29, 69, 125, 121, 30, 7, 69, 233 };
  /**
   * Reopened by each save or delete and closed again afterwards.
   */
  private RecordStore recordStore;

  public ContactPanel(GameCanvas reader, int x, int y, int w, int h) {
    host = reader;
    originX = x;
    originY = y;
    width = w;
    height = h;
    // With pointer input, mode 1 serves the menu; select switches to mode 2 when the editor opens
    // and goBack restores 1.
    if (GameCanvas.pointerMode) {
      host.pointerPanel.setMode(1);
      GameCanvas.inputMode = 1;
    }

    try {
      leftIcon = Image.createImage("/gfx/121.png");
      fieldTile = Image.createImage("/gfx/122.png");
      rightIcon = Image.createImage("/gfx/123.png");
      arrowUpIcon = Image.createImage("/gfx/st19.png");
      arrowDownIcon = Image.createImage("/gfx/st18.png");
    } catch (IOException e) {
      e.printStackTrace();
    }

    host.resetPanels();
    active = true;
    GameCanvas.currentMode = 17;
    firstColumn = new Vector();
    secondColumn = new Vector();
    thirdColumn = new Vector();
    host.contactListPanel = new ContactListPanel(host, originX, originY, width, height, new boolean[] {
        true, true, true });
    editing = false;
    waiting = false;
    columnIndex = 0;
    tabIndex = 0;
    // On short panels fittingRows is the number of menu rows that fit, and scrolling starts from that
    // row. On taller panels the 100-pixel menu block is centred instead, e.g. height 160 puts
    // contentY 30 below originY, and fittingRows 0 disables menu scrolling.
    if (height < 100) {
      contentY = originY;
      fittingRows = height / GlyphSet.altGlyphHeight;
    } else {
      contentY = originY + (height - 100) / 2;
      fittingRows = 0;
    }
    // One column per pixel of the gap between the highlight caps, each cell holding tile 1; the
    // clip set in paint limits what shows.
    titleBar = new TiledLayer(width - host.highlightLeft.getWidth() - host.highlightRight.getWidth(), 1,
        host.highlightTile, host.highlightTile.getWidth(), host.highlightTile.getHeight());
    titleBar.fillCells(0, 0, width - host.highlightLeft.getWidth() - host.highlightRight.getWidth(), 1, 1);
    // Same layout for the field bar, spanning the gap between leftIcon and rightIcon.
    fieldBar = new TiledLayer(width - leftIcon.getWidth() - rightIcon.getWidth(), 1, fieldTile, fieldTile.getWidth(),
        fieldTile.getHeight());
    fieldBar.fillCells(0, 0, width - leftIcon.getWidth() - rightIcon.getWidth(), 1, 1);
    host.itemListPanel = null;
    // Each field counts as 47 pixels here: height 141 gives maxStep 2, so all three fields fit;
    // height 100 gives 1, so reaching field 2 scrolls; height 93 gives 0, so both later fields
    // scroll.
    maxStep = height / 47 - 1;
    showArrowUp = false;
    // The down arrow starts visible only when the last field will need scrolling.
    if (maxStep < 2) showArrowDown = true;
    else showArrowDown = false;
    firstVisibleIndex = 0;
    // Replaces any previous host.inputBuffer; the field being edited always lives in this buffer,
    // not in its column vector.
    host.inputBuffer = new InputBuffer(host);
  }

  /**
   * Draws the editor, the list-mode commands or the menu, chosen by editing and waiting; the
   * editor and menu views reset the clip to the full screen before the soft keys are set or drawn.
   */
  public final void paint(Graphics graphics) {
    if (editing) {
      // Editor rows go label, bar, label, bar, label, bar, one glyph row apart from originY plus
      // scrollOffset; labels start 5 pixels in from the right edge.
      graphics.setClip(originX, originY, width, height);
      drawY = (short) (originY + scrollOffset);
      drawLabel(graphics, firstColumnLabel, originX + width - 5, drawY);
      drawY += GlyphSet.altGlyphHeight;
      // The active field is skipped here because its text is drawn from host.inputBuffer below.
      if (columnIndex != 0) drawColumn(graphics, firstColumn, drawY);
      drawBar(graphics, drawY);
      drawY += GlyphSet.altGlyphHeight;
      drawLabel(graphics, secondColumnLabel, originX + width - 5, drawY);
      drawY += GlyphSet.altGlyphHeight;
      if (columnIndex != 1) drawColumn(graphics, secondColumn, drawY);
      drawBar(graphics, drawY);
      drawY += GlyphSet.altGlyphHeight;
      drawLabel(graphics, thirdColumnLabel, originX + width - 5, drawY);
      drawY += GlyphSet.altGlyphHeight;
      if (columnIndex != 2) drawColumn(graphics, thirdColumn, drawY);
      drawBar(graphics, drawY);
      if (host.inputBuffer != null) {
        Graphics g = graphics;
        int textWidth = 0;
        int prevWidth = 0;
        firstVisibleIndex = 0;
        cursorX = originX + width - rightIcon.getWidth() + 3;
        // A trailing code 246 is removed from the buffer before measuring, so it never remains as
        // the last entry.
        if (host.inputBuffer.size() > 0 && host.inputBuffer.charAt(host.inputBuffer.size() - 1) == 246) {
          host.inputBuffer.deleteLast();
        }
        // Find the first glyph that still fits in the bar, counting from the end
        for (int i = host.inputBuffer.size() - 1; i > -1; i--) {
          // Harakat marks add no width because they are drawn over the glyph before them.
          if (!GameCanvas.isHarakat(host.inputBuffer.charAt(i))) {
            textWidth = textWidth + MBook.fonts.altGlyphWidth(host.inputBuffer.charAt(i));
            // With a bar 40 wide and widths 15, 15, 15 from the end, the third glyph brings the
            // total to 45, so drawing starts one past it and only the last two glyphs show.
            if (textWidth > fieldBar.getWidth()) {
              firstVisibleIndex = i + 1;
              break;
            }
          }
        }
        // The third field runs left to right: the caret starts textWidth left of the bar's right
        // end, and each glyph is advanced past before it is drawn. The caret therefore ends after
        // the last glyph, and harakat are drawn in place without advancing.
        if (columnIndex == 2) {
          cursorX = originX + width - rightIcon.getWidth() + 3 - textWidth;
          for (int i = firstVisibleIndex; i < host.inputBuffer.size(); i++) {
            if (!GameCanvas.isHarakat(host.inputBuffer.charAt(i))) {
              cursorX = cursorX + MBook.fonts.altGlyphWidth(host.inputBuffer.charAt(i));
            }
            MBook.fonts.drawAltGlyph(g, cursorX, cursorY + scrollOffset, host.inputBuffer.charAt(i));
          }
        } else {
          // The first two fields run right to left from the bar's right end. Each glyph is drawn
          // and then the caret steps left by its width; a harakat mark is drawn one glyph back to
          // the right and the caret is returned, so the caret ends left of the text.
          cursorX = originX + width - rightIcon.getWidth() + 3;
          for (int i = firstVisibleIndex; i < host.inputBuffer.size(); i++) {
            if (!GameCanvas.isHarakat(host.inputBuffer.charAt(i))) {
              MBook.fonts.drawAltGlyph(g, cursorX, cursorY + scrollOffset, host.inputBuffer.charAt(i));
              cursorX = cursorX - MBook.fonts.altGlyphWidth(host.inputBuffer.charAt(i));
              prevWidth = MBook.fonts.altGlyphWidth(host.inputBuffer.charAt(i));
            } else {
              cursorX = cursorX + prevWidth;
              MBook.fonts.drawAltGlyph(g, cursorX, cursorY + scrollOffset, host.inputBuffer.charAt(i));
              cursorX = cursorX - prevWidth;
            }
          }
        }
      }
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // The caret icon follows the end of the text, shifted by the same scroll as the rows.
      host.caretIcon.setPosition(cursorX, cursorY + scrollOffset);
      if (GameCanvas.pointerMode) {
        // In the editor the right command is save; pointer devices get the labels on the pointer
        // panel instead of drawn commands.
        host.pointerPanel.setCommands(host.backKeyLabel, null, host.saveKeyLabel);
      } else {
        host.frameView.drawCommands(graphics, host.backKeyLabel, null, host.saveKeyLabel, false);
      }
      // Anchor 17 is HCENTER|TOP; the up arrow is stacked just above the down arrow near the
      // bottom of the screen.
      if (showArrowDown) graphics.drawImage(arrowDownIcon, GameCanvas.screenWidth / 2, GameCanvas.screenHeight
          - arrowDownIcon.getHeight() - 17, 17);
      if (showArrowUp) graphics.drawImage(arrowUpIcon, GameCanvas.screenWidth / 2, GameCanvas.screenHeight
          - arrowDownIcon.getHeight() - arrowUpIcon.getHeight() - 19, 17);
    } else {
      // In list mode only the commands are handled here; the right command follows the menu row
      // that opened the list: none for row 1, edit for row 2, delete for row 3.
      if (waiting) {
        switch (tabIndex) {
          case 1:
            if (GameCanvas.pointerMode) host.pointerPanel.setCommands(host.backKeyLabel, null, null);
            else host.frameView.drawCommands(graphics, host.backKeyLabel, null, null, false);
            break;
          case 2:
            if (GameCanvas.pointerMode) host.pointerPanel.setCommands(host.backKeyLabel, null, host.editKeyLabel);
            else host.frameView.drawCommands(graphics, host.backKeyLabel, null, host.editKeyLabel, false);
            break;
          case 3:
            if (GameCanvas.pointerMode) host.pointerPanel.setCommands(host.backKeyLabel, null, host.deleteKeyLabel);
            else host.frameView.drawCommands(graphics, host.backKeyLabel, null, host.deleteKeyLabel, false);
            break;
        }
      } else {
        graphics.setClip(originX, originY, width, height);
        // Each menu label is centred by starting its right-to-left run half its width right of
        // screen centre; a 60-pixel label on a 240-wide screen starts at x 150.
        drawY = (short) (contentY + scrollOffset);
        drawLabel(graphics, host.fontCodesO, GameCanvas.screenWidth / 2 + host.fontWidths[0] / 2, drawY);
        if (tabIndex == 0) selectionY = drawY;
        drawY = (short) (contentY + GlyphSet.altGlyphHeight + scrollOffset);
        drawLabel(graphics, host.fontCodesP, GameCanvas.screenWidth / 2 + host.fontWidths[1] / 2, drawY);
        if (tabIndex == 1) selectionY = drawY;
        drawY = (short) (contentY + (GlyphSet.altGlyphHeight << 1) + scrollOffset);
        drawLabel(graphics, host.fontCodesQ, GameCanvas.screenWidth / 2 + host.fontWidths[2] / 2, drawY);
        if (tabIndex == 2) selectionY = drawY;
        drawY = (short) (contentY + GlyphSet.altGlyphHeight * 3 + scrollOffset);
        drawLabel(graphics, host.fontCodesR, GameCanvas.screenWidth / 2 + host.fontWidths[3] / 2, drawY);
        if (tabIndex == 3) selectionY = drawY;
        Graphics g = graphics;
        // The highlight is painted over the selected row after the labels: the right cap is
        // anchored RIGHT|TOP (24) at the right edge, the left cap LEFT|TOP (20) at originX, and
        // titleBar lies between them.
        g.drawImage(host.highlightRight, originX + width - 1, selectionY, 24);
        g.drawImage(host.highlightLeft, originX, selectionY, 20);
        titleBar.setPosition(originX + host.highlightLeft.getWidth(), selectionY);
        titleBar.paint(g);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.pointerMode) host.pointerPanel.setCommands(host.backKeyLabel, null, host.selectKeyLabel);
        else host.frameView.drawCommands(graphics, host.backKeyLabel, null, host.selectKeyLabel, false);
      }
    }
  }

  /**
   * Maps canvas key codes to actions. Navigation and soft keys act only while host.inputBuffer
   * reports active, while digit, star and pound keys depend only on editing.
   */
  public final void handleKey(int key) {
    switch (key) {
      case -6: // Left soft key
        if (host.inputBuffer.isActive()) goBack();
        break;
      case -7: // Right soft key
      case -5: // Fire
        if (host.inputBuffer.isActive()) select();
        break;
      case -1: // Up
        if (host.inputBuffer.isActive()) {
          if (editing) {
            // Up in the editor saves the buffer into the field being left (columnIndex+1) and
            // loads the field above; at field 0 nothing changes.
            columnIndex--;
            if (columnIndex < 0) columnIndex = 0;
            else {
              switch (columnIndex+1) {
                case 1:
                  secondColumn.removeAllElements();
                  for (int i = 0; i < host.inputBuffer.size(); i++) {
                    secondColumn.addElement(host.inputBuffer.charAt(i)+"");
                  }
                  host.inputBuffer.clear();
                  host.inputBuffer.load(firstColumn);
                  break;
                case 2:
                  thirdColumn.removeAllElements();
                  // The third field is stored reversed, and the second field is then loaded with
                  // input mode 0 after the third used mode 3.
                  for (int i = host.inputBuffer.size()-1; i > -1; i--) {
                    thirdColumn.addElement(host.inputBuffer.charAt(i)+"");
                  }
                  host.inputBuffer.clear();
                  host.inputBuffer.setInputMode(0);
                  host.inputBuffer.load(secondColumn);
                  break;
              }
              cursorY = (short) (cursorY - (GlyphSet.altGlyphHeight << 1));
              // With maxStep 1, field 2 gets scrollOffset of minus two glyph rows, one whole
              // field, and returning to field 1 resets it to 0 and hides the up arrow.
              if (columnIndex > maxStep) {
                showArrowUp = true;
                scrollOffset = -(GlyphSet.altGlyphHeight * (columnIndex - maxStep) << 1);
              } else {
                showArrowUp = false;
                scrollOffset = 0;
              }
              // The down arrow hides at the last field and elsewhere comes back only if maxStep is
              // below 2.
              if (columnIndex == 2) showArrowDown = false;
              else if (maxStep < 2) showArrowDown = true;
              host.repaint();
            }
          } else if (waiting) {
            // In list mode Up is forwarded to the list as command -1.
            host.contactListPanel.handleCommand(-1);
          } else {
            // Up from row 0 wraps to row 3.
            tabIndex--;
            if (tabIndex < 0) tabIndex = 3;
            // If fittingRows is 2, rows 2 and 3 scroll by one and two glyph rows; rows 0 and 1,
            // and tall panels where fittingRows is 0, use no offset.
            if (tabIndex >= fittingRows && fittingRows > 0) scrollOffset = -GlyphSet.altGlyphHeight * (tabIndex - 1);
            else scrollOffset = 0;
            host.repaint();
          }
        }
        break;
      case -2: // Down
        if (host.inputBuffer.isActive()) moveNext();
        break;
      case -3: // Left
        if (host.inputBuffer.isActive()) {
        }
        break;
      case -4: // Right
        if (host.inputBuffer.isActive()) {
        }
        break;
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
      case Canvas.KEY_NUM0:
        // Digits go to the buffer after it is put into editing state.
        if (editing) {
          host.inputBuffer.setEditing(true);
          host.inputBuffer.handleKey(key);
        }
        break;
      case Canvas.KEY_STAR:
        // Star is ignored in the third field.
        if (editing && columnIndex != 2) {
          host.inputBuffer.setEditing(true);
          host.inputBuffer.handleKey(key);
        }
        break;
      case Canvas.KEY_POUND:
        // Delete
        if (editing) {
          // The editor is opened only from menu row 0 or row 2, so in the editor pound always
          // deletes the last buffer entry when there is one.
          if (tabIndex == 0 || tabIndex == 2) {
            if (host.inputBuffer.size() > 0) {
              host.inputBuffer.deleteLast();
              host.repaint();
            }
          }
        }
        break;
    }
  }

  /**
   * Down in the editor saves the current field and loads the next, doing nothing at field 2. In
   * list mode it forwards command -2, and in the menu it moves the selection down with
   * wrap-around.
   */
  private void moveNext() {
    if (editing) {
      columnIndex++;
      if (columnIndex > 2) columnIndex = 2;
      else {
        switch (columnIndex-1) {
          // Field 0 to 1: the first field is saved in buffer order and the second loaded as
          // stored.
          case 0:
            firstColumn.removeAllElements();
            for (int i = 0; i < host.inputBuffer.size(); i++) {
              firstColumn.addElement(host.inputBuffer.charAt(i)+"");
            }
            host.inputBuffer.clear();
            host.inputBuffer.load(secondColumn);
            break;
          // Field 1 to 2: the third field's Vector is reversed into a new Vector, so the buffer
          // gets it back in buffer order, with input mode 3.
          case 1:
            secondColumn.removeAllElements();
            for (int i = 0; i < host.inputBuffer.size(); i++) {
              secondColumn.addElement(host.inputBuffer.charAt(i)+"");
            }
            host.inputBuffer.clear();
            host.inputBuffer.setInputMode(3);
            Vector vector = new Vector();
            for (int i = thirdColumn.size()-1; i > -1; i--) {
              vector.addElement(thirdColumn.elementAt(i));
            }
            host.inputBuffer.load(vector);
            break;
        }
        cursorY = (short) (cursorY + (GlyphSet.altGlyphHeight << 1));
        if (columnIndex > maxStep) {
          showArrowUp = true;
          scrollOffset = -(GlyphSet.altGlyphHeight * (columnIndex - maxStep) << 1);
        } else {
          showArrowUp = false;
          scrollOffset = 0;
        }
        if (columnIndex == 2) showArrowDown = false;
        else if (maxStep < 2) showArrowDown = true;
        host.repaint();
      }
    } else if (waiting) {
      host.contactListPanel.handleCommand(-2);
    } else {
      tabIndex++;
      // Down from row 3 wraps to row 0.
      if (tabIndex > 3) tabIndex = 0;
      if (tabIndex >= fittingRows && fittingRows > 0) scrollOffset = -GlyphSet.altGlyphHeight * (tabIndex - 1);
      else scrollOffset = 0;
      host.repaint();
    }
  }

  private void goBack() {
    if (editing) {
      // Leaving the editor drops the caret, the three fields and the buffer, so unsaved text is
      // lost, and the menu returns with row 0 selected.
      host.caretIcon.stop();
      host.caretIcon.setVisible(false);
      if (GameCanvas.pointerMode) {
        host.pointerPanel.setMode(1);
        GameCanvas.inputMode = 1;
      }
      editing = false;
      scrollOffset = 0;
      columnIndex = 0;
      showArrowUp = false;
      showArrowDown = maxStep < 2;
      tabIndex = 0;
      firstColumn.removeAllElements();
      secondColumn.removeAllElements();
      thirdColumn.removeAllElements();
      host.inputBuffer.clear();
      host.repaint();
    } else if (waiting) {
      // Leaving list mode hides the scroll panel and tells the list to close with command -6.
      waiting = false;
      editing = false;
      host.scrollPanel.setVisible(false);
      host.contactListPanel.handleCommand(-6);
      host.repaint();
    } else {
      // From the menu, back leaves the panel entirely. It stops the caret, item-list scrolling and
      // any popup, clears the host's list and this panel reference, activates shelfView, and
      // starts a ScreenTransition whose flags depend on MBook.MSHOW.
      host.caretIcon.stop();
      host.caretIcon.setVisible(false);
      if (host.itemListPanel != null) {
        host.itemListPanel.stopScroll();
        host.itemListPanel = null;
      }
      if (host.popupView != null) {
        host.popupView.stop();
        host.popupView = null;
      }
      host.contactListPanel = null;
      host.offsetX = GameCanvas.screenWidth;
      host.shelfView.activate();
      if (MBook.MSHOW == 0) new ScreenTransition(host, 2, new boolean[] {
          false, false });
      else new ScreenTransition(host, 2, new boolean[] { true, false });
      host.contactPanel = null;
    }
  }

  private void select() {
    if (editing) {
      if (tabIndex == 0 || tabIndex == 2) {
        // The buffer is copied back into the active field first, so the check below sees the
        // latest text; the third field is reversed as everywhere else.
        switch (columnIndex) {
          case 0:
            firstColumn.removeAllElements();
            for (int i = 0; i < host.inputBuffer.size(); i++) {
              firstColumn.addElement(host.inputBuffer.charAt(i)+"");
            }
            break;
          case 1:
            secondColumn.removeAllElements();
            for (int i = 0; i < host.inputBuffer.size(); i++) {
              secondColumn.addElement(host.inputBuffer.charAt(i)+"");
            }
            break;
          case 2:
            thirdColumn.removeAllElements();
            for (int i = host.inputBuffer.size()-1; i > -1; i--) {
              thirdColumn.addElement(host.inputBuffer.charAt(i)+"");
            }
            break;
        }
        // A contact is written only when all three fields are non-empty; otherwise the editor
        // stays open, as it does when the record is not added. When editing, the old record is
        // removed once the new one is added, so the contact gets a new record id.
        if (firstColumn.size() > 0 && secondColumn.size() > 0 && thirdColumn.size() > 0) {
          if (saveContact()) goBack();
        }
      }
    } else {
      if (waiting) {
        // List actions need at least one record; with none, Fire does nothing in list mode.
        if (host.contactListPanel.recordCount > 0) {
          switch (tabIndex) {
            case 1:
              return;
            // Row 2 loads the selected contact into the editor: items become the first field and
            // the buffer, prefix the second, and overflow the third, already in stored order.
            // recordId keeps the old id so the save replaces that record; a contact with no items
            // leaves the buffer empty.
            case 2:
              firstColumn.removeAllElements();
              secondColumn.removeAllElements();
              thirdColumn.removeAllElements();
              host.inputBuffer.clear();
              host.inputBuffer.setInputMode(0);
              host.scrollPanel.setVisible(false);
              host.contactListPanel.currentContact =
                  (LineRenderer) host.contactListPanel.contacts.elementAt(host.contactListPanel.selectedIndex);
              recordId = host.contactListPanel.currentContact.recordId;
              for (int i = 0; i < host.contactListPanel.currentContact.items.size(); i++) {
                firstColumn.addElement(host.contactListPanel.currentContact.items.elementAt(i));
                host.inputBuffer.load(firstColumn);
              }
              for (int i = 0; i < host.contactListPanel.currentContact.prefix.size(); i++) {
                secondColumn.addElement(host.contactListPanel.currentContact.prefix.elementAt(i));
              }
              for (int i = 0; i < host.contactListPanel.currentContact.overflow.size(); i++) {
                thirdColumn.addElement(host.contactListPanel.currentContact.overflow.elementAt(i));
              }
              columnIndex = 0;
              waiting = false;
              // The list is closed with command -6, then the editor opens with the caret at the
              // first bar's right end.
              host.contactListPanel.handleCommand(-6);
              editing = true;
              if (GameCanvas.pointerMode) {
                host.pointerPanel.setMode(2);
                GameCanvas.inputMode = 2;
              }
              cursorY = (short) (originY + GlyphSet.altGlyphHeight);
              host.caretIcon.setPosition(originX + width - rightIcon.getWidth() + 3, cursorY);
              host.caretIcon.setVisible(true);
              host.caretIcon.start();
              break;
            // Row 3 deletes the selected record and reloads the list; if none remain the list
            // closes and the menu returns, otherwise the scroll panel follows hasMore.
            case 3:
              host.contactListPanel.currentContact = null;
              host.contactListPanel.currentContact =
                  (LineRenderer) host.contactListPanel.contacts.elementAt(host.contactListPanel.selectedIndex);
              deleteRecord(host.contactListPanel.currentContact.recordId);
              host.contactListPanel.reloadContacts();
              if (host.contactListPanel.recordCount < 1) {
                host.contactListPanel.handleCommand(-6);
                waiting = false;
              } else {
                if (host.contactListPanel.hasMore) host.scrollPanel.setVisible(true);
                else host.scrollPanel.setVisible(false);
              }
              break;
            default:
              return;
            }
          host.repaint();
        }
      } else {
        scrollOffset = 0;
        switch (tabIndex) {
          // Row 0 opens an empty editor for a new contact, with recordId -1 so that no record is
          // deleted on save.
          case 0:
            firstColumn.removeAllElements();
            secondColumn.removeAllElements();
            thirdColumn.removeAllElements();
            host.inputBuffer.clear();
            host.inputBuffer.setInputMode(0);
            columnIndex = 0;
            recordId = -1;
            editing = true;
            if (GameCanvas.pointerMode) {
              host.pointerPanel.setMode(2);
              GameCanvas.inputMode = 2;
            }
            cursorY = (short) (originY + GlyphSet.altGlyphHeight);
            host.caretIcon.setPosition(originX + width - rightIcon.getWidth() + 3, cursorY);
            host.caretIcon.setVisible(true);
            host.caretIcon.start();
            break;
          case 1:
            // Rows 1 to 3 behave alike. With records, list mode opens with the selection reset and
            // the scroll panel shown only if hasMore; without records, a popup shows
            // noContactsMessage for 1000 ms, reusing the host's popup if one exists.
            if (host.contactListPanel.recordCount > 0) {
              waiting = true;
              if (host.contactListPanel.hasMore) host.scrollPanel.setVisible(true);
              host.contactListPanel.resetSelection();
            } else {
              if (host.popupView == null) {
                host.popupView = new Popup(host, host.noContactsMessage, null, 1000L);
                host.popupView.start();
              } else {
                host.popupView.setContent(host.noContactsMessage, null, 1000L);
                host.popupView.start();
              }
            }
            host.repaint();
            break;
          case 2:
            if (host.contactListPanel.recordCount > 0) {
              waiting = true;
              if (host.contactListPanel.hasMore) host.scrollPanel.setVisible(true);
              host.contactListPanel.resetSelection();
            } else {
              if (host.popupView == null) {
                host.popupView = new Popup(host, host.noContactsMessage, null, 1000L);
                host.popupView.start();
              } else {
                host.popupView.setContent(host.noContactsMessage, null, 1000L);
                host.popupView.start();
              }
            }
            host.repaint();
            break;
          case 3:
            if (host.contactListPanel.recordCount > 0) {
              waiting = true;
              if (host.contactListPanel.hasMore) host.scrollPanel.setVisible(true);
              host.contactListPanel.resetSelection();
            } else {
              if (host.popupView == null) {
                host.popupView = new Popup(host, host.noContactsMessage, null, 1000L);
                host.popupView.start();
              } else {
                host.popupView.setContent(host.noContactsMessage, null, 1000L);
                host.popupView.start();
              }
            }
            host.repaint();
            break;
          default:
            return;
        }
      }
    }
  }

  /**
   * Paints one field bar at y: rightIcon anchored RIGHT|TOP at the right edge, leftIcon LEFT|TOP
   * at originX, and fieldBar starting rightIcon's width in from originX.
   */
  private void drawBar(Graphics graphics, int y) {
    graphics.drawImage(rightIcon, originX + width - 1, y, 24);
    graphics.drawImage(leftIcon, originX, y, 20);
    fieldBar.setPosition(originX + rightIcon.getWidth(), y);
    fieldBar.paint(graphics);
  }

  /**
   * Draws a stored field right to left from the bar's right end, parsing each element with
   * Short.parseShort. It stops once the cursor passes leftIcon's right edge, so long text is cut
   * at the left; an empty Vector draws nothing.
   */
  private void drawColumn(Graphics graphics, Vector vector, int y) {
    if (vector.size() > 0) {
      int prevWidth = 0;
      int cursor = originX + width - rightIcon.getWidth() + 3;
      // Harakat marks are drawn over the previous glyph without advancing
      for (int i = 0; i < vector.size() && cursor >= originX + leftIcon.getWidth(); i++) {
        if (!GameCanvas.isHarakat(Short.parseShort(vector.elementAt(i) + ""))) {
          MBook.fonts.drawAltGlyph(graphics, cursor, y, Short.parseShort(vector.elementAt(i) + ""));
          cursor = cursor - MBook.fonts.altGlyphWidth(Short.parseShort(vector.elementAt(i) + ""));
          prevWidth = MBook.fonts.altGlyphWidth(Short.parseShort(vector.elementAt(i) + ""));
        } else {
          cursor = cursor + prevWidth;
          MBook.fonts.drawAltGlyph(graphics, cursor, y, Short.parseShort(vector.elementAt(i) + ""));
          cursor = cursor - prevWidth;
        }
      }
    }
  }

  /**
   * Draws glyph codes right to left from cursorX and returns the width used; widths 5 and 6 give
   * 11.
   */
  private static int drawLabel(Graphics g, short[] arr, int cursorX, int cursorY) {
    int cursor = cursorX;
    for (int i = 0; i < arr.length; i++) {
      MBook.fonts.drawAltGlyph(g, cursor, cursorY, arr[i]);
      cursor = cursor - MBook.fonts.altGlyphWidth(arr[i]);
    }
    return cursorX - cursor;
  }

  /**
   * Record layout is the second field, then the first, then the third, each as its count followed
   * by its codes, all colon-separated with a trailing colon. For example, second {5,6}, first {7},
   * third {9} gives "2:5:6:1:7:1:9:". The third field is written in its stored reversed order.
   * Returns whether the record was added; only then is an edited contact's old record deleted.
   */
  private boolean saveContact() {
    boolean added = false;
    try {
      recordStore = RecordStore.openRecordStore("contactRS", true);
      // With no space available nothing is written and false is returned, though the store is
      // still closed and the list reloaded.
      if (recordStore.getSizeAvailable() > 0) {
        StringBuffer sb = new StringBuffer();
        sb.append(secondColumn.size());
        for (int i = 0; i < secondColumn.size(); i++) {
          sb.append(":");
          sb.append(Short.parseShort(secondColumn.elementAt(i)+""));
        }
        sb.append(":");
        sb.append(firstColumn.size());
        for (int i = 0; i < firstColumn.size(); i++) {
          sb.append(":");
          sb.append(Short.parseShort(firstColumn.elementAt(i)+""));
        }
        sb.append(":");
        sb.append(thirdColumn.size());
        for (int i = 0; i < thirdColumn.size(); i++) {
          sb.append(":");
          sb.append(Short.parseShort(thirdColumn.elementAt(i)+""));
        }
        sb.append(":");
        // sb.length() matches the byte count because the text holds only digits, minus signs and
        // colons.
        recordStore.addRecord(sb.toString().getBytes(), 0, sb.length());
        sb.delete(0, sb.length());
        if (recordId != -1) recordStore.deleteRecord(recordId);
        added = true;
      }
      recordStore.closeRecordStore();
      // Reloading lets the list show the new record in place of the old one.
      host.contactListPanel.reloadContacts();
    } catch (RecordStoreFullException e) {
      e.printStackTrace();
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
    } catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    return added;
  }

  /**
   * Deletes one record by id. Opening with create set to true makes the store if it is absent, and
   * any failure, including an unknown id, is only printed.
   */
  private void deleteRecord(int record) {
    try {
      recordStore = RecordStore.openRecordStore("contactRS", true);
      recordStore.deleteRecord(record);
      recordStore.closeRecordStore();
    } catch (RecordStoreFullException e) {
      e.printStackTrace();
    } catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Set true by the constructor and changed only through setActive.
   */
  public final boolean getActive() {
    return active;
  }

  public final void setActive(boolean b) {
    active = b;
  }
}
