/*
 * Timer task that flips the owning BlinkIcon's on flag on each run, then repaints the icon's
 * canvas, which produces the blink.
 */
package Zenrovik;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {

    private final BlinkIcon owner;

    BlinkTask(BlinkIcon blinkIcon) {
        owner = blinkIcon;
    }

    public final void run() {
        if (BlinkIcon.isOn(owner)) BlinkIcon.setOnFlag(owner, false);
        else BlinkIcon.setOnFlag(owner, true);
        BlinkIcon.getCanvas(owner).repaint();
    }

}
