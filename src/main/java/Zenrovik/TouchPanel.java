package Zenrovik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Touch soft-key bar and keypad (canvas.pointerPanel), used instead of the sliding soft-key bar of
 * frameView when the phone has pointer events. Screens hand it their three soft-key images on
 * every paint (setCommands); the bar along the bottom shows them once it is ready, like frameView
 * after markComplete. Mode 2 adds a 3x4 keypad above the bar; modes 0 and 1 show the bar only.
 * A touch is hit-tested and given to the canvas as the key code of that place: the left, middle
 * and right of the bar are -6, -5 and -7, the keypad cells '1'-'9', '*', '0' and '#', and the rest
 * of the screen works as the navigation keys: its upper and lower thirds -1 and -2, the left and
 * right thirds of the middle band -3 and -4, and the centre -5.
 */
public final class TouchPanel {

    private static final int CELL_HEIGHT = 24;
    private static final int[] KEYPAD_CODES = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
            Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR,
            Canvas.KEY_NUM0, Canvas.KEY_POUND};
    private static final String[] KEYPAD_LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    private GameCanvas canvas;
    private boolean active;
    /**
     * Set by setDirty: the bar is to be shown at the next paint, which then calls update.
     */
    private boolean ready;
    private boolean shown;
    private int mode;
    private Image leftImage;
    private Image centerImage;
    private Image rightImage;
    private TiledLayer barLayer;

    public TouchPanel(GameCanvas canvas) {
        this.canvas = canvas;
        active = false;
        ready = false;
        shown = false;
        mode = 1;
    }

    private int barTop() {
        return GameCanvas.screenHeight - canvas.softBarTile.getHeight();
    }

    private int keypadTop() {
        return barTop() - 4 * CELL_HEIGHT;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (mode == 2) {
            int cellWidth = GameCanvas.screenWidth / 3;
            int top = keypadTop();
            g.setColor(0xffffff);
            g.fillRect(0, top, GameCanvas.screenWidth, 4 * CELL_HEIGHT);
            for (int i = 0; i < KEYPAD_CODES.length; i++) {
                int x = (i % 3) * cellWidth;
                int y = top + (i / 3) * CELL_HEIGHT;
                g.setColor(0x808080);
                g.drawRect(x, y, cellWidth - 1, CELL_HEIGHT - 1);
                g.setColor(0x000000);
                g.drawString(KEYPAD_LABELS[i], x + cellWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (!shown) {
            return;
        }
        int top = barTop();
        // Built on first use: a touch during the splash creates this panel before the skin is in.
        if (barLayer == null) {
            barLayer = new TiledLayer(GameCanvas.screenWidth - canvas.softBarLeft.getWidth() - canvas.softBarRight.getWidth(), 1,
                    canvas.softBarTile, canvas.softBarTile.getWidth(), canvas.softBarTile.getHeight());
            barLayer.fillCells(0, 0, GameCanvas.screenWidth - canvas.softBarLeft.getWidth() - canvas.softBarRight.getWidth(), 1, 1);
        }
        // Same bar and image places as frameView's soft-key bar.
        g.drawImage(canvas.softBarLeft, 0, top, Graphics.TOP | Graphics.LEFT);
        g.drawImage(canvas.softBarRight, GameCanvas.screenWidth - canvas.softBarRight.getWidth(), top, Graphics.TOP | Graphics.LEFT);
        barLayer.setPosition(canvas.softBarLeft.getWidth(), top);
        barLayer.paint(g);
        if (leftImage != null) {
            g.drawImage(leftImage, 8, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (rightImage != null) {
            g.drawImage(rightImage, GameCanvas.screenWidth - rightImage.getWidth() - 8, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (centerImage != null) {
            g.drawImage(centerImage, GameCanvas.screenWidth / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A touch on the bar while it is hidden only brings it in, as a soft key does in key mode.
     */
    public final void handlePointer(int x, int y) {
        // The canvas ignores keys until started, and before that the skin may not be loaded yet.
        if (!GameCanvas.started) {
            return;
        }
        int key;
        int third = GameCanvas.screenWidth / 3;
        if (y >= barTop()) {
            if (!shown) {
                ready = true;
                canvas.repaint();
                return;
            }
            if (x < third) {
                key = -6;
            } else if (x >= GameCanvas.screenWidth - third) {
                key = -7;
            } else {
                key = -5;
            }
        } else if (mode == 2 && y >= keypadTop()) {
            int col = x / third;
            if (col > 2) {
                col = 2;
            }
            key = KEYPAD_CODES[((y - keypadTop()) / CELL_HEIGHT) * 3 + col];
        } else {
            int bottom = mode == 2 ? keypadTop() : barTop();
            if (y < bottom / 3) {
                key = -1;
            } else if (y >= bottom - bottom / 3) {
                key = -2;
            } else if (x < third) {
                key = -3;
            } else if (x >= GameCanvas.screenWidth - third) {
                key = -4;
            } else {
                key = -5;
            }
        }
        canvas.keyPressed(key);
    }

    /**
     * Called by the canvas paint while active and ready: shows the bar.
     */
    public final void update() {
        ready = false;
        shown = true;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Always asks for the bar; the argument has no effect.
     */
    public final void setDirty(boolean dirty) {
        ready = true;
    }

    /**
     * Hides the bar until setDirty asks for it again.
     */
    public final void reset() {
        ready = false;
        shown = false;
    }

    /**
     * Hides the bar and forgets the soft-key images of the screen that is left.
     */
    public final void clear() {
        reset();
        leftImage = null;
        centerImage = null;
        rightImage = null;
    }

    /**
     * 0 and 1: soft-key bar only; 2: soft-key bar and keypad.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setCommands(Image left, Image center, Image right) {
        leftImage = left;
        centerImage = center;
        rightImage = right;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
