package Zenrovik;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Exit screen opened by the shelf's left soft key. It counts down from 3 on a white screen, with
 * RepaintThread repainting it once a second and keeping keys blocked, and ends the MIDlet when the
 * count reaches 0.
 */
public final class CountdownScreen {

    private static final int SECONDS = 3;

    GameCanvas game;
    private boolean active;
    private final long endTime;
    private final RepaintThread repaintThread;

    public CountdownScreen(GameCanvas game) {
        this.game = game;
        active = true;
        endTime = System.currentTimeMillis() + SECONDS * 1000L;
        repaintThread = new RepaintThread(this);
        repaintThread.start();
    }

    public final void paint(Graphics g) {
        int remaining = (int) ((endTime - System.currentTimeMillis() + 999L) / 1000L);
        if (remaining <= 0) {
            repaintThread.running = false;
            active = false;
            game.exitApp();
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The digits are drawn right to left from half their width right of the centre.
        Vector digits = GameCanvas.encodeNumber(remaining);
        int width = 0;
        for (int i = 0; i < digits.size(); i++) {
            width += MBook.fonts.charWidth(Integer.parseInt(digits.elementAt(i) + ""));
        }
        int x = GameCanvas.screenWidth / 2 + width / 2;
        for (int i = digits.size() - 1; i >= 0; i--) {
            int code = Integer.parseInt(digits.elementAt(i) + "");
            MBook.fonts.drawGlyph(g, x, GameCanvas.screenHeight / 2 - GlyphSet.glyphHeight / 2, code);
            x -= MBook.fonts.charWidth(code);
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
