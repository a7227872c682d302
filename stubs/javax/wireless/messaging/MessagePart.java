// Stand-in for the phone's Wireless Messaging API (JSR-205), which MicroEmulator lacks:
// the 7-argument constructor MBook calls and the getters the stand-in network reads.
package javax.wireless.messaging;

/**
 * Keeps its own copy of the given byte range and returns copies of it. Unlike the JSR-205 class,
 * this stub never throws SizeExceededException and accepts a null MIME type or content ID.
 */
public class MessagePart {

    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String enc) {
        this.content = new byte[length];
        System.arraycopy(contents, offset, this.content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public byte[] getContent() {
        byte[] copy = new byte[content.length];
        System.arraycopy(content, 0, copy, 0, content.length);
        return copy;
    }

    public int getLength() {
        return content.length;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
