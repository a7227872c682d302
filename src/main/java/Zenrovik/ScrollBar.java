package Zenrovik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Vertical scrollbar component for the reader.
 * Manages thumb positioning and rendering.
 */
public final class ScrollBar {
    // Display geometry
    private int trackHeight;      // Height of the track (excluding arrow buttons)
    private int trackWidth;       // Width of the track
    private int thumbTopY;        // Current thumb Y position
    
    // Scroll state
    private int scrollStep;       // Scroll step per line
    private int thumbHeight;      // Calculated thumb height
    private int scrollHeight;     // Total scrollable height
    private int scrollPosition;   // Current scroll position
    
    // Pre-rendered graphics layers
    private Image bottomArrowImg; // Bottom arrow button
    private Image topArrowImg;    // Top arrow button
    private TiledLayer thumbLayer;  // Thumb tiled layer
    private TiledLayer trackLayer;  // Track tiled layer
    private Image thumbImage;     // Thumb tile image
    private Image trackImage;     // Track tile image
    
    // Context dimensions
    private int thumbTileSize;    // Tile width of thumb image
    private int bottomBarY;       // Y position of bottom bar
    private boolean visible;      // Visibility flag
    private int barX;             // X position of scrollbar
    private int barY;             // Y position of scrollbar
    private LayerManager layerManager; // Layer manager for painting
    private int itemCount = 10;        // First factor of the scrollable height
    private int itemHeight = 30;       // Second factor of the scrollable height and the scroll step

