/*
 * Draws a page-jump bar and collects up to three typed digits in the canvas's shared inputBuffer,
 * then jumps to that page. The constructor cuts three caps from one sheet, builds two tiled halves
 * beside the middle cap, and prepares inputBuffer for digits. paint shows the label, the page
 * total and the digits typed so far. handleKey appends or deletes digits and, on -7, decodes them
 * and sends the page to bookPage when inBookMode is set or to textView otherwise.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class PageSelectBar {
  private boolean active;
  
  /**
   * Chooses the jump target and the total shown: bookPage when true, textView when false.
   */
  private boolean inBookMode;
  
  private Image sheet;
  
  private Image leftCap;
  
  private Image midCap;
  
  private Image rightCap;
  
  private Image tile;
  
  private Image icon;
  
  private GameCanvas canvas;
  
  private int left;
  
  private int top;
  
  private int width;
  
  private int tileCount;
  
  private LayerManager layers;
  
  private TiledLayer leftTiles;
  
  private TiledLayer rightTiles;
  
  public PageSelectBar(GameCanvas canvas, boolean inBookMode) {
    this.canvas = canvas;
    this.inBookMode = inBookMode;
    try {
      this.sheet = Image.createImage("/gfx/37.png");
      this.tile = Image.createImage("/gfx/39.png");
      this.icon = Image.createImage("/gfx/114.png");
      // The sheet is cut into a 23-pixel left cap, a 39-pixel middle and a 23-pixel right cap, all
      // 70 pixels tall; the sheet is dropped once cut.
      this.leftCap = Image.createImage(this.sheet, 0, 0, 23, 70, 0);
      this.midCap = Image.createImage(this.sheet, 23, 0, 39, 70, 0);
      this.rightCap = Image.createImage(this.sheet, 62, 0, 23, 70, 0);
    } catch (IOException e) {
      e.printStackTrace();
    } 
    this.sheet = null;
    if (GameCanvas.pointerMode) {
      this.canvas.pointerPanel.setMode(2);
      GameCanvas.inputMode = 2;
    } 
    this.active = true;
    this.left = 15;
    this.top = 45;
    this.width = GameCanvas.screenWidth - 15 - 15;
    this.leftCap.getHeight();
    this.layers = new LayerManager();
    // Example: screenWidth 240 gives width 210, so 210 - 46 - 39 = 125 and each half gets 125 / 2
    // + 1 = 63 cells.
    this.tileCount = this.width - (this.leftCap.getWidth() << 1) - this.midCap.getWidth();
    this.tileCount = this.tileCount / 2 + 1;
    this.leftTiles = new TiledLayer(this.tileCount, 1, this.tile, this.tile.getWidth(), this.tile.getHeight());
    this.leftTiles.fillCells(0, 0, this.tileCount, 1, 1);
    this.layers.append(this.leftTiles);
    this.rightTiles = new TiledLayer(this.tileCount, 1, this.tile, this.tile.getWidth(), this.tile.getHeight());
    this.rightTiles.fillCells(0, 0, this.tileCount, 1, 1);
    this.layers.append(this.rightTiles);
    this.leftTiles.setPosition(this.left + this.leftCap.getWidth(), this.top);
    // The right half is placed past the left cap, tileCount and the middle cap width.
    this.rightTiles.setPosition(this.left + this.leftCap.getWidth() + this.tileCount + this.midCap.getWidth(), this.top);
    if (this.canvas.inputBuffer == null)
      this.canvas.inputBuffer = new InputBuffer(this.canvas); 
    // inputBuffer lives on the canvas, so it is created once and cleared of digits from earlier use.
    this.canvas.inputBuffer.clear();
    if (!GameCanvas.pointerMode)
      this.canvas.inputBuffer.setInputMode(3); 
  }
  
  public final void paint(Graphics graphics) {
    this.layers.paint(graphics, 0, 0);
    // Anchors 20, 17 and 24 are TOP|LEFT, TOP|HCENTER and TOP|RIGHT, placing the caps at the left
    // end, centre and right end of width.
    graphics.drawImage(this.leftCap, this.left, this.top, 20);
    graphics.drawImage(this.midCap, this.left + this.width / 2, this.top, 17);
    graphics.drawImage(this.rightCap, this.left + this.width, this.top, 24);
    short[] label = this.canvas.textTableA;
    // The label starts 15 pixels inside the right end and 12 below the top.
    int i = this.left + this.width - 15;
    int j = this.top + 12;
    int k = i;
    int m;
    // The label is drawn right to left.
    for (m = 0; m < label.length; m++) {
      MBook.fonts.drawGlyph(graphics, k, j, label[m]);
      k -= MBook.fonts.charWidth(label[m]);
    } 
    int numberX = GameCanvas.screenWidth / 2 - 15;
    int firstShown = 0;
    int pageTotal;
    if (this.inBookMode) {
      // pageOffsets holds one entry more than there are pages.
      pageTotal = this.canvas.bookPage.pageOffsets.size() - 1;
    } else {
      pageTotal = this.canvas.textView.pageCount;
    } 
    // The total's digits are drawn from the last element back, each moving left from 15 pixels
    // left of centre.
    Vector digits = GameCanvas.encodeNumber(pageTotal);
    for (int digit = digits.size() - 1; digit > -1; digit--) {
      MBook.fonts.drawGlyph(graphics, numberX, this.top + 30, Integer.parseInt(digits.elementAt(digit) + ""));
      numberX -= MBook.fonts.charWidth(Integer.parseInt(digits.elementAt(digit) + ""));
    } 
    graphics.drawImage(this.icon, GameCanvas.screenWidth / 2, this.top + 40, 17);
    int shownWidth = 0;
    // Typed digits go right of centre, with x advanced before each glyph is drawn.
    numberX = GameCanvas.screenWidth / 2 + 15;
    // Show only the trailing digits that fit in 30 pixels.
    for (int digit = this.canvas.inputBuffer.size() - 1; digit > -1; digit--) {
      // Widths are summed from the last digit back; once past 30, firstShown is the first index
      // kept. Three 12-pixel digits sum 12, 24, 36, so two are shown.
      if ((shownWidth += MBook.fonts.charWidth(this.canvas.inputBuffer.charAt(digit))) > 30) {
        firstShown = digit + 1;
        break;
      } 
    } 
    for (int digit = firstShown; digit < this.canvas.inputBuffer.size(); digit++) {
      numberX += MBook.fonts.charWidth(this.canvas.inputBuffer.charAt(digit));
      MBook.fonts.drawGlyph(graphics, numberX, this.top + 30, this.canvas.inputBuffer.charAt(digit));
    } 
  }
  
  /**
   * -7 jumps only while inputBuffer is active; # and the number keys edit the digits.
   */
  public final void handleKey(int keyCode) {
    switch (keyCode) {
      case -1:
        if (this.canvas.inputBuffer.isActive())
          return; 
        break;
      case -2:
        if (this.canvas.inputBuffer.isActive())
          return; 
        break;
      case -3:
        if (this.canvas.inputBuffer.isActive())
          return; 
        break;
      case -4:
        if (this.canvas.inputBuffer.isActive())
          return; 
        break;
      case -5:
        if (this.canvas.inputBuffer.isActive())
          return; 
        break;
      case -6:
        if (this.canvas.inputBuffer.isActive())
          return; 
        break;
      case -7:
        if (this.canvas.inputBuffer.isActive()) {
          // Digits are copied as strings for decodeNumber.
          Vector vector = new Vector();
          for (int i = 0; i < this.canvas.inputBuffer.size(); i++)
            vector.addElement("" + this.canvas.inputBuffer.charAt(i)); 
          if (this.inBookMode) {
            this.canvas.bookPage.goToPage((int)GameCanvas.decodeNumber(vector));
            break;
          } 
          this.canvas.textView.scrollTo((int)GameCanvas.decodeNumber(vector));
          return;
        } 
        break;
      // The # key deletes the last digit.
      case Canvas.KEY_POUND:
        if (this.canvas.inputBuffer.size() > 0) {
          this.canvas.inputBuffer.deleteLast();
          this.canvas.repaint();
          return;
        } 
        break;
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
        // At most three digits are kept; further number keys are ignored.
        if (this.canvas.inputBuffer.size() < 3) {
          this.canvas.inputBuffer.setEditing(true);
          this.canvas.inputBuffer.handleKey(keyCode);
        } 
        break;
      default:
        break;
    } 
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
}
