package Zenrovik;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text by SMS on its own thread and reports the result with a popup. The number comes as
 * digit glyph codes in typing order, the text as byte values 0-255 (image runs between 247 codes
 * are dropped by decodeText). A reader selection (kind 1) that went out is kept in "smsRS" as
 * SmsPage reads it: the number's codes reversed as the title, so the list draws it left to right,
 * then the selection's bytes as signed decimals (-1 as -13). The feedback text (kind -1) is not
 * kept.
 */
public final class SmsSender implements Runnable {
    private GameCanvas canvas;
    private Vector numberCodes;
    private Vector tokens;
    private int kind;
    // Blank placeholders: the code holds no text for these two popups.
    private final short[] sentText = { 243, 243, 243, 243, 243, 243 };
    private final short[] failedText = { 243, 243, 243, 243, 243, 243 };

    public SmsSender(GameCanvas canvas, Vector numberCodes, Vector tokens, int kind) {
        this.canvas = canvas;
        this.numberCodes = numberCodes;
        this.tokens = tokens;
        this.kind = kind;
    }

    public final void sendAsync() {
        new Thread(this).start();
    }

    public final void run() {
        // 197-206 and 207-216 are the digits 1-9 then 0, so (code - 196) % 10 is the digit.
        StringBuffer number = new StringBuffer();
        for (int i = 0; i < numberCodes.size(); i++) {
            number.append((Integer.parseInt(numberCodes.elementAt(i) + "") - 196) % 10);
        }
        short[] result = sentText;
        try {
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(GameCanvas.decodeText(tokens));
            conn.send(msg);
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = failedText;
        }
        if (kind == 1 && result == sentText) {
            try {
                StringBuffer rec = new StringBuffer();
                rec.append(numberCodes.size());
                for (int i = numberCodes.size() - 1; i > -1; i--) {
                    rec.append(":").append(numberCodes.elementAt(i));
                }
                // As BookPageView.saveNote writes noteRS: signed bytes, the -1 end marker as -13
                // (a space), since the page view that opens the record adds its own marker.
                for (int i = 0; i < tokens.size(); i++) {
                    byte b = (byte) Integer.parseInt(tokens.elementAt(i) + "");
                    rec.append(":").append(b == -1 ? -13 : b);
                }
                RecordStore store = RecordStore.openRecordStore("smsRS", true);
                store.addRecord(rec.toString().getBytes(), 0, rec.length());
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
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
