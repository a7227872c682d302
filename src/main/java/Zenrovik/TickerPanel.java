/*
 * Shows one picture per page, with a ticker line of glyphs above it and a page label below. All
 * data is loaded in the constructor, and only when game.settingsValue is positive. loadCodes
 * parses /pic/0.bin into glyph codes plus page starts in pageIndexes. loadPictureParts parses
 * /pic/c.bin into picture-name codes bounded by pageOffsets, and loadPage decodes the current
 * page's name and loads it from /pic/. paint draws the ticker, and when drawScrollText raises
 * needsScroll, paint starts a TickerScrollTask timer that moves scrollX through the static
 * accessors.
 */
package Zenrovik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

// J2ME image page with scrolling ticker text and page navigation.
public final class TickerPanel {
    private GameCanvas game;
    private boolean ready;

    private int originX, originY, width, height;
    private int pageIndex, pageCount;
    private FrameImage currentPic;

    private Image leftIcon, rightIcon, tileImage;
    private TiledLayer tiles;

    // codes: glyph codes from 0.bin; "-1" ends the text of a page
    private Vector codes;
    // pictureParts: packed picture name codes; pageOffsets: start of each page's codes (c.bin)
    private Vector pictureParts;
    private Vector pageIndexes;
    private Vector pageOffsets;

    private TickerScrollTask scrollTask = null;
    private Timer scrollTimer = null;
    private short scrollX;      // horizontal drawing origin for the ticker row
    /**
     * Holds 6 − pen X after the last glyph drawn, which is positive once the text reaches past the
     * left limit of 6. Exposed through getEdgeGap.
     */
    private short edgeGap;
    /**
     * Raised by drawScrollText and consumed and cleared by paint.
     */
    private boolean needsScroll = false;

    public TickerPanel(GameCanvas game, int originX, int originY, int width, int height) {
        this.game = game;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        try {
            leftIcon = Image.createImage("/gfx/73.png");
            tileImage = Image.createImage("/gfx/75.png");
            rightIcon = Image.createImage("/gfx/74.png");
        } catch (Exception e) {
        }
        this.game.resetPanels();
        ready = true;
        GameCanvas.currentMode = 14;
        this.game.frameView.setActive(false);
        pageCount = 0;
        pageIndex = 0;
        // Ticker text starts 12 px in from the right screen edge and runs leftwards. stopScroll
        // and paint reset it to the same value.
        scrollX = (short) (GameCanvas.screenWidth - 12);
        // One row of cells spanning screenWidth − both icon widths, each cell filled with tile 1.
        // E.g. width 240 with two 20 px icons gives 200 columns.
        tiles = new TiledLayer((GameCanvas.screenWidth - leftIcon.getWidth()) - rightIcon.getWidth(),
                1, tileImage, tileImage.getWidth(), tileImage.getHeight());
        tiles.fillCells(0, 0, (GameCanvas.screenWidth - leftIcon.getWidth()) - rightIcon.getWidth(), 1, 1);
        // settingsValue serves as the page count here and in page clamping and the label. With
        // zero, currentPic stays null and paint draws only the commands.
        if (this.game.settingsValue > 0) {
            loadCodes();
            loadPictureParts();
            loadPage();
        }
    }

