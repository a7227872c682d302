package Zenrovik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The registration screen of SECURITY 2 (every shelf entry) and of the fourth about item with
 * SECURITY 1 (mode 20). It shows the device id from getImei and takes a code typed on the keypad:
 * digits add, '#' deletes, fire or the right soft key submits, the left soft key returns to the
 * shelf. The rule that would accept a code is not in the code, so every code is refused with a
 * popup and SECURITY stays as it is.
 */
public class MessageInputPanel {
    private GameCanvas host;
    private boolean active;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private String deviceId;
    private StringBuffer code;
    private TiledLayer frameLayer;
    // Blank placeholder: the code holds no text for the refusal popup.
    private final short[] refusedText = { 243, 243, 243, 243, 243, 243 };

    public MessageInputPanel(GameCanvas canvas, int x, int y, int w, int h) {
        this(canvas, x, y, w, h, 20);
    }

    /**
     * mode 20 is this screen, 21 its SECURITY 3 sibling InfoPanel.
     */
    MessageInputPanel(GameCanvas canvas, int x, int y, int w, int h, int mode) {
        host = canvas;
        originX = x;
        originY = y;
        width = w;
        height = h;
        host.resetPanels();
        active = true;
        GameCanvas.currentMode = (byte) mode;
        deviceId = host.getImei();
        code = new StringBuffer();
        frameLayer = new TiledLayer(width - host.highlightLeft.getWidth() - host.highlightRight.getWidth(), 1, host.highlightTile, host.highlightTile.getWidth(), host.highlightTile.getHeight());
        frameLayer.fillCells(0, 0, width - host.highlightLeft.getWidth() - host.highlightRight.getWidth(), 1, 1);
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean b) {
        active = b;
    }

    public final void paint(Graphics g) {
        g.setClip(originX, originY, width, height);
        int y = originY + height / 2 - GlyphSet.altGlyphHeight;
        drawDigits(g, deviceId, y - GlyphSet.altGlyphHeight);
        // The typed code sits in a frame like a selected row, one row below the id.
        y += GlyphSet.altGlyphHeight;
        g.drawImage(host.highlightRight, originX + width - 1, y + GlyphSet.altGlyphHeight / 2, 10);
        g.drawImage(host.highlightLeft, originX, y + GlyphSet.altGlyphHeight / 2, 6);
        frameLayer.setPosition(originX + host.highlightLeft.getWidth(), y + GlyphSet.altGlyphHeight / 2 - host.highlightTile.getHeight() / 2);
        frameLayer.paint(g);
        drawDigits(g, code.toString(), y);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.pointerMode) host.pointerPanel.setCommands(host.backKeyLabel, null, host.selectKeyLabel);
        else host.frameView.drawCommands(g, host.backKeyLabel, null, host.selectKeyLabel, false);
    }

    /**
     * Draws a string of digits left to right, centred, with the digit glyphs 207-216.
     */
    private void drawDigits(Graphics g, String digits, int y) {
        int textWidth = 0;
        for (int i = 0; i < digits.length(); i++) {
            textWidth += MBook.fonts.altGlyphWidth(digitCode(digits.charAt(i)));
        }
        int x = originX + (width - textWidth) / 2;
        for (int i = 0; i < digits.length(); i++) {
            x += MBook.fonts.altGlyphWidth(digitCode(digits.charAt(i)));
            MBook.fonts.drawAltGlyph(g, x, y, digitCode(digits.charAt(i)));
        }
    }

    private static int digitCode(char c) {
        return c == '0' ? 216 : 206 + (c - '0');
    }

    public final void handleKey(int key) {
        switch (key) {
            case -6:
                // Back to the shelf.
                host.offsetX = GameCanvas.screenWidth;
                host.shelfView.activate();
                if (MBook.MSHOW == 0) new ScreenTransition(host, 2, new boolean[] { false, false });
                else new ScreenTransition(host, 2, new boolean[] { true, false });
                host.messageInputPanel = null;
                host.infoPanel = null;
                break;
            case -7:
            case -5:
                // No code is accepted: the code is refused and cleared.
                code.setLength(0);
                if (host.popupView == null) {
                    host.popupView = new Popup(host, refusedText, null, 1000L);
                    host.popupView.start();
                } else {
                    host.popupView.setContent(refusedText, null, 1000L);
                    host.popupView.start();
                }
                host.repaint();
                break;
            case Canvas.KEY_POUND:
                if (code.length() > 0) code.setLength(code.length() - 1);
                host.repaint();
                break;
            default:
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    code.append(GameCanvas.mapKeyToDigit((char) key));
                    host.repaint();
                }
                break;
        }
    }
}
