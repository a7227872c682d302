package Zenrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 22: the registration screens. With SECURITY 2 (MessageInputPanel, mode 20) or 3
 * (InfoPanel, mode 21) every shelf entry opens the gate; with SECURITY 1 the fourth about item opens
 * MessageInputPanel. Each shows the device id and refuses every code.
 */
public class GateTest {

    private static Object field(Object panel, String name) throws Exception {
        Field f = MessageInputPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(panel);
    }

    private static String settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("mainRS", false);
        String record = new String(store.getRecord(1));
        store.closeRecordStore();
        return record;
    }

    /** A fresh phone whose settings record holds this SECURITY, as loadSettings reads it. */
    private static void startWith(int security) throws Exception {
        Phone.start();
        byte[] record = ("0:511:1:1:1:1:0:0:0:2:0:0:0:1:0:0:" + security + ":26:").getBytes();
        RecordStore store = RecordStore.openRecordStore("mainRS", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Phone.restart();
        assertEquals(security, MBook.SECURITY);
    }

    private static Object gate(int mode) {
        return mode == 20 ? (Object) Phone.canvas.messageInputPanel : Phone.canvas.infoPanel;
    }

    /** The key submits the code: a popup says no, and the gate stays. */
    private static void refused(int key) throws Exception {
        Phone.waitUntil("the keys", () -> GameCanvas.started);
        Phone.keys(key);
        assertTrue(Phone.canvas.popupView.isActive());
        Phone.waitUntil("the popup to close", () -> !Phone.canvas.popupView.isActive() && GameCanvas.started);
    }

    /** The open gate: its id, an empty and a wrong code refused, no key but back leaves it. */
    private static String refuses(int mode) throws Exception {
        assertEquals(mode, GameCanvas.currentMode);
        Object gate = gate(mode);
        String id = (String) field(gate, "deviceId");
        assertEquals(id, Phone.canvas.getImei());
        refused(Phone.FIRE); // no code
        Phone.press('4', '7', '1', '1');
        assertEquals("4711", field(gate, "code").toString());
        refused(Phone.RIGHT_SOFT);
        assertEquals("", field(gate, "code").toString());
        Phone.press(Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, '#', '*');
        assertEquals(mode, GameCanvas.currentMode);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.currentMode);
        return id;
    }

    /** Every shelf entry opens the gate; the id stays the same after a restart; SECURITY stays. */
    private static void everyEntryIsGated(int security, int mode) throws Exception {
        startWith(security);
        Phone.openEntry(0);
        String id = refuses(mode);
        assertTrue(id, id.matches("[0-9]{6}"));
        for (int entry = 1; entry < Phone.canvas.decodedBytes.length; entry++) {
            Phone.openEntry(1);
            assertEquals(mode, GameCanvas.currentMode);
            assertNotNull(gate(mode));
            assertEquals(id, field(gate(mode), "deviceId"));
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.restart();
        Phone.openEntry(3);
        assertEquals(id, refuses(mode));
        assertEquals("0:511:1:1:1:1:0:0:0:2:0:0:0:1:0:0:" + security + ":26:", settings());
    }

    @Test
    public void withSecurity2EveryEntryOpensMessageInputPanel() throws Exception {
        everyEntryIsGated(2, 20);
    }

    @Test
    public void withSecurity3EveryEntryOpensTheSecureScreen() throws Exception {
        everyEntryIsGated(3, 21);
    }

    @Test
    public void withSecurity1TheFourthAboutItemOpensMessageInputPanel() throws Exception {
        startWith(1);
        Phone.openEntry(8);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.press(Phone.FIRE);
        refuses(20);
    }
}