    public final void paint(Graphics g) {
        if (currentPic != null) {
            currentPic.draw(g, originX + (width / 2), originY + (height / 2), Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(rightIcon, GameCanvas.screenWidth - 1, 0, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(leftIcon, 1, 0, Graphics.TOP | Graphics.LEFT);
            tiles.setPosition(1 + leftIcon.getWidth(), 0);
            tiles.paint(g);
            // Clips to the ticker row, one glyph tall with a 5 px margin, so the scrolled text is
            // cut at its edges.
            g.setClip(5, 5, GameCanvas.screenWidth - 10, GlyphSet.glyphHeight);
            // The page's entry in pageIndexes is the position in codes where that page's text
            // begins.
            drawScrollText(g, Integer.parseInt(pageIndexes.elementAt(pageIndex) + ""));
            if (needsScroll) {
                // Only one timer runs at a time. Its first tick comes after 1.5 s and then every
                // 150 ms, and scrollX is reset so the text restarts from its start position.
                if (scrollTimer == null) {
                    scrollX = (short) (GameCanvas.screenWidth - 12);
                    scrollTimer = new Timer();
                    scrollTask = new TickerScrollTask(this);
                    scrollTimer.schedule(scrollTask, 1500L, 150L);
                }
                needsScroll = false;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawPageNumbers(g);
        }
        if (GameCanvas.pointerMode) {
            game.pointerPanel.setCommands(game.commandImage, null, null);
        } else {
            game.frameView.drawCommands(g, game.commandImage, null, null, false);
        }
    }

    public final void handleCommand(int command) {
        switch (command) {
            case -6: // back
                if (currentPic != null) {
                    // Stops the picture's animation loop before leaving the panel.
                    currentPic.loop = false;
                }
                stopScroll();
                needsScroll = false;
                game.offsetX = GameCanvas.screenWidth;
                game.shelfView.activate();
                if (MBook.MSHOW == 0) {
                    new ScreenTransition(game, 2, new boolean[]{false, false});
                } else {
                    new ScreenTransition(game, 2, new boolean[]{true, false});
                }
                game.tickerPanel = null;
                break;
            case -4: // next page
                if (game.settingsValue > 0) {
                    // Clamped to the last page, settingsValue − 1, and the clamped case reloads
                    // nothing. E.g. with 5 pages, index 4 goes to 5 and back to 4.
                    pageIndex++;
                    if (pageIndex > game.settingsValue - 1) {
                        pageIndex = game.settingsValue - 1;
                    } else {
                        // stopScroll drops the timer so paint can start a fresh one. loadPage then
                        // replaces currentPic, and startPictureSlide sets up that new picture, so
                        // this order is needed.
                        stopScroll();
                        loadPage();
                        startPictureSlide();
                    }
                }
                break;
            case -3: // previous page
                if (game.settingsValue > 0) {
                    // Clamped at the first page, mirroring the next-page case.
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    } else {
                        stopScroll();
                        loadPage();
                        startPictureSlide();
                    }
                }
                break;
            case -2:
                if (game.settingsValue > 0) {
                }
                break;
            case -1:
                if (game.settingsValue > 0) {
                }
                break;
            case -5:
                if (game.settingsValue > 0) {
                }
                break;
        }
    }

    // Decode the picture name codes of the current page and load that image.
    private void loadPage() {
        try {
            Vector parts = new Vector();
            // Page i's name codes are pictureParts from pageOffsets[i] up to pageOffsets[i + 1].
            // The size appended after parsing closes the last range. Any exception is printed and
            // leaves currentPic as it was.
            int start = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
            int end = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "");
            for (int i = start; i < end; i++) {
                parts.addElement(pictureParts.elementAt(i));
            }
            currentPic = new FrameImage(Image.createImage("/pic/" + GameCanvas.decodeText(parts)), 10, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startPictureSlide() {
        try {
            // The AnimationLoop thread is started first, and the slide fields are then set on
            // currentPic.
            new Thread(new AnimationLoop(this)).start();
            FrameImage page = currentPic;
            page.stripMode = 1;        // strip effect direction
            page.slideDuration = 2000; // animation length in ms
            // The 2000 ms slide is timed from this moment.
            page.slideStart = System.currentTimeMillis();
            page.paused = false;
            page.loop = true;          // animate until the time runs out
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    // Draws the page label: separator glyph in the middle, total on the right, current page on the left.
    private void drawPageNumbers(Graphics g) {
        Vector pageDigits = new Vector();
        Vector totalDigits = new Vector();
        // Both numbers become Vectors of glyph codes that are drawn one digit at a time.
        pageDigits = GameCanvas.encodeNumber(pageIndex + 1);
        totalDigits = GameCanvas.encodeNumber(game.settingsValue);
        int rowY = GameCanvas.screenHeight - 15 - GlyphSet.glyphHeight;
        int centerX = GameCanvas.screenWidth / 2;
        // drawGlyph takes a glyph's right x, because the pen moves left after drawing. So 228 is
        // centred: with centre 120 and width 6 it spans 117 to 123.
        MBook.fonts.drawGlyph(g, centerX + MBook.fonts.charWidth(228) / 2, GameCanvas.screenHeight - 15 - GlyphSet.glyphHeight, 228);
        // Total digits are placed left to right, and the pen moves right before each draw. In the
        // example, the first digit's right edge is 126 plus its width.
        int penX = centerX + MBook.fonts.charWidth(228);
        for (int i = 0; i < totalDigits.size(); i++) {
            penX += MBook.fonts.charWidth(Integer.parseInt(totalDigits.elementAt(i) + ""));
            MBook.fonts.drawGlyph(g, penX, rowY, Integer.parseInt(totalDigits.elementAt(i) + ""));
        }
        // Page digits are drawn last to first, moving left from centre − 6 = 114 in the example.
        // This leaves a 3 px gap on each side of glyph 228.
        penX = centerX - MBook.fonts.charWidth(228);
        for (int i = pageDigits.size() - 1; i > -1; i--) {
            MBook.fonts.drawGlyph(g, penX, rowY, Integer.parseInt(pageDigits.elementAt(i) + ""));
            penX -= MBook.fonts.charWidth(Integer.parseInt(pageDigits.elementAt(i) + ""));
        }
    }

    // Load the per-glyph code lists for every page of this book (pages separated by '#'/'$').
    private void loadCodes() {
        InputStream in = null;
        in = this.getClass().getResourceAsStream("/pic/0.bin");
        // A missing resource leaves codes and pageIndexes null.
        if (in != null) {
            byte[] bytes = null;
            try {
                bytes = new byte[in.available()];
                in.read(bytes);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            StringBuffer buffer = new StringBuffer();
            int index = 1;
            codes = new Vector();
            pageIndexes = new Vector();
            // Each code is three ASCII digits. The digit counter skips marker bytes, so a triple
            // can span a marker. '#' and '$' both record the current codes size as a page start,
            // and '#' also appends a −1 that ends the preceding text.
            for (int pos = 1; pos <= bytes.length; pos++) {
                short b = (short) bytes[pos - 1];
                if ((char) b == '#' || (char) b == '$') {
                    pageIndexes.addElement(codes.size() + "");
                    if ((char) b == '#') {
                        codes.addElement("-1");
                    }
                } else {
                    buffer.append((char) b);
                    if (index % 3 == 0) {
                        // The stored number is code + 100 wrapped to 0..255. E.g. "072" gives −28
                        // and then 228, and "345" gives 245.
                        short code = (short) (Short.parseShort(buffer.toString()) - 100);
                        if (code < 0) {
                            code += 256;
                        }
                        codes.addElement(code + "");
                        buffer.delete(0, buffer.length());
                    }
                    index++;
                }
            }
            // The final −1 stops drawScrollText at the end of the last page.
            codes.addElement("-1");
        }
    }

    // Load the packed picture name codes for every page of this book (pages separated by '#').
    private void loadPictureParts() {
        InputStream in = null;
        in = this.getClass().getResourceAsStream("/pic/c.bin");
        if (in != null) {
            byte[] bytes = null;
            try {
                bytes = new byte[in.available()];
                in.read(bytes);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            StringBuffer buffer = new StringBuffer();
            int index = 1;
            pictureParts = new Vector();
            pageOffsets = new Vector();
            for (int pos = 1; pos <= bytes.length; pos++) {
                short b = (short) bytes[pos - 1];
                // Uses the same three-digit encoding, but only '#' separates pages and no
                // terminator is stored.
                if ((char) b == '#') {
                    pageOffsets.addElement(pictureParts.size() + "");
                } else {
                    buffer.append((char) b);
                    if (index % 3 == 0) {
                        short code = (short) (Short.parseShort(buffer.toString()) - 100);
                        if (code < 0) {
                            code += 256;
                        }
                        pictureParts.addElement(code + "");
                        buffer.delete(0, buffer.length());
                    }
                    index++;
                }
            }
            // The closing offset lets loadPage read page i + 1's offset as the end of page i.
            pageOffsets.addElement(pictureParts.size() + "");
        }
    }

    // Draws the ticker text of one page from scrollX leftwards; sets needsScroll when the
    // text runs past the left edge while no scroll timer is running.
    private void drawScrollText(Graphics g, int index) {
        short temp = 0;
        // The entry at the page index is read and then skipped, and drawing starts with the next
        // entry. After a '#', that skipped entry is the −1 recorded at the marker.
        short code = Short.parseShort(codes.elementAt(index) + "");
        index++;
        code = Short.parseShort(codes.elementAt(index) + "");
        short penX = scrollX;
        // Drawing ends at −1, the page end, or at −2.
        while (code != -1 && code != -2) {
            // A harakat mark is drawn at penX + temp, the right edge of the last spacing glyph,
            // and does not move the pen. temp is 0 if a mark comes first.
            if (!GameCanvas.isHarakat(code)) {
                MBook.fonts.drawGlyph(g, penX, 5, code);
                temp = (short) MBook.fonts.charWidth(code);
                penX -= temp;
            } else {
                MBook.fonts.drawGlyph(g, penX + temp, 5, code);
            }
            // E.g. a pen at 2 gives an edgeGap of 4.
            edgeGap = (short) (6 - penX);
            // Drawing stops at the first glyph that leaves the pen left of 6. needsScroll is
            // raised only while no timer runs, so an active scroll is not restarted.
            if (penX >= 6) {
                index++;
                code = Short.parseShort(codes.elementAt(index) + "");
            } else {
                if (scrollTimer == null) {
                    needsScroll = true; // Timer not started yet, signal paint() to start it
                }
                break;
            }
        }
    }

    private void stopScroll() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
        // scrollX returns to its start position even when no timer was running.
        scrollX = (short) (GameCanvas.screenWidth - 12);
    }

    // Accessors
    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean flag) {
        ready = flag;
    }

    static FrameImage getCurrentPic(TickerPanel panel) {
        return panel.currentPic;
    }

    static GameCanvas getGame(TickerPanel panel) {
        return panel.game;
    }

    static short getScrollX(TickerPanel panel) {
        return panel.scrollX;
    }

    static short setScrollX(TickerPanel panel, short x) {
        panel.scrollX = x;
        return x;
    }

    /**
     * Lowering scrollX moves the whole ticker left, since drawScrollText starts at scrollX, while
     * increaseScrollX moves it right. The compound assignment casts the result back to short.
     */
    static short decreaseScrollX(TickerPanel panel, int step) {
        return panel.scrollX -= step;
    }

    static short getEdgeGap(TickerPanel panel) {
        return panel.edgeGap;
    }

    static short increaseScrollX(TickerPanel panel, int step) {
        return panel.scrollX += step;
    }
}
