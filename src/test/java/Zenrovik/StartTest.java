package Zenrovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the start to the shelf, the shelf's keys, the settings record, and the exit. */
public class StartTest {

    private static int shelf(String name) throws Exception {
        Field field = ShelfView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(Phone.canvas.shelfView);
    }

    private static int selected() throws Exception {
        return shelf("selected");
    }

    private static String settingsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("mainRS", false);
        try {
            assertEquals(1, store.getNumRecords());
            return new String(store.enumerateRecords(null, null, false).nextRecord());
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void startsToTheGridShelfMovesTheSelectionAndExits() throws Exception {
        Phone.start();
        // dta.dat lists the types 0 to 13 in order: one shelf entry each
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, Phone.canvas.decodedBytes);
        assertEquals(11, Phone.canvas.messageList.size()); // the header marquee, up to '#'
        assertEquals(2, Phone.canvas.settingsValue); // the picture count
        assertEquals(0, MBook.MSHOW);
        int cols = shelf("cols");
        assertEquals(0, selected());
        Phone.press(Phone.RIGHT);
        assertEquals(1, selected());
        Phone.press(Phone.DOWN);
        assertEquals(1 + cols, selected());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals(0, selected());

        // the left soft key leaves through the count-down screen, which ends the MIDlet
        Phone.keys(Phone.LEFT_SOFT); // a touch phone: no soft-key bar to bring up first
        assertTrue(Phone.canvas.exitScreen instanceof CountdownScreen);
        assertNull(Phone.canvas.shelfView);
        Phone.waitUntil("the MIDlet to end", Phone::destroyed);
    }

    @Test
    public void theFirstStartWritesTheSettingsRecordAndTheNextStartReadsIt() throws Exception {
        Phone.start();
        // the defaults, with FONT 1, SKIN 1, MSHOW 0 and SECURITY 1 from dta.dat
        assertEquals("0:511:1:1:1:1:0:0:0:2:0:0:0:1:0:0:1:26:", settingsRecord());

        // as the settings screen saves them: EFFECT 1, MSHOW 1 (the list) and CITY 5
        RecordStore store = RecordStore.openRecordStore("mainRS", false);
        byte[] changed = "0:511:1:1:1:1:1:0:0:2:0:0:0:1:1:0:1:5:".getBytes();
        store.setRecord(1, changed, 0, changed.length);
        store.closeRecordStore();
        Phone.restart();
        assertEquals(1, MBook.EFFECT);
        assertEquals(1, MBook.MSHOW);
        assertEquals(5, MBook.CITY);
        assertEquals("0:511:1:1:1:1:1:0:0:2:0:0:0:1:1:0:1:5:", settingsRecord());

        // the list: down slides the bar to the next entry, right turns a page, left turns back
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());
        int page = shelf("visibleCount");
        Phone.press(Phone.RIGHT);
        assertEquals(1 + page, selected());
        Phone.press(Phone.LEFT);
        assertEquals(1, selected());
    }
}
