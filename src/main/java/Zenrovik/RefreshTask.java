package Zenrovik;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    RefreshTask(InputBuffer messageList) {
        this.messageList = messageList;
    }

    public final void run() {
        messageList.setScrolling(false);

        // -1 means no item is pending. Both pending values are cleared before the repaint, so the
        // repaint does not see them again.
        if (messageList.getPendingItem() != -1) {
            messageList.showItem(messageList.getPendingItem());
        } else {
            messageList.setScrollOffset(messageList.getItemOffsets()[messageList.getCurrentItem()] + messageList.getBaseOffset());
            messageList.nextItem();

            if (messageList.getCanvas().statusPanel != null && messageList.getCanvas().statusPanel.scrollPaused) {
                messageList.getCanvas().statusPanel.pendingRedraw = true;
                // A typed glyph is an edit like a deleted one ('#'): the page has text to save.
                messageList.getCanvas().statusPanel.hasSelection = messageList.getCanvas().statusPanel.needsRepaint = true;
            }
        }

        messageList.setPendingItem(-1);
        messageList.setPendingLine(-1);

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
