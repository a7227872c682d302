package Zenrovik;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    RefreshTask(InputBuffer messageList) {
        this.messageList = messageList;
    }

    public final void run() {
        messageList.setGlyphWaiting(false);

        // -1 means no key is pending. Both pending values are cleared before the repaint, so the
        // repaint does not see them again.
        if (messageList.getPendingKey() != -1) {
            messageList.startGroup(messageList.getPendingKey());
        } else {
            messageList.commitGlyph(messageList.getGroupCodes()[messageList.getGroupIndex()] + messageList.getBaseOffset());
            messageList.endGroup();

            if (messageList.getCanvas().statusPanel != null && messageList.getCanvas().statusPanel.scrollPaused) {
                messageList.getCanvas().statusPanel.pendingRedraw = true;
                // A typed glyph is an edit like a deleted one ('#'): the page has text to save.
                messageList.getCanvas().statusPanel.hasSelection = messageList.getCanvas().statusPanel.needsRepaint = true;
            }
        }

        messageList.setPendingKey(-1);
        messageList.setWaitingIndex(-1);

        // started is false only around the repaint call, and is set true again before the list
        // restarts.
        GameCanvas.started = false;

        messageList.getCanvas().repaint();

        GameCanvas.started = true;
        messageList.setReady(true);
        messageList.restart();
    }

    private final InputBuffer messageList;
}
