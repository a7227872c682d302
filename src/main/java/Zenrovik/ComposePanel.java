/*
 * Shows a two-field compose form over a book page and posts both fields with the page's bytes.
 * keyPressed routes each key: while composing, the number keys edit the shared app.inputBuffer and
 * the soft keys switch fields, send or cancel; otherwise keys go to app.bookPage or app.textView.
 * Switching fields copies the buffer into senderCodes or recipientCodes and loads the other
 * vector, so the buffer holds the active field. The first send enters compose mode, and a later
 * send encodes both fields and the page data into a form body for an HttpPostThread. cancelCompose
 * leaves compose mode, or, outside it, rebuilds the page saved by setPending and clears
 * app.composePanel.
 */
package Zenrovik;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Two input bars: the first field is kept in senderCodes (mode 0) and the second in recipientCodes (mode 1).
 * Only the active field is edited in app.inputBuffer. The other field is drawn from its saved
 * vector.
 */
public final class ComposePanel {
  
  /**
   * Owner whose inputBuffer, bookPage, textView and panels this class reads, configures and
   * replaces.
   */
  private GameCanvas app;
  private boolean loaded;
  /**
   * Set by the first send and cleared by cancelCompose; paint draws the bars and the number keys
   * edit only while it is true.
   */
  private boolean composing = false;
  /**
   * Panel bounds from the constructor; r is a pen that moves left as each label glyph is drawn.
   */
  private int x, y, w, h, r;
  /**
   * Visibility of app.scrollPanel noted on entering compose mode and restored by cancelCompose.
   */
  private boolean scrollWasVisible;
  /**
   * When true, buildPage clears GameCanvas.paused and toggles the text view's orientation.
   */
  public boolean wasPaused = false;
  
  private final short[] senderLabel = { 5, 25, 29, 35, 243, 111, 30, 95, 84, 124, 26, 69, 233 };
  /**
   * recipientLabel is drawn right to left above the second bar, and senderLabel above the first.
   */
  private final short[] recipientLabel = { 5, 25, 29, 35, 243, 117, 130, 30, 123, 26, 69, 233 };
  /**
   * Glyph codes handed out by getSentText and getFailedText.
   */
  private final short[] sentText = { 7,129,121,130,60,7,29,95,8,59,117,30,25,129,26 };
  private final short[] failedText = { 93,104,8,25,29,7,29,95,8,59,7,129,121,130,60 };
  
  /**
   * Set only by setPending; buildPage reads its fields, so setPending must run before a cancel
   * outside compose mode.
   */
  private PagePosition pending;
  private Image leftCapImage;
  private Image middleImage;
  private Image rightCapImage;
  private TiledLayer layer;
  /**
   * Index of the first buffer glyph drawn in the active bar; paintInput recomputes it.
   */
  private int offset;
  /**
   * y1 is the top of the bar being painted and is read by paintBar; x2 is the pen for the inactive
   * field.
   */
  private int y1, x2;
  private int mode = 0;
  private int cursorX;
  /**
   * savedOffset holds the sender offset while the recipient is active, and savedOffsetOther holds
   * the recipient offset the other way round.
   */
  private int savedOffset = 0;
  private int savedOffsetOther = 0;
  
  /**
   * Added to every row's y; showSecondField makes it negative on short panels and case -1 sets it
   * back to 0.
   */
  private int offsetY = 0;
  
  /**
   * Elements are glyph codes stored as strings, parsed back with Short.parseShort when drawn.
   */
  private Vector senderCodes;
  private Vector recipientCodes;
  private HttpPostThread postThread;
  
