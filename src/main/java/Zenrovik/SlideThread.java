package Zenrovik;

/**
 * List-mode shelf effect (EFFECT 1): slides the highlight bar one title row up (direction 1) or
 * down (direction 2) over about 150 ms, then moves the selection and lets keys through again.
 */
final class SlideThread extends Thread {

    private boolean running;
    private final ShelfView view;

    SlideThread(ShelfView view) {
        this.view = view;
        running = true;
    }

    public final void run() {
        long startTime = System.currentTimeMillis();
        int progress = 0;
        int sign = ShelfView.getDirection(view) == 1 ? -1 : 1;
        while (running && progress < 100) {
            progress = (int) (100L * (System.currentTimeMillis() - startTime) / 150L);
            if (progress > 100) {
                progress = 100;
            }
            ShelfView.setOffsetY(view, sign * GlyphSet.altGlyphHeight * progress / 100);
            ShelfView.getHost(view).repaint();
            // About 30 ms between frames, yielding like the other animation threads.
            long next = System.currentTimeMillis() + 30;
            while (System.currentTimeMillis() < next) {
                Thread.yield();
            }
        }
        // A slide stopped by clearRunning (leaving the shelf) changes nothing more.
        if (!running) {
            return;
        }
        ShelfView.advanceSelection(view);
        ShelfView.setOffsetY(view, 0);
        ShelfView.clearSlideTask(view, null);
        GameCanvas.started = true;
        ShelfView.getHost(view).repaint();
    }

    static boolean clearRunning(SlideThread thread, boolean value) {
        thread.running = false;
        return false;
    }
}
