/*
 * Draws an icon that blinks while a timer runs. A java.util.Timer runs a BlinkTask every 500 ms,
 * which flips the on flag through the static accessors and asks the canvas to repaint. paint draws
 * only while on is true. When GameCanvas.paused is set it draws a copy rotated by 90 degrees,
 * anchored at its right edge and vertical centre; otherwise it draws the plain image centred
 * horizontally below the position. start stops any earlier timer first, so an icon runs at most
 * one timer. The visible flag is stored on its own and paint never reads it.
 */
package Zenrovik;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BlinkIcon {

    private GameCanvas canvas;
    private int offsetY;

    // Drawing
    private Image image;
    private Image rotatedImage;
    private boolean on ;
    private Timer timer;
    private BlinkTask task;

    private boolean visible ;
    private int offsetX;

    public BlinkIcon(GameCanvas canvas, int left, int top) {
        this.canvas = canvas;
        offsetX = left;
        offsetY = top;
        try {
            // If loading or rotating fails, the exception is printed and the image fields that
            // were not yet assigned stay null.
            image = Image.createImage("/gfx/55.png");
            rotatedImage = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90);

        } catch (Exception e) {
            e.printStackTrace();

        }
        on = true;
        visible = false;
    }

    public final void paint(Graphics g) {
        if (on){
            if (GameCanvas.paused) g.drawImage(rotatedImage, offsetX, offsetY, Graphics.VCENTER | Graphics.RIGHT);
            else g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void start() {
        // Cancelling first keeps repeated start calls from stacking two timers that toggle the
        // same flag.
        stop();
        timer = new Timer();
        task = new BlinkTask(this);
        // The first tick comes at once (delay 0), then one every 500 ms, so the icon changes state
        // twice a second.
        timer.schedule(task, 0, 500);
    }

    public final void stop() {
        if (timer != null) {
            // start assigns task and timer together, so a non-null timer means task is non-null
            // too.
            task.cancel();
            timer.cancel();
            task = null;
            timer = null;
        }
    }

    public final boolean isVisible() {
        return visible ;
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    public final void setActive(boolean flag) {
        on = flag;
    }

    static boolean isOn(BlinkIcon blinkIcon) {
        return blinkIcon.on;
    }

    static boolean setOnFlag(BlinkIcon blinkIcon, boolean value) {
        blinkIcon.on = value;
        return value;
    }

    static GameCanvas getCanvas(BlinkIcon blinkIcon) {
        return blinkIcon.canvas;
    }
}
