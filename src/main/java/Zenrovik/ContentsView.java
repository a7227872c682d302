/*
 * Shows one folder's index of book entries as a scrolling right-to-left list, narrows it as glyphs
 * are typed, and opens folders, book pages or a bookmark menu. loadPage parses an index resource
 * into a flat token vector in which -1 or -2 starts each entry. pageStarts points at those
 * markers, pageNumbers holds each entry's 1-based file number, and rawTokens and initialPageStarts
 * keep the unfiltered copy. paint rebuilds the filtered vectors whenever the input size changes,
 * then draws the visible rows through drawRow, which may request the marquee timer that
 * MarqueeTask drives through the static accessors. handleKey moves currentPage and firstVisible,
 * and pathStack with indexStack lets the back key restore the parent folder and its selected row.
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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Browses one folder's index as a list of rows, filtered by the glyphs typed into inputBuffer. Rows
 * are drawn right to left. Folders are entered by pushing onto pathStack, and each entry opens a
 * BookPageView.
 */
public final class ContentsView {
    /**
     * Folder paths from the root "/0" down to the shown folder; the top element forms both the
     * index path and the names of entry files.
     */
    private Stack pathStack;
    /**
     * Unfiltered row index, as a string, of each folder entered, so going back can reselect that
     * row in the parent list.
     */
    private Stack indexStack;
    /**
     * Token strings of the current, possibly filtered, list: a -1 or -2 marker, then that entry's
     * glyph codes, with a trailing -1 sentinel after the last entry.
     */
    private Vector tokens;
    /**
     * Unfiltered copy of tokens made by loadPage; each refilter starts again from it.
     */
    private Vector rawTokens;
    /**
     * Original 1-based number of each listed entry, kept through filtering so file names still
     * match the index.
     */
    private Vector pageNumbers;
    /**
     * Index in tokens of each listed entry's marker, in the same order as pageNumbers.
     */
    private Vector pageStarts;
    /**
     * Unfiltered copy of pageStarts, restored before each refilter.
     */
    private Vector initialPageStarts;
    private Image markerImage;
    private Image altMarkerImage;
    private TiledLayer highlightLayer;
    private RecordStore recordStore;
    /**
     * Marquee timer for the selected row; null whenever no marquee runs, which drawRow checks
     * before asking for a new one.
     */
    private Timer blinkTimer = null;
    private MarqueeTask blinkTask = null;
    private String currentPath;
    private GameCanvas canvas;
    private boolean active;
    private boolean menuOpen;
    private boolean busy;
    private boolean needsRedraw;
    /**
     * Set by drawRow when the selected row overflows and cleared by paint once the timer is
     * started.
     */
    private boolean needsMarquee;
    private short[][] keys = new short[2][];
    private short left;
    private short top;
    private short width;
    private short height;
    private short lineHeight;
    /**
     * Start x of the selected row's text; the marquee moves it through the accessors and every
     * navigation resets it to rightEdge minus the marker width.
     */
    private short textX;
    /**
     * Top of the row being drawn; reset to top and advanced by lineHeight for each row.
     */
    private short currentY;
    private short rightEdge;
    /**
     * y of the selected row from the last paint; the highlight bar is centred on this row.
     */
    private short scrollY;
    /**
     * left minus the x reached by the selected row's last drawn glyph: negative while the text
     * fits, positive once it ran past left.
     */
    private short overflowWidth;
    /**
     * Index of the first typed glyph drawn on the input line.
     */
    private int firstLine;
    private int drawX;
    private int pageCount;
    /**
     * Selected row as an index into the filtered lists, not the entry number.
     */
    private int currentPage;
    /**
     * Index of the row drawn at the top of the list area.
     */
    private int firstVisible;
    private int visibleCount;
    /**
     * Input size at the last filter; a different size makes paint refilter.
     */
    private int cachedSize;

