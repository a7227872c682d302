/*
 * Drives a right-to-left search screen: a query field with three two-choice rows, a browser for
 * marking entries in nested resource directories, a results list and a page preview. keyPress
 * routes keys to select, goBack or row movement by state flags and selectedRow, and paint draws
 * the current view. Listings come from c.bin resources where '#' or '$' opens a file or
 * subdirectory entry and each three ASCII digits that follow are one code offset by 100. select
 * turns the input into a byte query and schedules a SearchTask on a Timer; the static methods
 * expose private fields to other classes.
 */
package Zenrovik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The current view is chosen by flags tested in a fixed order: browsing first, then resultsShown
 * (with previewing inside it), then the form row in selectedRow. keyPress, select and goBack all
 * test them in that same order, so a new state must be slotted in consistently across all three.
 */
public final class SearchScreen
{
  /**
   * Shared canvas whose panels (caretIcon, itemListPanel, popupView, bookPage, pointerPanel) this
   * screen creates, replaces and drops as it changes view.
   */
  private GameCanvas host;
  /**
   * Set only through setPendingEntry and dropped when the screen is closed in goBack.
   */
  private ContentEntry pendingEntry;
  /**
   * Returned by isActive. True while the form or a preview page is up; set false when the browser
   * or the results list takes over.
   */
  private boolean active;
  private int screenBoxX;
  private int screenBoxY;
  private int screenBoxW;
  private int screenBoxH;
  /**
   * Left end of the query as last drawn by drawQuery; paint places caretIcon there.
   */
  private int textX;
  /**
   * TextBuffer entries to search. Each has text set to a ".dat" resource path and items holding
   * that entry's title codes. Filled by collectAllFiles for an all-files search, or by the marks
   * merged in goBack for a chosen-files search.
   */
  private Vector searchFiles;
  /**
   * Parent-level EntryStore objects, pushed in select when descending and popped in goBack, so it
   * always holds one item fewer than pathStack.
   */
  private Vector entryHistory;
  /**
   * Set from outside through setResultTitles and setResultData; show passes both to the results
   * ListPanel.
   */
  private Vector resultTitles;
  private Vector resultData;
  /**
   * Byte codes built by loadCodes from a ".dat" path, then turned into the preview page in select.
   */
  private Vector pathCodes;
  /**
   * Listing of the directory now being browsed. codes holds all title codes in order, offsets[i]
   * is the end index of entry i's codes, and states[i] is "0" for an unmarked file, "1" for a
   * marked one and "-1" for a subdirectory.
   */
  private EntryStore currentEntries;
  /**
   * Scratch TextBuffer: the entry being built by goBack or collectAllFiles, or the result being
   * opened by select.
   */
  private TextBuffer currentBuffer;
  /**
   * Fixed glyph codes, drawn right to left by drawString or passed to Popup.
   */
  private final short[] helpTitle = {87, 96, 84, 88, 68, 243, 122, 98, 8, 79, 70, 31, 122, 8, 123, 80, 30};
  private final short[] helpText = {7, 95, 14, 232, 7, 25, 7, 122, 70, 87, 96, 84, 88, 68, 227};
  private final short[] searchingText = {25, 29, 91, 8, 59, 87, 96, 84, 88, 68, 232, 232, 232};
  private final short[] notFoundTitle = {125, 130, 20, 122, 68, 29, 25, 73};
  private final short[] notFoundText = {82, 130, 26, 7, 123, 98, 26};
  private final short[] noFilesTitle = {125, 130, 20, 25, 95, 84, 70, 7, 73};
  private final short[] noFilesText = {7, 123, 84, 94, 8, 9, 123, 98, 26, 69, 7, 95, 14};
  private final short[] firstRowLabel = {122, 30, 83, 10, 95, 8, 31, 73, 233};
  private final short[] firstRowRight = {99, 108, 68, 25, 73};
  private final short[] firstRowLeft = {123, 32, 67, 119, 74};
  private final short[] secondRowLabel = {87, 96, 84, 88, 68, 25, 29, 233};
  private final short[] secondRowLeft = {87, 32, 0};
  private final short[] secondRowRight = {115, 60};
  private final short[] thirdRowLabel = {123, 68, 47, 107, 80, 8, 29, 13, 233};
  private final short[] thirdRowRight = {122, 124, 104, 80, 54, 79, 8};
  private final short[] thirdRowLeft = {122, 98, 8, 79, 70, 79, 8};
  private Image headerLeftImage;
  private Image headerRightImage;
  private Image headerTileImage;
  private Image radioOffImage;
  private Image radioOnImage;
  private Image upArrowImage;
  private Image downArrowImage;
  /**
   * Filler between headerLeftImage and headerRightImage; its width is also the limit drawQuery
   * uses when deciding how much of the query fits.
   */
  private TiledLayer headerLayer;
  /**
   * Choice on form row 1; only the left and right keys change it, and getFirstOption exposes it.
   */
  private boolean firstOption;
  /**
   * Choice on form row 2: true searches every file found by collectAllFiles, false searches only
   * the files marked in the browser.
   */
  private boolean searchAllFiles;
  private boolean browsing;
  private boolean resultsShown;
  /**
   * True while a preview page built from loadCodes is shown over the results list.
   */
  private boolean previewing = false;
  /**
   * Visibility of the host's scrollPanel saved when a preview opens, restored by goBack when it
   * closes.
   */
  private boolean savedScrollState = false;
  /**
   * Index of the first query character drawn; earlier characters did not fit in the header.
   */
  private int firstVisibleChar;
  private int entryCount;
  /**
   * Focused form row, 0 to 3. Row 0 is the query field, rows 1 to 3 are the option rows.
   */
  private int selectedRow;
  /**
   * Directory paths from the root "/0" down to the level being browsed; the top gives the prefix
   * for each entry's ".dat" and child paths.
   */
  private Stack pathStack;
  /**
   * Entry index (as a String) that was focused in each parent level, so goBack can restore focus
   * on return.
   */
  private Stack indexStack;
  private String currentPath;
  /**
   * Focused row in the browser or results list, kept in step with itemListPanel after each up or
   * down key.
   */
  private int selectedIndex;
  /**
   * Choice on form row 3, 0 or 1. Mode 1 adds a help step handled in select and goBack.
   */
  private int searchMode;
  /**
   * Query bytes built from the input buffer in select; read by other classes through getQuery.
   */
  private byte[] query;
  /**
   * Set in select when a freshly loaded level has entries already in searchFiles, telling it to
   * refresh the list's markers.
   */
  private boolean marksChanged;
  private boolean moreAbove;
  private boolean moreBelow;
  private TiledLayer selectionBar;
  private int selectionY;
  /**
   * Negative pixel shift applied to the form rows on tall screens so the focused row stays inside
   * the box.
   */
  private int scrollOffset;
  /**
   * Number of glyph lines that fit below the header; compared with selectedRow to decide scrolling
   * and the arrows.
   */
  private int visibleRows;
  private int drawY;
  private int drawX;
  private Timer timer;
  private SearchTask searchTask;
  /**
   * In searchMode 1, false means the help soft key is offered and the next select shows help; true
   * means select runs the search.
   */
  private boolean helpDismissed;

