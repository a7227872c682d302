/*
 * Timer task that runs in three ticks against the settings screen. The first tick adds 2 to one
 * slider offset of the selected row and the second takes 2 away again, each followed by a repaint.
 * The third tick clears the screen's task and timer references and cancels the timer.
 * GameCanvas.started is false from construction until that last tick, so it stays false for the
 * whole animation.
 */
package Zenrovik;

import java.util.TimerTask;

// Nudges the selected row's slider offset up and back down, then cancels itself.
final class AnimTask extends TimerTask {
    private int sliderSide;
    private int phase;
    private final SettingsCanvas settingsScreen;

    public AnimTask(SettingsCanvas settingsScreen, int side) {
        this.settingsScreen = settingsScreen;
        // Cleared here and set back to true only in phase 0.
        GameCanvas.started = false;
        // sliderSide picks the column inside each row's offset array: 1 the knob, 0 the far end.
        sliderSide = side;
        // The phase counts down 2, 1, 0 with one step per tick. So the offset goes +2, then -2,
        // then the task tears itself down.
        phase = 2;
    }

    public final void run() {
        switch (phase) {
            case 2:
                // Only rows 2, 3, 4, 5, 8, 11 and 12 have a slider, and they map in order to
                // offset rows 0 to 6. Any other selected row changes nothing but still moves the
                // phase on and repaints.
                switch (SettingsCanvas.getSelectedRow(settingsScreen)) {
                    case 2:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[0][sliderSide] += 2;
                        break;

                    case 3:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[1][sliderSide] += 2;
                        break;

                    case 4:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[2][sliderSide] += 2;
                        break;

                    case 5:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[3][sliderSide] += 2;
                        break;

                    case 8:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[4][sliderSide] += 2;
                        break;

                    case 11:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[5][sliderSide] += 2;
                        break;

                    case 12:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[6][sliderSide] += 2;
                        break;
                }
                phase--;
                SettingsCanvas.getCanvas(settingsScreen).repaint();
                return;

            case 1:
                // This undoes the +2 on the slot picked by the row selected now. If the selection
                // changed between ticks, the -2 lands on a different slot than the +2.
                switch (SettingsCanvas.getSelectedRow(settingsScreen)) {
                    case 2:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[0][sliderSide] -= 2;
                        break;

                    case 3:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[1][sliderSide] -= 2;
                        break;

                    case 4:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[2][sliderSide] -= 2;
                        break;

                    case 5:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[3][sliderSide] -= 2;
                        break;

                    case 8:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[4][sliderSide] -= 2;
                        break;

                    case 11:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[5][sliderSide] -= 2;
                        break;

                    case 12:
                        SettingsCanvas.getSliderOffsets(settingsScreen)[6][sliderSide] -= 2;
                        break;
                }
                phase--;
                SettingsCanvas.getCanvas(settingsScreen).repaint();
                return;

            case 0:
                // The timer is fetched through the screen and cancelled before its reference is
                // cleared with null. The task reference is cleared first.
                SettingsCanvas.clearAnimTask(settingsScreen, null);
                SettingsCanvas.getAnimTimer(settingsScreen).cancel();
                SettingsCanvas.clearAnimTimer(settingsScreen, null);
                // Restored only after the screen no longer holds the task or timer.
                GameCanvas.started = true;
                return;
        }
    }
}
