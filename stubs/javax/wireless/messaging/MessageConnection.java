// Stand-in for the phone's Wireless Messaging API (JSR-120/205), which MicroEmulator lacks:
// only the members MBook uses. Connector.open("sms://..." or "mms://...") gives one through the
// stand-in network in org.microemu.cldc.sms and org.microemu.cldc.mms.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