  public SearchScreen( GameCanvas host, int x, int y, int width, int height )
  {
    // The form takes text, so pointer devices are switched to input mode 2 for it.
    if( GameCanvas.pointerMode )
    {
      host.pointerPanel.setMode( 2 );
      GameCanvas.inputMode = 2;
    }
    this.host = host;
    // On screens 128 pixels wide or less the given x and width are ignored and the box spans the
    // screen with a 5-pixel margin each side.
    if( GameCanvas.screenWidth > 128 )
    {
      this.screenBoxX = x;
      this.screenBoxY = y;
      this.screenBoxW = width;
    } else
    {
      this.screenBoxX = 5;
      this.screenBoxY = y;
      this.screenBoxW = GameCanvas.screenWidth - 10;
    }
    this.screenBoxH = height;
    this.searchMode = 0;
    this.helpDismissed = false;
    try
    {
      // A failed image load is only printed; the constructor then goes on and will fail when it
      // first measures one of these images.
      this.headerLeftImage = Image.createImage( "/gfx/73.png" );
      this.headerRightImage = Image.createImage( "/gfx/74.png" );
      this.headerTileImage = Image.createImage( "/gfx/75.png" );
      this.radioOnImage = Image.createImage( "/gfx/r2.png" );
      this.radioOffImage = Image.createImage( "/gfx/r1.png" );
      this.upArrowImage = Image.createImage( "/gfx/st19.png" );
      this.downArrowImage = Image.createImage( "/gfx/st18.png" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    this.host.resetPanels();
    this.active = true;
    GameCanvas.currentMode = 5;
    this.host.frameView.setActive( true );
    // Caret starts at the right edge of the box because the query is drawn right to left.
    this.host.caretIcon.setPosition( this.screenBoxX + this.screenBoxW - 3, this.screenBoxY + 5 );
    this.host.caretIcon.setVisible( true );
    // Header filler sits between the two end images; its column count is the box width less both
    // end widths, every cell filled with tile 1.
    this.headerLayer = new TiledLayer( this.screenBoxW - this.headerLeftImage.getWidth() - this.headerRightImage.getWidth(), 1, this.headerTileImage, this.headerTileImage.getWidth(), this.headerTileImage.getHeight() );
    this.headerLayer.fillCells( 0, 0, this.screenBoxW - this.headerLeftImage.getWidth() - this.headerRightImage.getWidth(), 1, 1 );
    this.headerLayer.setPosition( this.screenBoxX + this.headerLeftImage.getWidth(), this.screenBoxY );
    this.firstOption = true;
    this.searchAllFiles = true;
    this.firstVisibleChar = 0;
    this.selectedRow = 0;
    this.scrollOffset = 0;
    // Lines of text under the header, less one. Example: height 100, header 16, glyph height 14
    // gives 84 / 14 - 1 = 5. Clamped to at least 1 so scrolling arithmetic keeps a sane base.
    this.visibleRows = (this.screenBoxH - this.headerLeftImage.getHeight()) / GlyphSet.altGlyphHeight - 1;
    if( this.visibleRows <= 0 )
    {
      this.visibleRows = 1;
    }
    this.entryHistory = new Vector();
    this.searchFiles = new Vector();
    this.pathStack = new Stack();
    this.indexStack = new Stack();
    // Browsing always starts at the root listing /0/c.bin.
    this.currentPath = "/0/c.bin";
    this.pathStack.push( "/0" );
    this.selectedIndex = 0;
    this.resultsShown = false;
    // Highlight bar for the focused option row, built from the host's highlight images in the same
    // way as the header.
    this.selectionBar = new TiledLayer( this.screenBoxW - this.host.highlightLeft.getWidth() - this.host.highlightRight.getWidth(), 1, this.host.highlightTile, this.host.highlightTile.getWidth(), this.host.highlightTile.getHeight() );
    this.selectionBar.fillCells( 0, 0, this.screenBoxW - this.host.highlightLeft.getWidth() - this.host.highlightRight.getWidth(), 1, 1 );
    // Each search screen gets a fresh InputBuffer, so any earlier query is not carried over.
    this.host.inputBuffer = new InputBuffer( this.host );
    this.moreAbove = false;
    // Each option row needs two glyph lines, so with fewer than three visible rows the lower rows
    // start off-screen and the down arrow is shown.
    if( this.visibleRows < 3 )
    {
      this.moreBelow = true;
      return;
    }
    this.moreBelow = false;
  }

  public final void paint( Graphics g )
  {
    // While a preview page is open only its soft keys are set here; the form is not drawn.
    if( this.previewing )
    {
      if( GameCanvas.pointerMode )
      {
        this.host.pointerPanel.setCommands( this.host.selectKeyLabel, null, this.host.backKeyLabel );
        return;
      }
      this.host.frameView.drawCommands( g, this.host.selectKeyLabel, null, this.host.backKeyLabel, false );
      return;
    }
    // Screens under 170 pixels tall show only the focused row at the top of the box, so no
    // scrolling is needed.
    if( GameCanvas.screenHeight < 170 )
    {
      switch( this.selectedRow )
      {
        case 0:
          this.host.caretIcon.setVisible( true );
          g.drawImage( this.headerLeftImage, this.screenBoxX, this.screenBoxY, 20 );
          g.drawImage( this.headerRightImage, this.screenBoxX + this.screenBoxW - this.headerRightImage.getWidth(), this.screenBoxY, 20 );
          this.headerLayer.paint( g );
          // Uses textX from the previous drawQuery, so the caret trails the text by one frame.
          this.host.caretIcon.setPosition( this.textX, this.screenBoxY + 4 );
          if( this.host.inputBuffer != null )
          {
            drawQuery( g );
          }
          break;
        case 1:
          this.host.caretIcon.setVisible( false );
          this.drawY = this.screenBoxY;
          this.drawX = this.screenBoxX + this.screenBoxW - 5;
          drawString( g, this.firstRowLabel, this.drawX, this.drawY );
          this.drawY += GlyphSet.altGlyphHeight;
          // drawString returns the width it used, so drawX moves left past the label plus a
          // 3-pixel gap; anchor 24 (TOP|RIGHT) then puts each radio image's right edge at drawX.
          this.drawX -= drawString( g, this.firstRowRight, this.drawX, this.drawY ) + 3;
          // The marker image for the chosen side is radioOnImage and the other side gets radioOffImage. The left
          // and right images swap when the flag changes.
          if( this.firstOption )
          {
            g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
          } else
          {
            g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
          }
          // Skips the radio image width and another gap before the left-hand choice.
          this.drawX -= this.radioOnImage.getWidth() + 3;
          this.drawX -= drawString( g, this.firstRowLeft, this.drawX, this.drawY ) + 3;
          if( this.firstOption )
          {
            g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
          } else
          {
            g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
          }
          // The bar is drawn one pixel above the row's text line.
          this.selectionY = this.drawY - 1;
          drawSelectionBar( g );
          break;
        case 2:
          this.host.caretIcon.setVisible( false );
          this.drawY = this.screenBoxY;
          this.drawX = this.screenBoxX + this.screenBoxW - 5;
          drawString( g, this.secondRowLabel, this.drawX, this.drawY );
          this.drawY += GlyphSet.altGlyphHeight;
          this.drawX -= drawString( g, this.secondRowRight, this.drawX, this.drawY ) + 3;
          if( this.searchAllFiles )
          {
            g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
          } else
          {
            g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
          }
          this.drawX -= this.radioOnImage.getWidth() + 3;
          this.drawX -= drawString( g, this.secondRowLeft, this.drawX, this.drawY ) + 3;
          if( this.searchAllFiles )
          {
            g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
          } else
          {
            g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
          }
          this.selectionY = this.drawY - 1;
          drawSelectionBar( g );
          break;
        case 3:
          this.host.caretIcon.setVisible( false );
          this.drawY = this.screenBoxY;
          this.drawX = this.screenBoxX + this.screenBoxW - 5;
          drawString( g, this.thirdRowLabel, this.drawX, this.drawY );
          this.drawY += GlyphSet.altGlyphHeight;
          this.drawX -= drawString( g, this.thirdRowRight, this.drawX, this.drawY ) + 3;
          // Only modes 0 and 1 draw radio images; any other mode leaves this row without markers.
          if( this.searchMode == 0 )
          {
            g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
          } else
          if( this.searchMode == 1 )
          {
            g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
          }
          this.drawX -= this.radioOnImage.getWidth() + 3;
          this.drawX -= drawString( g, this.thirdRowLeft, this.drawX, this.drawY ) + 3;
          if( this.searchMode == 0 )
          {
            g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
          } else
          if( this.searchMode == 1 )
          {
            g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
          }
          this.selectionY = this.drawY - 1;
          drawSelectionBar( g );
          break;
        default:
          break;
      }
    } else
    {
      // Tall screens draw all three rows under the header, each row being a label line and a
      // choice line.
      g.drawImage( this.headerLeftImage, this.screenBoxX, this.screenBoxY, 20 );
      g.drawImage( this.headerRightImage, this.screenBoxX + this.screenBoxW - this.headerRightImage.getWidth(), this.screenBoxY, 20 );
      this.headerLayer.paint( g );
      // Clip to the area below the header so rows moved up by scrollOffset do not paint over the
      // header.
      g.setClip( this.screenBoxX, this.screenBoxY + this.headerLeftImage.getHeight(), this.screenBoxW, this.screenBoxH - this.headerLeftImage.getHeight() );
      // scrollOffset is zero or negative, moving every row up together.
      this.drawY = this.screenBoxY + this.headerLeftImage.getHeight() + this.scrollOffset;
      this.drawX = this.screenBoxX + this.screenBoxW - 5;
      drawString( g, this.firstRowLabel, this.drawX, this.drawY );
      this.drawY += GlyphSet.altGlyphHeight;
      this.drawX -= drawString( g, this.firstRowRight, this.drawX, this.drawY ) + 3;
      if( this.firstOption )
      {
        g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
      } else
      {
        g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
      }
      this.drawX -= this.radioOnImage.getWidth() + 3;
      this.drawX -= drawString( g, this.firstRowLeft, this.drawX, this.drawY ) + 3;
      if( this.firstOption )
      {
        g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
      } else
      {
        g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
      }
      // Only the focused row gets the highlight bar.
      if( this.selectedRow == 1 )
      {
        this.selectionY = this.drawY - 1;
        drawSelectionBar( g );
      }
      this.drawY += GlyphSet.altGlyphHeight;
      this.drawX = this.screenBoxX + this.screenBoxW - 5;
      drawString( g, this.secondRowLabel, this.drawX, this.drawY );
      this.drawY += GlyphSet.altGlyphHeight;
      this.drawX -= drawString( g, this.secondRowRight, this.drawX, this.drawY ) + 3;
      if( this.searchAllFiles )
      {
        g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
      } else
      {
        g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
      }
      this.drawX -= this.radioOnImage.getWidth() + 3;
      this.drawX -= drawString( g, this.secondRowLeft, this.drawX, this.drawY ) + 3;
      if( this.searchAllFiles )
      {
        g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
      } else
      {
        g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
      }
      if( this.selectedRow == 2 )
      {
        this.selectionY = this.drawY - 1;
        drawSelectionBar( g );
      }
      this.drawY += GlyphSet.altGlyphHeight;
      this.drawX = this.screenBoxX + this.screenBoxW - 5;
      drawString( g, this.thirdRowLabel, this.drawX, this.drawY );
      this.drawY += GlyphSet.altGlyphHeight;
      this.drawX -= drawString( g, this.thirdRowRight, this.drawX, this.drawY ) + 3;
      if( this.searchMode == 0 )
      {
        g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
      } else
      if( this.searchMode == 1 )
      {
        g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
      }
      this.drawX -= this.radioOnImage.getWidth() + 3;
      this.drawX -= drawString( g, this.thirdRowLeft, this.drawX, this.drawY ) + 3;
      if( this.searchMode == 0 )
      {
        g.drawImage( this.radioOffImage, this.drawX, this.drawY + 5, 24 );
      } else
      if( this.searchMode == 1 )
      {
        g.drawImage( this.radioOnImage, this.drawX, this.drawY + 5, 24 );
      }
      if( this.selectedRow == 3 )
      {
        this.selectionY = this.drawY - 1;
        drawSelectionBar( g );
      }
      // Clip is reset to the whole screen before drawing the header text and the soft keys.
      g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      this.host.caretIcon.setPosition( this.textX, this.screenBoxY + 4 );
      if( this.host.inputBuffer != null )
      {
        drawQuery( g );
      }
    }
    // Soft keys: row 2 with chosen files offers the files command; searchMode 1 before help is
    // dismissed offers help; otherwise select and exit.
    if( this.selectedRow == 2 && !this.searchAllFiles )
    {
      if( GameCanvas.pointerMode )
      {
        this.host.pointerPanel.setCommands( this.host.selectKeyLabel, this.host.filesKeyLabel, this.host.exitKeyLabel );
      } else
      {
        this.host.frameView.drawCommands( g, this.host.selectKeyLabel, this.host.filesKeyLabel, this.host.exitKeyLabel, false );
      }
    } else
    if( !this.helpDismissed && this.searchMode == 1 )
    {
      if( GameCanvas.pointerMode )
      {
        this.host.pointerPanel.setCommands( this.host.helpKeyLabel, null, this.host.exitKeyLabel );
      } else
      {
        this.host.frameView.drawCommands( g, this.host.helpKeyLabel, null, this.host.exitKeyLabel, false );
      }
    } else
    if( GameCanvas.pointerMode )
    {
      this.host.pointerPanel.setCommands( this.host.selectKeyLabel, null, this.host.exitKeyLabel );
    } else
    {
      this.host.frameView.drawCommands( g, this.host.selectKeyLabel, null, this.host.exitKeyLabel, false );
    }
    if( this.moreBelow )
    {
      // Anchor 17 (TOP|HCENTER) centres the arrows; the up arrow is stacked just above the down
      // arrow near the bottom edge.
      g.drawImage( this.downArrowImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - this.downArrowImage.getHeight() - 4, 17 );
    }
    if( this.moreAbove )
    {
      g.drawImage( this.upArrowImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - this.downArrowImage.getHeight() - this.upArrowImage.getHeight() - 6, 17 );
    }
  }

  public final void keyPress( int keyCode )
  {
    switch( keyCode )
    {
      // right soft key
      case -7:
        // Soft keys and the arrows act only while the input buffer reports itself active.
        if( this.host.inputBuffer.isActive() )
        {
          select();
          return;
        }
        break;
      // left soft key
      case -6:
        if( this.host.inputBuffer.isActive() )
        {
          goBack();
          return;
        }
        break;
      // fire
      case -5:
        if( this.host.inputBuffer.isActive() )
        {
          if( this.browsing )
          {
            // Fire in the browser marks every file on this level as chosen; subdirectories ("-1")
            // are left alone. Each state is replaced by removing then inserting at the same index.
            for( int index = 0; index < this.currentEntries.states.size(); index++ )
            {
              if( Integer.parseInt( this.currentEntries.states.elementAt( index ) + "" ) != -1 )
              {
                this.currentEntries.states.removeElementAt( index );
                this.currentEntries.states.insertElementAt( "1", index );
              }
            }
            this.host.itemListPanel.setMarkers( this.currentEntries.states );
            this.host.repaint();
            break;
          }
          if( this.resultsShown )
          {
            select();
            break;
          }
          // Fire on row 2 with chosen-files mode opens the browser at currentPath.
          if( this.selectedRow == 2 && !this.searchAllFiles )
          {
            if( GameCanvas.pointerMode )
            {
              this.host.pointerPanel.setMode( 1 );
              GameCanvas.inputMode = 1;
            }
            this.active = false;
            this.selectedIndex = 0;
            // Loads the listing before the ListPanel is built from it.
            loadEntries( this.currentPath );
            this.host.itemListPanel = null;
            this.host.caretIcon.stop();
            this.host.caretIcon.setVisible( false );
            // Opening the browser starts a new selection; earlier picks are dropped and rebuilt
            // from marks when the browser is left.
            this.searchFiles.removeAllElements();
            // List width is the screen width less 59 pixels (15 + 15 + 29).
            this.host.itemListPanel = new ListPanel( this.host, this.currentEntries.codes, this.currentEntries.offsets, this.currentEntries.states, 25, 45, GameCanvas.screenWidth - 15 - 15 - 29, this.screenBoxH );
            this.browsing = true;
            this.host.itemListPanel.setHints( this.host.selectKeyLabel, this.host.openKeyLabel, this.host.filesKeyLabel );
            this.host.repaint();
          }
          return;
        }
        // Fire on the query row starts editing and passes the key on to the input buffer.
        if( this.selectedRow == 0 )
        {
          this.host.inputBuffer.setEditing( true );
          this.host.inputBuffer.handleKey( keyCode );
          return;
        }
        break;
      // right
      case -4:
        if( this.host.inputBuffer.isActive() )
        {
          // Left and right change the focused option only on the form; in the browser, results and
          // preview they do nothing.
          if( !this.browsing && !this.resultsShown )
          {
            switch( this.selectedRow )
            {
              case 1:
                if( !this.firstOption )
                {
                  this.firstOption = true;
                  this.host.repaint();
                }
                break;
              case 2:
                if( !this.searchAllFiles )
                {
                  this.searchAllFiles = true;
                  // Changing the files choice changes the soft keys, so the frame is reset before
                  // repainting.
                  this.host.frameView.reset();
                  this.host.repaint();
                }
                break;
              case 3:
                if( this.searchMode == 1 )
                {
                  this.searchMode = 0;
                  // Going back to mode 0 clears helpDismissed, so the help step appears again the
                  // next time mode 1 is chosen.
                  this.helpDismissed = false;
                  this.host.repaint();
                }
                break;
              default:
                break;
            }
          }
          return;
        }
        break;
      // left
      case -3:
        if( this.host.inputBuffer.isActive() )
        {
          if( !this.browsing && !this.resultsShown )
          {
            switch( this.selectedRow )
            {
              case 1:
                if( this.firstOption )
                {
                  this.firstOption = false;
                  this.host.repaint();
                }
                break;
              case 2:
                if( this.searchAllFiles )
                {
                  this.searchAllFiles = false;
                  this.host.frameView.reset();
                  this.host.repaint();
                }
                break;
              case 3:
                if( this.searchMode == 0 )
                {
                  this.searchMode = 1;
                  // Choosing mode 1 here marks help as dismissed, so the normal soft keys stay
                  // until mode 0 is chosen again.
                  this.helpDismissed = true;
                  this.host.repaint();
                }
                break;
              default:
                break;
            }
          }
          return;
        }
        break;
      // down
      case -2:
        if( this.host.inputBuffer.isActive() )
        {
          // In the browser and the results list, down moves the list focus and copies it into
          // selectedIndex for select and goBack.
          if( this.browsing )
          {
            this.host.itemListPanel.selectNext();
            this.selectedIndex = this.host.itemListPanel.getFocusIndex();
          } else
          if( this.resultsShown )
          {
            if( this.previewing )
            {
              // In a preview the key scrolls the text view instead of the list.
              this.host.textView.handleKey( -2 );
              break;
            }
            this.host.itemListPanel.selectNext();
            this.selectedIndex = this.host.itemListPanel.getFocusIndex();
          } else
          {
            // Rows wrap: down from row 3 returns to the query row.
            this.selectedRow++;
            if( this.selectedRow > 3 )
            {
              this.selectedRow = 0;
            }
            if( this.selectedRow == 0 )
            {
              if( !this.host.caretIcon.isVisible() )
              {
                this.host.caretIcon.start();
                this.host.caretIcon.setVisible( true );
              }
              this.moreBelow = false;
              this.moreAbove = false;
            } else
            {
              if( this.host.caretIcon.isVisible() )
              {
                this.host.caretIcon.stop();
                this.host.caretIcon.setVisible( false );
              }
              // Rows at or below visibleRows scroll into view. Example: visibleRows 2, row 3,
              // glyph height 14: -(14 * 2) << 1 = -56, two two-line rows up.
              if( this.selectedRow >= this.visibleRows )
              {
                this.moreAbove = true;
                this.scrollOffset = -(GlyphSet.altGlyphHeight * (this.selectedRow - this.visibleRows + 1)) << 1;
              } else
              {
                this.moreAbove = false;
                this.scrollOffset = 0;
              }
              // The last row has nothing below it; otherwise the down arrow stays on only when
              // fewer than three rows fit.
              if( this.selectedRow == 3 )
              {
                this.moreBelow = false;
              } else
              if( this.visibleRows < 3 )
              {
                this.moreBelow = true;
              }
            }
          }
          this.host.repaint();
          return;
        }
        break;
      // up
      case -1:
        if( this.host.inputBuffer.isActive() )
        {
          if( this.browsing )
          {
            this.host.itemListPanel.selectPrevious();
            this.selectedIndex = this.host.itemListPanel.getFocusIndex();
          } else
          if( this.resultsShown )
          {
            if( this.previewing )
            {
              this.host.textView.handleKey( -1 );
              break;
            }
            this.host.itemListPanel.selectPrevious();
            this.selectedIndex = this.host.itemListPanel.getFocusIndex();
          } else
          {
            this.selectedRow--;
            if( this.selectedRow < 0 )
            {
              this.selectedRow = 3;
            }
            if( this.selectedRow == 0 )
            {
              if( !this.host.caretIcon.isVisible() )
              {
                this.host.caretIcon.start();
                this.host.caretIcon.setVisible( true );
              }
              this.moreBelow = false;
              this.moreAbove = false;
            } else
            {
              if( this.host.caretIcon.isVisible() )
              {
                this.host.caretIcon.stop();
                this.host.caretIcon.setVisible( false );
              }
              if( this.selectedRow >= this.visibleRows )
              {
                this.moreAbove = true;
                this.scrollOffset = -(GlyphSet.altGlyphHeight * (this.selectedRow - this.visibleRows + 1)) << 1;
              } else
              {
                this.moreAbove = false;
                this.scrollOffset = 0;
              }
              if( this.selectedRow == 3 )
              {
                this.moreBelow = false;
              } else
              if( this.visibleRows < 3 )
              {
                this.moreBelow = true;
              }
            }
          }
          this.host.repaint();
          return;
        }
        break;
      // '#' deletes the last typed character
      case Canvas.KEY_POUND:
        // Deletion works only on the query row of the form and only when there is text.
        if( !this.browsing && !this.resultsShown && !this.previewing && this.selectedRow == 0 && this.host.inputBuffer.size() > 0 )
        {
          this.host.inputBuffer.deleteLast();
          this.host.repaint();
          return;
        }
        break;
      // '*' and digit keys type into the query
      case Canvas.KEY_STAR:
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
        // Typing is accepted only while the query row of the form is focused.
        if( !this.browsing && !this.resultsShown && !this.previewing && this.selectedRow == 0 )
        {
          this.host.inputBuffer.setEditing( true );
          this.host.inputBuffer.handleKey( keyCode );
        }
        break;
      default:
        break;
    }
  }

  private void goBack()
  {
    if( this.browsing )
    {
      // Copies the marks on this level into searchFiles before leaving it. A "1" entry not there
      // yet gets a TextBuffer with its slice of codes, from offsets[index - 1] (or 0) to
      // offsets[index]. A "0" entry is removed if present.
      for( int index = 0; index < this.currentEntries.states.size(); index++ )
      {
        if( Integer.parseInt( this.currentEntries.states.elementAt( index ) + "" ) == 1
            && indexOfPath( this.pathStack.peek() + "/" + (index + 1) + ".dat" ) == -1 )
        {
          this.currentBuffer = new TextBuffer( this );
          this.currentBuffer.text = this.pathStack.peek() + "/" + (index + 1) + ".dat";
          int start;
          if( index == 0 )
          {
            start = 0;
          } else
          {
            start = Integer.parseInt( this.currentEntries.offsets.elementAt( index - 1 ) + "" );
          }
          int end = Integer.parseInt( this.currentEntries.offsets.elementAt( index ) + "" );
          for( int l = start; l < end; l++ )
          {
            this.currentBuffer.items.addElement( this.currentEntries.codes.elementAt( l ) );
          }
          this.searchFiles.addElement( this.currentBuffer );
        } else
        {
          int found;
          if( Integer.parseInt( this.currentEntries.states.elementAt( index ) + "" ) == 0
              && (found = indexOfPath( this.pathStack.peek() + "/" + (index + 1) + ".dat" )) != -1 )
          {
            this.searchFiles.removeElementAt( found );
          }
        }
      }
      // Below the root, goBack returns to the parent level; at the root it leaves the browser.
      if( this.pathStack.size() > 1 )
      {
        this.pathStack.pop();
        // Restores the entry that was opened to reach this level.
        this.selectedIndex = Integer.parseInt( this.indexStack.pop() + "" );
        this.currentPath = this.pathStack.peek() + "/c.bin";
        this.currentEntries = null;
        // The parent's EntryStore is reused rather than reloaded, so its marks survive the round
        // trip.
        this.currentEntries = (EntryStore) this.entryHistory.elementAt( this.entryHistory.size() - 1 );
        this.entryHistory.removeElementAt( this.entryHistory.size() - 1 );
        this.host.itemListPanel.stopScroll();
        this.host.itemListPanel = null;
        this.host.itemListPanel = new ListPanel( this.host, this.currentEntries.codes, this.currentEntries.offsets, this.currentEntries.states, 25, 45, GameCanvas.screenWidth - 15 - 15 - 29, this.screenBoxH );
        // Scrolls so the restored entry is the last visible row. Example: index 7 with 5 visible
        // rows gives offset 3, showing rows 3 to 7; a negative offset is clamped to 0.
        this.host.itemListPanel.setScrollOffset( this.selectedIndex - this.host.itemListPanel.getVisibleCount() + 1 );
        if( this.host.itemListPanel.getScrollOffset() < 0 )
        {
          this.host.itemListPanel.setScrollOffset( 0 );
        }
        this.host.itemListPanel.setFocusIndex( this.selectedIndex );
        this.host.itemListPanel.setHints( this.host.selectKeyLabel, this.host.openKeyLabel, this.host.filesKeyLabel );
        this.host.repaint();
        return;
      }
      // Leaving the browser keeps searchFiles, which now holds every marked file for a
      // chosen-files search.
      this.host.itemListPanel.stopScroll();
      this.host.itemListPanel = null;
      this.browsing = false;
      this.host.searchScreen.show();
      this.host.repaint();
      return;
    }
    if( this.resultsShown )
    {
      // Back from a preview shows the results list again and undoes the preview's panel changes.
      if( this.previewing )
      {
        this.previewing = false;
        this.active = false;
        this.host.itemListPanel.setVisible( true );
        // Restores the scroll panel visibility saved when the preview opened.
        this.host.scrollPanel.setVisible( this.savedScrollState );
        this.host.textView.reset();
        this.host.bookPage = null;
        this.host.repaint();
        return;
      }
      this.host.itemListPanel.stopScroll();
      this.host.itemListPanel = null;
      // After an all-files search the results and file list are discarded; a chosen-files search
      // keeps searchFiles so the same picks can be searched again.
      if( this.searchAllFiles )
      {
        this.resultTitles.removeAllElements();
        this.resultData.removeAllElements();
        this.searchFiles.removeAllElements();
      }
      this.resultsShown = false;
      this.host.searchScreen.show();
      this.host.repaint();
      return;
    }
    // In mode 1, back first closes the help popup and marks help dismissed rather than leaving the
    // screen.
    if( this.searchMode == 1 && !this.helpDismissed )
    {
      if( this.host.popupView != null )
      {
        this.host.popupView.stop();
        this.host.popupView = null;
      }
      this.helpDismissed = true;
      this.host.repaint();
      return;
    }
    // Leaving the screen: input, caret, list, popup and any pending search timer are all stopped
    // before the shelf view takes over.
    this.host.inputBuffer.clear();
    if( this.pendingEntry != null )
    {
      this.pendingEntry = null;
    }
    this.host.caretIcon.stop();
    this.host.caretIcon.setVisible( false );
    if( this.host.itemListPanel != null )
    {
      this.host.itemListPanel.stopScroll();
      this.host.itemListPanel = null;
    }
    if( this.host.popupView != null )
    {
      this.host.popupView.stop();
      this.host.popupView = null;
    }
    if( this.timer != null )
    {
      this.timer.cancel();
      this.searchTask = null;
      this.timer = null;
    }
    // Starts the canvas one screen width to the right for the transition back to the shelf.
    this.host.offsetX = GameCanvas.screenWidth;
    this.host.shelfView.activate();
    // Transition flags depend on MBook.MSHOW.
    if( MBook.MSHOW == 0 )
    {
      new ScreenTransition( this.host, 2, new boolean[] {
        false, false
      } );
    } else
    {
      new ScreenTransition( this.host, 2, new boolean[] {
        true, false
      } );
    }
    // Drops the host's reference to the search screen; keyPress on this object after this point
    // would dereference a null screen through the host.
    this.host.searchScreen = null;
  }

  private void select()
  {
    if( this.browsing )
    {
      // A "-1" entry is a subdirectory: select descends into it.
      if( Integer.parseInt( this.currentEntries.states.elementAt( this.selectedIndex ) + "" ) == -1 )
      {
        // Child path is the current path plus the 1-based entry number, e.g. "/0" and index 2 give
        // "/0/3".
        this.pathStack.push( this.pathStack.peek() + "/" + (this.selectedIndex + 1) );
        this.indexStack.push( this.selectedIndex + "" );
        this.currentPath = this.pathStack.peek() + "/c.bin";
        // Current level is saved before loadEntries replaces currentEntries.
        this.entryHistory.addElement( this.currentEntries );
        loadEntries( this.currentPath );
        // Re-marks entries already present in searchFiles, so files picked in an earlier visit
        // show as marked.
        for( int k1 = 0; k1 < this.currentEntries.states.size(); k1++ )
        {
          if( Integer.parseInt( this.currentEntries.states.elementAt( k1 ) + "" ) != -1
              && indexOfPath( this.pathStack.peek() + "/" + (k1 + 1) + ".dat" ) != -1 )
          {
            this.currentEntries.states.removeElementAt( k1 );
            this.currentEntries.states.insertElementAt( "1", k1 );
            this.marksChanged = true;
          }
        }
        this.selectedIndex = 0;
        this.host.itemListPanel.stopScroll();
        this.host.itemListPanel = null;
        this.host.itemListPanel = new ListPanel( this.host, this.currentEntries.codes, this.currentEntries.offsets, this.currentEntries.states, 25, 45, GameCanvas.screenWidth - 15 - 15 - 29, this.screenBoxH );
        this.host.itemListPanel.setHints( this.host.selectKeyLabel, this.host.openKeyLabel, this.host.filesKeyLabel );
        if( this.marksChanged )
        {
          this.host.itemListPanel.setMarkers( this.currentEntries.states );
        }
        this.host.repaint();
        return;
      }
      // Otherwise select toggles a file between "0" and "1".
      if( Integer.parseInt( this.currentEntries.states.elementAt( this.selectedIndex ) + "" ) == 0 )
      {
        this.currentEntries.states.removeElementAt( this.selectedIndex );
        this.currentEntries.states.insertElementAt( "1", this.selectedIndex );
        this.host.itemListPanel.setMarkers( this.currentEntries.states );
        this.host.repaint();
        return;
      }
      this.currentEntries.states.removeElementAt( this.selectedIndex );
      this.currentEntries.states.insertElementAt( "0", this.selectedIndex );
      this.host.itemListPanel.setMarkers( this.currentEntries.states );
      this.host.repaint();
      return;
    }
    if( this.resultsShown )
    {
      // Select in a preview opens the full page for this result at its first hit.
      if( this.previewing )
      {
        this.host.itemListPanel.stopScroll();
        this.currentBuffer = new TextBuffer( this );
        this.host.caretIcon.stop();
        this.host.caretIcon.setVisible( false );
        // The focused result row is used directly as an index into searchFiles.
        this.currentBuffer = (TextBuffer) this.searchFiles.elementAt( this.selectedIndex );
        this.host.offsetX = -GameCanvas.screenWidth;
        this.host.bookPage = null;
        this.host.bookPage = new BookPageView( this.host, this.screenBoxX, this.screenBoxY, this.screenBoxW, this.screenBoxH, this.currentBuffer.text );
        // Hit offsets in links are highlighted, each as wide as the query length.
        this.host.textView.highlightRanges = this.currentBuffer.links;
        this.host.textView.highlightWidth = this.host.inputBuffer.size();
        this.host.bookPage.selectIndex = 0;
        if( GameCanvas.pointerMode )
        {
          this.host.pointerPanel.reset();
          this.host.pointerPanel.setMode( 2 );
        }
        // Opens at the first hit offset; links must hold at least one entry.
        this.host.bookPage.goToOffset( Integer.parseInt( this.currentBuffer.links.elementAt( 0 ) + "" ) );
        this.host.frameView.clear();
        this.host.frameView.reset();
        this.previewing = false;
        new ScreenTransition( this.host, 6, new boolean[] {
          true, false
        } );
        return;
      }
      // Select on a result row opens a preview built from the title codes along its path.
      this.currentBuffer = (TextBuffer) this.searchFiles.elementAt( this.selectedIndex );
      loadCodes( this.currentBuffer.text );
      this.host.itemListPanel.stopScroll();
      this.host.caretIcon.stop();
      this.host.caretIcon.setVisible( false );
      // Byte.parseByte needs every code in -128..127, which loadCodes keeps by casting each value
      // to byte.
      byte rawBytes[] = new byte[this.pathCodes.size()];
      for( int l1 = 0; l1 < this.pathCodes.size(); l1++ )
      {
        rawBytes[l1] = Byte.parseByte( this.pathCodes.elementAt( l1 ) + "" );
      }
      // Saved before resetPanels so goBack can restore it when the preview closes.
      this.savedScrollState = this.host.scrollPanel.isVisible();
      this.host.resetPanels();
      this.active = true;
      this.host.bookPage = new BookPageView( this.host, this.screenBoxX, this.screenBoxY, this.screenBoxW, this.screenBoxH, rawBytes );
      this.host.bookPage.needsRedraw = false;
      this.host.textView.highlightRanges = null;
      if( GameCanvas.pointerMode )
      {
        this.host.pointerPanel.reset();
        this.host.pointerPanel.setMode( 2 );
      }
      this.previewing = true;
      this.host.repaint();
      return;
    }
    // Mode 1 with help dismissed: select shows the help popup and re-arms helpDismissed as false.
    if( this.searchMode == 1 && this.helpDismissed )
    {
      this.host.caretIcon.stop();
      this.host.caretIcon.setVisible( false );
      if( this.host.popupView != null )
      {
        this.host.popupView.stop();
        this.host.popupView = null;
      }
      this.host.popupView = new Popup( this.host, this.helpTitle, this.helpText, -1L );
      this.host.repaint();
      this.helpDismissed = false;
      GameCanvas.started = true;
      return;
    }
    // Mode 1 before dismissal: select dismisses help and carries on to the search.
    if( this.searchMode == 1 )
    {
      this.helpDismissed = true;
    }
    if( this.searchAllFiles )
    {
      // Searching needs at least three characters; with fewer nothing happens.
      if( this.host.inputBuffer.size() > 2 )
      {
        this.searchFiles.removeAllElements();
        // Rebuilds the full list of searchable files from every directory on each search.
        collectAllFiles();
        this.query = new byte[this.host.inputBuffer.size()];
        for( int i2 = 0; i2 < this.query.length; i2++ )
        {
          // The byte cast keeps only the low 8 bits; e.g. 200 - 256 gives -56, stored as -56.
          this.query[i2] = (byte) (this.host.inputBuffer.charAt( i2 ) - 256);
        }
        // Old results are cleared only if a SearchTask has already set the result vectors.
        if( this.resultTitles != null )
        {
          this.resultTitles.removeAllElements();
          this.resultData.removeAllElements();
        }
        GameCanvas.started = false;
        this.host.caretIcon.stop();
        this.host.caretIcon.setVisible( false );
        if( this.host.popupView != null )
        {
          this.host.popupView.stop();
          this.host.popupView = null;
        }
        this.host.popupView = new Popup( this.host, this.searchingText, null, -1L );
        // The progress bar counts one step per file to search.
        this.host.pageProgressBar = new PageProgressBar( this.host, this.searchFiles.size() );
        this.host.pageProgressBar.setSelected( true );
        this.host.repaint();
        // Any earlier search timer is cancelled first, so only one SearchTask is ever
        // pending.
        if( this.timer != null )
        {
          this.timer.cancel();
          this.searchTask = null;
          this.timer = null;
        }
        this.timer = new Timer();
        this.searchTask = new SearchTask( this );
        // The task runs on the timer's own thread after 100 ms, so select returns to the event
        // loop before searching starts.
        this.timer.schedule( this.searchTask, 100L );
        return;
      }
    } else
    if( this.searchFiles.size() > 0 )
    {
      if( this.host.inputBuffer.size() > 2 )
      {
        this.query = new byte[this.host.inputBuffer.size()];
        for( int j2 = 0; j2 < this.query.length; j2++ )
        {
          this.query[j2] = (byte) (this.host.inputBuffer.charAt( j2 ) - 256);
        }
        if( this.resultTitles != null )
        {
          this.resultTitles.removeAllElements();
          this.resultData.removeAllElements();
        }
        GameCanvas.started = false;
        this.host.caretIcon.stop();
        this.host.caretIcon.setVisible( false );
        if( this.host.popupView != null )
        {
          this.host.popupView.stop();
          this.host.popupView = null;
        }
        this.host.popupView = new Popup( this.host, this.searchingText, null, -1L );
        this.host.pageProgressBar = new PageProgressBar( this.host, this.searchFiles.size() );
        this.host.pageProgressBar.setSelected( true );
        this.host.repaint();
        if( this.timer != null )
        {
          this.timer.cancel();
          this.searchTask = null;
          this.timer = null;
        }
        this.timer = new Timer();
        this.searchTask = new SearchTask( this );
        this.timer.schedule( this.searchTask, 100L );
        return;
      }
    } else
    {
      this.host.caretIcon.stop();
      this.host.caretIcon.setVisible( false );
      if( this.host.popupView != null )
      {
        this.host.popupView.stop();
        this.host.popupView = null;
      }
      this.host.popupView = new Popup( this.host, this.noFilesTitle, this.noFilesText, 1500L );
      this.host.repaint();
      this.host.popupView.start();
    }
  }

  /**
   * Draws the query right to left in the header, showing only the tail that fits. The x where
   * drawing ends is left in textX, and paint uses it on the next frame to place caretIcon.
   */
  private void drawQuery( Graphics g )
  {
    int width = 0;
    int lastWidth = 0;
    this.textX = this.screenBoxX + this.screenBoxW - this.headerRightImage.getWidth() + 3;
    if( this.host.inputBuffer.size() > 0 && this.host.inputBuffer.charAt( this.host.inputBuffer.size() - 1 ) == 246 )
    {
      this.host.inputBuffer.deleteLast();
    }
    for( int j = this.host.inputBuffer.size() - 1; j > -1; j-- )
    {
      if( !GameCanvas.isHarakat( this.host.inputBuffer.charAt( j ) ) )
      {
        if( (width += MBook.fonts.altGlyphWidth( this.host.inputBuffer.charAt( j ) )) > this.headerLayer.getWidth() )
        {
          this.firstVisibleChar = j + 1;
          break;
        }
        this.firstVisibleChar = 0;
      }
    }
    this.textX = this.screenBoxX + this.screenBoxW - this.headerRightImage.getWidth() + 3;
    for( int k = this.firstVisibleChar; k < this.host.inputBuffer.size(); k++ )
    {
      if( !GameCanvas.isHarakat( this.host.inputBuffer.charAt( k ) ) )
      {
        MBook.fonts.drawAltGlyph( g, this.textX, this.screenBoxY + 5, this.host.inputBuffer.charAt( k ) );
        this.textX -= MBook.fonts.altGlyphWidth( this.host.inputBuffer.charAt( k ) );
        lastWidth = MBook.fonts.altGlyphWidth( this.host.inputBuffer.charAt( k ) );
      } else
      {
        // diacritics are drawn over the previous letter
        this.textX += lastWidth;
        MBook.fonts.drawAltGlyph( g, this.textX, this.screenBoxY + 5, this.host.inputBuffer.charAt( k ) );
        this.textX -= lastWidth;
      }
    }
  }

  public final void show()
  {
    this.host.resetPanels();
    this.active = true;
    this.host.frameView.setActive( true );
    GameCanvas.currentMode = 5;
    // Returning with results builds the results list from resultTitles and resultData, with no
    // marker states; it is 12 pixels wider than the browser list.
    if( this.resultsShown )
    {
      if( GameCanvas.pointerMode )
      {
        this.host.pointerPanel.setMode( 1 );
        GameCanvas.inputMode = 1;
      }
      this.host.caretIcon.setVisible( false );
      this.host.caretIcon.stop();
      this.host.itemListPanel = new ListPanel( this.host, this.resultTitles, this.resultData, null, 25, 45, GameCanvas.screenWidth - 15 - 15 - 17, this.screenBoxH );
      this.host.itemListPanel.setHints( this.host.selectKeyLabel, null, this.host.backKeyLabel );
      this.active = false;
      this.selectedIndex = 0;
      return;
    }
    if( GameCanvas.pointerMode )
    {
      this.host.pointerPanel.setMode( 2 );
      GameCanvas.inputMode = 2;
    }
    // Returning to the form resets focus to the query row and restarts the caret at the right
    // edge.
    this.host.caretIcon.setPosition( this.screenBoxX + this.screenBoxW - 3, this.screenBoxY + 5 );
    this.host.caretIcon.setVisible( true );
    this.host.caretIcon.start();
    this.selectedRow = 0;
  }

  /**
   * Parses the listing resource at path s into a new currentEntries. Example: "#165166$200" gives
   * codes 65, 66, 100, states "0", "-1" and offsets 2, 3, so entry 0 owns codes[0..2) and entry 1
   * owns codes[2..3).
   */
  private void loadEntries( String s )
  {
    InputStream resourceStream = getClass().getResourceAsStream( s );
    byte rawBytes[] = null;
    try
    {
      // Reads the whole resource at once, sized by available().
      rawBytes = new byte[resourceStream.available()];
      resourceStream.read( rawBytes );
      resourceStream.close();
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    StringBuffer builder = new StringBuffer();
    int digit = 1;
    this.currentEntries = new EntryStore( this );
    this.entryCount = 0;
    for( int k = 1; k <= rawBytes.length; k++ )
    {
      short c;
      // Any byte other than '#' or '$' is a digit of the current code.
      if( (char) (c = (short) rawBytes[k - 1]) != '#' && (char) c != '$' )
      {
        builder.append( (char) c );
        // every three digits encode one character, offset by 100
        if( digit % 3 == 0 )
        {
          short value;
          // Three digits minus 100, wrapped into 0..255: "065" gives -35, stored as 221.
          if( (value = (short) (Short.parseShort( builder.toString() ) - 100)) < 0 )
          {
            value += 256;
          }
          this.currentEntries.codes.addElement( value + "" );
          builder.delete( 0, builder.length() );
        }
        digit++;
      } else
      {
        // A separator opens an entry. The code count is recorded at each opening, so every offset
        // is where an entry starts.
        this.entryCount++;
        this.currentEntries.offsets.addElement( this.currentEntries.codes.size() + "" );
        if( (char) c == '#' )
        {
          this.currentEntries.states.addElement( "0" );
        } else
        if( (char) c == '$' )
        {
          this.currentEntries.states.addElement( "-1" );
        }
      }
    }
    // Dropping the first start and appending the total turns start offsets into end offsets.
    this.currentEntries.offsets.removeElementAt( 0 );
    this.currentEntries.offsets.addElement( this.currentEntries.codes.size() + "" );
  }

  /**
   * Breadth-first walk from /0/ over every c.bin. Each '#' entry becomes a TextBuffer in
   * searchFiles holding its codes; each '$' entry queues its subdirectory.
   */
  private void collectAllFiles()
  {
    int digit = 1;
    int collecting = 0;
    Vector vector = new Vector();
    // Queue of directory prefixes still to read, each ending in "/".
    vector.addElement( "/0/" );
    while( !vector.isEmpty() )
    {
      String s1 = String.valueOf( vector.elementAt( 0 ) );
      vector.removeElementAt( 0 );
      InputStream resourceStream = getClass().getResourceAsStream( s1 + "c.bin" );
      StringBuffer builder = new StringBuffer();
      byte rawBytes[] = null;
      try
      {
        rawBytes = new byte[resourceStream.available()];
        resourceStream.read( rawBytes );
        resourceStream.close();
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
      // Counts both separator kinds, so the number matches the 1-based entry number used for paths
      // in the browser.
      int entry = 0;
      for( int k1 = 1; k1 <= rawBytes.length; k1++ )
      {
        short c;
        if( (char) (c = (short) rawBytes[k1 - 1]) != '#' && (char) c != '$' )
        {
          // Digits are kept only while a file entry is open; subdirectory titles are skipped.
          if( collecting != 0 )
          {
            builder.append( (char) c );
            if( digit % 3 == 0 )
            {
              short value;
              if( (value = (short) (Short.parseShort( builder.toString() ) - 100)) < 0 )
              {
                value += 256;
              }
              this.currentBuffer.items.addElement( value + "" );
              builder.delete( 0, builder.length() );
            }
            digit++;
          }
        } else
        {
          entry++;
          // A new file entry first stores the previous one, if any.
          if( (char) c == '#' )
          {
            if( collecting != 0 )
            {
              this.searchFiles.addElement( this.currentBuffer );
            }
            this.currentBuffer = new TextBuffer( this );
            this.currentBuffer.text = s1 + entry + ".dat";
            collecting = 1;
          } else
          if( (char) c == '$' )
          {
            vector.addElement( s1 + entry + "/" );
            if( collecting != 0 )
            {
              this.searchFiles.addElement( this.currentBuffer );
            }
            collecting = 0;
          }
        }
      }
    }
    // The last file entry of the walk is stored here, since no later separator would store it.
    if( collecting != 0 )
    {
      this.searchFiles.addElement( this.currentBuffer );
    }
  }

  /**
   * Linear search of searchFiles by exact path; returns the first match or -1.
   */
  private int indexOfPath( String pathToFind )
  {
    for( int i = 0; i < this.searchFiles.size(); i++ )
    {
      TextBuffer buffer;
      if( (buffer = (TextBuffer) this.searchFiles.elementAt( i )).text.compareTo( pathToFind ) == 0 )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * The right cap is anchored TOP|RIGHT on the box's right edge, the left cap TOP|LEFT on its left
   * edge, and the tiled bar fills the space between at selectionY.
   */
  private void drawSelectionBar( Graphics g )
  {
    g.drawImage( this.host.highlightRight, this.screenBoxX + this.screenBoxW, this.selectionY, 24 );
    g.drawImage( this.host.highlightLeft, this.screenBoxX, this.selectionY, 20 );
    this.selectionBar.setPosition( this.screenBoxX + this.host.highlightLeft.getWidth(), this.selectionY );
    this.selectionBar.paint( g );
  }

  /**
   * Draws the codes right to left from x and returns the total width used. Example: widths 5 and 7
   * from x 100 draw at 100 and 95 and return 12.
   */
  private static int drawString( Graphics g, short as[], int x, int y )
  {
    int startX = x;
    for( int i = 0; i < as.length; i++ )
    {
      MBook.fonts.drawAltGlyph( g, startX, y, as[i] );
      startX -= MBook.fonts.altGlyphWidth( as[i] );
    }
    return x - startX;
  }

  /**
   * Builds pathCodes for a path like "/0/3/2.dat": the title of entry 3 in /0/c.bin, a separator
   * group, then the title of entry 2 in /0/3/c.bin.
   */
  private void loadCodes( String s )
  {
    // Fixed leading codes, always placed first.
    this.pathCodes = new Vector();
    this.pathCodes.addElement( "122" );
    this.pathCodes.addElement( "96" );
    this.pathCodes.addElement( "-126" );
    this.pathCodes.addElement( "30" );
    this.pathCodes.addElement( "-23" );
    this.pathCodes.addElement( "-10" );
    this.pathCodes.addElement( "-35" );
    int i = 0;
    int k = 1;
    StringBuffer builder = new StringBuffer();
    StringBuffer digitBuffer = new StringBuffer();
    byte rawBytes[] = null;
    // Drops the "/0/" root, leaving e.g. "3/2.dat".
    String rest = s.substring( 3 );
    builder.append( "/0/" );
    while( i != -1 )
    {
      // Starts at 2 and rises by one per level, giving the count of "-35" codes added after each
      // intermediate title.
      k++;
      InputStream resourceStream = getClass().getResourceAsStream( builder.toString() + "c.bin" );
      try
      {
        // One extra byte set to -1 marks the end, so scanning the last entry of a file stops
        // there.
        rawBytes = new byte[resourceStream.available() + 1];
        resourceStream.read( rawBytes );
        resourceStream.close();
        rawBytes[rawBytes.length - 1] = -1;
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
      int entry;
      // Each directory component extends the prefix for the next c.bin read; the final component,
      // before ".", is the entry number in the last directory read.
      if( (i = rest.indexOf( "/" )) != -1 )
      {
        String s1 = rest.substring( 0, i );
        builder.append( s1 + "/" );
        entry = Integer.parseInt( s1 );
        rest = rest.substring( i + 1 );
      } else
      {
        entry = Integer.parseInt( rest.substring( 0, rest.indexOf( "." ) ) );
        i = -1;
      }
      int found = 0;
      int k1 = 0;
      while( k1 < rawBytes.length )
      {
        short c;
        // Skips non-separator bytes; each separator raises found, and scanning stops at the
        // separator numbered entry.
        if( (char) (c = (short) rawBytes[k1]) != '#' && (char) c != '$' || ++found != entry )
        {
          k1++;
          continue;
        }
        int l1 = k1 + 1;
        short ch = (short) rawBytes[l1];
        int j2 = 1;
        // Copies the entry's codes until the next separator or the -1 end mark.
        while( (char) ch != '#' && (char) ch != '$' )
        {
          digitBuffer.append( (char) ch );
          if( j2 % 3 == 0 )
          {
            short titleCode = (short) (Short.parseShort( digitBuffer.toString() ) - 100);
            // The byte cast keeps each code in byte range for Byte.parseByte in select, with no
            // 0..255 wrap unlike loadEntries.
            this.pathCodes.addElement( (byte) titleCode + "" );
            digitBuffer.delete( 0, digitBuffer.length() );
          }
          j2++;
          l1++;
          if( (ch = (short) rawBytes[l1]) == -1 )
          {
            break;
          }
        }
        // Separator codes follow every title except the last.
        if( i != -1 )
        {
          this.pathCodes.addElement( "-10" );
          for( int k2 = 0; k2 < k; k2++ )
          {
            this.pathCodes.addElement( "-35" );
          }
        }
        break;
      }
    }
  }

  /**
   * True while the form or a preview page is up; false while a list is showing.
   */
  public final boolean isActive()
  {
    return this.active;
  }

  public final void deactivate( boolean completeClose )
  {
    this.active = false;
  }

  /**
   * Static accessors from here on let other classes, such as the SearchTask built with this
   * screen, read and set this screen's private fields.
   */
  static TextBuffer setCurrentBuffer( SearchScreen screen, TextBuffer buffer )
  {
    screen.currentBuffer = buffer;
    return buffer;
  }

  static Vector setResultTitles( SearchScreen screen, Vector titles )
  {
    screen.resultTitles = titles;
    return titles;
  }

  static Vector setResultData( SearchScreen screen, Vector data )
  {
    screen.resultData = data;
    return data;
  }

  static GameCanvas getHost( SearchScreen screen )
  {
    return screen.host;
  }

  static Vector getSearchFiles( SearchScreen screen )
  {
    return screen.searchFiles;
  }

  static TextBuffer getCurrentBuffer( SearchScreen screen )
  {
    return screen.currentBuffer;
  }

  static int getSearchMode( SearchScreen screen )
  {
    return screen.searchMode;
  }

  static Vector getResultTitles( SearchScreen screen )
  {
    return screen.resultTitles;
  }

  static Vector getResultData( SearchScreen screen )
  {
    return screen.resultData;
  }

  static boolean setResultsShown( SearchScreen screen, boolean shown )
  {
    screen.resultsShown = true;
    return true;
  }

  static int getScreenBoxH( SearchScreen screen )
  {
    return screen.screenBoxH;
  }

  static boolean setActive( SearchScreen screen, boolean active )
  {
    screen.active = active;
    return active;
  }

  static int resetSelectedIndex( SearchScreen screen, int index )
  {
    screen.selectedIndex = 0;
    return 0;
  }

  static short[] getNotFoundTitle( SearchScreen screen )
  {
    return screen.notFoundTitle;
  }

  static short[] getNotFoundText( SearchScreen screen )
  {
    return screen.notFoundText;
  }

  static Timer getTimer( SearchScreen screen )
  {
    return screen.timer;
  }

  /**
   * Only clears the field; the Timer is not cancelled here.
   */
  static SearchTask clearTimerTask( SearchScreen screen, SearchTask task )
  {
    screen.searchTask = null;
    return null;
  }

  /**
   * Only clears the field; cancelling is left to the caller.
   */
  static Timer clearTimer( SearchScreen screen, Timer timer )
  {
    screen.timer = null;
    return null;
  }

  static ContentEntry setPendingEntry( SearchScreen screen, ContentEntry entry )
  {
    screen.pendingEntry = entry;
    return entry;
  }

  static byte[] getQuery( SearchScreen screen )
  {
    return screen.query;
  }

  static boolean getFirstOption( SearchScreen screen )
  {
    return screen.firstOption;
  }
}
