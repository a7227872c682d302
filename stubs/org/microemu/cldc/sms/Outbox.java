// Stand-in for the phone network, which MicroEmulator lacks: a MessageConnection for sms:// and
// mms:// URLs that delivers each sent message into a folder, so a run shows what was sent.
// The folder is the system property "mbook.outbox", by default "mbook-outbox" under java.io.tmpdir.
// Each message is one UTF-8 text file, NNNN-sms.txt or NNNN-mms.txt: the first line is the number,
// then for SMS the text; for MMS the application id (if any), the subject and each part with its
// MIME type, text parts written out and other parts saved beside it as NNNN-mms-partK.<ext>.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Splits the address into a scheme, a number and an optional id that follows the first ':' after
 * "://". It then delivers the message under one class-wide lock, so concurrent sends in this JVM
 * get distinct numbers. The number used is the first for which neither the -sms.txt nor the
 * -mms.txt file exists: with 0001-sms.txt and 0002-mms.txt present, the next message becomes 0003.
 */
public class Outbox implements MessageConnection {

    public static final String FOLDER_PROPERTY = "mbook.outbox";

    private final String url;
    private boolean closed;

    public Outbox(String url) {
        this.url = url;
    }

    /** The outbox folder: the system property mbook.outbox, or java.io.tmpdir/mbook-outbox. */
    public static File folder() {
        String dir = System.getProperty(FOLDER_PROPERTY);
        if (dir == null || dir.length() == 0) {
            dir = new File(System.getProperty("java.io.tmpdir"), "mbook-outbox").getPath();
        }
        return new File(dir);
    }

    public Message newMessage(String type) {
        Message msg;
        if (TEXT_MESSAGE.equals(type)) {
            msg = new Text();
        } else if (MULTIPART_MESSAGE.equals(type)) {
            msg = new Multipart();
        } else {
            throw new IllegalArgumentException("message type " + type);
        }
        // A client connection addresses its new messages to its own URL.
        msg.setAddress(url);
        return msg;
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String address = msg.getAddress();
        if (address == null || address.indexOf("://") < 0) {
            throw new IOException("no address");
        }
        String scheme = address.substring(0, address.indexOf("://"));
        String target = address.substring(address.indexOf("://") + 3);
        String appId = null;
        if (target.indexOf(':') >= 0) {
            appId = target.substring(target.indexOf(':') + 1);
            target = target.substring(0, target.indexOf(':'));
        }
        if (target.length() == 0) {
            throw new IOException("no number in " + address);
        }
        deliver(scheme, target, appId, msg);
    }

    public void close() throws IOException {
        closed = true;
    }

    private static synchronized void deliver(String scheme, String number, String appId, Message msg)
            throws IOException {
        File dir = folder();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create outbox " + dir);
        }
        int n = 1;
        String number4;
        while (true) {
            // One numbering for SMS and MMS, so the files list in sending order.
            number4 = (n < 10 ? "000" : n < 100 ? "00" : n < 1000 ? "0" : "") + n;
            if (!new File(dir, number4 + "-sms.txt").exists() && !new File(dir, number4 + "-mms.txt").exists()) {
                break;
            }
            n++;
        }
        String base = number4 + "-" + scheme;
        StringBuffer text = new StringBuffer();
        text.append(number).append('\n');
        if (msg instanceof Text) {
            text.append(((Text) msg).getPayloadText()).append('\n');
        } else {
            Multipart mm = (Multipart) msg;
            if (appId != null) {
                text.append("application: ").append(appId).append('\n');
            }
            text.append("subject: ").append(mm.getSubject()).append('\n');
            MessagePart[] parts = mm.getMessageParts();
            for (int i = 0; i < parts.length; i++) {
                MessagePart p = parts[i];
                text.append("part ").append(i + 1).append(": ").append(p.getMIMEType());
                if (p.getEncoding() != null) {
                    text.append("; charset=").append(p.getEncoding());
                }
                text.append("; id=").append(p.getContentID()).append('\n');
                if (p.getMIMEType() != null && p.getMIMEType().startsWith("text/")) {
                    String enc = p.getEncoding() != null ? p.getEncoding() : "UTF-8";
                    // An unknown charset throws UnsupportedEncodingException here, which ends the
                    // send before the .txt file is written, though any earlier binary parts stay
                    // saved.
                    text.append(new String(p.getContent(), enc)).append('\n');
                } else {
                    // A part with a null MIME type fails the text/ test and is saved as .bin.
                    String name = base + "-part" + (i + 1) + "." + extension(p.getMIMEType());
                    FileOutputStream out = new FileOutputStream(new File(dir, name));
                    try {
                        out.write(p.getContent());
                    } finally {
                        out.close();
                    }
                    text.append("file: ").append(name).append(" (").append(p.getLength()).append(" bytes)\n");
                }
            }
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, base + ".txt")), "UTF-8");
        try {
            w.write(text.toString());
        } finally {
            w.close();
        }
    }

    private static String extension(String mimeType) {
        if ("image/png".equals(mimeType)) {
            return "png";
        }
        if ("image/jpeg".equals(mimeType)) {
            return "jpg";
        }
        if ("image/gif".equals(mimeType)) {
            return "gif";
        }
        return "bin";
    }

    private static class Text implements TextMessage {
        private String address;
        private String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String data) {
            payload = data;
        }
    }

    private static class Multipart implements MultipartMessage {
        private String address;
        private String subject;
        private final Vector parts = new Vector();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public boolean addMessagePart(MessagePart part) {
            parts.addElement(part);
            return true;
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] a = new MessagePart[parts.size()];
            parts.copyInto(a);
            return a;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
