package Zenrovik;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * Sends an MmsMessage by MMS on its own thread: its number ("mms://" and digits) with the
 * application id appended when the JAD gives one, its text as the subject and its parts in order.
 * The result shows in a popup.
 */
final class MmsSendThread extends Thread {
    private GameCanvas canvas;
    private MmsMessage message;
    private String appId;
    // Blank placeholders: the code holds no text for these two popups.
    private final short[] sentText = { 243, 243, 243, 243, 243, 243 };
    private final short[] failedText = { 243, 243, 243, 243, 243, 243 };

    public MmsSendThread(GameCanvas canvas, MmsMessage message, String appId) {
        this.canvas = canvas;
        this.message = message;
        this.appId = appId;
    }

    public final void run() {
        short[] result = sentText;
        try {
            String address = message.getNumber();
            if (appId != null) {
                address = address + ":" + appId;
            }
            MessageConnection conn = (MessageConnection) Connector.open(address);
            MultipartMessage mms = (MultipartMessage) conn.newMessage(MessageConnection.MULTIPART_MESSAGE);
            mms.setSubject(message.getText());
            MessagePart[] parts = message.getParts();
            for (int i = 0; i < parts.length; i++) {
                mms.addMessagePart(parts[i]);
            }
            conn.send(mms);
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = failedText;
        }
        if (canvas.popupView == null) {
            canvas.popupView = new Popup(canvas, result, null, 1000L);
            canvas.popupView.start();
        } else {
            canvas.popupView.setContent(result, null, 1000L);
            canvas.popupView.start();
        }
        canvas.repaint();
    }
}
