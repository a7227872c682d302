/*
 * Hosts the book page area and a device-list menu on the shared GameCanvas. openMenu works in two
 * stages: the first call sets inMenu and creates a ContactSender, and the next passes the selected
 * row index to searchServices. When inMenu and showingDevices are both set, paint draws the lines
 * from firstVisibleLine right-aligned and moves the highlight bar to selectedLine's row;
 * showProgress draws percentSent as glyphs. Outside the menu, direction keys go to canvas.bookPage
 * and number keys to canvas.textView. queueRequest stores a book position that applyRequest
 * rebuilds into a new BookPageView, so queueRequest must run before applyRequest.
 */
package Zenrovik;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Scrolling line list drawn over a highlight bar, with key handling that switches between the page
 * view and an in-view menu. inMenu selects the menu behaviour; showingDevices and showProgress decide
 * what paint draws.
 */
public final class ContentView {

    private GameCanvas canvas;
    private boolean active ;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Set only by queueRequest; applyRequest reads every field of it.
     */
    private ItemEntry pendingRequest ;

    /**
     * Glyph index sequences handed to Popup: inquiryText is shown when the menu opens and
     * sendingText when a service search starts.
     */
    private final short[] inquiryText = new short[]{
    25, 29, 91, 8, 59, 87, 96, 84, 88, 68, 232, 232, 232};
    public final short[] sendDoneText = new short[]{
    25, 95, 84, 118, 8, 125, 74, 79, 30, 7, 73, 7, 29, 95, 8, 59, 129, 8, 111, 14, 123, 98,
    26};
    public final short[] sendFailedText = new short[]{
    87, 96, 84, 88, 68, 123, 8, 122, 68, 111, 54, 79, 68, 25};
    private short[] sendingText = new short[]{
    25, 29, 91, 8, 59, 7, 29, 95, 8, 59, 232, 232, 232};

    private TiledLayer background;
    /**
     * Top y of the highlight bar. paint updates it when it draws selectedLine's row, and the bar
     * is drawn at this y afterwards.
     */
    private int cursorY;
    private int selectedLine = 0;
    /**
     * handleKey keeps firstVisibleLine <= selectedLine < firstVisibleLine + linesPerPage, so the
     * selected row is always inside the drawn window.
     */
    private int firstVisibleLine = 0;
    private int linesPerPage;
    /**
     * Must be set before a down key in the menu, because handleKey bounds the selection with
     * lines.length.
     */
    public String[] lines;
    public boolean showingDevices = false;
    public boolean inMenu = false;
    public boolean showProgress = false;

    /**
     * When true, applyRequest also clears GameCanvas.paused and toggles the text view's
     * orientation.
     */
    public boolean reloadOnApply = false;

    public ContactSender menu;

    public int percentSent = 0;

    public ContentView(GameCanvas canvas, int left, int top,
            int w, int h) {
        this.canvas = canvas;
        this.left = left;
        this.top = top;
        width = w;
        height = h;
        canvas.resetPanels();
        active = true ;
        // The shared input buffer is created only when the canvas has none, so an existing buffer
        // keeps its state.
        if (canvas.inputBuffer == null) canvas.inputBuffer = new InputBuffer(canvas);
        // One-row tile layer. Its column count is the view width minus the widths of the two
        // highlight end caps, and fillCells puts tile 1 in every cell. paint places it between the
        // caps to form the selection bar.
        background = new TiledLayer(width - canvas.highlightLeft.getWidth() - canvas.highlightRight.getWidth(), 1, canvas.highlightTile, canvas.highlightTile.getWidth(), canvas.highlightTile.getHeight());
        background.fillCells(0, 0, width - canvas.highlightLeft.getWidth() - canvas.highlightRight.getWidth(), 1, 1);
        cursorY = top;
        // Number of whole rows that fit the view height, e.g. 120 px / 15 px bar tile = 8.
        // handleKey scrolls by this count.
        linesPerPage = height / background.getHeight();
    }