    /**
     * Loads the root index "/0/c.bin" and lays out the list for it. loadPage must run before
     * visibleCount and the scroll range are computed, since both depend on pageCount. Row height
     * is at least 25 pixels: with height 200 that gives 8 rows, and a list of 5 entries then
     * shrinks visibleCount to 5 and hides the scroll bar.
     */
    public ContentsView(GameCanvas canvas, int left, int top, int width, int height, boolean host) {
        this.canvas = canvas;
        this.left = (short) left;
        this.top = (short) top;
        this.width = (short) width;
        this.height = (short) height;
        needsRedraw = true;
        try {
            markerImage = Image.createImage("/gfx/53.png");
            altMarkerImage = Image.createImage("/gfx/54.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        pathStack = new Stack();
        indexStack = new Stack();
        currentPath = "/0/c.bin";
        needsMarquee = false;
        ContentsView self = this;
        self.canvas.resetPanels();
        self.canvas.frameView.setActive(true);
        self.active = true;
        // resetLayout sets the same mode value when this view is shown again.
        GameCanvas.currentMode = 2;
        self.loadPage(self.currentPath);
        self.rightEdge = (short) (self.left + self.width - self.canvas.highlightRight.getWidth());
        self.currentY = self.top;
        self.currentPage = 0;
        self.firstVisible = 0;
        // The root path is pushed after loading, so a pathStack size of 1 means the root folder,
        // which the back key treats as leaving the view.
        self.pathStack.push("/0");
        self.lineHeight = (short) Math.max(25, GlyphSet.glyphHeight);
        self.textX = (short) (self.rightEdge - self.markerImage.getWidth());
        self.visibleCount = self.height / self.lineHeight;
        self.canvas.scrollPanel.setRange(self.pageCount - self.visibleCount, self.lineHeight);
        self.canvas.scrollPanel.setVisible(true);
        if (self.pageCount <= self.visibleCount) {
            self.visibleCount = self.pageCount;
            self.canvas.scrollPanel.setVisible(false);
        }
        // One-row tiled layer whose column count is the width minus both highlight caps, every
        // cell set to tile 1; paint positions it between the caps.
        self.highlightLayer = new TiledLayer(self.width - self.canvas.highlightLeft.getWidth() - self.canvas.highlightRight.getWidth(), 1, self.canvas.highlightTile, self.canvas.highlightTile.getWidth(), self.canvas.highlightTile.getHeight());
        self.highlightLayer.fillCells(0, 0, self.width - self.canvas.highlightLeft.getWidth() - self.canvas.highlightRight.getWidth(), 1, 1);
        self.firstLine = 0;
        // Rows for the selector menu shown on text entries; openSelected rebuilds the same rows if
        // the panel has been cleared.
        self.keys[0] = new short[]{123, 121, 8, 129, 38};
        self.keys[1] = self.canvas.bookmarkText;
        self.canvas.selectorPanel = new SelectorPanel(self.canvas);
        self.canvas.selectorPanel.setRows(self.keys);
        if (GameCanvas.pointerMode) {
            self.canvas.pointerPanel.setMode(2);
            GameCanvas.inputMode = 2;
        }
    }

    /**
     * Draws the input line, the soft key labels, the list rows, the highlight bar and the page
     * counter, refiltering the list first when the typed input changed. currentY restarts at top
     * on each call because the row loop advances it.
     */
    public final void paint(Graphics g) {
        this.currentY = this.top;
        int w = 0;
        // A trailing glyph 246 is removed from the input before anything is drawn, so it neither
        // shows nor takes part in filtering.
        if (this.canvas.inputBuffer.size() > 0 && this.canvas.inputBuffer.charAt(this.canvas.inputBuffer.size() - 1) == 246) {
            this.canvas.inputBuffer.deleteLast();
        }
        // find the first typed glyph that still fits on the input line
        int i = this.canvas.inputBuffer.size() - 1;
        this.firstLine = 0;
        while (true) {
            if (i > -1) {
                w += MBook.fonts.altGlyphWidth(this.canvas.inputBuffer.charAt(i));
                // With a 240-pixel screen the limit is 144: widths are summed from the last glyph
                // backwards, and the first glyph that pushes the total past 144 is left out with
                // all glyphs before it, so the newest input stays visible.
                if (w > GameCanvas.screenWidth - 96) {
                    this.firstLine = i + 1;
                    break;
                }
                i--;
            } else {
                break;
            }
        }
        // Glyphs are placed right to left from 48 pixels inside the right edge; glyphs for which
        // isHarakat is true leave drawX unchanged, so they share their position with the glyph
        // that follows.
        this.drawX = GameCanvas.screenWidth - 48;
        for (int i2 = this.firstLine; i2 < this.canvas.inputBuffer.size(); i2++) {
            // FULLSCR of 1 puts the input line at y 0, otherwise at y 20.
            if (MBook.FULLSCR == 1) {
                MBook.fonts.drawAltGlyph(g, this.drawX, 0, this.canvas.inputBuffer.charAt(i2));
                if (!GameCanvas.isHarakat(this.canvas.inputBuffer.charAt(i2))) {
                    this.drawX -= MBook.fonts.altGlyphWidth(this.canvas.inputBuffer.charAt(i2));
                }
            } else {
                MBook.fonts.drawAltGlyph(g, this.drawX, 20, this.canvas.inputBuffer.charAt(i2));
                if (!GameCanvas.isHarakat(this.canvas.inputBuffer.charAt(i2))) {
                    this.drawX -= MBook.fonts.altGlyphWidth(this.canvas.inputBuffer.charAt(i2));
                }
            }
        }
        // The right label is offered only while some row is visible, matching openSelected, which
        // does nothing with an empty list.
        if (this.visibleCount > 0) {
            if (GameCanvas.pointerMode) {
                this.canvas.pointerPanel.setCommands(this.canvas.leftKeyLabel, null, this.canvas.rightKeyLabel);
            } else {
                this.canvas.frameView.drawCommands(g, this.canvas.leftKeyLabel, null, this.canvas.rightKeyLabel, false);
            }
        } else if (GameCanvas.pointerMode) {
            this.canvas.pointerPanel.setCommands(this.canvas.leftKeyLabel, null, null);
        } else {
            this.canvas.frameView.drawCommands(g, this.canvas.leftKeyLabel, null, null, false);
        }

        // the typed text changed: rebuild the list, keeping only entries that match it
        if (this.cachedSize != this.canvas.inputBuffer.size()) {
            this.cachedSize = this.canvas.inputBuffer.size();
            ContentsView self = this;
            // Every refilter starts from the unfiltered copies, so deleting input widens the list
            // again; pageNumbers is rebuilt as 1..n in file order.
            self.tokens.removeAllElements();
            for (int k = 0; k < self.rawTokens.size(); k++) {
                self.tokens.addElement(self.rawTokens.elementAt(k) + "");
            }
            self.pageStarts.removeAllElements();
            for (int k = 0; k < self.initialPageStarts.size(); k++) {
                self.pageStarts.addElement(self.initialPageStarts.elementAt(k) + "");
            }
            self.pageNumbers.removeAllElements();
            for (int k = 0; k < self.initialPageStarts.size(); k++) {
                self.pageNumbers.addElement((k + 1) + "");
            }
            // With empty input the restored unfiltered lists are used as they are.
            if (self.cachedSize > 0) {
                for (int k = 0; k < self.canvas.inputBuffer.size(); k++) {
                    // Entries are only marked here, never removed, so the positions held in
                    // pageStarts stay valid for every later k.
                    for (int m = 0; m < self.pageStarts.size(); m++) {
                        int lineStart = Integer.parseInt(self.pageStarts.elementAt(m) + "");
                        int lineStartPos = lineStart + 1;
                        boolean matched = false;
                        // Prefix match: typed glyph k is compared with glyph k of every entry. A
                        // token already set to 300 belongs to an entry dropped for an earlier k,
                        // so it is skipped. Any of the four codes inputBuffer gives for position k
                        // counts as a match.
                        if (lineStartPos + k < self.tokens.size() && Short.parseShort(self.tokens.elementAt(lineStartPos + k) + "") != 300) {
                            if (Short.parseShort(self.tokens.elementAt(lineStartPos + k) + "") == self.canvas.inputBuffer.codeA(k)) {
                                matched = true;
                            } else if (Short.parseShort(self.tokens.elementAt(lineStartPos + k) + "") == self.canvas.inputBuffer.codeB(k)) {
                                matched = true;
                            } else if (Short.parseShort(self.tokens.elementAt(lineStartPos + k) + "") == self.canvas.inputBuffer.codeC(k)) {
                                matched = true;
                            } else if (Short.parseShort(self.tokens.elementAt(lineStartPos + k) + "") == self.canvas.inputBuffer.codeD(k)) {
                                matched = true;
                            }
                            if (!matched) {
                                // 300 marks tokens and entries to be removed below
                                self.tokens.setElementAt("300", lineStartPos - 1);
                                // Marking stops at the next marker so the whole entry is covered;
                                // the trailing -1 sentinel ends the walk for the last entry.
                                while (Short.parseShort(self.tokens.elementAt(lineStartPos) + "") != -1 && Short.parseShort(self.tokens.elementAt(lineStartPos) + "") != -2) {
                                    self.tokens.setElementAt("300", lineStartPos);
                                    lineStartPos++;
                                }
                                self.pageNumbers.setElementAt("300", m);
                            }
                        }
                    }
                }
                // Compaction removes the 300 tokens and records the position of each surviving
                // marker anew. Example: tokens -1,a,b,-2,c,-1 with the first entry dropped become
                // -2,c,-1, recording positions 0 and 2.
                int ti = 0;
                self.pageStarts.removeAllElements();
                while (ti < self.tokens.size()) {
                    if (Short.parseShort(new StringBuffer().append(self.tokens.elementAt(ti)).append("").toString()) == -1 || Short.parseShort(new StringBuffer().append(self.tokens.elementAt(ti)).append("").toString()) == -2) {
                        self.pageStarts.addElement(ti + "");
                        ti++;
                    } else if (Short.parseShort(new StringBuffer().append(self.tokens.elementAt(ti)).append("").toString()) == 300) {
                        self.tokens.removeElementAt(ti);
                    } else {
                        ti++;
                    }
                }
                // The last recorded position is the trailing sentinel, not an entry, so it is
                // dropped; in the example pageStarts becomes just 0.
                if (self.pageStarts.size() > 0) {
                    self.pageStarts.removeElementAt(self.pageStarts.size() - 1);
                }
                // pageNumbers loses the same entries in the same order, so index m still lines up
                // with pageStarts; in the example it becomes "2", the surviving entry's original
                // number.
                int pi = 0;
                while (pi < self.pageNumbers.size()) {
                    if (Short.parseShort(new StringBuffer().append(self.pageNumbers.elementAt(pi)).append("").toString()) == 300) {
                        self.pageNumbers.removeElementAt(pi);
                    } else {
                        pi++;
                    }
                }
            }
            // The filtered list starts again with its first row selected and shown at the top, and
            // the scroll bar is hidden when every match fits.
            self.pageCount = self.pageNumbers.size();
            self.visibleCount = self.height / self.lineHeight;
            self.canvas.scrollPanel.setRange(self.pageCount - self.visibleCount, self.lineHeight);
            self.canvas.scrollPanel.setVisible(true);
            if (self.pageNumbers.size() <= self.visibleCount) {
                self.visibleCount = self.pageNumbers.size();
                self.canvas.scrollPanel.setVisible(false);
            }
            self.firstVisible = 0;
            self.currentPage = 0;
        }
        // Rows are clipped to the list area minus the right cap width of the highlight, which is
        // drawn later with the full-screen clip.
        g.setClip(this.left, this.top, this.width - this.canvas.highlightRight.getWidth(), this.height);
        // drawRow draws at currentY, and the selected row is the one matching currentPage.
        for (int v = this.firstVisible; v < this.firstVisible + this.visibleCount; v++) {
            if (v == this.currentPage) {
                drawRow(g, Integer.parseInt(this.pageStarts.elementAt(v) + ""), true);
            } else {
                drawRow(g, Integer.parseInt(this.pageStarts.elementAt(v) + ""), false);
            }
            this.currentY += this.lineHeight;
        }
        // needsMarquee is set by drawRow during the row loop above, so this must follow it.
        if (this.needsMarquee) {
            this.textX = (short) (this.rightEdge - this.markerImage.getWidth());
            this.blinkTimer = new Timer();
            this.blinkTask = new MarqueeTask(this);
            // The selected text overflowed and no timer is running. MarqueeTask runs after 1.5 s,
            // then every 150 ms. Only one timer exists at a time because drawRow sets needsMarquee
            // only when blinkTimer is null.
            this.blinkTimer.schedule(this.blinkTask, 1500, 150);
            this.needsMarquee = false;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The highlight is drawn over the rows, centred on scrollY. Anchor 10 is VCENTER|RIGHT for
        // the right cap at the right edge, 6 is VCENTER|LEFT for the left cap, and the tiled layer
        // fills between them. Nothing here is drawn when the filter left no entries.
        if (this.pageNumbers.size() > 0) {
            g.drawImage(this.canvas.highlightRight, (this.left + this.width) - 1, this.scrollY + (this.lineHeight / 2), 10);
            g.drawImage(this.canvas.highlightLeft, this.left, this.scrollY + (this.lineHeight / 2), 6);
            this.highlightLayer.setPosition(this.left + this.canvas.highlightLeft.getWidth(), (this.scrollY + (this.lineHeight / 2)) - (this.canvas.highlightTile.getHeight() / 2));
            this.highlightLayer.paint(g);
            drawPageNumbers(g);
        }
    }

    /**
     * Dispatches device key codes. Soft and navigation codes act only while inputBuffer has items.
     * 35, 42 and 48..57 are the MIDP codes for '#', '*' and '0'..'9'.
     */
    public final void handleKey(int k) {
        switch (k) {
            // -7, and -5 with active input, both go to openSelected, which shows the menu, acts on
            // its choice or enters a folder.
            case -7:
                if (this.canvas.inputBuffer.isActive()) {
                    openSelected();
                    return;
                }
                return;
            // -6 closes an open menu first; otherwise it steps back one folder, or leaves the view
            // from the root.
            case -6:
                if (this.canvas.inputBuffer.isActive()) {
                    if (this.menuOpen) {
                        this.canvas.selectorPanel.handleKey(-6);
                        this.menuOpen = false;
                        if (GameCanvas.pointerMode) {
                            GameCanvas.inputMode = 2;
                            this.canvas.pointerPanel.setMode(2);
                        } else {
                            this.canvas.frameView.setDirty(true);
                        }
                        this.canvas.repaint();
                        return;
                    }
                    // A running marquee is stopped before the list changes, so no timer keeps
                    // moving textX for a row that is no longer shown.
                    if (this.blinkTimer != null) {
                        this.blinkTimer.cancel();
                        this.blinkTimer = null;
                        this.blinkTask = null;
                    }
                    if (GameCanvas.pointerMode) {
                        this.canvas.pointerPanel.reset();
                    }
                    // At the root the view hands over to the shelf view and clears
                    // canvas.contentsView; this happens only while needsRedraw is set.
                    if (this.pathStack.size() <= 1) {
                        this.canvas.frameView.setFullScreen(false);
                        this.canvas.scrollPanel.setBounds(15, 48, (GameCanvas.screenHeight - 45) - 3);
                        if (this.needsRedraw) {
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
                            if (MBook.MSHOW == 0) {
                                new ScreenTransition(this.canvas, 2, new boolean[]{false, false});
                            } else {
                                new ScreenTransition(this.canvas, 2, new boolean[]{true, false});
                            }
                            this.canvas.contentsView = null;
                            return;
                        }
                        return;
                    }
                    // Going up reloads the parent index, which also clears the input, so the list
                    // is unfiltered and the index popped from indexStack points at the folder row
                    // that was entered.
                    this.pathStack.pop();
                    ContentsView self = this;
                    self.currentPath = self.pathStack.peek() + "/c.bin";
                    self.loadPage(self.currentPath);
                    self.currentY = self.top;
                    self.currentPage = Integer.parseInt(self.indexStack.pop() + "");
                    self.textX = (short) (self.rightEdge - self.markerImage.getWidth());
                    self.visibleCount = self.height / self.lineHeight;
                    self.canvas.scrollPanel.setRange(self.pageCount - self.visibleCount, self.lineHeight);
                    if (self.pageCount <= self.visibleCount) {
                        self.visibleCount = self.pageCount;
                        self.canvas.scrollPanel.setVisible(false);
                    } else {
                        self.canvas.scrollPanel.setVisible(true);
                        self.canvas.scrollPanel.scroll(self.currentPage - self.visibleCount + 1);
                    }
                    // The restored row becomes the last visible row: for row 7 with 5 visible
                    // rows, rows 3 to 7 show, and any row below 4 clamps firstVisible to 0.
                    self.firstVisible = self.currentPage - self.visibleCount + 1;
                    if (self.firstVisible < 0) {
                        self.firstVisible = 0;
                    }
                    self.canvas.frameView.clear();
                    self.canvas.frameView.reset();
                    new ScreenTransition(self.canvas, 2, new boolean[]{true, false});
                    return;
                }
                return;
            // With no items, the select key is passed to inputBuffer as input.
            case -5:
                if (this.canvas.inputBuffer.isActive()) {
                    openSelected();
                    return;
                } else {
                    this.canvas.inputBuffer.setEditing(true);
                    this.canvas.inputBuffer.handleKey(k);
                    return;
                }
            case -2:
                if (this.canvas.inputBuffer.isActive()) {
                    if (this.menuOpen) {
                        this.canvas.selectorPanel.handleKey(-2);
                        return;
                    }
                    if (this.blinkTimer != null) {
                        this.blinkTimer.cancel();
                        this.blinkTimer = null;
                        this.blinkTask = null;
                    }
                    this.currentY = this.top;
                    this.textX = (short) (this.rightEdge - this.markerImage.getWidth());
                    // -2 moves down. When the selection is on the last visible row and more rows
                    // follow, the window scrolls by one; otherwise at the last entry it wraps to
                    // the first. Example: 10 entries, 4 visible, firstVisible 6 and row 9 selected
                    // fails the first test and wraps to row 0.
                    if (this.firstVisible + this.visibleCount < this.pageCount && this.currentPage - this.firstVisible == this.visibleCount - 1) {
                        this.firstVisible++;
                        this.currentPage++;
                        this.canvas.scrollPanel.scroll(1);
                    } else if (this.currentPage == this.pageCount - 1) {
                        this.firstVisible = 0;
                        this.currentPage = 0;
                        this.canvas.scrollPanel.reset();
                    } else {
                        this.currentPage++;
                    }
                    this.canvas.repaint();
                    return;
                }
                return;
            case -1:
                if (this.canvas.inputBuffer.isActive()) {
                    if (this.menuOpen) {
                        this.canvas.selectorPanel.handleKey(-1);
                        return;
                    }
                    if (this.blinkTimer != null) {
                        this.blinkTimer.cancel();
                        this.blinkTimer = null;
                        this.blinkTask = null;
                    }
                    // -1 moves up, scrolling the window when the selection is at its top and
                    // wrapping from the first entry to the last with the last visibleCount rows
                    // shown; when every entry fits, firstVisible becomes 0.
                    if (this.currentPage == this.firstVisible) {
                        if (this.firstVisible == 0) {
                            this.currentPage = this.pageCount - 1;
                            this.firstVisible = this.pageCount - this.visibleCount;
                            this.canvas.scrollPanel.scrollToEnd();
                        } else {
                            this.firstVisible--;
                            this.currentPage--;
                            this.canvas.scrollPanel.scroll(-1);
                        }
                    } else {
                        this.currentPage--;
                    }
                    this.textX = (short) (this.rightEdge - this.markerImage.getWidth());
                    this.currentY = this.top;
                    this.canvas.repaint();
                    return;
                }
                return;
            // '#' stops marking in inputBuffer when anything has been typed.
            case Canvas.KEY_POUND:
                if (this.canvas.inputBuffer.size() > 0) {
                    // Removes the last typed glyph; the size change makes the next paint refilter
                    // and widen the list.
                    this.canvas.inputBuffer.deleteLast();
                    this.canvas.repaint();
                    return;
                }
                return;
            // '*' and digit keys go to inputBuffer as typed input. The changed input size makes the
            // next paint refilter.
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
                this.canvas.inputBuffer.setEditing(true);
                this.canvas.inputBuffer.handleKey(k);
                return;
            default:
                return;
        }
    }

    /**
     * Reads an index file. Each entry starts with '#' (text, stored as -1) or
     * '$' (sub-folder, stored as -2); glyph codes follow as three digits offset by 100.
     */
    private void loadPage(String filename) {
        short b;
        InputStream is = getClass().getResourceAsStream(filename);
        byte[] indexBytes = null;
        try {
            // The whole resource is read into one array sized by available().
            indexBytes = new byte[is.available()];
            is.read(indexBytes);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        StringBuffer temp = new StringBuffer();
        int digitIndex = 1;
        this.tokens = new Vector();
        this.pageStarts = new Vector();
        this.pageNumbers = new Vector();
        this.rawTokens = new Vector();
        this.initialPageStarts = new Vector();
        this.pageCount = 0;
        int i = 1;
        // i runs from 1 to the length and reads byte i - 1, so every byte is visited once.
        while (i <= indexBytes.length) {
            int i2 = i - 1;
            short b2 = indexBytes[i2];
            if (((char) b2) == '#' || ((char) b2) == '$') {
                this.pageCount++;
                this.pageStarts.addElement(this.tokens.size() + "");
                this.pageNumbers.addElement(this.pageCount + "");
                if (((char) b2) == '#') {
                    this.tokens.addElement("-1");
                } else if (((char) b2) == '$') {
                    this.tokens.addElement("-2");
                }
            } else {
                temp.append((char) b2);
                // digitIndex counts only digit characters across the whole file, markers excluded. Each
                // entry's digit count must be a multiple of three, or a code would take digits
                // from two entries.
                if (digitIndex % 3 == 0) {
                    // Every third digit closes a code: the three digits minus 100, with a negative
                    // result wrapped by adding 256. For example "165" gives 65 and "050" gives
                    // -50, stored as 206.
                    short b3 = (short) (Short.parseShort(temp.toString()) - 100);
                    if (b3 < 0) {
                        b = (short) (b3 + 256);
                    } else {
                        b = b3;
                    }
                    this.tokens.addElement(b + "");
                    temp.delete(0, temp.length());
                }
                digitIndex++;
            }
            i++;
        }
        // The closing -1 sentinel lets drawRow, the filter and the compaction loop stop after the
        // last entry as they do at any marker; pageStarts never points at it, so it is not a
        // listed entry.
        this.tokens.addElement("-1");
        // The copies let paint restore the full list after filtering.
        for (int k = 0; k < this.tokens.size(); k++) {
            this.rawTokens.addElement(this.tokens.elementAt(k) + "");
        }
        for (int k2 = 0; k2 < this.pageStarts.size(); k2++) {
            this.initialPageStarts.addElement(this.pageStarts.elementAt(k2) + "");
        }
        // Input is cleared on every load, so a newly entered folder or parent starts unfiltered;
        // cachedSize 0 then matches the empty input and paint does not refilter.
        this.canvas.inputBuffer.clear();
        this.cachedSize = 0;
    }

    /**
     * Draws one row at currentY from the marker at tokens index pos. The selected row starts at
     * textX, which the marquee shifts, and stops once x falls left of left, asking for a marquee
     * if no timer runs. Other rows start at the fixed text position and simply stop there. Base
     * glyphs move x left by their width.
     */
    private void drawRow(Graphics g, int pos, boolean selected) {
        short offset = 0;
        short code = Short.parseShort(this.tokens.elementAt(pos) + "");
        if (selected) {
            if (code == -1) {
                pos++;
                short glyphCode = Short.parseShort(this.tokens.elementAt(pos) + "");
                short x = this.textX;
                // offset holds the width of the last base glyph, so x + offset is where that glyph
                // was drawn and the other glyphs are placed on it.
                while (glyphCode != -1 && glyphCode != -2) {
                    if (!GameCanvas.isHarakat(glyphCode)) {
                        MBook.fonts.drawGlyph(g, x, this.currentY, glyphCode);
                        offset = (short) MBook.fonts.charWidth(glyphCode);
                        x -= offset;
                    } else {
                        MBook.fonts.drawGlyph(g, x + offset, this.currentY, glyphCode);
                    }
                    this.overflowWidth = (short) (this.left - x);
                    if (x >= this.left) {
                        pos++;
                        glyphCode = Short.parseShort(this.tokens.elementAt(pos) + "");
                        continue;
                    }
                    // the text is wider than the row, so let the timer scroll it
                    if (this.blinkTimer == null) {
                        this.needsMarquee = true;
                    }
                    break;
                }
                // Text entries get markerImage and folders altMarkerImage; anchor 10 right-aligns
                // the marker at rightEdge, vertically centred in the row.
                g.drawImage(this.markerImage, this.rightEdge, this.currentY + (this.lineHeight / 2), 10);
            } else if (code == -2) {
                pos++;
                short glyphCode = Short.parseShort(this.tokens.elementAt(pos) + "");
                short x2 = this.textX;
                while (glyphCode != -1 && glyphCode != -2) {
                    if (!GameCanvas.isHarakat(glyphCode)) {
                        MBook.fonts.drawGlyph(g, x2, this.currentY, glyphCode);
                        offset = (short) MBook.fonts.charWidth(glyphCode);
                        x2 -= offset;
                    } else {
                        MBook.fonts.drawGlyph(g, x2 + offset, this.currentY, glyphCode);
                    }
                    this.overflowWidth = (short) (this.left - x2);
                    if (x2 >= this.left) {
                        pos++;
                        glyphCode = Short.parseShort(this.tokens.elementAt(pos) + "");
                        continue;
                    }
                    if (this.blinkTimer == null) {
                        this.needsMarquee = true;
                    }
                    break;
                }
                g.drawImage(this.altMarkerImage, this.rightEdge, this.currentY + (this.lineHeight / 2), 10);
            }
            // Records the selected row's y for the highlight bar drawn by paint.
            this.scrollY = this.currentY;
            return;
        }
        // Unselected rows place the marker left-anchored at rightEdge minus its width, the same
        // spot the selected row's right-anchored marker takes.
        short x3 = (short) (this.rightEdge - this.markerImage.getWidth());
        if (code == -1) {
            g.drawImage(this.markerImage, x3, this.currentY + (this.lineHeight / 2), 6);
        } else if (code == -2) {
            g.drawImage(this.altMarkerImage, x3, this.currentY + (this.lineHeight / 2), 6);
        }
        pos++;
        for (short glyphCode = Short.parseShort(this.tokens.elementAt(pos) + ""); glyphCode != -1 && glyphCode != -2; glyphCode = Short.parseShort(this.tokens.elementAt(pos) + "")) {
            if (!GameCanvas.isHarakat(glyphCode)) {
                MBook.fonts.drawGlyph(g, x3, this.currentY, glyphCode);
                offset = (short) MBook.fonts.charWidth(glyphCode);
                x3 -= offset;
            } else {
                MBook.fonts.drawGlyph(g, x3 + offset, this.currentY, glyphCode);
            }
            if (x3 < this.left) {
                break;
            }
            pos++;
        }
    }

    /**
     * Acts on the selected row: a folder entry (-2) is entered, a text entry (-1) goes through the
     * selector menu. Does nothing while no row is visible.
     */
    private void openSelected() {
        if (this.visibleCount > 0) {
            if (this.blinkTimer != null) {
                this.blinkTimer.cancel();
                this.blinkTimer = null;
                this.blinkTask = null;
            }
            int markerPos = Integer.parseInt(this.pageStarts.elementAt(this.currentPage) + "");
            short b2 = Short.parseShort(this.tokens.elementAt(markerPos) + "");
            if (b2 == -1) {
                // The panel may have been cleared elsewhere, so it is rebuilt with the same rows.
                if (this.canvas.selectorPanel == null) {
                    this.keys[0] = new short[]{123, 121, 8, 129, 38};
                    this.keys[1] = this.canvas.bookmarkText;
                    this.canvas.selectorPanel = new SelectorPanel(this.canvas);
                    this.canvas.selectorPanel.setRows(this.keys);
                }
                // A result of -1 opens the menu and sets menuOpen; a later call with 0 opens the
                // entry's page, and with 1 saves a bookmark.
                switch (this.canvas.selectorPanel.getSelected()) {
                    case -1:
                        this.canvas.frameView.reset();
                        this.canvas.selectorPanel.show();
                        this.menuOpen = true;
                        this.canvas.repaint();
                        return;
                    case 0:
                        ContentsView self = this;
                        self.canvas.selectorPanel.handleKey(-7);
                        self.menuOpen = false;
                        // The file name uses the entry's original number from pageNumbers, so a
                        // filtered list still opens the right file, for example "/0/2/5.dat".
                        int thisPage = Integer.parseInt(self.pageNumbers.elementAt(self.currentPage) + "");
                        self.currentPath = self.pathStack.peek() + "/" + thisPage + ".dat";
                        self.canvas.frameView.clear();
                        self.canvas.frameView.reset();
                        self.canvas.resetPanels();
                        if (GameCanvas.pointerMode) {
                            self.canvas.pointerPanel.setMode(1);
                            self.canvas.pointerPanel.reset();
                        }
                        self.canvas.offsetX = -GameCanvas.screenWidth;
                        self.canvas.bookPage = new BookPageView(self.canvas, self.left, self.top, self.width, self.height, self.currentPath);
                        self.canvas.textView.highlightRanges = null;
                        self.canvas.bookPage.active = true;
                        new ScreenTransition(self.canvas, 6, new boolean[]{true, false});
                        return;
                    case 1:
                        saveBookmark();
                        this.canvas.selectorPanel.handleKey(-7);
                        if (GameCanvas.pointerMode) {
                            GameCanvas.inputMode = 2;
                            this.canvas.pointerPanel.setMode(2);
                        } else {
                            this.canvas.frameView.setDirty(true);
                        }
                        this.menuOpen = false;
                        this.canvas.repaint();
                        return;
                    default:
                        return;
                }
            } else if (b2 == -2) {
                // The new path is the current path plus the entry number, so "/0" and entry 3 give
                // "/0/3" and the index "/0/3/c.bin". pageNo - 1 is saved rather than currentPage,
                // since the back key restores into the unfiltered parent list.
                int pageNo = Integer.parseInt(this.pageNumbers.elementAt(this.currentPage) + "");
                this.pathStack.push(this.pathStack.peek() + "/" + pageNo);
                this.indexStack.push((pageNo - 1) + "");
                this.currentPath = this.pathStack.peek() + "/c.bin";
                loadPage(this.currentPath);
                this.currentY = this.top;
                this.currentPage = 0;
                this.firstVisible = 0;
                this.textX = (short) (this.rightEdge - this.markerImage.getWidth());
                this.visibleCount = this.height / this.lineHeight;
                this.canvas.scrollPanel.setRange(this.pageCount - this.visibleCount, this.lineHeight);
                this.canvas.scrollPanel.setVisible(true);
                if (this.pageCount <= this.visibleCount) {
                    this.visibleCount = this.pageCount;
                    this.canvas.scrollPanel.setVisible(false);
                }
                this.canvas.frameView.clear();
                this.canvas.frameView.reset();
                if (GameCanvas.pointerMode) {
                    this.canvas.pointerPanel.reset();
                }
                new ScreenTransition(this.canvas, 6, new boolean[]{true, false});
            }
        }
    }

    /**
     * Makes this view current again: stops the marquee, sets scroll panel bounds for the FULLSCR
     * setting, and recomputes visibleCount and the scroll bar for the current list. currentPage is
     * kept, and the scroll bar is moved so that it is the last visible row.
     */
    public final void resetLayout(boolean b) {
        if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
            this.blinkTimer = null;
            this.blinkTask = null;
        }
        this.canvas.resetPanels();
        this.active = true;
        this.visibleCount = this.height / this.lineHeight;
        if (MBook.FULLSCR == 1) {
            this.canvas.frameView.setFullScreen(true);
            this.canvas.scrollPanel.setBounds(0, 2, (GameCanvas.screenHeight - 45) - 2);
        } else {
            this.canvas.frameView.setFullScreen(false);
            this.canvas.scrollPanel.setBounds(15, 48, (GameCanvas.screenHeight - 45) - 3);
        }
        this.canvas.scrollPanel.setRange(this.pageCount - this.visibleCount, this.lineHeight);
        if (this.pageCount <= this.visibleCount) {
            this.visibleCount = this.pageCount;
            this.canvas.scrollPanel.setVisible(false);
        } else {
            this.canvas.scrollPanel.setVisible(true);
            this.canvas.scrollPanel.scroll(this.currentPage - this.visibleCount + 1);
        }
        GameCanvas.currentMode = 2;
        this.needsRedraw = true;
        this.currentY = this.top;
    }

    /**
     * Shows the 1-based selected row against the filtered entry count, for example row 3 of 12.
     */
    private void drawPageNumbers(Graphics g) {
        // Layout: current number, separator glyph 228 centred, then the total. Digit glyph codes
        // come from GameCanvas.encodeNumber.
        Vector currentPageDigits = GameCanvas.encodeNumber(this.currentPage + 1);
        Vector pageCountDigits = GameCanvas.encodeNumber(this.pageCount);
        int startPos = GameCanvas.screenWidth / 2;
        MBook.fonts.drawAltGlyph(g, startPos + (MBook.fonts.altGlyphWidth(228) / 2), GameCanvas.screenHeight - 15 - this.lineHeight, 228);
        int totalDigitX = (GameCanvas.screenWidth / 2) + MBook.fonts.altGlyphWidth(228);
        // Total digits go left to right from the separator, x advanced by each digit's width
        // before that digit is drawn.
        for (int i = 0; i < pageCountDigits.size(); i++) {
            totalDigitX += MBook.fonts.altGlyphWidth(Integer.parseInt(pageCountDigits.elementAt(i) + ""));
            MBook.fonts.drawAltGlyph(g, totalDigitX, GameCanvas.screenHeight - 15 - this.lineHeight, Integer.parseInt(pageCountDigits.elementAt(i) + ""));
        }
        int currentDigitX = (GameCanvas.screenWidth / 2) - MBook.fonts.altGlyphWidth(228);
        // The selected number is laid out right to left from the separator, last digit first, so
        // its digits still read in order.
        for (int i2 = currentPageDigits.size() - 1; i2 > -1; i2--) {
            MBook.fonts.drawAltGlyph(g, currentDigitX, GameCanvas.screenHeight - 15 - this.lineHeight, Integer.parseInt(currentPageDigits.elementAt(i2) + ""));
            currentDigitX -= MBook.fonts.altGlyphWidth(Integer.parseInt(currentPageDigits.elementAt(i2) + ""));
        }
    }

    /**
     * Stores a bookmark for the selected text entry in record store "signRS" as one
     * colon-separated string: entry file path, two zeros, then the entry's glyph codes. For entry
     * 1 in "/0" with codes 5 and 6 the record is "/0/1.dat:0:0:5:6". An equal record already
     * present is not added again, and a popup reports which case occurred.
     */
    private void saveBookmark() {
        StringBuffer stringBuffer = new StringBuffer();
        String record = new String();
        try {
            this.recordStore = RecordStore.openRecordStore("signRS", true);
            int thisPage = Integer.parseInt(this.pageNumbers.elementAt(this.currentPage) + "");
            stringBuffer.append(this.pathStack.peek() + "/" + thisPage + ".dat");
            stringBuffer.append(":");
            stringBuffer.append(0);
            stringBuffer.append(":");
            stringBuffer.append(0);
            int startPos = Integer.parseInt(this.pageStarts.elementAt(this.currentPage) + "") + 1;
            // The glyphs end at the next entry's marker or, for the last entry, at the trailing
            // sentinel, tokens.size() - 1.
            int nextStartPos = this.currentPage + 1 < this.pageStarts.size() ? Integer.parseInt(this.pageStarts.elementAt(this.currentPage + 1) + "") : this.tokens.size() - 1;
            for (int i = startPos; i < nextStartPos; i++) {
                stringBuffer.append(":");
                stringBuffer.append(Integer.parseInt(this.tokens.elementAt(i) + ""));
            }
            // The duplicate check reads each stored record as a string and compares it with the
            // new one.
            RecordEnumeration re = this.recordStore.enumerateRecords(null, null, false);
            boolean found = false;
            while (true) {
                if (!re.hasNextElement()) {
                    break;
                } else if (new String(re.nextRecord()).compareTo(stringBuffer.toString()) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.recordStore.addRecord(stringBuffer.toString().getBytes(), 0, stringBuffer.length());
                // An existing popup is reused with new content rather than replaced.
                if (this.canvas.popupView == null) {
                    this.canvas.popupView = new Popup(this.canvas, this.canvas.bookmarkText, this.canvas.bookmarkAddedText, 1000);
                    this.canvas.popupView.start();
                } else {
                    this.canvas.popupView.setContent(this.canvas.bookmarkText, this.canvas.bookmarkAddedText, 1000);
                    this.canvas.popupView.start();
                }
            } else if (this.canvas.popupView == null) {
                this.canvas.popupView = new Popup(this.canvas, this.canvas.bookmarkExistsTitle, this.canvas.bookmarkExistsText, 1000);
                this.canvas.popupView.start();
            } else {
                this.canvas.popupView.setContent(this.canvas.bookmarkExistsTitle, this.canvas.bookmarkExistsText, 1000);
                this.canvas.popupView.start();
            }
            this.recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Applies new list bounds and recomputes the values derived from them, including a new
     * highlight layer; visibleCount becomes h / lineHeight.
     */
    public final void setBounds(int x, int y, int w, int h) {
        this.left = (short) x;
        this.top = (short) y;
        this.width = (short) w;
        this.height = (short) h;
        this.rightEdge = (short) ((this.left + w) - this.canvas.highlightRight.getWidth());
        this.currentY = this.top;
        this.textX = (short) (this.rightEdge - this.markerImage.getWidth());
        this.visibleCount = h / this.lineHeight;
        this.highlightLayer = new TiledLayer(w - this.canvas.highlightLeft.getWidth() - this.canvas.highlightRight.getWidth(), 1, this.canvas.highlightTile, this.canvas.highlightTile.getWidth(), this.canvas.highlightTile.getHeight());
        this.highlightLayer.fillCells(0, 0, w - this.canvas.highlightLeft.getWidth() - this.canvas.highlightRight.getWidth(), 1, 1);
    }

    public final boolean getActive() {
        return this.active;
    }

    public final void setActive(boolean z) {
        this.active = false;
    }

    // Accessors used by MarqueeTask.
    static boolean setBusy(ContentsView view, boolean busy) {
        view.busy = busy;
        return busy;
    }

    static boolean getBusy(ContentsView view) {
        return view.busy;
    }

    static short getTextX(ContentsView view) {
        return view.textX;
    }

    static short setTextX(ContentsView view, short textX) {
        view.textX = textX;
        return textX;
    }

    /**
     * Subtracts amount from textX and returns the new value.
     */
    static short shiftTextX(ContentsView view, int amount) {
        return view.textX -= amount;
    }

    /**
     * Adds amount to textX and returns the new value.
     */
    static short advanceTextX(ContentsView view, int amount) {
        return view.textX += amount;
    }

    static short getRightEdge(ContentsView view) {
        return view.rightEdge;
    }

    static Image getMarkerImage(ContentsView view) {
        return view.markerImage;
    }

    static short setCurrentY(ContentsView view, short currentY) {
        view.currentY = currentY;
        return currentY;
    }

    static short getTop(ContentsView view) {
        return view.top;
    }

    static GameCanvas getCanvas(ContentsView view) {
        return view.canvas;
    }

    /**
     * Returns overflowWidth, the overrun of the selected row recorded by drawRow.
     */
    static short getOffsetX(ContentsView view) {
        return view.overflowWidth;
    }
}
