package Zenrovik;

/**
 * Second stage of the grid highlight (EFFECT 1), started by AnimationThread once the icon is
 * lifted: the cursor image assembles itself over the selected icon, then the cursor frame is
 * shown and keys are let through again.
 */
final class CursorAnimationThread extends Thread {

    private boolean running;
    private final ShelfView view;

    CursorAnimationThread(ShelfView view) {
        this.view = view;
        running = true;
    }

    public final void run() {
        ImageTransition cursor = ShelfView.getCursor(view);
        cursor.finished = false;
        cursor.duration = 500L;
        cursor.startTime = System.currentTimeMillis();
        cursor.running = true;
        // ImageTransition is drawn around its centre, so the clip point is the icon centre.
        ShelfView.setClipX(view, ShelfView.getPx(view) + ShelfView.getIconSize(view) / 2);
        ShelfView.setClipY(view, ShelfView.getPy(view) + ShelfView.getIconSize(view) / 2);
        ShelfView.setShowArrow(view, true);
        while (running && !cursor.finished) {
            ShelfView.getHost(view).repaint();
            long next = System.currentTimeMillis() + 30;
            while (System.currentTimeMillis() < next) {
                Thread.yield();
            }
        }
        // Stopped by clearRunning (leaving the shelf): nothing more is shown.
        if (!running) {
            return;
        }
        // Same ending as AnimationThread without the effect.
        ShelfView.setShowArrow(view, false);
        ShelfView.setClipX(view, ShelfView.getPx(view) - 2);
        ShelfView.setClipY(view, ShelfView.getPy(view) - 2);
        ShelfView.setShowShadow(view, true);
        if (ShelfView.isFirstPaint(view)) {
            ShelfView.clearFirstPaint(view, false);
            if (GameCanvas.pointerMode) {
                ShelfView.getHost(view).pointerPanel.setDirty(true);
            } else {
                ShelfView.getHost(view).frameView.setDirty(true);
            }
        }
        ShelfView.getHost(view).repaint();
        ShelfView.setReady(view, true);
        ShelfView.setEffect(view, null);
        GameCanvas.started = true;
    }

    static boolean clearRunning(CursorAnimationThread thread, boolean value) {
        thread.running = false;
        return false;
    }
}
