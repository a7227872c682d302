/*
 * Shows the program's entries in one of two layouts picked by MBook.MSHOW: a scrolling grid of
 * 56-pixel icons with a movable cursor, or a right-to-left text list with a small icon per row and
 * a highlight bar under the selected row. Entries come from the host GameCanvas's decodedBytes;
 * each value picks the entry's icon column in a sprite sheet and, in list mode, its title glyphs.
 * The constructor loads the images and calls layout, activate puts the view back in a usable state
 * when it is shown again, paint draws from the shared fields, and onKey moves the selection or
 * opens the screen for the selected entry through a ScreenTransition. The fields are private, so
 * the helper classes that are handed this view (AnimationThread, SlideThread, ScrollTask,
 * CursorAnimationThread) can reach them only through the static accessors at the end.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ShelfView
{
    private GameCanvas host;
    /**
     * Set by layout and activate and cleared by unlock; isLocked reports it to the host.
     */
    private boolean locked;
    /**
     * Top-left corner of the view area in screen pixels. List rows, clip rectangles and the bounds
     * passed to the screens opened from onKey all start here.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Screen position of the top-left grid cell, computed by layout so that the grid is centred in
     * the view area.
     */
    private int firstX;
    private int firstY;
    /**
     * Grid size in cells. layout trims rows so that the grid has no fully empty row when there are
     * few entries.
     */
    private int rows;
    private int cols;
    /**
     * Number of entries, equal to the length of the host's decodedBytes. It sizes pageImages and
     * glyphs.
     */
    private int count;
    /**
     * One icon per entry, cut from the mode's sprite sheet at the column given by the entry's
     * decodedBytes value.
     */
    private Image[] pageImages;
    private Image sheetImage;
    private Image frameImage;
    private Image bgImage;
    /**
     * Cursor animation built from bgImage. paint draws it at clipX/clipY only while showArrow is
     * set.
     */
    private ImageTransition cursor;
    /**
     * Index of the first visible entry. In grid mode it moves in steps of cols, so it stays a
     * multiple of cols. In list mode it is the entry shown in the top row.
     */
    private int scroll;
    /**
     * Scratch value: the running entry index in grid painting, and the spare width or height while
     * layout computes the grid.
     */
    private int drawIndex;
    private int iconSize;
    private int pad;
    private int gap;
    private int selected;
    /**
     * Screen position of the selected grid cell. The key handlers move it by one pitch of iconSize
     * + gap per step.
     */
    private int px;
    private int py;
    /**
     * Vertical shift applied to the selection. Grid painting subtracts it to lift the selected
     * icon, while list painting adds it to slide the highlight bar. Helpers change it through
     * setOffsetY.
     */
    private int offsetY;
    /**
     * Two pixels above and to the left of px/py; the shadow image and the cursor are drawn here.
     */
    private int clipX;
    private int clipY;
    /**
     * Scratch values for the page number at the bottom of the grid: the digit being drawn, the
     * total width of the digits, and the width already drawn.
     */
    private int numValue;
    private int sumWidth;
    private int runWidth;
    private boolean showArrow;
    private boolean showShadow;
    /**
     * Read by grid painting. When set, the next paint either starts a lift or stops the one that
     * is running.
     */
    private boolean needRefresh;
    private boolean firstPaint;
    /**
     * Confirm keys in onKey act only while this is true. It is cleared when a lift starts and set
     * again through setReady.
     */
    private boolean ready;
    private boolean liftDone;
    private CursorAnimationThread effect = null;
    private AnimationThread liftThread = null;
    /**
     * Record store holding the last reading position. It is opened and closed inside restoreState.
     */
    private RecordStore store;
    /**
     * Lift timing values, read and written only through the static accessors.
     */
    private long liftStart;
    private long liftElapsed;
    /**
     * Digit glyph codes of the page number, as returned by GameCanvas.encodeNumber.
     */
    private Vector labels;
    /**
     * Y of the list row being drawn. paint advances it by one glyph height per entry, and drawText
     * reads it.
     */
    private int rowTop;
    /**
     * Set by drawText when the highlighted title runs past the left edge. paint then starts the
     * scrolling timer and clears the flag.
     */
    private boolean needTimer;
    /**
     * X from which the highlighted title is drawn leftward. It starts at the right edge of the
     * text area, is shifted by addTextX and subtractTextX, and is reset whenever the selection
     * changes.
     */
    private short textX;
    private ScrollTask timerTask = null;
    private Timer timer = null;
    /**
     * How far the highlighted title's pen went past the left edge when drawing stopped; it is
     * positive when the title overflows.
     */
    private int textOffset;
    /**
     * Row y of the selected entry from the last list paint; the caps and the highlight bar are
     * placed from it.
     */
    private int selectedTop;
    /**
     * Number of list rows that fit in the view height; it sets the page size for paging keys and
     * the window used when scrolling.
     */
    private int visibleCount;
    private TiledLayer tiles;
    private SlideThread slideTask;
    /**
     * Direction of the pending list move: 1 moves up one row and 2 moves down one row. advance
     * reads it, and so may the slide helper through getDirection.
     */
    private int direction;
    /**
     * Per-entry copies of the title glyph codes, filled in by layout in list mode only.
     */
    private short[][] glyphs;

    /**
     * Loads the shared images, cuts one icon per entry from the sheet for the current mode, and
     * then calls layout, which depends on count and pageImages and, in grid mode, on iconSize
     * being set first.
     */
    public ShelfView(GameCanvas canvas, int x, int y, int w, int h)
    {
        this.host = canvas;
        this.left = 25;
        this.top = 45;
        this.width = w;
        this.height = h;
        this.count = canvas.decodedBytes.length;
        this.pageImages = new Image[this.count];

        // A failed image load is only printed, and construction goes on.
        try
        {
            this.bgImage = Image.createImage("/gfx/0.png");

            if (MBook.MSHOW == 0)
            {
                this.sheetImage = Image.createImage("/gfx/63.png");
            }
            else
            {
                this.sheetImage = Image.createImage("/gfx/138.png");
            }

            this.frameImage = Image.createImage("/gfx/65.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        if (MBook.MSHOW == 0)
        {
            for (int index = 0; index < this.count; ++index)
            {
                // Each icon is a 56 by 56 cell in one row of the sheet. For example, a
                // decodedBytes value of 3 cuts x 168 to 223. Transform 0 keeps the image
                // unrotated.
                this.pageImages[index] = Image.createImage(this.sheetImage, canvas.decodedBytes[index] * 56, 0, 56, 56, 0);
            }

            // Only grid mode builds the cursor and sets the icon pitch; list mode sizes its rows
            // from GlyphSet.altGlyphHeight.
            this.cursor = new ImageTransition(this.bgImage, 25, 4, 4);
            // Uses the icon at index 1, so both modes need at least two entries, here and wherever
            // pageImages[1] is read.
            this.iconSize = this.pageImages[1].getWidth();
            this.pad = 4;
            this.gap = 8;
        }
        else
        {
            for (int index = 0; index < this.count; ++index)
            {
                // List icons are 20 by 25 cells, so a decodedBytes value of 3 cuts x 60 to 79.
                this.pageImages[index] = Image.createImage(this.sheetImage, canvas.decodedBytes[index] * 20, 0, 20, 25, 0);
            }
        }

        // The cut icons are separate images, so the sheet reference can be dropped after the
        // loops.
        this.sheetImage = null;
        // Read by helpers through isFirstPaint and cleared by clearFirstPaint; activate sets it
        // again.
        this.firstPaint = true;
        this.layout();
    }

    /**
     * Draws the current mode's view. Grid mode draws the cells, the page number, the commands and
     * the cursor, and then handles a pending lift request. List mode draws the titles, the icons,
     * a "current / total" counter, the commands and the highlight bar.
     */
    public final void paint(Graphics g)
    {
        if (MBook.MSHOW == 0)
        {
            // The shadow is drawn first so that the icons and the cursor are painted over it.
            if (this.showShadow)
            {
                g.drawImage(this.bgImage, this.clipX, this.clipY - this.offsetY, 20);
            }

            // Draws up to rows * cols cells starting at scroll, and stops early at the last entry.
            this.drawIndex = this.scroll;

            for (int row = 0; row < this.rows; ++row)
            {
                for (int col = 0; col < this.cols && this.drawIndex < this.count; ++col)
                {
                    // The selected cell is drawn at px/py, the cursor's own screen position
                    // shifted by offsetY, instead of at its grid slot. Other cells sit at
                    // firstX/firstY plus one iconSize + gap pitch per column or row.
                    if (this.drawIndex == this.selected)
                    {
                        g.drawImage(this.pageImages[this.drawIndex], this.px, this.py - this.offsetY, 20);
                    }
                    else
                    {
                        g.drawImage(this.pageImages[this.drawIndex], this.firstX + col * (this.iconSize + this.gap), this.firstY + row * (this.iconSize + this.gap), 20);
                    }

                    ++this.drawIndex;
                }
            }

            // Anchor 33 is HCENTER | BOTTOM, so the frame is centred 16 pixels above the bottom
            // edge.
            g.drawImage(this.frameImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 16, 33);
            // The page number shown is the 1-based selected index.
            this.labels = GameCanvas.encodeNumber(this.selected + 1);
            this.sumWidth = 0;

            int i;

            // The first pass adds up the digit widths so that the number can be centred.
            for (i = 0; i < this.labels.size(); ++i)
            {
                this.numValue = Integer.parseInt(new StringBuffer().append(this.labels.elementAt(i)).append("").toString());
                this.sumWidth += MBook.fonts.altGlyphWidth(this.numValue);
            }

            this.runWidth = 0;

            // The second pass draws the digits from the last one back, each left of the one
            // before. For example, with widths 8 and 6 on a 240-pixel screen, sumWidth is 14: the
            // last digit goes at x 127 and the first at x 121.
            for (i = this.labels.size() - 1; i >= 0; --i)
            {
                this.numValue = Integer.parseInt(new StringBuffer().append(this.labels.elementAt(i)).append("").toString());
                MBook.fonts.drawAltGlyph(g, GameCanvas.screenWidth / 2 + this.sumWidth / 2 - this.runWidth, GameCanvas.screenHeight - 19 - GlyphSet.altGlyphHeight, this.numValue);
                this.runWidth += MBook.fonts.altGlyphWidth(this.numValue);
            }

            // With a pointer the commands are handed to pointerPanel; otherwise frameView draws
            // them. imageK and imageL are the outer commands, and the middle slot is empty.
            if (GameCanvas.pointerMode)
            {
                this.host.pointerPanel.setCommands(this.host.imageK, null, this.host.imageL);
            }
            else
            {
                this.host.frameView.drawCommands(g, this.host.imageK, null, this.host.imageL, false);
            }

            if (this.showArrow)
            {
                this.cursor.paint(g, this.clipX, this.clipY - this.offsetY, 3);
            }

            // needRefresh is used once per paint. If no lift is running, one is started and ready
            // is cleared, so the confirm keys are ignored until the lift sets it again; if one is
            // running, it is stopped instead.
            if (this.needRefresh)
            {
                this.needRefresh = false;
                ShelfView liftView = this;

                if (this.liftThread == null)
                {
                    liftView.ready = false;
                    liftView.liftThread = new AnimationThread(liftView);
                    liftView.liftThread.start();
                }
                else
                {
                    AnimationThread.stop(liftView.liftThread, false);
                    liftView.liftDone = false;
                    liftView.liftThread = null;
                }
            }
        }
        else
        {
            // Rows start above top by scroll rows. For example, scroll 3 with a glyph height of 20
            // and top 45 puts the first row at y -15, and the clip hides it.
            this.rowTop = this.top - this.scroll * GlyphSet.altGlyphHeight;
            // The title clip leaves out the right cap and the icon column, so titles cannot run
            // into the icons.
            g.setClip(this.left, this.top, this.width - this.host.highlightRight.getWidth() - this.pageImages[1].getWidth(), this.height);

            // Every entry is drawn, including those off screen, and the clip hides them. The
            // selected entry also records its row for the highlight bar.
            for (int index = 0; index < this.count; ++index)
            {
                if (index == this.selected)
                {
                    this.drawText(g, true, index);
                    this.selectedTop = this.rowTop;
                }
                else
                {
                    this.drawText(g, false, index);
                }

                this.rowTop += GlyphSet.altGlyphHeight;
            }

            if (this.needTimer)
            {
                // textX is put back at the right edge before the timer starts, so the scrolling
                // begins from the title's normal position.
                this.textX = (short)(this.left + this.width - this.pageImages[1].getWidth() - this.host.highlightRight.getWidth() - 2);
                this.timer = new Timer();
                this.timerTask = new ScrollTask(this);
                // The first scroll step comes 1500 ms after the overflow is found, and the next
                // steps come every 150 ms until cancelTimer runs.
                this.timer.schedule(this.timerTask, 1500L, 150L);
                this.needTimer = false;
            }

            // The icon pass uses the full view width. Anchor 10 is VCENTER | RIGHT, so each icon's
            // right edge sits at the start of the right cap, centred on its row.
            g.setClip(this.left, this.top, this.width, this.height);
            this.rowTop = this.top - this.scroll * GlyphSet.altGlyphHeight;

            for (int index = 0; index < this.count; ++index)
            {
                g.drawImage(this.pageImages[index], this.left + this.width - this.host.highlightRight.getWidth(), this.rowTop + GlyphSet.altGlyphHeight / 2, 10);
                this.rowTop += GlyphSet.altGlyphHeight;
            }

            // The clip is reset so that the counter, the commands and the highlight bar can draw
            // anywhere on screen.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.drawCounter(g);

            if (GameCanvas.pointerMode)
            {
                this.host.pointerPanel.setCommands(this.host.imageK, null, this.host.imageL);
            }
            else
            {
                this.host.frameView.drawCommands(g, this.host.imageK, null, this.host.imageL, false);
            }

            // The caps and tile bar follow selectedTop, the selected row's y, plus the slide offset
            // offsetY. Anchor 6 is VCENTER | LEFT.
            g.drawImage(this.host.highlightRight, this.left + this.width - 1, this.selectedTop + GlyphSet.altGlyphHeight / 2 + this.offsetY, 10);
            // The left cap is drawn at the view's left edge, level with the right cap.
            g.drawImage(this.host.highlightLeft, this.left, this.selectedTop + GlyphSet.altGlyphHeight / 2 + this.offsetY, 6);
            // The tile bar starts just after the left cap and sits one pixel above the row so that
            // it lines up with the caps.
            this.tiles.setPosition(this.left + this.host.highlightLeft.getWidth(), this.selectedTop + this.offsetY - 1);
            this.tiles.paint(g);
        }
    }

    /**
     * Handles one key code. Codes -7 and -5 confirm the selected entry. Code -6 shuts the shelf
     * down and shows the exit countdown. Codes -4 and -3 move the grid cursor one cell or page the
     * list by visibleCount. Codes -2 and -1 move the grid cursor one row or move the list
     * selection one row. Other codes do nothing.
     */
    public final void onKey(int keyCode)
    {
        keySwitch:

        switch (keyCode)
        {
            case -7:
            case -5:
                if (this.ready)
                {
                    // The entry type of the selected item, which is its decodedBytes value; it
                    // picks the screen to open.
                    byte entry = this.host.decodedBytes[this.selected];

                    switch (MBook.SECURITY)
                    {
                        case 0:
                        case 1:
                            // Type 1 skips this teardown because restoreState does its own when a
                            // saved position exists, and it stays on the shelf showing a popup
                            // when none exists.
                            if (entry != 1)
                            {
                                this.host.frameView.reset();
                                this.host.frameView.clear();
                                // The host's horizontal offset is moved one screen width to the
                                // left before the new screen's transition starts.
                                this.host.offsetX = -GameCanvas.screenWidth;

                                if (GameCanvas.pointerMode)
                                {
                                    this.host.pointerPanel.clear();
                                }
                            }

                            // Every branch of this switch leaves through keySwitch, so SECURITY 1
                            // never falls through into the case 2 branch below.
                            switch (entry)
                            {
                                case 0:
                                    // With FULLSCR 1 the contents view and scroll panel cover
                                    // nearly the whole screen; otherwise they use the shelf's own
                                    // bounds.
                                    if (MBook.FULLSCR == 1)
                                    {
                                        this.host.frameView.setFullScreen(true);
                                        this.host.scrollPanel.setBounds(0, 2, GameCanvas.screenHeight - 45 - 2);
                                        this.host.contentsView = new ContentsView(this.host, 10, 20, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 60, true);
                                    }
                                    else
                                    {
                                        this.host.frameView.setFullScreen(false);
                                        this.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
                                        this.host.contentsView = new ContentsView(this.host, this.left, this.top, this.width, this.height, true);
                                    }

                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 1:
                                    this.restoreState();
                                    break keySwitch;

                                case 2:
                                    this.host.searchScreen = new SearchScreen(this.host, this.left, this.top, this.width, this.height);
                                    // Only the search screen passes true as the second transition
                                    // flag; every other transition in this class passes false.
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, true
                                            });
                                    break keySwitch;

                                case 3:
                                    this.host.signListScreen = new SignListScreen(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 4:
                                    this.host.noteScreen = new NoteScreen(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 5:
                                    this.host.smsPage = new SmsPage(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 6:
                                    this.host.settingsCanvas = new SettingsCanvas(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 7:
                                    this.host.bookReader = new BookReader(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 8:
                                    this.host.menuScreen = new MenuScreen(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 9:
                                    this.host.tickerPanel = new TickerPanel(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 10:
                                    // The audio bar gets the shelf bounds with 35 pixels less
                                    // height.
                                    this.host.audioBar = new AudioBar(this.host, this.left, this.top, this.width, this.height - 35);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 11:
                                    this.host.videoPlayerPage = new MediaPlayerHost(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 12:
                                    this.host.contactPanel = new ContactPanel(this.host, this.left, this.top, this.width, this.height);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                case 13:
                                    // The calendar takes the whole screen instead of the shelf
                                    // bounds.
                                    this.host.calendarView = new CalendarView(this.host, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                    new ScreenTransition(this.host, 6, new boolean[]
                                            {
                                                true, false
                                            });
                                    break keySwitch;

                                default:
                                    break keySwitch;
                            }

                        // With SECURITY 2, confirming any entry opens the message input panel,
                        // whatever its type.
                        case 2:
                            this.host.messageInputPanel = new MessageInputPanel(this.host, this.left, this.top, this.width, this.height);
                            this.host.frameView.reset();
                            this.host.frameView.clear();
                            this.host.offsetX = -GameCanvas.screenWidth;

                            if (GameCanvas.pointerMode)
                            {
                                this.host.pointerPanel.clear();
                            }

                            new ScreenTransition(this.host, 6, new boolean[]
                                    {
                                        true, false
                                    });
                            break keySwitch;

                        // With SECURITY 3, confirming any entry opens the info panel. Control then
                        // runs into default, which only breaks out.
                        case 3:
                            this.host.infoPanel = new InfoPanel(this.host, this.left, this.top, this.width, this.height);
                            this.host.frameView.reset();
                            this.host.frameView.clear();
                            this.host.offsetX = -GameCanvas.screenWidth;

                            if (GameCanvas.pointerMode)
                            {
                                this.host.pointerPanel.clear();
                            }

                            new ScreenTransition(this.host, 6, new boolean[]
                                    {
                                        true, false
                                    });
                        default:
                            break keySwitch;
                    }
                }

                break;
            // Settings are saved only when SHOWTIME is 1. The title timer, the lift, the slide and
            // the cursor effect are all stopped before the countdown screen is made and
            // host.shelfView is cleared, so no helper is left running for a view that has been
            // dropped.
            case -6:
                if (MBook.SHOWTIME == 1)
                {
                    this.host.saveSettings();
                }

                GameCanvas.started = false;
                this.host.frameView.clear();
                this.host.frameView.reset();
                GameCanvas.softKeysEnabled = false;
                this.cancelTimer();

                if (this.liftThread != null)
                {
                    AnimationThread.stop(this.liftThread, false);
                    this.liftDone = false;
                    this.liftThread = null;
                }

                if (this.slideTask != null)
                {
                    SlideThread.clearRunning(this.slideTask, false);
                    this.slideTask = null;
                }

                if (this.effect != null)
                {
                    CursorAnimationThread.clearRunning(this.effect, false);
                    this.effect = null;
                }

                // Only a hint to the VM to reclaim the dropped images before the countdown screen
                // starts.
                System.gc();
                this.host.exitScreen = new CountdownScreen(this.host);
                this.host.repaint();
                this.host.shelfView = null;
                break;

            // Grid mode moves the cursor one cell forward, and list mode pages forward.
            case -4:
                ShelfView rightView = this;

                if (MBook.MSHOW == 0)
                {
                    // Stops at the last entry. A running lift is stopped first, so the cursor is
                    // not moved under an active animation.
                    if (this.selected + 1 >= this.count)
                    {
                        break;
                    }

                    if (this.liftThread != null)
                    {
                        AnimationThread.stop(this.liftThread, false);
                        rightView.liftDone = false;
                        rightView.liftThread = null;
                    }

                    rightView.offsetY = 0;
                    ++rightView.selected;

                    // A new index that is a multiple of cols begins a new row. For example, with
                    // cols 3, going from 2 to 3 puts px back at firstX and moves py down one
                    // pitch.
                    if (rightView.selected % rightView.cols == 0)
                    {
                        rightView.px = rightView.firstX;
                        rightView.py += rightView.iconSize + rightView.gap;
                    }
                    else
                    {
                        rightView.px += rightView.iconSize + rightView.gap;
                    }

                    // Moving past the last visible cell scrolls one row and lifts py back one
                    // pitch, so the cursor stays on the bottom row. With rows 2, cols 3 and scroll
                    // 0, selecting 6 makes scroll 3.
                    if (rightView.selected >= rightView.scroll + rightView.rows * rightView.cols)
                    {
                        rightView.scroll += rightView.cols;
                        rightView.py -= rightView.iconSize + rightView.gap;
                    }

                    // The clip point follows the new cell, two pixels up and to the left.
                    rightView.clipX = rightView.px - 2;
                    rightView.clipY = rightView.py - 2;
                    // The next paint starts a lift for the new cell. The arrow and the shadow stay
                    // hidden until a helper turns them on again.
                    rightView.needRefresh = true;
                    rightView.showArrow = false;
                    rightView.showShadow = false;
                }
                else
                {
                    // Paging stops when the last entry is already in view. For example, with count
                    // 10 and visibleCount 4, going from scroll 4 and selected 7 gives scroll 8 and
                    // selected 11, which is clamped to 9.
                    if (this.scroll + this.visibleCount >= this.count)
                    {
                        break;
                    }

                    // Stopping the timer also clears timerTask, so the next paint can start a new
                    // timer if the new title overflows.
                    this.cancelTimer();
                    this.scroll += this.visibleCount;
                    this.selected += this.visibleCount;

                    if (this.selected >= this.count)
                    {
                        this.selected = this.count - 1;
                    }
                }

                this.host.repaint();
                break;

            // Grid mode moves the cursor one cell back, and list mode pages back.
            case -3:
                ShelfView leftView = this;

                if (MBook.MSHOW == 0)
                {
                    if (this.selected <= 0)
                    {
                        break;
                    }

                    if (this.liftThread != null)
                    {
                        AnimationThread.stop(this.liftThread, false);
                        leftView.liftDone = false;
                        leftView.liftThread = null;
                    }

                    leftView.offsetY = 0;

                    // The position is worked out from the old index before it is decremented. An
                    // old index that is a multiple of cols was first in its row, so the new cell
                    // is the last column of the row above. With cols 3, going from 3 puts px at
                    // firstX + 2 pitches.
                    if (leftView.selected % leftView.cols == 0)
                    {
                        leftView.px = leftView.firstX + (leftView.iconSize + leftView.gap) * (leftView.cols - 1);
                        leftView.py -= leftView.iconSize + leftView.gap;
                    }
                    else
                    {
                        leftView.px -= leftView.iconSize + leftView.gap;
                    }

                    // Since scroll is a multiple of cols, this is true only when the old index was
                    // the first visible cell; the view then scrolls up one row and py is moved
                    // back down one pitch.
                    if (leftView.selected <= leftView.scroll)
                    {
                        leftView.scroll -= leftView.cols;
                        leftView.py += leftView.iconSize + leftView.gap;
                    }

                    leftView.clipX = leftView.px - 2;
                    leftView.clipY = leftView.py - 2;
                    --leftView.selected;
                    leftView.needRefresh = true;
                    leftView.showArrow = false;
                    leftView.showShadow = false;
                }
                else
                {
                    // Paging back needs selected to be at least visibleCount, so selected cannot
                    // go negative. scroll can, and is clamped. With visibleCount 4, scroll 2 and
                    // selected 5, the result is scroll 0 and selected 1.
                    if (this.selected < this.visibleCount)
                    {
                        break;
                    }

                    this.cancelTimer();
                    this.scroll -= this.visibleCount;
                    this.selected -= this.visibleCount;

                    if (this.scroll < 0)
                    {
                        this.scroll = 0;
                    }
                }

                this.host.repaint();
                break;

            // List mode moves down one row, possibly with a slide animation. Grid mode moves down
            // one row of cells.
            case -2:
                ShelfView downView = this;

                if (MBook.MSHOW != 0)
                {
                    if (this.selected >= this.count - 1)
                    {
                        break;
                    }

                    // GameCanvas.started is cleared for the move. It is set again here only when
                    // no slide thread was started, so a running slide leaves it false.
                    GameCanvas.started = false;
                    this.direction = 2;

                    // A slide is used only when the next row is still inside the window. With
                    // scroll 0 and visibleCount 5, selected 3 slides, but selected 4 is on the
                    // last visible row, so advance scrolls the list at once without animation.
                    if (this.scroll + this.visibleCount - 1 > this.selected)
                    {
                        if (MBook.EFFECT == 1)
                        {
                            this.cancelTimer();
                            // The selection is not changed here; the slide thread is given this
                            // view and runs separately.
                            this.slideTask = new SlideThread(this);
                            this.slideTask.start();
                        }
                        else
                        {
                            this.advance();
                            this.host.repaint();
                        }
                    }
                    else
                    {
                        this.advance();
                        this.host.repaint();
                    }

                    if (this.slideTask == null)
                    {
                        GameCanvas.started = true;
                    }
                }
                else
                {
                    // Moving down needs an entry exactly cols ahead, so a short last row cannot be
                    // entered from a column past its end.
                    if (this.selected + this.cols >= this.count)
                    {
                        break;
                    }

                    if (this.liftThread != null)
                    {
                        AnimationThread.stop(this.liftThread, false);
                        downView.liftDone = false;
                        downView.liftThread = null;
                    }

                    downView.offsetY = 0;
                    downView.selected += this.cols;
                    downView.py += downView.iconSize + downView.gap;

                    // Moving below the last visible row scrolls one row and keeps py on the bottom
                    // row.
                    if (downView.selected >= downView.scroll + downView.rows * downView.cols)
                    {
                        downView.scroll += downView.cols;
                        downView.py -= downView.iconSize + downView.gap;
                    }

                    downView.clipX = downView.px - 2;
                    downView.clipY = downView.py - 2;
                    downView.needRefresh = true;
                    downView.showArrow = false;
                    downView.showShadow = false;
                    this.host.repaint();
                }

                break;

            case -1:
                ShelfView upView = this;

                if (MBook.MSHOW == 0)
                {
                    // Fails when selected < cols, that is, when the cursor is on the first row of
                    // all entries.
                    if (this.selected - this.cols <= -1)
                    {
                        break;
                    }

                    if (this.liftThread != null)
                    {
                        AnimationThread.stop(this.liftThread, false);
                        upView.liftDone = false;
                        upView.liftThread = null;
                    }

                    upView.offsetY = 0;
                    upView.selected -= this.cols;
                    upView.py -= upView.iconSize + upView.gap;

                    // Moving above the first visible row scrolls back one row and keeps py on the
                    // top row.
                    if (upView.selected < upView.scroll)
                    {
                        upView.scroll -= upView.cols;
                        upView.py += upView.iconSize + upView.gap;
                    }

                    upView.clipX = upView.px - 2;
                    upView.clipY = upView.py - 2;
                    upView.needRefresh = true;
                    upView.showArrow = false;
                    upView.showShadow = false;
                    this.host.repaint();
                }
                else
                {
                    if (this.selected <= 0)
                    {
                        break;
                    }

                    GameCanvas.started = false;
                    this.direction = 1;

                    // A slide is used unless the selection is already on the top visible row,
                    // where advance scrolls at once.
                    if (this.scroll < this.selected)
                    {
                        if (MBook.EFFECT == 1)
                        {
                            this.cancelTimer();
                            this.slideTask = new SlideThread(this);
                            this.slideTask.start();
                        }
                        else
                        {
                            this.advance();
                            this.host.repaint();
                        }
                    }
                    else
                    {
                        this.advance();
                        this.host.repaint();
                    }

                    if (this.slideTask == null)
                    {
                        GameCanvas.started = true;
                    }
                }
        }
    }

    /**
     * Puts the view in its starting state with the first entry selected and scrolled to the top.
     * Grid mode works out the grid geometry from iconSize, pad and gap; list mode builds the title
     * glyphs, the page size and the highlight bar.
     */
    private void layout()
    {
        if (GameCanvas.pointerMode)
        {
            this.host.pointerPanel.setMode(0);
            GameCanvas.inputMode = 1;
        }

        this.host.resetPanels();
        this.locked = true;
        this.host.frameView.setActive(true);
        GameCanvas.currentMode = 1;
        this.offsetY = 0;
        this.scroll = 0;
        this.selected = 0;

        if (MBook.MSHOW == 0)
        {
            // The width left after one icon and two pads, divided by the pitch, plus one for the
            // icon that was set aside, gives cols. For example, with width 190, iconSize 56, pad 4
            // and gap 8: the width left is 126, the pitch is 64, so cols is 2. The remainder is
            // 62, so firstX is 31 + 4 + 25 - 4 = 56.
            this.drawIndex = this.width - this.iconSize - (this.pad << 1);
            this.cols = this.drawIndex / (this.iconSize + this.gap);
            this.drawIndex = this.drawIndex % (this.iconSize + this.gap);
            this.firstX = this.drawIndex / 2 + this.pad + this.left - 4;
            ++this.cols;
            // Rows use the same rule. With height 200 the height left is 136, so rows is 3. The
            // remainder is 8, so firstY is 4 + 4 + 45 = 53.
            this.drawIndex = this.height - this.iconSize - (this.pad << 1);
            this.rows = this.drawIndex / (this.iconSize + this.gap);
            this.drawIndex = this.drawIndex % (this.iconSize + this.gap);
            this.firstY = this.drawIndex / 2 + this.pad + this.top;
            ++this.rows;

            // When the grid has more cells than entries, rows is cut to ceil(count / cols). For
            // example, count 3 with cols 2 gives 2 rows instead of 3.
            if (this.rows * this.cols > this.count)
            {
                this.rows = this.count / this.cols;

                if (this.count % this.cols != 0)
                {
                    ++this.rows;
                }
            }

            // The cursor starts on the first cell, with its clip point two pixels up and to the
            // left.
            this.px = this.firstX;
            this.py = this.firstY;
            this.clipX = this.px - 2;
            this.clipY = this.py - 2;
            this.ready = true;
            this.showArrow = false;
            this.showShadow = false;

            // With EFFECT 1 the flag keeps its current value, so painting will not start a lift
            // until something requests one.
            if (MBook.EFFECT == 0)
            {
                this.needRefresh = false;
            }

            this.labels = new Vector();
        }
        else
        {
            // Glyph codes of each entry title, indexed by entry type
            short[][] titleGlyphs = new short[][]
            {
                {
                    111, 126, 30, 95, 14
                }, {
                    5, 93, 30, 129, 64, 243, 122, 104, 8, 119,
                    108, 70
                }, {
                    87, 96, 84, 88, 68
                }, {
                    99, 112, 92, 8, 13, 243, 122, 64
                }, {
                    129, 8, 25, 25, 7, 97, 14
                }, {
                    82, 130, 8, 122, 56, 243, 125, 8
                }, {
                    83, 124, 106, 130, 121, 8, 13
                }, {
                    29, 7, 125, 124, 121, 8
                }, {
                    25, 29, 79, 8, 29, 69, 243, 122, 8
                }, {
                    117, 8, 119, 30, 73, 243, 107, 116, 36
                }, {
                    117, 8, 119, 30, 73, 243, 99, 68, 13
                }, {
                    117, 8, 119, 30, 73, 243, 111, 130, 120, 62
                }, {
                    25, 111, 84, 30, 89, 70, 243, 83, 120, 112,
                    64
                }, {
                    29, 67, 31, 97, 121, 8, 29
                }
            };
            // Each entry gets its own copy of the table row picked by its decodedBytes value.
            // Values 0 to 13 match the 14 table rows and the 14 entry cases in onKey.
            this.glyphs = new short[this.count][];

            for (int entry = 0; entry < this.glyphs.length; ++entry)
            {
                this.glyphs[entry] = new short[titleGlyphs[this.host.decodedBytes[entry]].length];

                for (int glyph = 0; glyph < this.glyphs[entry].length; ++glyph)
                {
                    this.glyphs[entry][glyph] = titleGlyphs[this.host.decodedBytes[entry]][glyph];
                }
            }

            this.needRefresh = false;
            // Whole rows only. For example, height 200 with a glyph height of 20 gives 10 visible
            // rows.
            this.visibleCount = this.height / GlyphSet.altGlyphHeight;
            // Titles are drawn leftward from here: the view's right edge, less the icon column,
            // the right cap and 2 pixels.
            this.textX = (short)(this.left + this.width - this.pageImages[1].getWidth() - this.host.highlightRight.getWidth() - 2);
            this.textOffset = 0;
            this.ready = true;
            // The highlight bar is one row of highlightTile tiles, all set to tile 1, with as many
            // columns as the bar is wide in pixels. paint places it between the highlightLeft and
            // highlightRight caps.
            this.tiles = new TiledLayer(this.width - this.host.highlightLeft.getWidth() - this.host.highlightRight.getWidth(), 1, this.host.highlightTile, this.host.highlightTile.getWidth(), this.host.highlightTile.getHeight());
            this.tiles.fillCells(0, 0, this.width - this.host.highlightLeft.getWidth() - this.host.highlightRight.getWidth(), 1, 1);
        }
    }

    /**
     * Draws one title right to left, starting at textX for the highlighted row and at the fixed
     * right edge for other rows. It stops at the first glyph whose pen position crosses the left
     * edge. Codes for which GameCanvas.isHarakat is true are drawn without moving the pen, so the
     * next glyph is drawn at the same x.
     */
    private void drawText(Graphics g, boolean highlighted, int index)
    {
        int glyph = 0;
        short penX;

        if (highlighted)
        {
            for (penX = this.textX; glyph < this.glyphs[index].length; ++glyph)
            {
                // The string round trip gives back the same short code.
                short code = Short.parseShort(new StringBuffer().append(this.glyphs[index][glyph]).append("").toString());
                MBook.fonts.drawAltGlyph(g, penX, this.rowTop, code);

                if (!GameCanvas.isHarakat(code))
                {
                    penX -= MBook.fonts.altGlyphWidth(code);
                }

                // Updated after every glyph, so it keeps the value from the last glyph drawn. For
                // example, with left 25 and a pen at 19, it is 6.
                this.textOffset = (short)(this.left - penX);

                // Glyphs after the one that crosses the edge are not drawn at all. The clip from
                // paint hides the part that sticks out.
                if (penX < this.left)
                {
                    // Title overflows: start the scrolling timer once
                    if (this.timerTask == null)
                    {
                        this.needTimer = true;
                        break;
                    }

                    break;
                }
            }
        }
        else
        {
            // Rows that are not highlighted always start at the fixed right edge; only the
            // highlighted title follows textX as it scrolls.
            penX = (short)((short)(this.left + this.width - this.pageImages[1].getWidth()) - this.host.highlightRight.getWidth() - 2);

            for (; glyph < this.glyphs[index].length; ++glyph)
            {
                short code = Short.parseShort(new StringBuffer().append(this.glyphs[index][glyph]).append("").toString());
                MBook.fonts.drawAltGlyph(g, penX, this.rowTop, code);

                if (!GameCanvas.isHarakat(code))
                {
                    penX -= MBook.fonts.altGlyphWidth(code);
                }

                if (penX < this.left)
                {
                    break;
                }
            }
        }
    }

    /**
     * Draws the "current / total" counter under the list. Glyph 228 sits near the centre, the
     * digits of count run rightward from it, and the digits of selected + 1 run leftward from it.
     */
    private void drawCounter(Graphics g)
    {
        Vector total = new Vector();
        Vector current = null;
        current = GameCanvas.encodeNumber(this.selected + 1);
        total = GameCanvas.encodeNumber(this.count);
        int center = GameCanvas.screenWidth / 2;
        MBook.fonts.drawAltGlyph(g, center + MBook.fonts.altGlyphWidth(228) / 2, GameCanvas.screenHeight - 15 - GlyphSet.altGlyphHeight, 228);
        int penX = GameCanvas.screenWidth / 2 + MBook.fonts.altGlyphWidth(228);

        int i;

        // The pen moves by each digit's width before that digit is drawn, so the total's digits
        // lie to the right of glyph 228.
        for (i = 0; i < total.size(); ++i)
        {
            penX += MBook.fonts.altGlyphWidth(Integer.parseInt(new StringBuffer().append(total.elementAt(i)).append("").toString()));
            MBook.fonts.drawAltGlyph(g, penX, GameCanvas.screenHeight - 15 - GlyphSet.altGlyphHeight, Integer.parseInt(new StringBuffer().append(total.elementAt(i)).append("").toString()));
        }

        penX = GameCanvas.screenWidth / 2 - MBook.fonts.altGlyphWidth(228);

        // The current number is drawn from its last digit back, moving left after each digit, so
        // it ends just left of centre.
        for (i = current.size() - 1; i > -1; --i)
        {
            MBook.fonts.drawAltGlyph(g, penX, GameCanvas.screenHeight - 15 - GlyphSet.altGlyphHeight, Integer.parseInt(new StringBuffer().append(current.elementAt(i)).append("").toString()));
            penX -= MBook.fonts.altGlyphWidth(Integer.parseInt(new StringBuffer().append(current.elementAt(i)).append("").toString()));
        }
    }

    /**
     * Re-entry keeps selection and scroll, unlike layout. Grid mode starts a new lift; list mode
     * restarts the title scroll from the right edge.
     */
    public final void activate()
    {
        if (GameCanvas.pointerMode)
        {
            this.host.pointerPanel.clear();
            this.host.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
        }

        this.host.resetPanels();
        GameCanvas.started = false;
        this.locked = true;
        this.host.frameView.reset();
        this.host.frameView.clear();
        this.host.frameView.setActive(true);
        GameCanvas.currentMode = 1;

        if (MBook.MSHOW == 0)
        {
            // The next paint starts a new lift for the selection that was kept, and the arrow and
            // shadow stay hidden until the helpers show them.
            this.needRefresh = true;
            this.showArrow = false;
            this.showShadow = false;
            this.firstPaint = true;
        }
        else
        {
            // The highlighted title is drawn again from the right edge, and confirm keys are
            // enabled at once because list mode has no lift.
            this.textX = (short)(this.left + this.width - this.pageImages[1].getWidth() - this.host.highlightRight.getWidth() - 2);
            this.textOffset = 0;
            this.ready = true;
            this.needRefresh = false;
        }
    }

    /**
     * Reopens the last saved reading position. With no saved record it shows the textTableG popup
     * for 1000 ms and stays on the shelf. Otherwise it opens a BookPageView at the saved page and
     * position and starts a transition. Record store errors are only printed.
     */
    private void restoreState()
    {
        RecordEnumeration records;

        try
        {
            // Passing true creates the store when it is missing, so the first use takes the empty
            // branch instead of throwing.
            this.store = RecordStore.openRecordStore("lastRS", true);

            // The enumeration is only used to count records; the saved text is always read from
            // record id 1.
            if ((records = this.store.enumerateRecords(null, null, false)).numRecords() <= 0)
            {
                if (this.host.popupView == null)
                {
                    // The popup is created the first time and reused after that; either way it is
                    // restarted.
                    this.host.popupView = new Popup(this.host, this.host.textTableG, null, 1000L);
                    this.host.popupView.start();
                }
                else
                {
                    this.host.popupView.setContent(this.host.textTableG, null, 1000L);
                    this.host.popupView.start();
                }

                this.host.repaint();
            }
            else
            {
                // Record layout: "name:page:position"
                String rest = new String(this.store.getRecord(1));
                // For example, "story:12:340" gives name "story", page 12 and position 340. The
                // third field runs to the end of the string.
                int sep = rest.indexOf(":");
                String name = new String(rest.substring(0, sep));
                rest = rest.substring(sep + 1);
                sep = rest.indexOf(":");
                int page = Integer.parseInt(new StringBuffer().append(rest.substring(0, sep)).append("").toString());
                rest = rest.substring(sep + 1);
                sep = rest.length();
                int position = Integer.parseInt(new StringBuffer().append(rest.substring(0, sep)).append("").toString());
                // The host is moved one screen width to the left for the transition, as when
                // opening other screens.
                this.host.offsetX = -GameCanvas.screenWidth;
                this.host.bookPage = new BookPageView(this.host, this.left, this.top, this.width, this.height, name);
                // Highlight ranges are cleared before the page opens, so marks from an earlier
                // page do not carry over.
                this.host.textView.highlightRanges = null;
                this.host.bookPage.openPage(page, position, false);
                this.host.frameView.reset();
                this.host.frameView.clear();

                if (GameCanvas.pointerMode)
                {
                    this.host.pointerPanel.clear();
                }

                new ScreenTransition(this.host, 6, new boolean[]
                        {
                            true, false
                        });
            }

            // Reached in both branches when no exception occurs.
            this.store.closeRecordStore();
        }
        catch (RecordStoreFullException ex)
        {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling stops further ScrollTask runs. Clearing timerTask lets drawText ask for a new
     * timer at the next overflow.
     */
    private void cancelTimer()
    {
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
            this.timerTask = null;
        }
    }

    /**
     * Moves the list selection one row in the stored direction and scrolls the window and
     * scrollPanel by one when the selection would leave it. Callers check the list bounds before
     * calling.
     */
    private void advance()
    {
        if (this.direction == 1)
        {
            // On the top visible row, the list scrolls up with the selection. At scroll 0 nothing
            // changes, so the first entry stays selected.
            if (this.selected == this.scroll)
            {
                if (this.scroll > 0)
                {
                    --this.scroll;
                    --this.selected;
                    this.host.scrollPanel.scroll(-1);
                }
            }
            else
            {
                --this.selected;
            }
        }
        else if (this.direction == 2)
        {
            // Stepping past the bottom visible row scrolls down. With scroll 0 and visibleCount 5,
            // going from selected 4 gives scroll 1 and selected 5; going from selected 3 only
            // increments selected.
            if (this.selected + 1 > this.scroll + this.visibleCount - 1)
            {
                ++this.scroll;
                ++this.selected;
                this.host.scrollPanel.scroll(1);
            }
            else
            {
                ++this.selected;
            }
        }

        // The title start is reset so that the new highlighted title is drawn from the right edge.
        this.textX = (short)(this.left + this.width - this.pageImages[1].getWidth() - this.host.highlightRight.getWidth() - 2);
    }

    public final boolean isLocked()
    {
        return this.locked;
    }

    /**
     * The argument is not read; each call clears locked.
     */
    public final void unlock(boolean value)
    {
        this.locked = false;
    }

    /**
     * The argument is not read; each call sets needRefresh, which grid painting then uses.
     */
    public final void requestRefresh(boolean value)
    {
        this.needRefresh = true;
    }

    // Static accessors used by the helper threads and timer tasks

    static boolean setShowArrow(ShelfView view, boolean value)
    {
        view.showArrow = value;
        return value;
    }

    static boolean setShowShadow(ShelfView view, boolean value)
    {
        view.showShadow = value;
        return value;
    }

    static int setClipX(ShelfView view, int value)
    {
        view.clipX = value;
        return value;
    }

    static int getPx(ShelfView view)
    {
        return view.px;
    }

    static int getIconSize(ShelfView view)
    {
        return view.iconSize;
    }

    static int setClipY(ShelfView view, int value)
    {
        view.clipY = value;
        return value;
    }

    static int getPy(ShelfView view)
    {
        return view.py;
    }

    static ImageTransition getCursor(ShelfView view)
    {
        return view.cursor;
    }

    static boolean isReady(ShelfView view)
    {
        return view.ready;
    }

    static GameCanvas getHost(ShelfView view)
    {
        return view.host;
    }

    static boolean isFirstPaint(ShelfView view)
    {
        return view.firstPaint;
    }

    /**
     * The argument is not read; the flag is always cleared and false is returned.
     */
    static boolean clearFirstPaint(ShelfView view, boolean value)
    {
        view.firstPaint = false;
        return false;
    }

    static boolean setReady(ShelfView view, boolean value)
    {
        view.ready = value;
        return value;
    }

    static CursorAnimationThread setEffect(ShelfView view, CursorAnimationThread value)
    {
        view.effect = value;
        return value;
    }

    static long setLiftStart(ShelfView view, long value)
    {
        view.liftStart = value;
        return value;
    }

    static boolean setLiftDone(ShelfView view, boolean value)
    {
        view.liftDone = value;
        return value;
    }

    static long setLiftElapsed(ShelfView view, long value)
    {
        view.liftElapsed = value;
        return value;
    }

    static long getLiftStart(ShelfView view)
    {
        return view.liftStart;
    }

    static long getLiftElapsed(ShelfView view)
    {
        return view.liftElapsed;
    }

    static int setOffsetY(ShelfView view, int value)
    {
        view.offsetY = value;
        return value;
    }

    static int getOffsetY(ShelfView view)
    {
        return view.offsetY;
    }

    static boolean isLiftDone(ShelfView view)
    {
        return view.liftDone;
    }

    static CursorAnimationThread getEffect(ShelfView view)
    {
        return view.effect;
    }

    /**
     * Always nulls liftThread and returns null, whatever thread is passed.
     */
    static AnimationThread clearLiftThread(ShelfView view, AnimationThread task)
    {
        view.liftThread = null;
        return null;
    }

    static short getTextX(ShelfView view)
    {
        return view.textX;
    }

    static int getLeft(ShelfView view)
    {
        return view.left;
    }

    static int getWidth(ShelfView view)
    {
        return view.width;
    }

    static Image[] getPageImages(ShelfView view)
    {
        return view.pageImages;
    }

    static short setTextX(ShelfView view, short value)
    {
        view.textX = value;
        return value;
    }

    /**
     * Moves the title start left by the given amount and returns the new x. The compound
     * assignment narrows the result back to short.
     */
    static short subtractTextX(ShelfView view, int amount)
    {
        return view.textX -= amount;
    }

    static int setRowTop(ShelfView view, int value)
    {
        view.rowTop = value;
        return value;
    }

    static int getTop(ShelfView view)
    {
        return view.top;
    }

    static int getTextOffset(ShelfView view)
    {
        return view.textOffset;
    }

    /**
     * Moves the title start right by the given amount, with the same narrowing to short.
     */
    static short addTextX(ShelfView view, int amount)
    {
        return view.textX += amount;
    }

    static int getDirection(ShelfView view)
    {
        return view.direction;
    }

    /**
     * Runs advance for the stored direction, the same step that onKey takes when no slide is used.
     */
    static void advanceSelection(ShelfView view)
    {
        view.advance();
    }

    /**
     * The task argument is not read; slideTask is always cleared and null is returned.
     * GameCanvas.started is not changed here.
     */
    static SlideThread clearSlideTask(ShelfView view, SlideThread task)
    {
        view.slideTask = null;
        return null;
    }
}
