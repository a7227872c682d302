package Zenrovik;

import static Zenrovik.BookReaderTest.chunk;
import static Zenrovik.CalendarTest.get;
import static Zenrovik.CalendarTest.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Reading the book (shelf entries 0 and 1): the contents, the pages, continuing where the reader
 * left off, the in-book menu and the reading clock.
 */
public class ReadBookTest {

    /** The first record of a store, as text. */
    static String record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        String text = new String(rs.enumerateRecords(null, null, false).nextRecord());
        rs.closeRecordStore();
        return text;
    }

    /** Opens the contents and its first chapter, /0/1.dat, as a reader does: select, then row 0. */
    static BookPageView openFirstChapter() throws Exception {
        Phone.openEntry(0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(3, GameCanvas.currentMode);
        return Phone.canvas.bookPage;
    }

    /** The page the text view shows, as the bytes of the chapter it was cut from. */
    static void assertShows(byte[] text, BookPageView view, int page) throws Exception {
        assertEquals(page, view.pageIndex);
        assertArrayEquals(chunk(text, view.pageOffsets, page), (byte[]) get(Phone.canvas.textView, "rawData"));
    }

    /**
     * Types a digit on the keypad: in touch mode the keypad types Persian letters, and each key's
     * group of glyphs ends with its digit, so the key is pressed until the digit shows.
     */
    static void typeDigit(int key, final int glyph) throws Exception {
        final InputBuffer input = Phone.canvas.inputBuffer;
        final int at = input.size();
        Phone.keys(key);
        Phone.waitUntil("the glyph", () -> input.size() > at);
        while (input.charAt(at) != glyph) {
            Phone.keys(key);
        }
        Phone.waitUntil("the digit to be taken", () -> input.isActive());
    }

    /** In-book menu item n (the fourth row shown is chosen), then the digits for its page bar. */
    static void menuItem(int n, int... digits) throws Exception {
        if (Phone.canvas.bookPage.inMenu) {
            Phone.press(Phone.RIGHT_SOFT); // from turning pages to the cursor
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, GameCanvas.currentMode);
        // the menu keeps its place between uses; its 17 rows wrap
        for (int row = (Integer) get(Phone.canvas.bookMenu, "firstItem") + 3; row != n; row = (row + 1) % 17) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        for (int i = 0; i < digits.length; i++) {
            typeDigit(48 + digits[i], digits[i] == 0 ? 216 : 206 + digits[i]);
        }
        if (digits.length > 0) {
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void theContentsAreFilteredByATypedGlyphAndBookmarkAndOpenAChapter() throws Exception {
        Phone.start();
        Phone.openEntry(0);
        assertEquals(2, GameCanvas.currentMode);
        final ContentsView contents = Phone.canvas.contentsView;
        assertEquals(3, get(contents, "pageCount")); // two chapters and a folder in /0/c.bin

        Phone.keys(51); // '3': its first glyph, 7, is a form of the first glyph of chapter 1 only
        Phone.waitUntil("the list to be filtered", () -> Phone.canvas.inputBuffer.isActive()
                && ((Integer) get(contents, "pageCount")) == 1);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // the menu, its second row: bookmark
        assertEquals("/0/1.dat:0:0:8:12:19:243:27:33:41:48:56", record("signRS"));

        Phone.press(Phone.FIRE, Phone.FIRE); // the menu, its first row: read
        assertEquals(3, GameCanvas.currentMode);
        assertShows(resource("/0/1.dat"), Phone.canvas.bookPage, 0);
    }

    @Test
    public void theGlyphsLeftAfterALongTypedInputShortenedAreAllShown() throws Exception {
        Phone.start();
        Phone.openEntry(0);
        final ContentsView contents = Phone.canvas.contentsView;
        for (int i = 0; i < 16; i++) {
            Phone.keys(50 + i % 2); // more glyphs than the input line holds: the first are not shown
            Phone.waitUntil("the glyph", () -> Phone.canvas.inputBuffer.isActive());
        }
        Phone.waitUntil("the long input", () -> (Integer) get(contents, "firstLine") > 0);
        while (Phone.canvas.inputBuffer.size() > 1) {
            Phone.keys(35); // '#' deletes the last glyph
        }
        Phone.waitUntil("the input line", () -> (Integer) get(contents, "cachedSize") == 1);
        assertEquals(0, get(contents, "firstLine")); // the glyph left is drawn
    }

    @Test
    public void pagesTurnBothWaysAndGoToPageOpensThePageOrTheLastOne() throws Exception {
        Phone.start();
        BookPageView book = openFirstChapter();
        byte[] text = resource("/0/1.dat");
        assertEquals(5, book.pageOffsets.size()); // four pages

        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertShows(text, book, 2);
        Phone.press(Phone.LEFT);
        assertShows(text, book, 1);

        menuItem(7, 3); // go to page 3
        assertEquals(3, GameCanvas.currentMode);
        assertShows(text, book, 2);
        menuItem(7, 9); // page 9 of 4: the last page
        assertShows(text, book, 3);
    }

    @Test
    public void continueReadingReopensThePageTheBookWasClosedAt() throws Exception {
        Phone.start();
        Phone.keys(Phone.RIGHT); // entry 1, continue: nothing read yet, so a popup, and the shelf stays
        Phone.waitUntil("the shelf", () -> ShelfView.isReady(Phone.canvas.shelfView)
                && !(Boolean) get(Phone.canvas.shelfView, "needRefresh"));
        Phone.keys(Phone.FIRE);
        assertEquals(1, GameCanvas.currentMode);
        assertTrue(Phone.canvas.popupView.isActive());

        Phone.press(Phone.LEFT); // back to entry 0, once the popup has gone
        openFirstChapter();
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        menuItem(14); // close the book
        assertEquals(1, GameCanvas.currentMode);
        assertEquals("/0/1.dat:2:0", record("lastRS"));

        Phone.restart();
        Phone.openEntry(1);
        assertEquals(3, GameCanvas.currentMode);
        assertShows(resource("/0/1.dat"), Phone.canvas.bookPage, 2);
    }

    @Test
    public void theInBookMenuJumpsToALineAndSwitchesFullScreenRotationAndAutoScroll() throws Exception {
        Phone.start();
        openFirstChapter();
        final PagedTextView text = Phone.canvas.textView;
        menuItem(6, 5); // go to line 5: it is the first line shown
        assertEquals(4, text.pageStart);

        menuItem(8); // full screen, saved with the settings
        assertEquals(1, MBook.FULLSCR);
        assertEquals("1", record("mainRS").split(":")[7]);

        menuItem(9); // the rotated view, with its horizontal bar
        assertTrue(GameCanvas.paused);
        assertNotNull(Phone.canvas.rotatedScrollBar);
        menuItem(9);
        assertFalse(GameCanvas.paused);

        menuItem(11); // auto-scroll, a line a second at SSPEED 2
        final int first = text.pageStart;
        Phone.waitUntil("the text to scroll", () -> text.pageStart >= first + 2);
    }

    /** The rows, top to bottom, where the text view in the rotated layout paints text of these bytes. */
    static boolean[] rowsPainted(final byte[] text) throws Exception {
        final int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        final int[] rgb = new int[w * h];
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            Image page = Image.createImage(w, h);
            Phone.canvas.textView.setText(text, 0);
            Phone.canvas.textView.paint(page.getGraphics());
            page.getRGB(rgb, 0, w, 0, 0, w, h);
        });
        Phone.settle();
        boolean[] rows = new boolean[h];
        for (int p = 0; p < rgb.length; p++) rows[p / w] |= (rgb[p] & 0xffffff) != 0xffffff;
        return rows;
    }

    @Test
    public void aMarkInTheRotatedLayoutIsDrawnOnTheLetterBeforeIt() throws Exception {
        Phone.start();
        openFirstChapter();
        menuItem(9); // the rotated view: text runs up the screen
        boolean[] letter = rowsPainted(new byte[] {8});
        boolean[] marked = rowsPainted(new byte[] {8, (byte) 133}); // a harakat after the letter
        int top = 0;
        while (!letter[top]) top++;
        for (int y = 0; y < top; y++) assertFalse("painted above the letter at row " + y, marked[y]);
        menuItem(9); // upright again: the layout is kept from one phone to the next
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void theReadingClockCountsOnFromTheSavedTimeStopsWithTheBookAndIsSavedOnExit() throws Exception {
        Phone.start();
        RecordStore.deleteRecordStore("mainRS");
        RecordStore store = RecordStore.openRecordStore("mainRS", true);
        byte[] clockOn = "0:511:1:1:1:1:0:0:1:2:0:59:58:1:0:0:1:26:".getBytes(); // SHOWTIME 1, read 0:59:58
        store.addRecord(clockOn, 0, clockOn.length);
        store.closeRecordStore();
        Phone.restart();

        BookPageView book = openFirstChapter();
        final Object clock = get(book, "clockTask");
        Phone.waitUntil("an hour of reading", () -> ((Integer) get(clock, "hourOnes")) == 1);
        assertEquals(0, get(clock, "minTens"));
        assertEquals(1, MBook.HREAD);

        Phone.press(Phone.LEFT_SOFT); // back to the contents
        int read = MBook.SREAD;
        Thread.sleep(1500);
        assertEquals(read, MBook.SREAD);

        Phone.press(Phone.LEFT_SOFT);
        Phone.keys(Phone.LEFT_SOFT); // leaving the shelf saves the settings, the reading time with them
        assertEquals(Arrays.asList("1", "0", "" + read), Arrays.asList(record("mainRS").split(":")).subList(10, 13));
        Phone.waitUntil("the MIDlet to end", Phone::destroyed); // its count-down thread ends with it
    }

    @Test
    public void aPictureWhoseFileIsMissingKeepsItsOwnEntry() throws Exception {
        Phone.start();
        // /2/1.png, then /2/9.png, which is not there: 247, the name's digit, ".png", 247
        final byte[] text = {8, -13, -9, -49, -24, -70, -72, -79, -9, -9, -41, -24, -70, -72, -79, -9, -13, 8};
        Display.getDisplay(Phone.midlet).callSerially(() -> new BookPageView(Phone.canvas, 25, 45, 134, 130, text));
        Phone.settle();
        java.util.Vector entries = (java.util.Vector) get(Phone.canvas.textView, "imageEntries");
        assertEquals(2, entries.size());
        assertEquals(1, get(entries.elementAt(1), "index"));
    }

    @Test
    public void pagesAreCutAtTheFirstBreakAfterLoadBytesAndTurningStopsAtTheEnds() throws Exception {
        Phone.start(); // LOAD 511
        // glyph 8 with a space (243) at every eighth byte, line breaks (246) at 510 and 1022
        final byte[] text = resource("/paging.dat");
        final BookPageView[] made = new BookPageView[2];
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            made[1] = new BookPageView(Phone.canvas, 25, 45, 134, 130, text);
            made[0] = Phone.canvas.bookPage = new BookPageView(Phone.canvas, 25, 45, 134, 130, "/paging.dat");
        });
        Phone.settle();
        // the break at 510 comes one byte early, 511 is the first one after LOAD bytes; the next
        // page's bytes count from the break it follows, so it is cut at 1022
        assertEquals(Arrays.asList("0", "512", "1023", "1200"), made[0].pageOffsets);
        // the same bytes given as an array get one more byte, the end marker
        assertEquals(Arrays.asList("0", "512", "1023", "1201"), made[1].pageOffsets);

        Phone.keys(Phone.LEFT);
        assertShows(text, made[0], 0);
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // the last page ends before the resource's last byte, which becomes the end marker
        assertShows(text, made[0], 2);
    }
}
