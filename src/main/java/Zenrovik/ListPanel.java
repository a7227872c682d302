/*
 * Draws a scrollable, focusable list of text rows whose glyphs are laid out right to left, with
 * per-row icons, a highlight bar at the focused row and a timer-driven marquee for focused text
 * that overflows. labels holds the glyph codes of all rows in sequence, and values holds, for each
 * row, the exclusive end index of its glyphs in labels, so row i spans values[i-1] (or 0 for row
 * 0) up to values[i]. paint walks the window of visibleCount rows starting at scrollOffset, and
 * drawRow records where the focused row sits and whether it overflows. paint then schedules a
 * RowMarqueeTask, which moves textX through the static accessors. selectPrevious and selectNext
 * move focus with wrap-around, keep the host's scrollPanel in step and cancel any running marquee
 * before repainting.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class ListPanel {
    private GameCanvas host;
    private boolean visible;
    private int left;
    private int top;
    private int width;
    private int height;
    private int rowHeight;
    private int rightEdge;
    private int rowY;
    /**
     * Absolute index into values of the focused row; it is highlighted only while it lies inside
     * the visible window.
     */
    private int focusIndex;
    /**
     * Index of the first visible row.
     */
    private int scrollOffset;
    private int visibleCount;
    /**
     * Glyph index in labels where the next row to draw begins; it is carried from one drawRow call
     * to the next.
     */
    private int drawIndex;
    private Vector labels;
    private Vector values;
    private Vector markers;
    private Image normalIcon;
    private Image onIcon;
    private Image offIcon;
    private Image specialIcon;
    private Image rightHint;
    private Image centerHint;
    private Image leftHint;
    private RowMarqueeTask scrollTask = null;
    private Timer scrollTimer;
    /**
     * X where the focused row's first glyph is drawn; the marquee moves it, and it returns to the
     * resting position on every focus change.
     */
    private short textX;
    /**
     * How far the focused text has run past the left edge, read by the marquee task.
     */
    private short cursorX;
    /**
     * Set by drawRow when the focused text overflows, and consumed by paint to start the marquee
     * timer.
     */
    private boolean scrollPending;
    public boolean hasMore;
    private TiledLayer focusBarLayer;
    /**
     * Y of the focused row from the last paint, used to place the highlight bar.
     */
    private short textRowY;

    /**
     * left, top, width and height are narrowed to short before being stored, so values outside the
     * short range wrap. Example: 12 values, height 200 and rowHeight 25 give visibleCount 8 and a
     * scroll range of 4. With 5 values the range is set to -3, then visibleCount drops to 5, the
     * scrollbar is hidden and hasMore becomes false.
     */
    public ListPanel(GameCanvas host, Vector labels, Vector values, Vector markers, int left, int top, int width, int height) {
        this.host = host;
        this.labels = labels;
        this.values = values;
        this.markers = markers;
        this.left = (short)left;
        this.top = (short)top;
        this.width = (short)width;
        this.height = (short)height;
        this.leftHint = null;
        this.rightHint = null;
        this.centerHint = null;

        // Load failures are only printed, and construction continues.
        try {
            this.normalIcon = Image.createImage("/gfx/53.png");
            this.specialIcon = Image.createImage("/gfx/54.png");
            this.onIcon = Image.createImage("/gfx/61.png");
            this.offIcon = Image.createImage("/gfx/62.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.visible = true;
        // Rows are never shorter than 25 pixels, even if the glyph set is smaller.
        this.rowHeight = Math.max(25, GlyphSet.glyphHeight);
        // Text and row icons stop short of the right highlight cap, so the cap does not cover
        // them.
        this.rightEdge = this.left + this.width - this.host.highlightRight.getWidth();
        this.rowY = this.top;
        this.focusIndex = 0;
        this.scrollOffset = 0;
        // The resting text start is one icon width left of rightEdge, which leaves room for the
        // row icon that is right-anchored at rightEdge.
        this.textX = (short)(this.rightEdge - this.normalIcon.getWidth());
        this.visibleCount = this.height / this.rowHeight;
        this.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
        this.host.scrollPanel.setRange(this.values.size() - this.visibleCount, this.rowHeight);
        this.host.scrollPanel.setVisible(true);
        this.hasMore = true;
        if (this.values.size() <= this.visibleCount) {
            this.visibleCount = this.values.size();
            this.host.scrollPanel.setVisible(false);
            this.hasMore = false;
        }

        this.drawIndex = 0;
        // The bar's column count is the panel width minus both cap widths, and every cell is
        // filled with tile 1 of highlightTile.
        this.focusBarLayer = new TiledLayer(this.width - this.host.highlightLeft.getWidth() - this.host.highlightRight.getWidth(), 1, this.host.highlightTile, this.host.highlightTile.getWidth(), this.host.highlightTile.getHeight());
        this.focusBarLayer.fillCells(0, 0, this.width - this.host.highlightLeft.getWidth() - this.host.highlightRight.getWidth(), 1, 1);
    }

    /**
     * Rows must be drawn in order, because drawIndex carries each row's end into the next drawRow
     * call. That is why the first visible row's start is read from values[scrollOffset - 1].
     */
    public final void paint(Graphics g) {
        this.rowY = this.top;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Marker icons sit to the right of the panel, outside the text clip, so this pass uses the
        // full-screen clip. A marker of 1 draws onIcon and 0 draws offIcon; any other value draws
        // nothing here. Anchor 6 is VCENTER|LEFT.
        if (this.markers != null) {
            for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i) {
                if (Integer.parseInt(this.markers.elementAt(i) + "") == 1) {
                    g.drawImage(this.onIcon, this.left + this.width + 2, this.rowY + this.rowHeight / 2, 6);
                } else if (Integer.parseInt(this.markers.elementAt(i) + "") == 0) {
                    g.drawImage(this.offIcon, this.left + this.width + 2, this.rowY + this.rowHeight / 2, 6);
                }

                this.rowY += this.rowHeight;
            }
        }

        this.rowY = this.top;
        // The clip excludes the right cap's width, so glyphs that run left past left are cut off.
        g.setClip(this.left, this.top, this.width - this.host.highlightRight.getWidth(), this.height);
        if (this.scrollOffset == 0) {
            this.drawIndex = 0;
        } else {
            this.drawIndex = Integer.parseInt(this.values.elementAt(this.scrollOffset - 1) + "");
        }

        int step;
        for(step = this.scrollOffset; step < this.scrollOffset + this.visibleCount; ++step) {
            if (step == this.focusIndex) {
                this.drawRow(g, Integer.parseInt(this.values.elementAt(step) + ""), true);
            } else {
                this.drawRow(g, Integer.parseInt(this.values.elementAt(step) + ""), false);
            }

            // A marker of -1 swaps the row icon for specialIcon. Anchor 10 is VCENTER|RIGHT, which
            // puts the icon's right edge at rightEdge.
            if (this.markers != null && Integer.parseInt(this.markers.elementAt(step) + "") == -1) {
                g.drawImage(this.specialIcon, this.rightEdge, this.rowY + this.rowHeight / 2, 10);
            } else {
                g.drawImage(this.normalIcon, this.rightEdge, this.rowY + this.rowHeight / 2, 10);
            }

            this.rowY += this.rowHeight;
        }

        // drawRow may have set scrollPending during this paint. The timer first fires after 1500
        // ms and then every 150 ms, and textX is reset so the marquee starts from the resting
        // position.
        if (this.scrollPending) {
            this.textX = (short)(this.rightEdge - this.normalIcon.getWidth());
            this.scrollTimer = new Timer();
            this.scrollTask = new RowMarqueeTask(this);
            this.scrollTimer.schedule(this.scrollTask, 1500L, 150L);
            this.scrollPending = false;
        }

        // The highlight uses textRowY, which is written only when the focused row is drawn.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g2 = g;
        g2.drawImage(this.host.highlightRight, this.left + this.width - 1, this.textRowY + this.rowHeight / 2, 10);
        g2.drawImage(this.host.highlightLeft, this.left, this.textRowY + this.rowHeight / 2, 6);
        this.focusBarLayer.setPosition(this.left + this.host.highlightLeft.getWidth(), this.textRowY + this.rowHeight / 2 - this.host.highlightTile.getHeight() / 2);
        this.focusBarLayer.paint(g2);
        // In pointer mode the command hints go to pointerPanel; otherwise frameView draws them
        // directly.
        if (GameCanvas.pointerMode) {
            this.host.pointerPanel.setCommands(this.leftHint, this.centerHint, this.rightHint);
        } else {
            this.host.frameView.drawCommands(g, this.leftHint, this.centerHint, this.rightHint, false);
        }

    }

    /**
     * end is the exclusive glyph index where this row stops. Glyphs from drawIndex are drawn right
     * to left, and x moves left by each glyph's width unless GameCanvas.isHarakat accepts that
     * glyph, in which case the next glyph is drawn at the same x. Drawing stops once x passes
     * left. drawIndex is still set to end, so the next row begins at its own first glyph.
     */
    private void drawRow(Graphics g, int end, boolean focused) {
        int lastX = 0;
        short x;
        int i;
        short glyphCode;
        if (focused) {
            x = this.textX;

            for(i = this.drawIndex; i < end; ++i) {
                glyphCode = Short.parseShort(this.labels.elementAt(i) + "");
                MBook.fonts.drawGlyph(g, x, this.rowY, glyphCode);
                if (!GameCanvas.isHarakat(glyphCode)) {
                    x -= MBook.fonts.charWidth(glyphCode);
                }

                // Example: with left 10 and x at -30, cursorX is 40; it is positive only once the
                // text has overflowed.
                this.cursorX = (short)(this.left - x);
                if (x < this.left) {
                    // text overflows the row, start the marquee
                    if (this.scrollTask == null) {
                        this.scrollPending = true;
                    }
                    break;
                }
            }

            this.drawIndex = end;
            this.textRowY = (short)this.rowY;
        } else {
            // Unfocused rows always start at the resting position and ignore the marquee offset.
            x = (short)(this.rightEdge - this.normalIcon.getWidth());

            for(i = this.drawIndex; i < end; ++i) {
                glyphCode = Short.parseShort(this.labels.elementAt(i) + "");
                MBook.fonts.drawGlyph(g, x, this.rowY, glyphCode);
                if (!GameCanvas.isHarakat(glyphCode)) {
                    x -= MBook.fonts.charWidth(glyphCode);
                }

                if (x < this.left) {
                    break;
                }
            }

            this.drawIndex = end;
        }

    }

    /**
     * Example: with 10 values and visibleCount 4, focus 0 at offset 0 wraps to focus 9 and offset
     * 6. Focus 6 at offset 6 scrolls to focus 5 and offset 5.
     */
    public final void selectPrevious() {
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
            this.scrollTimer = null;
            this.scrollTask = null;
        }

        if (this.focusIndex == this.scrollOffset) {
            if (this.scrollOffset == 0) {
                this.focusIndex = this.values.size() - 1;
                this.scrollOffset = this.values.size() - this.visibleCount;
                this.host.scrollPanel.scrollToEnd();
            } else {
                --this.scrollOffset;
                --this.focusIndex;
                this.host.scrollPanel.scroll(-1);
            }
        } else {
            --this.focusIndex;
        }

        // The newly focused row starts unscrolled.
        this.textX = (short)(this.rightEdge - this.normalIcon.getWidth());
        this.rowY = this.top;
        this.host.repaint();
    }

    /**
     * Example: with 10 values, visibleCount 4, offset 2 and focus 5 (the last visible row), the
     * result is offset 3 and focus 6. Focus 9 at offset 6 fails the first test and wraps to 0.
     */
    public final void selectNext() {
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
            this.scrollTimer = null;
            this.scrollTask = null;
        }

        this.rowY = this.top;
        this.textX = (short)(this.rightEdge - this.normalIcon.getWidth());
        if (this.scrollOffset + this.visibleCount < this.values.size() && this.focusIndex - this.scrollOffset == this.visibleCount - 1) {
            ++this.scrollOffset;
            ++this.focusIndex;
            this.host.scrollPanel.scroll(1);
        } else if (this.focusIndex == this.values.size() - 1) {
            this.scrollOffset = 0;
            this.focusIndex = 0;
            this.host.scrollPanel.reset();
        } else {
            ++this.focusIndex;
        }

        this.host.repaint();
    }

    /**
     * scrollTask is cleared along with the timer, so the next overflowing paint can schedule a new
     * marquee.
     */
    public final void stopScroll() {
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
            this.scrollTimer = null;
            this.scrollTask = null;
        }

    }

    public final void setHints(Image left, Image center, Image right) {
        this.centerHint = center;
        this.rightHint = right;
        this.leftHint = left;
    }

    /**
     * Call this after values changes. visibleCount is only ever lowered here and never raised back
     * toward height / rowHeight.
     */
    public final void updateScrollState() {
        this.host.scrollPanel.setRange(this.values.size() - this.visibleCount, this.rowHeight);
        this.host.scrollPanel.setVisible(true);
        this.hasMore = true;
        if (this.values.size() <= this.visibleCount) {
            this.visibleCount = this.values.size();
            this.host.scrollPanel.setVisible(false);
            this.hasMore = false;
        }

    }

    /**
     * This leaves the marquee timer and textX as they are.
     */
    public final void reset() {
        this.focusIndex = 0;
        this.scrollOffset = 0;
        this.host.scrollPanel.reset();
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final int getFocusIndex() {
        return this.focusIndex;
    }

    public final void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    public final void setMarkers(Vector markers) {
        this.markers = markers;
    }

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    public final void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final void setNormalIcon(Image normalIcon) {
        this.normalIcon = normalIcon;
    }

    // accessors used by the marquee task
    static short getTextX(ListPanel panel) {
        return panel.textX;
    }

    static int getRightEdge(ListPanel panel) {
        return panel.rightEdge;
    }

    static Image getNormalIcon(ListPanel panel) {
        return panel.normalIcon;
    }

    /**
     * The new value is returned so the task can use the assignment inside an expression.
     */
    static short setTextX(ListPanel panel, short textX) {
        panel.textX = textX;
        return textX;
    }

    /**
     * The compound assignment narrows the result back to short.
     */
    static short decreaseTextX(ListPanel panel, int amount) {
        return panel.textX -= amount;
    }

    static int setRowY(ListPanel panel, int rowY) {
        panel.rowY = rowY;
        return rowY;
    }

    static int getTop(ListPanel panel) {
        return panel.top;
    }

    static GameCanvas getHost(ListPanel panel) {
        return panel.host;
    }

    static short getCursorX(ListPanel panel) {
        return panel.cursorX;
    }

    static short increaseTextX(ListPanel panel, int amount) {
        return panel.textX += amount;
    }
}
