package Zenrovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

/**
 * Loads every page in the view's pendingList, keeps the pages with matches and builds the list
 * shown for them. The constructor resets the view's lists and runs the whole load before it
 * returns.
 */
final class PageLoader implements Runnable {
  
  private final SearchTask f1;
  private byte[] pageBytes;
  private InputStream pageStream;
  private String pageText;
  private String queryText;
  private Vector offsets;
  private Vector countDigits;
  private int hitTotal;
  
  public PageLoader(SearchTask view) {
    f1 = view;
    f1.currentBuffer = new TextBuffer(f1.screen);
    f1.itemList = new Vector();
    f1.resultCodes = new Vector();
    offsets = new Vector();
    hitTotal = 0;
    run();
  }
  
  public final void run() {
    
    if (GameCanvas.pointerMode) {
      f1.canvas.pointerPanel.setMode(1);
      GameCanvas.inputMode = 1;
    }
    
    for (int i=0;i < f1.pendingList.size();i++) {
      
      // Once 500 matches are counted, every later page is dropped unread. The check comes before
      // adding, so the total can pass 500 by the last page's count.
      if (hitTotal<500) {
        
      f1.currentBuffer = (TextBuffer) f1.pendingList.elementAt(i);
      pageStream = getClass().getResourceAsStream(f1.currentBuffer.text);
      pageBytes = null;
      try {
        pageBytes = new byte[pageStream.available()];
        new DataInputStream(pageStream).readFully(pageBytes);
        pageStream.close();
      } catch (IOException e) {e.printStackTrace();}
      
      // Mode 0 searches the page as text for the query. Mode 1 matches key codes from the
      // input panel.
      if (f1.mode == 0) {
        pageText = new String(pageBytes);
        parseByText(pageText); 
      } else if (f1.mode == 1) {
        parseByKeys(pageBytes); 
      }
      
      // matches found: keep their offsets and add the page with its match count between the 222/223 markers
      if (offsets.size() > 0) {
        hitTotal += offsets.size();
        f1.currentBuffer.links = new Vector();
        for (int x=0;x < offsets.size();x++)  f1.currentBuffer.links.addElement(offsets.elementAt(x));
          for (int y=0;y < f1.currentBuffer.items.size();y++) f1.resultCodes.addElement(f1.currentBuffer.items.elementAt(y));
          // Each page adds its items, then "222", then the digits from encodeNumber in reverse,
          // then "223". resultEnds gets the resultCodes size at that page's end.
          f1.resultCodes.addElement("222");
          countDigits = new Vector();
          countDigits = GameCanvas.encodeNumber(offsets.size());
          for (int z=countDigits.size()-1;z>-1;z--) f1.resultCodes.addElement(countDigits.elementAt(z));
          f1.resultCodes.addElement("223");
          f1.resultEnds.addElement(f1.resultCodes.size() + "");
      } else {
        // Stepping back keeps the loop from skipping the element that moved into slot i.
        f1.pendingList.removeElementAt(i);
        i--;
      } 
        
        f1.canvas.pageProgressBar.advance();
        f1.canvas.repaint();
      
      } else {
        f1.pendingList.removeElementAt(i);
        i--;
      }
      
    }//end loading
    
    GameCanvas.started = true;
    f1.canvas.pageProgressBar = null;
    
    if (f1.pendingList.size() > 0) {
      
      sortPages();

      f1.canvas.caretIcon.stop();
      f1.canvas.caretIcon.setVisible(false);
      
      if (f1.canvas.itemListPanel != null) {
        f1.canvas.itemListPanel.stopScroll();
        f1.canvas.itemListPanel = null;
      }
      
      f1.canvas.itemListPanel = null;
      // The sort changed the page order, so both lists are rebuilt from scratch, with counts taken
      // from each page's saved links.
      f1.resultCodes.removeAllElements();
      f1.resultEnds.removeAllElements();
      
      //reload list with sorted index
      for (int i=0;i < f1.pendingList.size();i++) {
        f1.currentBuffer = (TextBuffer) f1.pendingList.elementAt(i);
                  for (int y=0;y < f1.currentBuffer.items.size();y++) f1.resultCodes.addElement(f1.currentBuffer.items.elementAt(y));
                  f1.resultCodes.addElement("222");
          countDigits = new Vector();
          countDigits = GameCanvas.encodeNumber(f1.currentBuffer.links.size());
          for (int z=countDigits.size()-1;z>-1;z--) f1.resultCodes.addElement(countDigits.elementAt(z));
          f1.resultCodes.addElement("223");
                  f1.resultEnds.addElement(f1.resultCodes.size() + "");
      }
      
      f1.hasResults = true;
      
      f1.canvas.itemListPanel = new ListPanel(f1.canvas,f1.resultCodes,f1.resultEnds,null,25,45,GameCanvas.screenWidth - 15 - 15 - 17,f1.listHeight);
      f1.canvas.itemListPanel.setHints(f1.canvas.imageM,null,f1.canvas.imageL);
    
      f1.isBusy = false;
      f1.pageIndex = 0;
      if (f1.canvas.popupView != null) {
        f1.canvas.popupView.stop();
        f1.canvas.popupView = null;
      }
      f1.canvas.repaint();
      
    } else {
      
      // No page matched, so the empty message slides in instead of a list.
      if (GameCanvas.pointerMode) {
        f1.canvas.pointerPanel.setMode(2);
        GameCanvas.inputMode = 2;
      }
      
      f1.canvas.caretIcon.stop();
      f1.canvas.caretIcon.setVisible(false);
      f1.isBusy = true;
      
      if (f1.canvas.popupView != null) {
        f1.canvas.popupView.stop();
        f1.canvas.popupView = null;
      }
      
      f1.canvas.popupView = new Popup(f1.canvas,f1.notFoundTitle,f1.notFoundText,1500L);
      f1.canvas.repaint();
      f1.canvas.popupView.start();
    }
        
  if (f1.loadTimer != null) {
    f1.loadTimer.cancel();
    f1.loadTask = null;
    f1.loadTimer = null;
  }
  
  f1.loader = null;
  
  
  }//end run
  
