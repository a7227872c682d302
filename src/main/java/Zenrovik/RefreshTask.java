package Zenrovik;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    RefreshTask(InputBuffer input) {
        this.input = input;
    }

    public final void run() {
        input.setGlyphWaiting(false);

        // -1 means no key is pending. Both pending values are cleared before the repaint, so the
        // repaint does not see them again.
        if (input.getPendingKey() != -1) {
            input.startGroup(input.getPendingKey());
        } else {
            input.commitGlyph(input.getGroupCodes()[input.getGroupIndex()] + input.getBaseOffset());
            input.endGroup();

            if (input.getCanvas().textView != null && input.getCanvas().textView.scrollPaused) {
                input.getCanvas().textView.pendingRedraw = true;
                // A typed glyph is an edit like a deleted one ('#'): the page has text to save.
                input.getCanvas().textView.hasSelection = input.getCanvas().textView.needsRepaint = true;
            }
        }

        input.setPendingKey(-1);
        input.setWaitingIndex(-1);

        // started is false only around the repaint call, and is set true again before the input
        // restarts.
        GameCanvas.started = false;

        input.getCanvas().repaint();

        GameCanvas.started = true;
        input.setReady(true);
        input.restart();
    }

    private final InputBuffer input;
}
