package Zenrovik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Horizontal scrollbar for the rotated reading layout, the twin of ScrollBar. The rotated text
 * runs with its top to the right, so the bar lies along the top of the screen and its start is
 * at the right end: the thumb moves leftward as the text scrolls on. It uses ScrollBar's images
 * turned by Sprite.TRANS_ROT90, as GlyphSet turns its glyph sheet.
 */
public final class RotatedScrollBar {
    // Display geometry
    private int trackLength;      // Length of the track (excluding arrow buttons)
    private int thumbOffset;      // Thumb distance from the start (right) end of the track
    private int thumbLength;      // Calculated thumb length

    // Scroll state
    private int scrollStep;       // Scroll step per line
    private int scrollLength;     // Total scrollable length
    private int scrollPosition;   // Current scroll position
    private int steps = 10;       // First factor of the scrollable length
    private int stepSize = 30;    // Second factor of the scrollable length and the scroll step

    // Pre-rendered graphics
    private Image startArrowImg;  // Arrow at the right (start) end: ScrollBar's top arrow
    private Image endArrowImg;    // Arrow at the left (end) end: ScrollBar's bottom arrow
    private Image thumbImage;     // Thumb tile image
    private Image trackImage;     // Track tile image
    private TiledLayer thumbLayer;
    private TiledLayer trackLayer;
    private LayerManager layerManager;

    // Context dimensions
    private int barLeft;          // Left end of the bar
    private int barRight;         // Right end of the bar
    private int barY;             // Top of the bar
    private boolean visible;      // Visibility flag

    /**
     * Initializes the bar in the windowed rotated layout.
     *
     * @param parent The main canvas
     * @param a Unused
     * @param b Unused
     */
    public RotatedScrollBar(GameCanvas parent, int a, int b) {
        try {
            trackImage = rotate(Image.createImage("/gfx/69.png"));
            thumbImage = rotate(Image.createImage("/gfx/70.png"));
            endArrowImg = rotate(Image.createImage("/gfx/71.png"));
            startArrowImg = rotate(Image.createImage("/gfx/72.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        visible = false;
        scrollStep = stepSize;
        scrollPosition = 0;
        thumbOffset = 0;
        layout(47, GameCanvas.screenWidth - 47, 25);
    }

    private static Image rotate(Image image) {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90);
    }

    /**
     * Renders the bar: the track and thumb, then the arrows over the track's ends.
     */
    public final void paint(Graphics g) {
        int trackRight = barRight - startArrowImg.getWidth();
        thumbLayer.setPosition(trackLength - thumbOffset - thumbLayer.getWidth(), 0);
        layerManager.paint(g, trackRight - trackLength, barY + 5);
        g.drawImage(startArrowImg, barRight, barY, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(endArrowImg, barLeft, barY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Sets the scrollable length and step, like ScrollBar.setPageSize, and goes back to the start.
     *
     * @param count First factor of the scrollable length (at least 1)
     * @param size Second factor of the scrollable length and the scroll step
     */
    public final void setSteps(int count, int size) {
        if (count < 1) {
            count = 1;
        }
        steps = count;
        stepSize = size;
        scrollStep = size;
        thumbOffset = 0;
        scrollPosition = 0;
        buildThumb();
    }

    /**
     * Moves the thumb by n steps, clamped to both ends.
     */
    public final void advance(int n) {
        scrollPosition += n * scrollStep;
        if (scrollPosition < 0) {
            scrollPosition = 0;
        } else if (scrollPosition > scrollLength) {
            scrollPosition = scrollLength;
        }
        thumbOffset = (trackLength - thumbLength) * scrollPosition / scrollLength;
    }

    /**
     * Moves the thumb to the end of the track.
     */
    public final void scrollToEnd() {
        scrollPosition = scrollLength;
        thumbOffset = trackLength - thumbLength;
    }

    /**
     * Moves the thumb back to the start.
     */
    public final void reset() {
        thumbOffset = 0;
        scrollPosition = 0;
    }

    /**
     * Places the bar between left and right with its top at y, and rebuilds the track to fit.
     */
    public final void layout(int left, int right, int y) {
        barLeft = left;
        barRight = right;
        barY = y;
        // Rounded down to a multiple of 4 for the track tiles, as in ScrollBar.
        trackLength = barRight - barLeft - (endArrowImg.getWidth() + startArrowImg.getWidth());
        trackLength -= trackLength % 4;
        trackLayer = new TiledLayer((trackLength / 4) + 1, 1, trackImage, trackImage.getWidth(),
            trackImage.getHeight());
        trackLayer.fillCells(0, 0, (trackLength / 4) + 1, 1, 1);
        // The extra tile sticks out at the left end, under the end arrow.
        trackLayer.setPosition(trackLength - trackLayer.getWidth(), 0);
        buildThumb();
    }

    /**
     * Same thumb formula as ScrollBar. A new thumb needs a new layer and manager; the thumb is
     * placed first so it is drawn over the track.
     */
    private void buildThumb() {
        scrollLength = steps * stepSize;
        thumbLength = Math.min(trackLength - (stepSize / 3), trackLength * trackLength / scrollLength);
        if (thumbLength < 1) {
            thumbLength = 1;
        }
        thumbOffset = (trackLength - thumbLength) * scrollPosition / scrollLength;
        thumbLayer = new TiledLayer(thumbLength, 1, thumbImage, thumbImage.getWidth(), thumbImage.getHeight());
        thumbLayer.fillCells(0, 0, thumbLength, 1, 1);
        layerManager = new LayerManager();
        layerManager.append(thumbLayer);
        layerManager.append(trackLayer);
    }

    /**
     * @return the visibility flag; the canvas paints the bar only while it is set
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility flag.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
