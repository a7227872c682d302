// Stand-in for the phone's Wireless Messaging API (JSR-120), which MicroEmulator lacks:
// only the members MBook and the stand-in network (org.microemu.cldc.sms) use.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
