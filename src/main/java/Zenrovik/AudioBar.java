/*
 * Shows a scrollable list of audio clip titles, drawn right to left from encoded glyph tokens, and
 * plays the chosen clip through the Mobile Media API. The constructor parses two resource files
 * into token vectors, plus start-index vectors that pair entry i's title with its clip name, and
 * then lays out rows only when at least one entry exists. paint draws the visible window of rows,
 * the highlight bar, a position counter and four media buttons. onKey moves the selection, the
 * button focus and the volume, and runs the focused button. A Timer started from paint runs a
 * marquee task for an overflowing selected title, and the static accessors at the end expose
 * private fields to other classes in the package.
 */
package Zenrovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioBar
{

    /**
     * x, y, w and h are narrowed to short and give the list area; the button row is drawn just
     * below y + h. segmentCount is zeroed before parsing, so a missing title resource leaves the
     * list empty and every painted or keyed path that needs entries is skipped.
     */
    public AudioBar(GameCanvas mainCanvas, int x, int y, int w, int h)
    {
        volumeControl = null;
        player = null;
        scrollTask = null;
        scrollTimer = null;
        owner = mainCanvas;
        left = (short)x;
        top = (short)y;
        width = (short)w;
        height = (short)h;
        // A failed image load is only printed, so the matching image field stays null.
        try
        {
            imgArrow = Image.createImage("/gfx/120.png");
            imgRewind = Image.createImage("/gfx/115.png");
            imgPlayPause = Image.createImage("/gfx/116.png");
            imgStop = Image.createImage("/gfx/117.png");
            imgForward = Image.createImage("/gfx/118.png");
            imgSelector = Image.createImage("/gfx/119.png");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        marqueePending = false;
        owner.resetPanels();
        owner.frameView.setActive(true);
        ready = true;
        GameCanvas.currentMode = 15;
        segmentCount = 0;
        loadTitles();
        loadFileNames();
        if(segmentCount > 0)
        {
            // rightEdge is where each title row starts, leaving room for the right highlight cap.
            rightEdge = (short)(left + width - owner.highlightRight.getWidth());
            textY = top;
            currentIndex = 0;
            scrollOffset = 0;
            selectedButton = 0;
            // Rows are at least 25 pixels tall. Example: height 200 and glyph height 20 give
            // lineHeight 25 and visibleCount 8.
            lineHeight = (short)Math.max(25, GlyphSet.glyphHeight);
            cursorX = (short)(rightEdge - imgArrow.getWidth());
            visibleCount = (height / lineHeight );
            owner.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 38);
            // The range is set from the unclamped window size. With 5 entries and 8 rows it would
            // be -3, but the block below then hides the panel.
            owner.scrollPanel.setRange(segmentCount - visibleCount, lineHeight);
            owner.scrollPanel.setVisible(true);
            if(segmentCount <= visibleCount)
            {
                // Capping visibleCount at the entry count keeps paint from reading past the last
                // title.
                visibleCount = segmentCount;
                owner.scrollPanel.setVisible(false);
            }
            // The fill layer is one row of highlightTile cells, each set to tile 1. Its column
            // count is the list width minus both cap widths, and paint places it between the two
            // caps.
            fillLayer = new TiledLayer(width - owner.highlightLeft.getWidth() - owner.highlightRight.getWidth(), 1, owner.highlightTile, owner.highlightTile.getWidth(), owner.highlightTile.getHeight());
            fillLayer.fillCells(0, 0, width - owner.highlightLeft.getWidth() - owner.highlightRight.getWidth(), 1, 1);
        }
        if(GameCanvas.pointerMode)
        {
            owner.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
        }
        // Index 2 selects level 50 from volumeLevels; the level is applied when a player is
        // created.
        volumeIndex = 2;
    }

    /**
     * With no entries, only the command bar is drawn.
     */
    public final void paint(Graphics g)
    {
        if(segmentCount > 0)
        {
            // textY restarts at the top each frame and advances by lineHeight per row; drawText
            // uses it as the row's y.
            textY = top;
            if(GameCanvas.pointerMode)
                owner.pointerPanel.setCommands(owner.frameImage, null, owner.softKeyImage);
            else
                owner.frameView.drawCommands(g, owner.frameImage, null, owner.softKeyImage, false);
            // Titles are clipped to the list area minus the right cap, so an overflowing title
            // cannot spill outside it.
            g.setClip(left, top, width - owner.highlightRight.getWidth(), height);
            // Only rows scrollOffset to scrollOffset + visibleCount - 1 are drawn; for example,
            // offset 6 with 4 rows draws entries 6 to 9. Each titleStarts element is a decimal
            // string that is parsed back into a token index.
            for(int i = scrollOffset; i < scrollOffset + visibleCount; i++)
            {
                if(i == currentIndex)
                    drawText(g, Integer.parseInt(new StringBuffer().append(titleStarts.elementAt(i)).append("").toString()), true);
                else
                    drawText(g, Integer.parseInt(new StringBuffer().append(titleStarts.elementAt(i)).append("").toString()), false);
                textY += lineHeight;
            }

            // drawText sets marqueePending when the selected title overflows and no timer exists.
            // The timer starts here with cursorX back at the row start, first firing after 1500 ms
            // and then every 150 ms.
            if(marqueePending)
            {
                cursorX = (short)(rightEdge - imgArrow.getWidth());
                scrollTimer = new Timer();
                scrollTask = new AudioBarMarqueeTask(this);
                scrollTimer.schedule(scrollTask, 1500L, 150L);
                marqueePending = false;
            }
            // The full-screen clip is restored before the highlight, counter and buttons are
            // drawn.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if(segmentCount > 0)
            {
                // layerY was recorded by drawText for the selected row, so the caps and fill are
                // centred on that row. Anchors 0x2|8 and 0x2|4 are VCENTER with RIGHT or LEFT.
                g.drawImage(owner.highlightRight, (left + width) - 1, layerY + lineHeight / 2, 0x2 | 0x8);
                g.drawImage(owner.highlightLeft, left, layerY + lineHeight / 2, 0x2 | 0x4);
                fillLayer.setPosition(left + owner.highlightLeft.getWidth(), layerY + lineHeight / 2 - owner.highlightTile.getHeight() / 2);
                fillLayer.paint(g);
                drawCounter(g);
            }
            // The selector sits one pixel above the button images, matching them left to right:
            // positions 0 and 1 are right-anchored left of centre, and 2 and 3 are left-anchored
            // right of it.
            switch(selectedButton)
            {
            case 0:
                g.drawImage(imgSelector, GameCanvas.screenWidth / 2 - 2 - imgPlayPause.getWidth(), top + height - 1, 0x10 | 8);
                break;

            case 1:
                g.drawImage(imgSelector, GameCanvas.screenWidth / 2, top + height - 1, 0x10 | 8);
                break;

            case 2:
                g.drawImage(imgSelector, GameCanvas.screenWidth / 2, top + height - 1, 0x10 | 4);
                break;

            case 3:
                g.drawImage(imgSelector, GameCanvas.screenWidth / 2 + 2 + imgForward.getWidth(), top + height - 1, 0x10 | 4);
                break;
            }
            g.drawImage(imgPlayPause, GameCanvas.screenWidth / 2 - 1, top + height, 0x10 | 8);
            g.drawImage(imgRewind, GameCanvas.screenWidth / 2 - 3 - imgPlayPause.getWidth(), top + height, 0x10 | 8);
            g.drawImage(imgStop, GameCanvas.screenWidth / 2 + 1, top + height, 0x10 | 0x4);
            g.drawImage(imgForward, GameCanvas.screenWidth / 2 + 3 + imgForward.getWidth(), top + height, 0x10 | 0x4);
        } else
        if(GameCanvas.pointerMode)
            owner.pointerPanel.setCommands(owner.frameImage, null, null);
        else
            owner.frameView.drawCommands(g, owner.frameImage, null, null, false);
    }

    /**
     * Arms that need entries are guarded by segmentCount > 0. The -6 arm is not guarded, so the
     * screen can be left even when the list is empty.
     */
    public final void onKey(int keyCode)
    {
        switch(keyCode)
        {
        // Moving to the next entry first stops playback and any marquee, so the newly selected
        // title starts unscrolled.
        case -2:
            if(segmentCount > 0)
            {
                stopPlayback();
                if(scrollTimer != null)
                {
                    scrollTimer.cancel();
                    scrollTimer = null;
                    scrollTask = null;
                }
                textY = top;
                cursorX = (short)(rightEdge - imgArrow.getWidth());
                // The window scrolls only when the cursor is on its last row and more entries
                // follow; on the very last entry the list wraps to the top. Example: 10 entries, 4
                // rows, offset 6 and index 9 fail 6 + 4 < 10, so index and offset both go to 0.
                if(scrollOffset + visibleCount < segmentCount && currentIndex - scrollOffset == visibleCount - 1)
                {
                    scrollOffset++;
                    currentIndex++;
                    owner.scrollPanel.scroll(1);
                } else
                if(currentIndex == segmentCount - 1)
                {
                    scrollOffset = 0;
                    currentIndex = 0;
                    owner.scrollPanel.reset();
                } else
                {
                    currentIndex++;
                }
                owner.repaint();
            }
            break;

        case -1:
            if(segmentCount > 0)
            {
                stopPlayback();
                if(scrollTimer != null)
                {
                    scrollTimer.cancel();
                    scrollTimer = null;
                    scrollTask = null;
                }
                // When the cursor is on the first visible row, the window shifts up by one, or at
                // offset 0 it wraps to the end. Example: 10 entries and 4 rows give index 9 and
                // offset 6.
                if(currentIndex == scrollOffset)
                {
                    if(scrollOffset == 0)
                    {
                        currentIndex = segmentCount - 1;
                        scrollOffset = segmentCount - visibleCount;
                        owner.scrollPanel.scrollToEnd();
                    } else
                    {
                        scrollOffset--;
                        currentIndex--;
                        owner.scrollPanel.scroll(-1);
                    }
                } else
                {
                    currentIndex--;
                }
                cursorX = (short)(rightEdge - imgArrow.getWidth());
                textY = top;
                owner.repaint();
            }
            break;

        // Left and right cycle the button focus through 0 to 3 and wrap at both ends.
        case -3:
            if(segmentCount > 0)
            {
                selectedButton--;
                if(selectedButton < 0)
                    selectedButton = 3;
                owner.repaint();
            }
            break;

        case -4:
            if(segmentCount > 0)
            {
                selectedButton++;
                if(selectedButton > 3)
                    selectedButton = 0;
                owner.repaint();
            }
            break;

        // Leaving the screen releases the player and timer and stops the owner's caret, list and
        // popup animations. It then restores the scroll panel's full height, activates the shelf
        // view and starts a transition, and finally drops this bar from the owner.
        case -6:
            stopPlayback();
            if(scrollTimer != null)
            {
                scrollTimer.cancel();
                scrollTimer = null;
                scrollTask = null;
            }
            owner.caretIcon.stop();
            owner.caretIcon.setVisible(false);
            if(owner.itemListPanel != null)
            {
                owner.itemListPanel.stopScroll();
                owner.itemListPanel = null;
            }
            if(owner.popupView != null)
            {
                owner.popupView.stop();
                owner.popupView = null;
            }
            owner.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 3 - 45);
            owner.offsetX = GameCanvas.screenWidth;
            owner.shelfView.activate();
            if(MBook.MSHOW == 0)
                new ScreenTransition(owner, 2, new boolean[] {
                    false, false
                });
            else
                new ScreenTransition(owner, 2, new boolean[] {
                    true, false
                });
            owner.audioBar = null;
            // fall through

        default:
            // The fall-through from -6 ends at this break, so the button actions below never run
            // on leaving.
            break;
        case -5:
        case -7:
            // These two keys run the focused button.
            if(segmentCount > 0)
            {
                switch(selectedButton)
                {
                case 0:
                    // Pressing this button while a clip is playing does nothing.
                    if (player != null && player.getState() == Player.STARTED)
                        break;
                    Vector clipTokens = new Vector();
                    // Entry i's clip name is the tokens from fileStarts[i] up to
                    // fileStarts[i + 1]. The boundary appended after the loop in loadFileNames gives
                    // the last entry its end.
                    int start = Integer.parseInt(new StringBuffer().append(fileStarts.elementAt(currentIndex)).append("").toString());
                    int end = Integer.parseInt(new StringBuffer().append(fileStarts.elementAt(currentIndex + 1)).append("").toString());
                    for(int k = start; k < end; k++)
                        clipTokens.addElement(fileTokens.elementAt(k));
                    // Any previous player is closed first, so only one player exists at a time. If
                    // createPlayer fails, player stays null and startPlayback does nothing.
                    stopPlayback();
                    playClip(GameCanvas.decodeText(clipTokens));
                    startPlayback();
                    break;
                case 1:
                    stopPlayback();
                    break;
                case 2:
                    // Volume steps clamp at index 4 (level 100) and index 0 (level 0). Until a
                    // clip has been loaded, volumeControl is null and these keys do nothing.
                    if(volumeControl != null)
                    {
                        volumeIndex++;
                        if(volumeIndex > 4)
                            volumeIndex = 4;
                        volumeControl.setLevel(volumeLevels[volumeIndex]);
                    }
                    break;
                case 3:
                    if(volumeControl != null)
                    {
                        volumeIndex--;
                        if(volumeIndex < 0)
                            volumeIndex = 0;
                        volumeControl.setLevel(volumeLevels[volumeIndex]);
                    }
                    break;
                }
                break;
            }
        }
    }

    // Every three digit characters encode one glyph code (offset by 100); '#' and '$' start a new segment.
    private void loadTitles()
    {
        // A missing resource returns early, leaving segmentCount at 0 and the title vectors null.
        InputStream in = getClass().getResourceAsStream("/audio/0.bin");
        if(in == null)
            return;
        byte data[] = null;
        try
        {
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        StringBuffer buffer = new StringBuffer();
        short ch;
        int charCount = 1;
        titleTokens = new Vector();
        titleStarts = new Vector();
        segmentCount = 0;
        // charCount counts only non-marker bytes and is not reset at markers, so each marker must
        // fall between complete triples for the groups to stay aligned.
        for(int i = 1; i <= data.length; i++)
            if((char)(ch = data[i - 1]) == '#' || (char)ch == '$')
            {
                // Each marker starts a new entry whose start index is the current token count. '#'
                // also adds a -1 token at that index; drawText skips that token on entry, and it
                // also ends the previous title.
                segmentCount++;
                titleStarts.addElement(new StringBuffer().append(titleTokens.size()).append("").toString());
                if((char)ch == '#')
                    titleTokens.addElement("-1");
            } else
            {
                buffer.append((char)ch);
                if(charCount % 3 == 0)
                {
                    // Example: digits 165 give 65, while 056 give -44, which wraps by 256 to 212.
                    if((ch = (short)(Short.parseShort(buffer.toString()) - 100)) < 0)
                        ch += 256;
                    titleTokens.addElement(new StringBuffer().append(ch).append("").toString());
                    buffer.delete(0, buffer.length());
                }
                charCount++;
            }

        // The trailing -1 ends the last title.
        titleTokens.addElement("-1");
    }

    // Same encoding as the title list; '#' starts the token range of the next clip name.
    private void loadFileNames()
    {
        // Unlike the title list, only '#' is a marker here, and it adds no -1 token.
        InputStream in = getClass().getResourceAsStream("/audio/c.bin");
        if(in == null)
            return;
        byte data[] = null;
        try
        {
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        StringBuffer buffer = new StringBuffer();
        short ch;
        int charCount = 1;
        fileTokens = new Vector();
        fileStarts = new Vector();
        for(int i = 1; i <= data.length; i++)
            if((char)(ch = data[i - 1]) == '#')
                fileStarts.addElement(new StringBuffer().append(fileTokens.size()).append("").toString());
            else
            {
                buffer.append((char)ch);
                if(charCount % 3 == 0)
                {
                    if((ch = (short)(Short.parseShort(buffer.toString()) - 100)) < 0)
                        ch += 256;
                    fileTokens.addElement(new StringBuffer().append(ch).append("").toString());
                    buffer.delete(0, buffer.length());
                }
                charCount++;
            }

        fileStarts.addElement(new StringBuffer().append(fileTokens.size()).append("").toString());
    }

    /**
     * i is a token index from titleStarts. The token at i is skipped, and glyphs are drawn from i
     * + 1 until a -1 or -2 token; x starts at the right and moves left by each base glyph's width.
     */
    private void drawText(Graphics g, int i, boolean selected)
    {
        short x = 0;
        short glyph = Short.parseShort(new StringBuffer().append(titleTokens.elementAt(i)).append("").toString());
        short glyphWidth = 0;
        if(selected)
        {
            glyph = Short.parseShort(new StringBuffer().append(titleTokens.elementAt(++i)).append("").toString());
            x = cursorX;
            for(; glyph != -1 && glyph != -2; glyph = Short.parseShort(new StringBuffer().append(titleTokens.elementAt(++i)).append("").toString()))
            {
                // Harakat glyphs are drawn over the previous base glyph at x plus its width and do
                // not advance x. Before any base glyph the width is 0.
                if(!GameCanvas.isHarakat(glyph))
                {
                    MBook.fonts.drawGlyph(g, x, textY, glyph);
                    glyphWidth = (short)MBook.fonts.charWidth(glyph);
                    x -= glyphWidth;
                } else
                {
                    MBook.fonts.drawGlyph(g, x + glyphWidth, textY, glyph);
                }
                // clipOffset is how far the text has passed the left edge: left 10 and x 4 give 6.
                // It stays negative while the text fits.
                clipOffset = (short)(left - x);
                if(x < left)
                {
                    // Text is wider than the row: let the timer scroll it.
                    if(scrollTimer == null)
                        marqueePending = true;
                    break;
                }
            }

            // Both arrows end at rightEdge: this one is right-anchored there, and the unselected
            // one is left-anchored at rightEdge minus its width.
            g.drawImage(imgArrow, rightEdge, textY + lineHeight / 2, 0x2 | 8);
            // layerY tells paint which row gets the highlight.
            layerY = textY;
        } else
        {
            // Unselected titles always start at the fixed right position, ignoring the marquee's
            // cursorX, and simply stop at the left edge.
            x = (short)(rightEdge - imgArrow.getWidth());
            g.drawImage(imgArrow, x, textY + lineHeight / 2, 0x2 | 4);
            glyph = Short.parseShort(new StringBuffer().append(titleTokens.elementAt(++i)).append("").toString());
            for(; glyph != -1 && glyph != -2; glyph = Short.parseShort(new StringBuffer().append(titleTokens.elementAt(++i)).append("").toString()))
            {
                if(!GameCanvas.isHarakat(glyph))
                {
                    MBook.fonts.drawGlyph(g, x, textY, glyph);
                    glyphWidth = (short)MBook.fonts.charWidth(glyph);
                    x -= glyphWidth;
                } else
                {
                    MBook.fonts.drawGlyph(g, x + glyphWidth, textY, glyph);
                }
                if(x < left)
                    break;
            }

        }
    }

    /**
     * Draws the 1-based current index and the total around screen centre at y screenHeight - 15 -
     * lineHeight, with alternate glyph 228 at the centre. Total digits go right of centre, with x
     * advancing by each digit's width before drawing. Current digits are walked from the last
     * vector element back while x moves left.
     */
    private void drawCounter(Graphics g)
    {
        Vector currentDigits = new Vector();
        Vector totalDigits = new Vector();
        currentDigits = GameCanvas.encodeNumber(currentIndex + 1);
        totalDigits = GameCanvas.encodeNumber(segmentCount);
        int centreX = GameCanvas.screenWidth / 2;
        MBook.fonts.drawAltGlyph(g, centreX + MBook.fonts.altGlyphWidth(228) / 2, GameCanvas.screenHeight - 15 - lineHeight, 228);
        int totalX = GameCanvas.screenWidth / 2 + MBook.fonts.altGlyphWidth(228);
        for(int i = 0; i < totalDigits.size(); i++)
        {
            totalX += MBook.fonts.altGlyphWidth(Integer.parseInt(new StringBuffer().append(totalDigits.elementAt(i)).append("").toString()));
            MBook.fonts.drawAltGlyph(g, totalX, GameCanvas.screenHeight - 15 - lineHeight, Integer.parseInt(new StringBuffer().append(totalDigits.elementAt(i)).append("").toString()));
        }

        int currentX = GameCanvas.screenWidth / 2 - MBook.fonts.altGlyphWidth(228);
        for(int i = currentDigits.size() - 1; i > -1; i--)
        {
            MBook.fonts.drawAltGlyph(g, currentX, GameCanvas.screenHeight - 15 - lineHeight, Integer.parseInt(new StringBuffer().append(currentDigits.elementAt(i)).append("").toString()));
            currentX -= MBook.fonts.altGlyphWidth(Integer.parseInt(new StringBuffer().append(currentDigits.elementAt(i)).append("").toString()));
        }

    }

    /**
     * Builds the path /audio/ plus the name, creates an AMR player, then realizes and prefetches
     * it before start. The current volume level is applied if the player offers a VolumeControl.
     * Any exception is only printed.
     */
    private void playClip(String fileName)
    {
        InputStream in = null;
        try
        {
            in = getClass().getResourceAsStream(new StringBuffer().append("/audio/").append(fileName).toString());
            player = Manager.createPlayer(in, "audio/amr");
            player.realize();
            player.prefetch();
            String controlName = "javax.microedition.media.control.VolumeControl";
            volumeControl = (VolumeControl)player.getControl(controlName);
            if(volumeControl != null)
                volumeControl.setLevel(volumeLevels[volumeIndex]);
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startPlayback()
    {
        try
        {
            if(player != null)
                player.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopPlayback()
    {
        if(player != null)
        {
            // stop() is called only when the player has started. The player is closed and the
            // reference cleared in every state, so the next play builds a new player.
            if(player.getState() == Player.STARTED)
            {
                try
                {
                    player.stop();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            player.close();
            player = null;
        }
    }

    /**
     * Returns the flag set by the constructor and cleared by deactivate.
     */
    public final boolean isReady()
    {
        return ready;
    }

    public final void deactivate(boolean flag)
    {
        ready = false;
    }

    /**
     * Levels use the VolumeControl range 0 to 100 and are indexed by volumeIndex 0 to 4.
     */
    private static final int volumeLevels[] = {
        0, 25, 50, 75, 100
    };
    private GameCanvas owner;
    private boolean ready;
    private short left;
    private short top;
    private short width;
    private short height;
    private Image imgArrow;
    private Image imgRewind;
    private Image imgPlayPause;
    private Image imgForward;
    private Image imgStop;
    private Image imgSelector;
    /**
     * Set by drawText and consumed by paint, which starts the timer.
     */
    private boolean marqueePending;
    /**
     * Tokens are decimal strings; in titleTokens, -1 ends a title.
     */
    private Vector titleTokens;
    private Vector fileTokens;
    /**
     * Token start indices are stored as decimal strings, one per entry; fileStarts has one extra
     * end boundary.
     */
    private Vector titleStarts;
    private Vector fileStarts;
    private VolumeControl volumeControl;
    private Player player;
    private short rightEdge;
    private short textY;
    private short lineHeight;
    /**
     * Number of entries; 0 means the list is empty and most of paint and onKey is skipped.
     */
    public int segmentCount;
    private int visibleCount;
    private int volumeIndex;
    private int currentIndex;
    /**
     * First visible entry; onKey keeps currentIndex between scrollOffset and scrollOffset +
     * visibleCount - 1.
     */
    private int scrollOffset;
    private int selectedButton;
    private AudioBarMarqueeTask scrollTask;
    private Timer scrollTimer;
    /**
     * x where the selected title begins. Navigation resets it to rightEdge minus the arrow width.
     */
    private short cursorX;
    private short clipOffset;
    private TiledLayer fillLayer;
    private short layerY;

    /**
     * These static accessors give other classes in the package access to private fields; each
     * setter and shift returns the new value.
     */
    static short getCursorX(AudioBar bar)
    {
        return bar.cursorX;
    }

    static short getRightEdge(AudioBar bar)
    {
        return bar.rightEdge;
    }

    static Image getArrowImage(AudioBar bar)
    {
        return bar.imgArrow;
    }

    static short setCursorX(AudioBar bar, short value)
    {
        return bar.cursorX=value;
    }

    static short shiftCursorX(AudioBar bar, int i)
    {
        return bar.cursorX -= i;
    }

    static short setTextY(AudioBar bar, short value)
    {
        return bar.textY=value;
    }

    static short getTop(AudioBar bar)
    {
        return bar.top;
    }

    static GameCanvas getOwner(AudioBar bar)
    {
        return bar.owner;
    }

    static short getClipOffset(AudioBar bar)
    {
        return bar.clipOffset;
    }

    static short advanceCursorX(AudioBar bar, int i)
    {
        return bar.cursorX += i;
    }
}
