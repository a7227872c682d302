package Zenrovik;

/**
 * Screen transition. The caller presets the canvas offset the new screen starts from: direction 2
 * slides offsetX from the right, 6 from the left, 8 slides offsetY from above and 4 from below.
 * The thread starts itself, blocks keys, slides that offset back to 0 over about 500 ms and then
 * restarts the title marquee. flags[0] lets keys through again and brings the soft-key bar in
 * (false only when the grid shelf does this itself after its own effect); flags[1] starts the
 * caret of the screen that was opened.
 */
public final class ScreenTransition extends Thread {

    private final GameCanvas canvas;
    private final int direction;
    private final boolean[] flags;
    private final int startX;
    private final int startY;

    public ScreenTransition(GameCanvas canvas, int direction, boolean[] flags) {
        this.canvas = canvas;
        this.direction = direction;
        this.flags = flags;
        startX = canvas.offsetX;
        startY = canvas.offsetY;
        GameCanvas.started = false;
        start();
    }

    public final void run() {
        long startTime = System.currentTimeMillis();
        int progress = 0;
        while (progress < 100) {
            progress = (int) (100L * (System.currentTimeMillis() - startTime) / 500L);
            if (progress > 100) {
                progress = 100;
            }
            if (direction == 2 || direction == 6) {
                canvas.offsetX = startX * (100 - progress) / 100;
            } else if (direction == 4 || direction == 8) {
                canvas.offsetY = startY * (100 - progress) / 100;
            }
            canvas.repaint();
            long next = System.currentTimeMillis() + 30;
            while (System.currentTimeMillis() < next) {
                Thread.yield();
            }
        }
        canvas.offsetX = 0;
        canvas.offsetY = 0;
        if (flags[0]) {
            GameCanvas.started = true;
            if (GameCanvas.pointerMode) {
                canvas.pointerPanel.setDirty(true);
            } else {
                canvas.frameView.setDirty(true);
            }
        }
        if (flags[1]) {
            canvas.caretIcon.start();
        }
        // Nothing else starts the title marquee.
        if (canvas.frameView.isOverflowing()) {
            canvas.frameView.requestScroll(true);
            canvas.frameView.startScroll();
        }
        canvas.repaint();
    }
}