    public final void paint(Graphics g) {
        if (inMenu) {
            if (showingDevices) {
                int textLeft;
                int lineY = top;
                int lineHeight = Font.getDefaultFont().getHeight();
                // Centres the text inside a bar-high row, e.g. a 20 px bar and a 14 px font give
                // an offset of 3.
                int textYOffset = (background.getHeight() - lineHeight) / 2;
                // The loop draws every line from firstVisibleLine to the end of the list, so this
                // clip is what cuts off the rows below the view.
                g.setClip(left, top, width, height);
                g.setColor(0x000000);
                for (int i = firstVisibleLine; i < lines.length; i++) {
                    g.drawString(lines[i], left + width - 3, lineY + textYOffset, Graphics.RIGHT | Graphics.TOP);
                    // Records this row's y so the highlight drawn after the loop lands on the
                    // selected line.
                    if (i == selectedLine) {
                        cursorY = lineY;
                    }
                    lineY += background.getHeight();
                }
                // The full-screen clip is restored before the bar is drawn. The right cap ends at
                // left + width - 1, the left cap starts at left, and the tile layer fills the
                // space between them.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                textLeft = left;
                g.drawImage(canvas.highlightRight, left + width - 1, cursorY, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(canvas.highlightLeft, textLeft, cursorY, Graphics.TOP | Graphics.LEFT);
                background.setPosition(textLeft + canvas.highlightLeft.getWidth(), cursorY);
                background.paint(g);
            }
            if (showProgress) {
                Vector<String> v = new Vector<String>();
                int width = 0;
                int x;
                // Each element of the returned vector is parsed as an int and used as a glyph
                // index for altGlyphWidth and drawAltGlyph.
                v = GameCanvas.encodeNumber(percentSent);

                // The first pass sums the glyph widths plus glyph 219 so the whole number can be
                // centred, e.g. a 240 px screen and 40 px total start x at 100.
                for (int i = 0; i < v.size() ; i++) {
                     width += MBook.fonts.altGlyphWidth(Integer.parseInt(v.elementAt(i) + ""));
                }

                width += MBook.fonts.altGlyphWidth(219);
                x = GameCanvas.screenWidth / 2 - width / 2;
                for (int i = 0; i < v.size(); i++) {
                    // x is advanced by each glyph's width before that glyph is drawn, not after.
                    x += MBook.fonts.altGlyphWidth(Integer.parseInt(v.elementAt(i) + ""));
                    MBook.fonts.drawAltGlyph(g, x, (GameCanvas.screenHeight - 45) - GlyphSet.altGlyphHeight, Integer.parseInt(v.elementAt(i) + ""));
                }
                // Glyph 219 goes its own width plus 4 px beyond the last number glyph, at the same
                // baseline 45 px above the bottom less the glyph height.
                x += MBook.fonts.altGlyphWidth(219) + 4;
                MBook.fonts.drawAltGlyph(g, x, (GameCanvas.screenHeight - 45) - GlyphSet.altGlyphHeight, 219);

            }
            // Both branches set the same left and right labels: through pointerPanel in pointer
            // mode, otherwise drawn by frameView.
            if (GameCanvas.pointerMode) canvas.pointerPanel.setCommands(canvas.leftKeyLabel, null, canvas.rightKeyLabel);
            else canvas.frameView.drawCommands(g, canvas.leftKeyLabel, null, canvas.rightKeyLabel, true);
        } else {
            if (GameCanvas.pointerMode) canvas.pointerPanel.setCommands(canvas.leftKeyLabel, null, canvas.rightKeyLabel);
            else canvas.frameView.drawCommands(g, canvas.leftKeyLabel, null, canvas.rightKeyLabel, true);
        }
    }

    /**
     * Most keys act only while canvas.inputBuffer.isActive(). The exceptions are the number, star
     * and pound keys, which always go to textView, and -5, which goes to textView when the buffer
     * is inactive.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // In the menu, the ContactSender's connections are closed first, with any exception
            // ignored. Either way, applyRequest then restores the queued book position.
            case -6: {
                if (canvas.inputBuffer.isActive()) {
                    if (inMenu) {
                        try {
                            menu.closeConnections();
                        } catch (Exception exp) {
                        }
                        this.applyRequest();
                    } else {
                        this.applyRequest();
                        break;
                    }

                }
                break;
            }
            // -7 and -5 (when the buffer is active) both call openMenu, which opens the menu on
            // the first call and starts a search on the next.
            case -7: {
                if (canvas.inputBuffer.isActive()) {
                    this.openMenu();
                }
                break;
            }
            case -5: {
                if (canvas.inputBuffer.isActive()) {
                    this.openMenu();
                } else {
                    canvas.textView.handleKey(keyCode);
                }
                break;
            }
            case -1: {
                if (canvas.inputBuffer.isActive()) {
                    if (inMenu) {
                        // Moves up one row. At row 0 the decrement is undone and nothing is
                        // repainted.
                        selectedLine--;
                        if (selectedLine < 0) {
                            selectedLine++;
                            break;
                        }
                        // If the selection moves above the window, the window scrolls up one row
                        // to keep the selected row visible.
                        if (selectedLine < firstVisibleLine) {
                            firstVisibleLine--;
                            canvas.repaint();
                            break;
                        }
                        canvas.repaint();
                        break;
                    }

                    // Outside the menu, the up key goes to the book page.
                    canvas.bookPage.handleKey(-1);

                }
                break;
            }
            case -2: {
                if (canvas.inputBuffer.isActive()) {
                    if (inMenu) {
                        selectedLine++;
                        // Clamped at the last line, e.g. with 5 lines selectedLine stays at 4.
                        if (selectedLine > lines.length - 1) {
                            selectedLine--;
                            break;
                        }
                        if (selectedLine >= firstVisibleLine + linesPerPage) {
                            firstVisibleLine++;
                            canvas.repaint();
                            break;
                        }
                        canvas.repaint();
                        break;
                    }

                    canvas.bookPage.handleKey(-2);
                }
                break;
            }
            case -3: {
                if (canvas.inputBuffer.isActive()) {
                    if (inMenu) {
                        // Returns instead of breaking, so the left and right keys do nothing while
                        // the menu is open.
                        return;
                    }
                    canvas.bookPage.handleKey(-3);
                }
                break;
            }
            case -4: {
                if (canvas.inputBuffer.isActive()) {
                    if (inMenu) {
                        return;
                    }
                    canvas.bookPage.handleKey(-4);
                }
                break;
            }
            case Canvas.KEY_POUND:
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
            case Canvas.KEY_NUM9:{
                canvas.textView.handleKey(keyCode);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The first call opens the menu: it shows the inquiryText popup, makes a new ContactSender and
     * hides the text. A call while already in the menu runs the search for the selected line and
     * shows the sendingText popup, reusing any existing popup.
     */
    private void openMenu() {

        if (inMenu) {
            // Both stages clear GameCanvas.started before changing the panels.
            GameCanvas.started = false;
            // The index of the selected row is passed to searchServices.
            menu.searchServices(selectedLine);
            canvas.frameView.reset();
            if (GameCanvas.pointerMode) {
                canvas.pointerPanel.reset();
                canvas.pointerPanel.setMode(1);
                GameCanvas.inputMode = 1;
            } else {
                canvas.frameView.reset();
            }
            // An existing popup is reused by replacing its content, not rebuilt.
            if (canvas.popupView == null) {
                canvas.popupView = new Popup(canvas, sendingText, null, -1);
                canvas.repaint();
                canvas.popupView.start();
            } else {
                canvas.popupView.setContent(sendingText, null, -1);
                canvas.repaint();
                canvas.popupView.start();
            }
            active = true;
        } else {
            GameCanvas.started = false;
            if (GameCanvas.pointerMode) {
                canvas.pointerPanel.reset();
                canvas.pointerPanel.setMode(1);
                GameCanvas.inputMode = 1;
            } else {
                canvas.frameView.reset();
            }
            // Unlike the second stage, this stage always drops any existing popup and builds a new
            // one.
            canvas.popupView = null;
            canvas.popupView = new Popup(canvas, inquiryText, null, -1);
            canvas.repaint();
            canvas.popupView.start();
            // A fresh ContactSender is made on each opening. showingDevices is cleared, so paint
            // draws no list until something sets it.
            menu = new ContactSender(canvas);
            showingDevices = false;
            inMenu = true;
        }
    }

    public final void loadContent(byte[] content) {

        // Builds the page from raw bytes instead of a file name, and leaves textView with
        // scrolling paused and selection off.
        canvas.resetPanels();
        canvas.bookPage = new BookPageView(canvas, left, top, width, height, content);
        canvas.textView.highlightRanges = null;
        canvas.textView.startMarking();
        canvas.textView.scrollPaused = true;
        canvas.bookPage.inMenu = false;
        canvas.textView.setSelecting(false);
        GameCanvas.currentMode = 22;
        active = true;

        if (GameCanvas.pointerMode) {
            // Pointer input mode 2 is set here, whereas openMenu and applyRequest set mode 1.
            canvas.pointerPanel.setMode(2);
            GameCanvas.inputMode = 2;
        }
    }

    /**
     * Keeps the place in the book for applyRequest, which passes cursorPos and then cursorLine to
     * startMarkingAt.
     */
    public final void queueRequest(String bookFile, int pageNumber, int topLine, int cursorLine, int cursorPos) {
        // Each call replaces the previously queued request.
        pendingRequest = new ItemEntry(this);
        pendingRequest.bookFile = bookFile;
        pendingRequest.pageNumber = pageNumber;
        pendingRequest.topLine = topLine;
        pendingRequest.cursorLine = cursorLine;
        pendingRequest.cursorPos = cursorPos;

    }

    public final void applyRequest() {
        canvas.bookPage = null;
        // Rebuilds the page from the stored file and opens the stored page at topLine. The text
        // view is then aligned to the same top line and cursor, and scrolling resumes.
        canvas.bookPage = new BookPageView(canvas, left, top, width, height, pendingRequest.bookFile);
        canvas.bookPage.openPage(pendingRequest.pageNumber, pendingRequest.topLine, false);
        canvas.textView.highlightRanges = null;
        canvas.textView.setPageStart(pendingRequest.topLine);
        canvas.textView.startMarkingAt(pendingRequest.cursorPos, pendingRequest.cursorLine);
        canvas.textView.scrollPaused = false;
        canvas.bookPage.inMenu = false;
        canvas.textView.markingMode = false;
        // The scroll panel is reset and then scrolled to topLine, so its position matches the
        // reopened page.
        canvas.scrollPanel.reset();
        canvas.scrollPanel.scroll(pendingRequest.topLine);
        if (GameCanvas.pointerMode) {
            canvas.pointerPanel.reset();
            canvas.pointerPanel.setDirty(true);
            canvas.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
        } else {
            canvas.frameView.reset();
            canvas.frameView.setDirty(true);
        }
        // Runs last, after the page, text view and panels have been restored.
        if (reloadOnApply) {
            GameCanvas.paused = false;
            canvas.textView.toggleOrientation();

        }
    }

    public final boolean getActive() {
        return active;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }
}
