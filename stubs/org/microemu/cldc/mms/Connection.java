// Stand-in for the phone network's MMS, which MicroEmulator lacks: MicroEmulator's Connector opens
// "mms://<number>[:<application id>]" through this class (org.microemu.cldc.<scheme>.Connection).
// Each message sent is delivered as files into the outbox folder (see org.microemu.cldc.sms.Outbox).
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
