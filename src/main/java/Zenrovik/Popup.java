/*
 * Shows a framed message box holding one or two lines of glyph indices, drawn with the alternate
 * glyphs of MBook.fonts. The fonts must be loaded first, because widths are measured at once. The
 * frame is three slices of one image (a left cap, a middle piece and a right cap), joined by two
 * tiled tracks held in a LayerManager. The constructor and setContent copy the glyph arrays and
 * set GameCanvas.started to false. start schedules an ExpiryTask after delay, and stop cancels
 * that timer and sets started back to true.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class Popup {
    //--------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------
    private static final int POPUP_CAP_WIDTH = 23;
    private static final int POPUP_TILE_WIDTH = 39;
    private static final int POPUP_HEIGHT = 70;
    private static final int POPUP_LEFT_MARGIN = 15;
    private static final int POPUP_RIGHT_MARGIN = 15;
    private static final int POPUP_TOP_MARGIN = 45;

    //--------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------
    private GameCanvas host;
    private Timer timer;
    private ExpiryTask timerTask;
    private long delay;

    /**
     * Set true by the constructor and setContent, and cleared only by deactivate.
     */
    private boolean active;

    private int leftX;
    private int topY;

    private int secondaryWidth;
    private int primaryWidth;
    private int trackCells;
    private int trackWidth;

    private short[] primaryChars;
    private short[] secondaryChars;

    private Image sourceImage;
    private Image leftCap;
    private Image middleCap;
    private Image rightCap;
    private Image tileImage;

    private LayerManager tracks;
    private TiledLayer leftTrack;
    private TiledLayer rightTrack;

    public Popup(GameCanvas host, short[] primaryChars, short[] secondaryChars, long delay)
    {
        this.host = host;

        // primaryChars must not be null; secondaryChars may be null for a one-line box.
        this.primaryChars = null;
        this.primaryChars = new short[primaryChars.length];
        for (int i = 0; i < primaryChars.length; i++) this.primaryChars[i] = primaryChars[i];

        this.secondaryChars = null;
        if (secondaryChars != null)
        {
            this.secondaryChars = new short[secondaryChars.length];
            for (int i = 0; i < secondaryChars.length; i++) this.secondaryChars[i] = secondaryChars[i];
        }

        measureText();

        this.delay = delay;

        GameCanvas.started = false;

        try
        {
            sourceImage = Image.createImage("/gfx/37.png");
            tileImage = Image.createImage("/gfx/39.png");
            leftCap = Image.createImage(sourceImage, 0, 0, POPUP_CAP_WIDTH, POPUP_HEIGHT, 0);
            middleCap = Image.createImage(sourceImage, POPUP_CAP_WIDTH, 0, POPUP_TILE_WIDTH, POPUP_HEIGHT, 0);
            rightCap = Image.createImage(sourceImage, POPUP_CAP_WIDTH + POPUP_TILE_WIDTH, 0, POPUP_CAP_WIDTH, POPUP_HEIGHT, 0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Only the three slices are kept.
        sourceImage = null;
        active = true;
        leftX = POPUP_LEFT_MARGIN;
        topY = POPUP_TOP_MARGIN;

        trackWidth = GameCanvas.screenWidth - POPUP_LEFT_MARGIN - POPUP_RIGHT_MARGIN;
        int height = leftCap.getHeight();

        tracks = new LayerManager();

        // Fill rest of content box
        trackCells = trackWidth - (leftCap.getWidth() * 2) - middleCap.getWidth();
        // Half the gap plus one. On a 240-pixel screen trackWidth is 210 and the gap is 210 - 46 -
        // 39 = 125, so each track gets 63 cells.
        trackCells = (trackCells / 2) + 1;

        leftTrack = new TiledLayer(trackCells, 1, tileImage, tileImage.getWidth(), tileImage.getHeight());
        leftTrack.fillCells(0, 0, trackCells, 1, 1);
        tracks.append(leftTrack);
        rightTrack = new TiledLayer(trackCells, 1, tileImage, tileImage.getWidth(), tileImage.getHeight());
        rightTrack.fillCells(0, 0, trackCells, 1, 1);
        tracks.append(rightTrack);

        leftTrack.setPosition(leftX + leftCap.getWidth(), topY);
        // The right track starts after the left cap, trackCells pixels and the middle piece.
        rightTrack.setPosition(leftX + leftCap.getWidth() + trackCells + middleCap.getWidth(), topY);
    }

    public final void paint(Graphics g)
    {
        // Tracks are painted first so the caps and middle piece are drawn over them.
        tracks.paint(g, 0, 0);
        g.drawImage(leftCap, leftX, topY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(middleCap, leftX + (trackWidth / 2), topY, Graphics.TOP|Graphics.HCENTER);
        g.drawImage(rightCap, leftX + trackWidth, topY, Graphics.TOP|Graphics.RIGHT);
        
        // Glyphs run right to left, so each line starts at the screen centre plus half its width;
        // a single line sits at topY + 22, and two lines sit at 12 and 30.
        if (secondaryChars == null)
        {
            drawText(g, primaryChars, (GameCanvas.screenWidth / 2) + (primaryWidth / 2), topY + 22);
        }
        else
        {
            drawText(g, primaryChars, (GameCanvas.screenWidth / 2) + (primaryWidth / 2), topY + 12);
            drawText(g, secondaryChars, (GameCanvas.screenWidth / 2) + (secondaryWidth / 2), topY + 30);
        }
    }

    /**
     * Reuses the frame images and leaves any running timer alone; start must be called again for
     * the new delay to take effect.
     */
    public final void setContent(short[] primaryChars, short[] secondaryChars, long delay)
    {
        active = true;

        this.primaryChars = null;
        this.primaryChars = new short[primaryChars.length];
        for (int i = 0; i < primaryChars.length; i++) this.primaryChars[i] = primaryChars[i];

        this.secondaryChars = null;
        if (secondaryChars != null)
        {
            this.secondaryChars = new short[secondaryChars.length];
            for (int i = 0; i < secondaryChars.length; i++) this.secondaryChars[i] = secondaryChars[i];
        }

        measureText();

        this.delay = delay;

        GameCanvas.started = false;
    }

    /**
     * A delay of 0 or less schedules nothing and leaves GameCanvas.started false.
     */
    public final void start()
    {
        if (delay > 0)
        {
            timer = new java.util.Timer();
            timerTask = new ExpiryTask(this);
            timer.schedule(timerTask, delay);
        }
    }

    /**
     * Does nothing when no timer was created, so started then stays false.
     */
    public final void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            timerTask = null;
            GameCanvas.started = true;
        }
    }

    private void measureText()
    {
        secondaryWidth = 0;
        primaryWidth = 0;
        int i;

        for (i = 0; i < primaryChars.length; i++)
        {
            primaryWidth += MBook.fonts.altGlyphWidth(primaryChars[i]);
        }

        if (secondaryChars != null)
        {
            for (i = 0; i < secondaryChars.length; i++)
            {
                secondaryWidth += MBook.fonts.altGlyphWidth(secondaryChars[i]);
            }
        }
    }

    /**
     * Each glyph's right edge goes at x, then x steps left by that glyph's width; the return value
     * is the total width drawn.
     */
    private static int drawText(Graphics g, short[] chars, int startX, int textY)
    {
        int i;
        int x = startX;

        for (i = 0; i < chars.length; i++)
        {
            MBook.fonts.drawAltGlyph(g, x, textY, chars[i]);
            x -= MBook.fonts.altGlyphWidth(chars[i]);
        }

        return (startX - x);
    }

    public final boolean isActive() { return active; }

    public final void deactivate(boolean yes) { active = false; }

    /**
     * Gives ExpiryTask the canvas to repaint.
     */
    static GameCanvas getHost(Popup popup) { return popup.host; }
}
