// Stand-in for the phone's Wireless Messaging API (JSR-205), which MicroEmulator lacks:
// only the members MBook and the stand-in network (org.microemu.cldc.sms) use.
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    boolean addMessagePart(MessagePart part);

    MessagePart[] getMessageParts();

    String getSubject();

    void setSubject(String subject);
}
