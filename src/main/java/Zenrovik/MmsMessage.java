package Zenrovik;

import java.util.Vector;

import javax.wireless.messaging.MessagePart;

public final class MmsMessage {

    private String number;
    private Vector<MessagePart> parts = new Vector<MessagePart>();
    private String text;

    public final String getText() {
        return text;
    }

    public final void setText(String value) {
        text = value;
    }

    public final String getNumber() {
        return number;
    }

    /**
     * A null value throws NullPointerException from startsWith.
     */
    public final void setNumber(String value) {
        boolean flag = false;
        String numberText = value;
        if (numberText.startsWith("mms://")) {
            numberText = numberText.substring("mms://".length());
            char[] numberChars = numberText.toCharArray();
            int i;
            if (numberChars.length != 0) {
                i = 0;
                if (numberChars[0] == '+') {
                    i = 1;
                }
                flag = i < numberChars.length;
                for (int k = i; k < numberChars.length; k++) {
                    if (!Character.isDigit(numberChars[k])) {
                        flag = false;
                        break;
                    }
                }
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }

        if (!flag) {
            throw new IllegalArgumentException("Invalid phone number");
        }
        this.number = value;
    }

    public final MessagePart[] getParts() {
        // A fresh array is filled on each call, so resizing it does not change the stored list.
        MessagePart[] aPart = new MessagePart[parts.size()];
        parts.copyInto(aPart);
        return aPart;
    }

    public final void addPart(MessagePart part) {
        parts.addElement(part);
    }

}
