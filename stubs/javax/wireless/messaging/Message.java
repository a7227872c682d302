// Stand-in for the phone's Wireless Messaging API (JSR-120/205), which MicroEmulator lacks:
// only the members MBook and the stand-in network (org.microemu.cldc.sms) use.
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
