package Zenrovik;

/**
 * The registration screen of SECURITY 3 (every shelf entry opens it, mode 21): the
 * same screen as MessageInputPanel under its own mode and canvas field. Every code is refused.
 */
public final class InfoPanel extends MessageInputPanel {

    public InfoPanel(GameCanvas canvas, int x, int y, int w, int h) {
        super(canvas, x, y, w, h, 21);
    }
}
