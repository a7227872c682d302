package Zenrovik;

import java.util.TimerTask;

// Nudges the selected row's slider offset up and back down, then cancels itself.
final class AnimTask extends TimerTask {
    private int pageIndex;
    private int phase;
    private final SettingsCanvas board;

    public AnimTask(SettingsCanvas board, int start) {
        this.board = board;
        // started stays false for the animation and becomes true only when the task ends.
        GameCanvas.started = false;
        // pageIndex picks the column inside each row's offset array.
        pageIndex = start;
        // Phase counts down 2, 1, 0: push the offset by 2, pull it back by 2, then stop. The
        // offset ends where it began.
        phase = 2;
    }

    public final void run() {
        switch (phase) {
            case 2:
                // Only rows 2, 3, 4, 5, 8, 11 and 12 have offsets, mapped to arrays 0 to 6. Any
                // other row changes nothing but still repaints.
                switch (SettingsCanvas.getSelectedRow(board)) {
                    case 2:
                        SettingsCanvas.getSliderOffsets(board)[0][pageIndex] += 2;
                        break;

                    case 3:
                        SettingsCanvas.getSliderOffsets(board)[1][pageIndex] += 2;
                        break;

                    case 4:
                        SettingsCanvas.getSliderOffsets(board)[2][pageIndex] += 2;
                        break;

                    case 5:
                        SettingsCanvas.getSliderOffsets(board)[3][pageIndex] += 2;
                        break;

                    case 8:
                        SettingsCanvas.getSliderOffsets(board)[4][pageIndex] += 2;
                        break;

                    case 11:
                        SettingsCanvas.getSliderOffsets(board)[5][pageIndex] += 2;
                        break;

                    case 12:
                        SettingsCanvas.getSliderOffsets(board)[6][pageIndex] += 2;
                        break;
                }
                phase--;
                SettingsCanvas.getCanvas(board).repaint();
                return;

            case 1:
                switch (SettingsCanvas.getSelectedRow(board)) {
                    case 2:
                        SettingsCanvas.getSliderOffsets(board)[0][pageIndex] -= 2;
                        break;

                    case 3:
                        SettingsCanvas.getSliderOffsets(board)[1][pageIndex] -= 2;
                        break;

                    case 4:
                        SettingsCanvas.getSliderOffsets(board)[2][pageIndex] -= 2;
                        break;

                    case 5:
                        SettingsCanvas.getSliderOffsets(board)[3][pageIndex] -= 2;
                        break;

                    case 8:
                        SettingsCanvas.getSliderOffsets(board)[4][pageIndex] -= 2;
                        break;

                    case 11:
                        SettingsCanvas.getSliderOffsets(board)[5][pageIndex] -= 2;
                        break;

                    case 12:
                        SettingsCanvas.getSliderOffsets(board)[6][pageIndex] -= 2;
                        break;
                }
                phase--;
                SettingsCanvas.getCanvas(board).repaint();
                return;

            case 0:
                // Clear the task and timer references so a new animation can be scheduled; started
                // returns to true last.
                SettingsCanvas.clearAnimTask(board, null);
                SettingsCanvas.getAnimTimer(board).cancel();
                SettingsCanvas.clearAnimTimer(board, null);
                GameCanvas.started = true;
                return;
        }
    }
}