  /**
   * Stores the character position of each match in the whole decoded text. p1 is how much text
   * has been cut off so far. With query "##", "ab##xcd##y" gives 2, then the rest "cd##y" with
   * p1 at 5 gives 7.
   */
  private void parseByText(String text) {
    
    int i = 0;
    int p1 = 0;
    offsets.removeAllElements();
    queryText = new String(f1.queryBytes);
    
    while ( ( i = text.indexOf(queryText) ) != -1 ) {

      offsets.addElement( ( (i + p1) + "") );
      // continue after the match and the character that follows it
      text = text.substring(Math.min(i + queryText.length() + 1, text.length()));
      p1 += i + queryText.length() + 1;
    }

    }
  
  /**
   * Bytes are read as unsigned, so -1 becomes 255. x counts the keys matched so far, and codeA to
   * codeD give the accepted codes for key x. A match is complete at getFocusIndex() keys. Harakat
   * are skipped but counted in skippedHarakat, so the stored offset reaches back over them.
   */
  private void parseByKeys(byte[] bytes) {
    
    boolean keyMatched = false;
    short pageCode = 0;
    short skippedHarakat = 0;
    short x = 0;
    offsets.removeAllElements();
    
    for (int i=0;i < bytes.length; i++) {
      pageCode = (short) bytes[i];
      if (pageCode < 0) pageCode+=256;
      if (GameCanvas.isHarakat(pageCode) == false) {
      
        keyMatched = false;
        
        if (pageCode == f1.canvas.inputBuffer.codeA(x)) {
          keyMatched = true;
        } else if (pageCode == f1.canvas.inputBuffer.codeB(x)) {
          keyMatched = true;
        } else if (pageCode == f1.canvas.inputBuffer.codeC(x)) {
          keyMatched = true;
        } else if (pageCode == f1.canvas.inputBuffer.codeD(x)) {
          keyMatched = true;
        }
          
        if (keyMatched) {
          
          if (x == f1.canvas.inputBuffer.size()-1) {
            offsets.addElement( ( (i-x-skippedHarakat) + "") );
            x=0; 
            skippedHarakat=0;
          } else {
            x++;
          }
        
          } else { //not the correct key
          
            // With the loop's i++, the scan restarts one byte after the attempt began, as long as
            // no harakat were skipped in it.
            i-=x;
            x=0;
            skippedHarakat=0;
            
          }
            
        } else {
          
          skippedHarakat++;
          
        }
      
    }
    
  }
  
  /**
   * Each pass moves the extreme count of the not-yet-picked tail to index 0, so the first pick
   * ends up last. With sortDescending, counts 1, 3, 2 end as 1, 2, 3.
   */
  private void sortPages() {
    
    int bestCount = 0;
    int index = 0;
    
    f1.currentBuffer = new TextBuffer(f1.screen);
    f1.currentBuffer.links = new Vector();
        
    for (int i=0;i < f1.pendingList.size();i++) {
      f1.currentBuffer = (TextBuffer) f1.pendingList.elementAt(i);
      bestCount = f1.currentBuffer.links.size();
      index = i;
        for (int n=index+1;n<f1.pendingList.size();n++) {
          f1.currentBuffer = (TextBuffer) f1.pendingList.elementAt(n);
          if (f1.sortDescending) {
            if (f1.currentBuffer.links.size() > bestCount) {
              bestCount = f1.currentBuffer.links.size();
              index = n;
            }
          } else {
            if (f1.currentBuffer.links.size() < bestCount) {
              bestCount = f1.currentBuffer.links.size();
              index = n;
            }
          }
        }
      // The insert shifts the picked page up by one, so its old copy sits at index+1.
      f1.pendingList.insertElementAt(f1.pendingList.elementAt(index),0);
      f1.pendingList.removeElementAt(index+1);
    }
    
  }
  
}