  public ComposePanel(GameCanvas owner, int a, int b, int c, int d) {
  
    app = owner;
    x = a;
    y = b;
    w = c;
    h = d;

    try {
    leftCapImage = Image.createImage("/gfx/73.png");
    middleImage = Image.createImage("/gfx/75.png");
    rightCapImage = Image.createImage("/gfx/74.png");
    } catch (Exception e) {}
  
    offset = 0;
    recipientCodes = new Vector();
    senderCodes = new Vector();
  
    // An existing buffer is reused; both fields are edited through this one buffer.
    if (app.inputBuffer == null) app.inputBuffer = new InputBuffer(app);
    
    // Column count is the bar width left between the two caps.
    layer = new TiledLayer(w - leftCapImage.getWidth() - rightCapImage.getWidth(),1,middleImage,middleImage.getWidth(),middleImage.getHeight());
    // Every cell gets tile 1, the first tile of middleImage. TiledLayer treats 0 as an empty cell.
    layer.fillCells(0,0,w - leftCapImage.getWidth() - rightCapImage.getWidth(),1,1);
    y1 = 0;
      
  }
  
  public final void paint(Graphics g) {
  
    if (composing) {
      g.setClip(x,y,w,h);
	    r = x + w - 1;
	    // The pen starts at the panel's right edge and moves left by each glyph's width.
	    for (int i=0;i < senderLabel.length;i++) {
        MBook.fonts.drawAltGlyph(g, r, y + 5 + offsetY, senderLabel[i]);
	      r -= MBook.fonts.altGlyphWidth(senderLabel[i]);
	    }
      y1 = y + GlyphSet.altGlyphHeight + offsetY;
      paintBar(g);
	    if (mode != 0) {
	      x2 = x + leftCapImage.getWidth() + 3;
	      for (int i=0;i < senderCodes.size();i++) {
	        // The pen moves before each glyph is drawn, as in paintInput, and the loop stops at
	        // the first glyph past the right cap, so a long inactive value shows its start while
	        // paintInput shows the end of the active one.
	        x2 += MBook.fonts.altGlyphWidth(Short.parseShort(senderCodes.elementAt(i) + ""));
	        if (x2 > x + w - rightCapImage.getWidth()) break;
	        MBook.fonts.drawAltGlyph(g, x2, y1+5, Short.parseShort(senderCodes.elementAt(i) + ""));
        }
	    } else {
	      paintInput(g, y1+5);
        app.caretIcon.setPosition(cursorX,y1+3);
	    }

	    r = x + w - 1;
	    for (int i=0;i < recipientLabel.length;i++) {
        MBook.fonts.drawAltGlyph(g, r, y + GlyphSet.altGlyphHeight + 5 + leftCapImage.getHeight() + offsetY, recipientLabel[i]);
	      r -= MBook.fonts.altGlyphWidth(recipientLabel[i]);
	    }
	    // The second bar sits below two label rows and one bar: y + 2 * altGlyphHeight + leftCapImage
	    // height.
	    y1 = y + (GlyphSet.altGlyphHeight << 1) + leftCapImage.getHeight() + offsetY;
	    paintBar(g);
	    if  (mode != 1) {
	      x2 = x + leftCapImage.getWidth() + 3;
	      for (int i=0;i < recipientCodes.size();i++) {
	        x2 += MBook.fonts.altGlyphWidth(Short.parseShort(recipientCodes.elementAt(i) + ""));
	  	    if (x2 > x + w - rightCapImage.getWidth()) break;
	  	    MBook.fonts.drawAltGlyph(g, x2, y1+5, Short.parseShort(recipientCodes.elementAt(i) + ""));
        }
	    } else {
        paintInput(g, y1+5);
        app.caretIcon.setPosition(cursorX,y1+3);
      }
      // Resets the clip to the whole screen so the command drawing below is not cut to the panel.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Command hints are refreshed on every paint, composing or not.
    if (GameCanvas.pointerMode) {
      app.pointerPanel.setCommands(app.imageBb,null,app.imageCc);
    } else {
      app.frameView.drawCommands(g,app.imageBb,null,app.imageCc,true);
    }
  
  }
  
  public final void keyPressed(int code) {
  
    // While app.inputBuffer is inactive, the negative codes do nothing, except -5, which goes to
    // textView.
    switch (code) {
  
      case -1:
        if (!app.inputBuffer.isActive()) return;
        if (composing) {
      	  if (mode == 1) {
      	    // back to the first field
      	    recipientCodes.removeAllElements();
      	    for (int i=0;i < app.inputBuffer.size();i++) {
      	      recipientCodes.addElement(app.inputBuffer.charAt(i) + "");
      	    }
      	    savedOffsetOther = offset;
      	    // The sender's offset comes back from savedOffset, mirroring what showSecondField
      	    // stores.
      	    offset = savedOffset;
      	    app.inputBuffer.load(senderCodes);
      	    mode = 0;
      	    offsetY = 0;
      	    app.repaint();
      	  }
      	} else {
          app.bookPage.handleKey(-1);
        }
      	break;

      case -2:
        if (!app.inputBuffer.isActive()) return;
        // showSecondField itself passes -2 to the book page when not composing.
        showSecondField();
  	    break;

      case -3:
        if (!app.inputBuffer.isActive()) return;
        if (!composing) {
          app.bookPage.handleKey(-3);
        }
        break;

      case -4:
        if (!app.inputBuffer.isActive()) return;
        if (!composing) {
          app.bookPage.handleKey(-4);
        }
        break;   

      case -5:
        if (!app.inputBuffer.isActive()) {
          app.textView.handleKey(code);
          return;
        }
  	    // Both -5 and -7 call send: the first call opens compose mode and the next one posts.
  	    send();
        break;
	  
      case -6:
        if (!app.inputBuffer.isActive()) return;
        cancelCompose();
        break;
      
      case -7:
        if (!app.inputBuffer.isActive()) return;
      	send();
  	    break;
        
      case Canvas.KEY_POUND:
        if (composing) {
          // With an empty buffer the key does nothing while composing.
          if (app.inputBuffer.size() > 0) {
            app.inputBuffer.deleteLast();
            app.repaint();
            return;
          }
        } else {
          app.textView.handleKey(code);
        }
        break;
      
  	  case Canvas.KEY_STAR:
  	    if (composing) return;
  	    app.textView.handleKey(code);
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
        if (composing) {
          app.inputBuffer.setEditing(true);
          app.inputBuffer.handleKey(code);
        } else {
          app.textView.handleKey(code);
        }
        break;
	  
      default:
  	  break;
    }
  
  }

  private void showSecondField() {
  
    if (composing) {
  	  if (mode == 0) {
  	    // Saves the sender text, then loads the recipient, the reverse of case -1.
  	    senderCodes.removeAllElements();
  	    for (int i=0;i < app.inputBuffer.size();i++) {
  	      senderCodes.addElement(app.inputBuffer.charAt(i) + "");
        }
  	    savedOffset  = offset;
	      offset = savedOffsetOther;
  	    app.inputBuffer.load(recipientCodes);
  	    mode = 1;
        // Shift binds looser than +, so the test is h < 2 * (leftCapImage height + altGlyphHeight). If
        // the panel is too short for both bars, the view moves up one row and one bar so the
        // second bar stays visible.
        if (h < leftCapImage.getHeight() + GlyphSet.altGlyphHeight << 1) {
          // With a cap height of 20 and a glyph height of 14, a panel of height 60 is below 68, so
          // offsetY becomes -34.
          offsetY = -(leftCapImage.getHeight() + GlyphSet.altGlyphHeight);
        }
        app.repaint();
      }
    } else {
      app.bookPage.handleKey(-2);
    }
  
  }

  private void cancelCompose() {
  
    if (composing) {
      // The typed text is kept in the active field's vector so the next send reloads it.
      if (mode == 0) {
        senderCodes.removeAllElements();
        for (int i=0;i < app.inputBuffer.size();i++) {
            senderCodes.addElement(app.inputBuffer.charAt(i) + "");
        }
      } else if (mode == 1) {
        recipientCodes.removeAllElements();
        for (int i=0;i < app.inputBuffer.size();i++) {
            recipientCodes.addElement(app.inputBuffer.charAt(i) + "");
        }
      }
      // Gives control back to the page: text view flag on, book page ready, scroll panel as it was
      // before composing.
      app.inputBuffer.setInputMode(0);
      app.inputBuffer.clear();
      app.textView.setFlag(true);
      app.bookPage.ready = true;
      if (MBook.FULLSCR == 1) app.frameView.clearOverflow(false);
      app.scrollPanel.setVisible(scrollWasVisible);
      composing = false;
      app.repaint();
    } else {
      // Outside compose mode, cancel closes the panel by rebuilding the saved page and clearing
      // app.composePanel.
      buildPage();
      app.composePanel = null;
    }
  
  }

  private void send() {
  
    if (composing) {
      if (mode == 0) {
    	senderCodes.removeAllElements();
  	    for (int i=0;i < app.inputBuffer.size();i++) {
          senderCodes.addElement(app.inputBuffer.charAt(i) + "");
        }
      } else if (mode == 1) {
        recipientCodes.removeAllElements();
        for (int i=0;i < app.inputBuffer.size();i++) {
        	recipientCodes.addElement(app.inputBuffer.charAt(i) + "");
        }
      }
      app.bookPage.commitEdits();
      Vector v = new Vector();
      for (int n=0;n < app.bookPage.getData().length;n++) {
        // Bytes are sent as unsigned decimal strings, so -1 becomes "255" and 65 stays "65".
        if (app.bookPage.getData()[n] < 0) {
          v.addElement(app.bookPage.getData()[n] + 256 + "");
        } else {
          v.addElement(app.bookPage.getData()[n] + "");
        }
      }
      // Each field is turned into text by GameCanvas.decodeText from its code vector; the key
      // names are used as they stand.
      String body = "send=" + GameCanvas.decodeText(senderCodes) + "&recive=" + GameCanvas.decodeText(recipientCodes) + "&text=" + GameCanvas.decodeText(v);
      // The post runs on its own thread and gets this panel as its first argument.
      postThread = new HttpPostThread(this,body);
      postThread.start();
    } else { 
      // First send: switches to input mode 2, reloads the active field's saved text, and hides the
      // scroll panel after noting its visibility.
      app.inputBuffer.setInputMode(2);
      app.inputBuffer.clear();
      if (mode == 0) {
    	app.inputBuffer.load(senderCodes);
      } else if (mode == 1) {
        app.inputBuffer.load(recipientCodes);
      }
      app.textView.setFlag(false);
      app.bookPage.ready = false;
      scrollWasVisible = app.scrollPanel.isVisible();
      app.scrollPanel.setVisible(false);
      composing = true;
      app.repaint();
    }
  
  }

  public final void load(byte bytes[]) {
  
    // Replaces the book page with one built from the given bytes and sets GameCanvas.currentMode
    // to 19.
    app.resetPanels();
    app.bookPage = new BookPageView(app,x,y,w,h,bytes);
    app.textView.startMarking();
    app.textView.scrollPaused = true;
    app.bookPage.inMenu = false;
    app.textView.setSelecting(false);
    GameCanvas.currentMode = 19;
    loaded = true;
  
    if (GameCanvas.pointerMode) {
	  app.pointerPanel.setMode(2);
      GameCanvas.inputMode = 2;
    }

  }

  /**
   * Keeps the book page to return to. buildPage reopens it and hands cursor, then lineInPage, to
   * startMarkingAt.
   */
  public final void setPending(String recordKey, int pageIndex, int pageStart, int lineInPage, int cursor) {
  
	// Each call replaces the earlier saved position.
	pending = new PagePosition(this);
    pending.recordKey = recordKey;
	pending.pageIndex = pageIndex;
	pending.pageStart = pageStart;
	pending.cursor = cursor;
	pending.lineInPage = lineInPage;
  
  }

  public final void resetLoaded(boolean flag) {
    // The flag argument is not read.
    loaded = false;
  }

  public final boolean isLoaded() {
    return loaded;
  }

  private void buildPage() {
  
    // Panels are reset and the old page dropped before the page is rebuilt from pending, then the
    // text view and scroll panel are moved to pageStart.
    app.textView.reset();
    app.resetPanels();
    app.bookPage = null;
    app.bookPage = new BookPageView(app,x,y,w,h,pending.recordKey);
    app.bookPage.openPage(pending.pageIndex,pending.pageStart,false);
    app.textView.highlightRanges = null;
    app.textView.setPageStart(pending.pageStart);
    app.textView.startMarkingAt(pending.cursor,pending.lineInPage);
    app.textView.scrollPaused = false;
    app.bookPage.inMenu = false;
    app.textView.markingMode = false;
    app.scrollPanel.reset();
    app.scrollPanel.scroll(pending.pageStart);
    // Pointer devices get pointer mode 1; otherwise the frame view is reset and marked dirty.
    if (GameCanvas.pointerMode) {
      app.pointerPanel.clear();
      app.pointerPanel.setActive(true);
      app.pointerPanel.setMode(1);
      GameCanvas.inputMode = 1;
    } else {
      app.frameView.reset();
      app.frameView.setDirty(true);
    }
    if (wasPaused) {
      GameCanvas.paused = false;
      app.textView.toggleOrientation();
    }
  
  }

  private void paintBar(Graphics g) {
  
    // Caps go at both ends of the bar and the tiled strip between them.
    g.drawImage(rightCapImage, x + w - 1, y1, Graphics.RIGHT | Graphics.TOP);
  	g.drawImage(leftCapImage, x + 1, y1, Graphics.LEFT | Graphics.TOP);
  	layer.setPosition(x + rightCapImage.getWidth(), y1);
  	layer.paint(g);
  
  }

  private void paintInput(Graphics g, int textY) {
    int usedWidth = 0;
    
    if (app.inputBuffer.size() > 0) {
      // A trailing code 246 is removed from the buffer itself, during paint.
      if (app.inputBuffer.charAt(app.inputBuffer.size()-1) == 246) app.inputBuffer.deleteLast();
    }
    
    // find the first glyph that still fits into the bar
    for(int i=app.inputBuffer.size()-1;i>-1;i--) {
      usedWidth += MBook.fonts.altGlyphWidth(app.inputBuffer.charAt(i));
      // With glyphs 6 wide, a layer 20 wide and 5 glyphs, the sums run 6, 12, 18, 24; 24 passes 20
      // at i = 1, so offset is 2 and glyphs 2 to 4 are drawn.
      if (usedWidth > layer.getWidth()) {
        offset = i+1;
        break;
      } else {
        offset = 0;
      }
    }
    // cursorX ends after the last drawn glyph, and paint places caretIcon there.
    cursorX = x + leftCapImage.getWidth() + 3;
    // On an empty buffer offset keeps its previous value and nothing is drawn.
    for(int n=offset;n<app.inputBuffer.size();n++) {
      cursorX += MBook.fonts.altGlyphWidth(app.inputBuffer.charAt(n));
      MBook.fonts.drawAltGlyph(g, cursorX, textY, app.inputBuffer.charAt(n));
    }
  }

/**
 * Static helpers that give code elsewhere in the package access to private members.
 */
static void showPage(ComposePanel cp) {
  cp.buildPage();
}

static GameCanvas getApp(ComposePanel cp) {
  return cp.app;
}

static short [] getSentText(ComposePanel cp) {
  return cp.sentText;
}

static short [] getFailedText(ComposePanel cp) {
  return cp.failedText;
}

}
