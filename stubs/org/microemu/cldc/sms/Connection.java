// Stand-in for the phone network's SMS, which MicroEmulator lacks: MicroEmulator's Connector opens
// "sms://<number>" through this class (org.microemu.cldc.<scheme>.Connection). Each message sent
// is delivered as a file into the outbox folder (see Outbox).
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Outbox(name);
    }
}
