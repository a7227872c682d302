/*
 * Opens shelf entry 7 and checks its list of two titles, then selects the second title and pages
 * through its text. Each page the text view shows must equal one chunk of /1/2.dat, cut at the
 * reader's offsets. RIGHT moves to the next chunk and LEFT moves back. Two left soft presses leave
 * the book and then return to the shelf.
 */
package Zenrovik;

import static Zenrovik.CalendarTest.get;
import static Zenrovik.CalendarTest.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The second text collection (shelf entry 7): the list of /1/ texts and the read-only paged view. */
public class BookReaderTest {

    /** The bytes between two chunk offsets, less the line break each chunk ends at. */
    static byte[] chunk(byte[] text, Vector offsets, int index) {
        // Offsets are kept as strings. The end index is the next offset minus one, so with offsets
        // "0" and "120" the chunk is bytes 0-118.
        return Arrays.copyOfRange(text, Integer.parseInt((String) offsets.elementAt(index)),
                Integer.parseInt((String) offsets.elementAt(index + 1)) - 1);
    }

    @Test
    public void opensTheSecondTextAndPagesItChunkByChunk() throws Exception {
        Phone.start();
        Phone.openEntry(7);
        assertEquals(10, GameCanvas.currentMode);
        BookReader reader = Phone.canvas.bookReader;
        assertEquals(2, get(reader, "pageCount")); // the two titles of /1/c.bin

        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue((Boolean) get(reader, "viewingBook"));
        byte[] text = resource("/1/2.dat");
        Vector offsets = (Vector) get(reader, "offsets");
        // Two chunks need at least three offsets, so RIGHT has a chunk to move to.
        assertTrue("more than one chunk", offsets.size() > 2);
        assertArrayEquals(chunk(text, offsets, 0), (byte[]) get(Phone.canvas.textView, "rawData"));
        Phone.press(Phone.RIGHT);
        assertArrayEquals(chunk(text, offsets, 1), (byte[]) get(Phone.canvas.textView, "rawData"));
        Phone.press(Phone.LEFT);
        assertArrayEquals(chunk(text, offsets, 0), (byte[]) get(Phone.canvas.textView, "rawData"));

        // The first press goes back to the title list and the second to the shelf, mode 1.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) get(reader, "viewingBook"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.currentMode);
    }
}
