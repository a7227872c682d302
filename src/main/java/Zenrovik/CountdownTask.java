package Zenrovik;

import java.util.TimerTask;

/**
 * Splash timer started by GameCanvas.startTimer (at once, then every 1000 ms). The first run only
 * lets stage 0 be painted; each later run shows the next splash stage, and the task stops itself
 * once stage 2 is up. A task left over from an earlier startTimer call stops at its next run.
 */
final class CountdownTask extends TimerTask {

    private final GameCanvas canvas;
    private boolean firstRun;

    CountdownTask(GameCanvas canvas) {
        this.canvas = canvas;
        firstRun = true;
    }

    public final void run() {
        if (GameCanvas.getTimerTask(canvas) != this) {
            cancel();
            return;
        }
        if (firstRun) {
            firstRun = false;
            return;
        }
        if (canvas.splashStage < 2) {
            canvas.serviceRepaints(); // the stage on screen is painted before the next one
            canvas.splashStage++;
            canvas.repaint();
        }
        if (canvas.splashStage >= 2) {
            GameCanvas.getTimer(canvas).cancel();
            GameCanvas.clearTimer(canvas, null);
        }
    }
}