    /**
     * Initializes the scrollbar component.
     *
     * @param parent The main canvas
     * @param trackY Unused
     * @param bottomY Unused
     */
    public ScrollBar(GameCanvas parent, int trackY, int bottomY) {
        try {
            trackImage = Image.createImage("/gfx/69.png");        // Track
            thumbImage = Image.createImage("/gfx/70.png");       // Thumb
            bottomArrowImg = Image.createImage("/gfx/71.png");   // Bottom arrow
            topArrowImg = Image.createImage("/gfx/72.png");      // Top arrow
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Initialize state
        visible = false;
        barX = 15;
        barY = 48;
        // Bottom edge sits 48 px above the screen bottom (45 + 3); the same value comes back in
        // setBounds calls that restore the default layout.
        bottomBarY = GameCanvas.screenHeight - 45 - 3;  // Bottom navigation bar
        layerManager = null;
        trackLayer = null;
        thumbLayer = null;
        // Calculate scroll step
        scrollStep = itemHeight;
        
        // Calculate track height (area between arrow buttons)
        trackHeight = bottomBarY - barY - (bottomArrowImg.getHeight() + topArrowImg.getHeight());
        // Round to multiple of 4 for tile alignment
        trackHeight -= trackHeight % 4;
        
        // Store track width (from image)
        trackWidth = trackImage.getWidth();
        
        // Calculate scrollbar metrics
        
        // Total scrollable area
        scrollHeight = itemCount * itemHeight;
        
        // Thumb height = proportional to visible portion
        thumbHeight = Math.min(trackHeight - (itemHeight / 3), trackHeight * trackHeight / scrollHeight);
        // A zero thumb height would give a TiledLayer with no rows, so it is kept at least 1.
        if (thumbHeight < 1) {
            thumbHeight = 1;
        }
        
        // Get thumb tile size
        thumbTileSize = thumbImage.getWidth();
        
        // Initialize scroll position
        thumbTopY = 0;
        scrollPosition = 0;
        
        // Create track layer
        trackLayer = new TiledLayer(1, (trackHeight / 4) + 1, trackImage, 
            trackWidth, trackImage.getHeight());
        // Fill entire track with the tile image
        trackLayer.fillCells(0, 0, 1, (trackHeight / 4) + 1, 1);
        
        // Create thumb layer
        thumbLayer = new TiledLayer(1, thumbHeight, thumbImage, 
            thumbTileSize, thumbImage.getHeight());
        // Fill entire thumb with the tile image
        thumbLayer.fillCells(0, 0, 1, thumbHeight, 1);
        // LayerManager paints index 0 on top, so the thumb is appended first and drawn over the
        // track.
        layerManager = new LayerManager();
        layerManager.append(thumbLayer);
        layerManager.append(trackLayer);
    }
    
    /**
     * Renders the scrollbar to the graphics context.
     */
    public final void paint(Graphics g) {
        // Draw top arrow button
        g.drawImage(topArrowImg, barX, barY, Graphics.LEFT | Graphics.TOP);
        
        // Draw thumb at current position
        thumbLayer.setPosition(0, thumbTopY);
        // Position the combined layers (thumb + track)
        this.layerManager.paint(g, barX + 5, barY + topArrowImg.getHeight());
        
        // Draw bottom arrow button
        g.drawImage(bottomArrowImg, barX, bottomBarY - bottomArrowImg.getHeight(), 
            Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Sets the page configuration.
     *
     * @param items First factor of the scrollable height (at least 1)
     * @param height Second factor of the scrollable height and the scroll step
     */
    public final void setRange(int items, int height) {
        if (items < 1) {
            items = 1;
        }
        if (items < 1) {
            items = 1;
        }
        
        itemCount = items;
        itemHeight = height;
        scrollStep = height;
        
        // Recalculate
        scrollHeight = itemCount * height;
        // Same formula as the constructor, now with the new height as the step factor. A new thumb
        // size needs a new layer and manager, so the thumb also goes back to the top.
        thumbHeight = Math.min(trackHeight - (height / 3), trackHeight * trackHeight / scrollHeight);
        if (thumbHeight < 1) {
            thumbHeight = 1;
        }
        
        thumbTopY = 0;
        scrollPosition = 0;
        
        // Recreate thumb layer
        thumbLayer = new TiledLayer(1, thumbHeight, thumbImage, 
            thumbTileSize, thumbImage.getHeight());
        thumbLayer.fillCells(0, 0, 1, thumbHeight, 1);
        layerManager = new LayerManager();
        layerManager.append(thumbLayer);
        layerManager.append(trackLayer);
    }
    
    /**
     * Scrolls the list content.
     *
     * @param direction -1 for up, 1 for down
     */
    public final void scroll(int direction) {
        int amount = direction * scrollStep;
        scrollPosition += amount;
        // Position is clamped to 0..scrollHeight, so repeated scrolling past either end stays put.
        if (scrollPosition < 0) {
            scrollPosition = 0;
        } else if (scrollPosition > scrollHeight) {
            scrollPosition = scrollHeight;
        }
        
        // Update thumb position proportionally
        thumbTopY = (trackHeight - thumbHeight) * scrollPosition / scrollHeight;
    }
    
    /**
     * Resets scroll to top.
     */
    public final void reset() {
        thumbTopY = 0;
        scrollPosition = 0;
    }
    
    /**
     * Scrolls to the end of the content.
     */
    public final void scrollToEnd() {
        scrollPosition = scrollHeight;
        // Matches what scroll computes when scrollPosition equals scrollHeight.
        thumbTopY = trackHeight - thumbHeight;
    }
    
    /**
     * Sets the scrollbar position and bottom boundary.
     *
     * @param x Left X position
     * @param y Top Y position
     * @param bottomBoundary Bottom boundary
     */
    public final void setBounds(int x, int y, int bottomBoundary) {
        barX = x;
        barY = y;
        bottomBarY = bottomBoundary;
        // The track height is recomputed and rounded the same way as in the constructor.
        trackHeight = bottomBarY - barY - (bottomArrowImg.getHeight() + topArrowImg.getHeight());
        trackHeight -= trackHeight % 4;
        
        // Update track layer
        layerManager.remove(trackLayer);
        trackLayer = new TiledLayer(1, (trackHeight / 4) + 1, trackImage, 
            trackWidth, trackImage.getHeight());
        trackLayer.fillCells(0, 0, 1, (trackHeight / 4) + 1, 1);
        layerManager.append(trackLayer);
    }

    /**
     * @return the visibility flag
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility flag.
     *
     * @param visible New state
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
