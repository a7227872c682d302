/*
 * Shows a full-screen list selector: a tiled background, a bottom soft-key bar, a frame with top
 * and bottom arrows, and a column of glyph rows of which at most five are visible at once. setRows
 * copies and measures the rows and builds the strip behind the visible block. show activates the
 * panel and selects the first row, handleKey moves the selection or closes the panel, and paint
 * draws everything from selected and scrollTop. GameCanvas.softKeysEnabled stays false while the
 * panel is up and is set back to true by a closing key. setRows must run before paint or
 * handleKey, since both read rows.
 */
package Zenrovik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class SelectorPanel {
    private GameCanvas host;
    private boolean active;
    private int baseIndex;
    private int originX;
    private int areaWidth;
    private int areaHeight;
    private int centerX;
    private int topY;
    /**
     * Index of the highlighted row, or -1 for none.
     */
    private int selected;
    private int slotWidth;
    /**
     * Index of the first of up to five visible rows.
     */
    private int scrollTop = 0;
    private Image topArrow;
    private Image bottomArrow;
    private Image scrollTile;
    private TiledLayer backgroundLayer;
    private TiledLayer leftLayer;
    private TiledLayer rightLayer;
    private TiledLayer scrollLayer;
    private LayerManager layers;
    private short[][] rows;
    /**
     * Pixel width of each row, which is the sum of its glyph widths.
     */
    private short[] rowWidths;

    public SelectorPanel(GameCanvas host) {
        this.host = host;
        try {
            // Both arrows are 113 by 18 strips of host.menuFrame, taken at y 0 and y 125. Any
            // failure is ignored.
            this.topArrow = Image.createImage(host.menuFrame, 0, 0, 113, 18, 0);
            this.scrollTile = Image.createImage("/gfx/111.png");
            this.bottomArrow = Image.createImage(host.menuFrame, 0, 125, 113, 18, 0);
        } catch (Exception e) {
        }

        // Soft keys stay disabled until handleKey processes a closing key.
        GameCanvas.softKeysEnabled = false;
        if (GameCanvas.pointerMode) {
            GameCanvas.inputMode = 1;
            host.pointerPanel.setMode(1);
        }
        this.baseIndex = 0;
        this.originX = 0;
        this.areaWidth = GameCanvas.screenWidth;
        this.areaHeight = GameCanvas.screenHeight;
        this.selected = -1;
        // Example: a 240 by 320 area gives 9 by 11 cells; the +1 covers the remainder of the
        // division.
        this.backgroundLayer = new TiledLayer(this.areaWidth / 30 + 1, this.areaHeight / 30 + 1, this.host.menuTile, this.host.menuTile.getWidth(), this.host.menuTile.getHeight());
        this.backgroundLayer.fillCells(0, 0, this.areaWidth / 30 + 1, this.areaHeight / 30 + 1, 1);
        this.centerX = this.areaWidth / 2;

        this.layers = new LayerManager();
        // Example: a width of 240 with caps 12 pixels wide gives 216 / 3 = 72. This value serves
        // both as the cell count of each side layer and as a pixel offset.
        this.slotWidth = this.areaWidth - this.host.softBarRight.getWidth() - this.host.softBarLeft.getWidth();

        this.slotWidth /= 3;

        this.leftLayer = new TiledLayer(this.slotWidth, 1, this.host.softBarTile, this.host.softBarTile.getWidth(), this.host.softBarTile.getHeight());
        this.leftLayer.fillCells(0, 0, this.slotWidth, 1, 1);
        // Both side layers rest on the bottom edge of the area.
        this.leftLayer.setPosition(0, 0 + this.areaHeight - this.host.softBarTile.getHeight());
        this.layers.append(this.leftLayer);

        this.rightLayer = new TiledLayer(this.slotWidth, 1, this.host.softBarTile, this.host.softBarTile.getWidth(), this.host.softBarTile.getHeight());
        this.rightLayer.fillCells(0, 0, this.slotWidth, 1, 1);
        this.rightLayer.setPosition(0 + this.areaWidth - this.slotWidth, 0 + this.areaHeight - this.host.softBarTile.getHeight());
        this.layers.append(this.rightLayer);
    }

    public final void paint(Graphics g) {
        this.backgroundLayer.paint(g);
        this.layers.paint(g, 0, 0);
        // Anchor 17 is TOP|HCENTER. Drawing 18 pixels above topY puts the arrow's lower edge at
        // the first row.
        g.drawImage(this.topArrow, this.centerX, this.topY - 18, 17);

        if (this.rows.length < 5) {
            g.drawImage(this.bottomArrow, this.centerX, this.topY + this.rows.length * GlyphSet.altGlyphHeight, 17);
        } else {
            g.drawImage(this.bottomArrow, this.centerX, this.topY + 5 * GlyphSet.altGlyphHeight, 17);
        }

        g.drawImage(this.host.softBarRight, 0 + this.slotWidth, 0 + this.areaHeight - this.host.softBarRight.getHeight(), 20);
        g.drawImage(this.host.softBarLeft, 0 + this.areaWidth - this.slotWidth, 0 + this.areaHeight - this.host.softBarRight.getHeight(), 24);
        if (this.rows.length < 5) {
            // Clipping to the visible block and the arrow's width hides every row past the fifth,
            // even though the loop below draws all rows from scrollTop on.
            g.setClip(this.centerX - this.topArrow.getWidth() / 2, this.topY, this.topArrow.getWidth(), this.rows.length * GlyphSet.altGlyphHeight);
        } else {
            g.setClip(this.centerX - this.topArrow.getWidth() / 2, this.topY, this.topArrow.getWidth(), 5 * GlyphSet.altGlyphHeight);
        }
        int rowIndex = this.scrollTop;
        while (rowIndex < this.rows.length) {
            short[] row = this.rows[rowIndex];
            // Text starts at the row's right end so that it comes out centered: with centerX 120
            // and width 60, drawing runs from 150 down to 90.
            int textX = this.centerX + this.rowWidths[rowIndex] / 2;
            int textY = this.topY + (rowIndex - this.scrollTop) * GlyphSet.altGlyphHeight - 2;
            int rowX = textX;
            short[] glyphs = row;
            int x = rowX;
            short ch;

            // glyphs are drawn right to left
            for(int k = 0; k < glyphs.length; ++k) {
                ch = glyphs[k];
                MBook.fonts.drawAltGlyph(g, x, textY, ch);
                x -= MBook.fonts.altGlyphWidth(ch);
            }

            if (this.selected == rowIndex) {
                g.drawImage(this.host.imageV, this.centerX, this.topY + (rowIndex - this.scrollTop) * GlyphSet.altGlyphHeight, 17);
            }

            // With fewer than five rows, a separator goes below each row except the last;
            // otherwise it goes below the first four visible rows.
            if (this.rows.length < 5) {
                if (rowIndex < this.rows.length - 1) {
                    g.drawImage(this.host.menuSeparator, this.centerX, this.topY + (rowIndex - this.scrollTop + 1) * GlyphSet.altGlyphHeight - 3, 17);
                }
            } else if (rowIndex - this.scrollTop < 4) {
                g.drawImage(this.host.menuSeparator, this.centerX, this.topY + (rowIndex - this.scrollTop + 1) * GlyphSet.altGlyphHeight - 3, 17);
            }

            ++rowIndex;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // In pointer mode the pointer this shows the hints, so no soft-key images are drawn here.
        if (GameCanvas.pointerMode){ this.host.pointerPanel.setCommands(this.host.imageM, null, this.host.imageO);
        }else{
            // Without pointer mode, the hint images are centered over the two soft-bar slots.
            g.drawImage(this.host.imageBb, 0 + this.slotWidth / 2, 0 + this.areaHeight - this.host.imageBb.getHeight() + 2, 17);
            g.drawImage(this.host.imageO, 0 + this.areaWidth - this.slotWidth / 2, 0 + this.areaHeight - this.host.imageO.getHeight() + 2, 17);

        }
    }

    public final void handleKey(int key) {
        switch(key) {
            // Keys -7, -5 and -6 all close the panel the same way: they clear the selection,
            // deactivate the panel and re-enable soft keys.
            case -7:
            case -5:
                this.selected = -1;
                this.active = false;
                GameCanvas.softKeysEnabled = true;
                break;
            case -6:
                this.selected = -1;
                this.active = false;
                GameCanvas.softKeysEnabled = true;
                break;
            // -2 selects the next row. Example with 8 rows: selected 4 at scrollTop 0 becomes 5,
            // which is 5 past scrollTop, so scrollTop becomes 1. Selected 7 wraps to 0 and
            // scrollTop returns to 0. This case falls through to default's break.
            case -2:
                ++this.selected;
                if (this.rows.length < 5) {
                    if (this.selected == this.rows.length) {
                        this.selected = 0;
                    }
                } else if (this.selected == this.rows.length) {
                    this.selected = 0;
                    this.scrollTop = 0;
                } else if (this.selected - this.scrollTop == 5) {
                    ++this.scrollTop;
                }

                this.host.repaint();
            default:
                break;
            // -1 selects the previous row. Example with 8 rows: selected 0 wraps to 7 with
            // scrollTop 3, so the last five rows are shown. With fewer than five rows only the
            // index wraps.
            case -1:
                --this.selected;
                if (this.rows.length < 5) {
                    if (this.selected == -1) {
                        this.selected = this.rows.length - 1;
                    }
                } else if (this.selected == -1) {
                    this.selected = this.rows.length - 1;
                    this.scrollTop = this.rows.length - 5;
                } else if (this.selected < this.scrollTop) {
                    --this.scrollTop;
                }

                this.host.repaint();
        }

    }

    public final void show() {
        this.active = true;
        this.selected = 0;
        this.scrollTop = 0;
        GameCanvas.softKeysEnabled = false;
        if (GameCanvas.pointerMode) {
            GameCanvas.inputMode = 1;
            this.host.pointerPanel.setMode(1);
        }

    }

    /**
     * Each row is copied, so later changes to the caller's arrays do not affect the panel. Widths
     * are summed with altGlyphWidth and narrowed to short.
     */
    public final void setRows(short[][] rows) {
        this.rows = null;
        this.rowWidths = null;
        this.rows = new short[rows.length][];
        this.rowWidths = new short[rows.length];

        for(int row = 0; row < rows.length; ++row) {
            this.rows[row] = new short[rows[row].length];
            int rowWidth = 0;

            for(int i = 0; i < rows[row].length; ++i) {
                this.rows[row][i] = rows[row][i];
                rowWidth += MBook.fonts.altGlyphWidth(rows[row][i]);
            }

            this.rowWidths[row] = (short)rowWidth;
        }

        // The old strip is removed so the LayerManager holds only one at a time.
        if (this.scrollLayer != null) this.layers.remove(this.scrollLayer);
        if (rows.length < 5) {
            // This centers the block vertically in areaHeight minus 30. Example: with areaHeight
            // 320, 3 rows and altGlyphHeight 20, the result is 145 - 30 = 115.
            this.topY = (this.areaHeight - 30) / 2 - rows.length * GlyphSet.altGlyphHeight / 2;
            this.scrollLayer = null;
            // The strip's tile rows cover the block's pixel height, plus one to cover any
            // remainder.
            this.scrollLayer = new TiledLayer(1, rows.length * GlyphSet.altGlyphHeight / this.scrollTile.getHeight() + 1, this.scrollTile, this.scrollTile.getWidth(), this.scrollTile.getHeight());
            this.scrollLayer.fillCells(0, 0, 1, rows.length * GlyphSet.altGlyphHeight / this.scrollTile.getHeight() + 1, 1);
            this.scrollLayer.setPosition(this.centerX - this.scrollTile.getWidth() / 2, this.topY);
            this.layers.append(this.scrollLayer);
        } else {
            this.topY = (this.areaHeight - 30) / 2 - 5 * GlyphSet.altGlyphHeight / 2;
            this.scrollLayer = null;
            this.scrollLayer = new TiledLayer(1, 5 * GlyphSet.altGlyphHeight / this.scrollTile.getHeight() + 1, this.scrollTile, this.scrollTile.getWidth(), this.scrollTile.getHeight());
            this.scrollLayer.fillCells(0, 0, 1, 5 * GlyphSet.altGlyphHeight / this.scrollTile.getHeight() + 1, 1);
            this.scrollLayer.setPosition(this.centerX - this.scrollTile.getWidth() / 2, this.topY);
            this.layers.append(this.scrollLayer);
        }

    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean status) {
        this.active = status;
    }

    public final int getSelected() {
        return this.selected;
    }
}
