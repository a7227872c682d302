package Zenrovik;

import static Zenrovik.CalendarTest.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 5-8: highlights, bookmarks, notes and annotations, each on two items. */
public class MarksTest {

    private static final String BOOK = "/0/1.dat";

    /** A fresh phone (or the same one again): the first chapter from the contents, in page-turn state. */
    private static void openBook(boolean fresh) throws Exception {
        if (fresh) Phone.start(); else Phone.restart();
        Phone.openEntry(0);
        Phone.press(Phone.FIRE, Phone.FIRE); // its first entry, menu row 0 (open)
        assertEquals(3, GameCanvas.currentMode);
    }

    /** Opens the in-book menu and picks the row that yields index (the fourth visible row). */
    private static void menu(int index) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, GameCanvas.currentMode);
        while (((Integer) get(Phone.canvas.bookMenu, "firstItem") + 2) % 17 + 1 != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void moves(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) Phone.press(key);
    }

    /** Types one key of a title and waits until its glyph is committed; returns the glyph. */
    private static short type(int key) throws Exception {
        int size = Phone.canvas.inputBuffer.size();
        Phone.press(key);
        Phone.waitUntil("the typed glyph", () -> Phone.canvas.inputBuffer.size() > size && Phone.canvas.inputBuffer.isActive()
                && !(Boolean) get(Phone.canvas.inputBuffer, "glyphWaiting"));
        return Phone.canvas.inputBuffer.charAt(Phone.canvas.inputBuffer.size() - 1);
    }

    /** Types one key on an editor page and waits until its glyph is in the page's text. */
    private static void write(int key) throws Exception {
        int size = Phone.canvas.textView.tokens.size();
        Phone.press(key);
        Phone.waitUntil("the written glyph", () -> Phone.canvas.textView.tokens.size() > size && Phone.canvas.inputBuffer.isActive());
    }

    /** Submits a typed title and waits until the canvas, painting, has stored the record it gives. */
    private static void submit(String store, int count) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the record", () -> {
            try {
                return records(store).size() == count;
            } catch (NullPointerException e) { // the store's file is being written by the canvas
                return false;
            }
        });
        Phone.waitUntil("the popup to close", () -> GameCanvas.started);
    }

    /** The store's records, sorted; none when the store does not exist. */
    private static List<String> records(String name) throws Exception {
        List<String> list = new ArrayList<String>();
        if (!Arrays.asList(RecordStore.listRecordStores()).contains(name)) return list;
        RecordStore store = RecordStore.openRecordStore(name, false);
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
            list.add(new String(e.nextRecord()));
        }
        store.closeRecordStore();
        Collections.sort(list);
        return list;
    }

    /** The pixels in the marks' yellow when the canvas paints the page's text. */
    private static int yellow() throws Exception {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        Image page = Image.createImage(w, h);
        Display.getDisplay(Phone.midlet).callSerially(() -> Phone.canvas.textView.paint(page.getGraphics()));
        Phone.settle();
        int[] rgb = new int[w * h];
        page.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int p : rgb) if ((p & 0xffffff) == 0xffff22) n++;
        return n;
    }

    @Test
    public void highlightsShowInColourAfterReopeningAndOneIsDeleted() throws Exception {
        openBook(true);
        Phone.press(Phone.RIGHT_SOFT);
        menu(1);
        Phone.press(Phone.FIRE);
        moves(Phone.LEFT, 3); // right to left: the caret moves on
        Phone.press(Phone.FIRE);
        moves(Phone.LEFT, 2);
        Phone.press(Phone.FIRE);
        moves(Phone.LEFT, 2);
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(Arrays.asList(BOOK + ":0:3", BOOK + ":5:7"), records("highlightRS"));

        openBook(false);
        assertEquals(0, Phone.canvas.textView.markIndexAt(1));
        assertEquals(1, Phone.canvas.textView.markIndexAt(6));
        int both = yellow();
        assertTrue(both > 0);
        Phone.press(Phone.RIGHT_SOFT); // the caret at 0, in the first highlight
        menu(2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Arrays.asList(BOOK + ":5:7"), records("highlightRS"));
        assertEquals(-1, Phone.canvas.textView.markIndexAt(1));
        assertEquals(0, Phone.canvas.textView.markIndexAt(6));
        int one = yellow();
        assertTrue(0 < one && one < both);
    }

    /** Adds a bookmark titled with one typed key; returns the record it should give. */
    private static String bookmark(int key, int count) throws Exception {
        String at = BOOK + ":" + Phone.canvas.bookPage.pageIndex + ":" + Phone.canvas.textView.pageStart;
        Phone.press(Phone.RIGHT_SOFT);
        menu(4);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, GameCanvas.currentMode);
        short glyph = type(key);
        submit("signRS", count);
        return at + ":" + glyph;
    }

    @Test
    public void threeBookmarksListOpenAtTheirPageAndLineAndTheLastDeleteDropsTheStore() throws Exception {
        openBook(true);
        Phone.press(Phone.RIGHT, 57); // page 2, a full page of lines down
        int line = Phone.canvas.textView.pageStart;
        assertTrue(line > 0);
        Object thumb = get(Phone.canvas.scrollPanel, "thumbTopY");
        String first = bookmark(50, 1);
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT); // page-turn state, page 3
        String second = bookmark(51, 2);
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT); // page 4
        String third = bookmark(52, 3);
        assertEquals(Arrays.asList(first, second, third), records("signRS"));

        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT); // the book, the contents
        Phone.openEntry(3);
        assertEquals(6, GameCanvas.currentMode);
        Phone.press(Phone.RIGHT_SOFT); // menu row 0: open
        String[][] listed = (String[][]) get(Phone.canvas.signListScreen, "entries");
        assertEquals(3, listed.length);
        List<String> pages = Arrays.asList(listed[0][1], listed[1][1], listed[2][1]);
        int row = pages.indexOf("1");
        moves(Phone.DOWN, row);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.currentMode);
        assertEquals(1, Phone.canvas.bookPage.pageIndex);
        assertEquals(line, Phone.canvas.textView.pageStart);
        assertEquals(thumb, get(Phone.canvas.scrollPanel, "thumbTopY"));
        Phone.press(Phone.LEFT_SOFT); // back to the list
        moves(Phone.DOWN, pages.indexOf("2"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.canvas.bookPage.pageIndex);
        assertEquals(0, Phone.canvas.textView.pageStart);

        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.DOWN, Phone.RIGHT_SOFT); // menu row 1: delete
        moves(Phone.DOWN, 2);
        Phone.press(Phone.RIGHT_SOFT); // the last row goes, and the focus is back on the first
        assertEquals(2, records("signRS").size());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, records("signRS").size());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("signRS"));
    }

    @Test
    public void aTitleCutBackToFitTheFieldIsShownFromItsFirstGlyph() throws Exception {
        openBook(true);
        Phone.press(Phone.RIGHT_SOFT);
        menu(4);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, GameCanvas.currentMode);
        final TextInputPanel field = Phone.canvas.textInputPanel;
        Image panel = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        while ((Integer) get(field, "visibleStart") == 0) { // typed on past the field's width
            int size = Phone.canvas.inputBuffer.size();
            Phone.keys(50 + size % 2);
            Phone.waitUntil("the typed glyph", () -> Phone.canvas.inputBuffer.size() > size);
            Display.getDisplay(Phone.midlet).callSerially(() -> field.paint(panel.getGraphics()));
            Phone.settle();
        }
        while (Phone.canvas.inputBuffer.size() > 1) Phone.keys(35); // '#' deletes the last glyph
        Display.getDisplay(Phone.midlet).callSerially(() -> field.paint(panel.getGraphics()));
        Phone.settle();
        assertEquals(0, get(field, "visibleStart"));
    }

    /** The note record's bytes, after its count and title items. */
    private static byte[] body(String record) {
        String[] fields = record.split(":");
        int from = Integer.parseInt(fields[0]) + 1;
        byte[] bytes = new byte[fields.length - from];
        for (int i = 0; i < bytes.length; i++) bytes[i] = Byte.parseByte(fields[from + i]);
        return bytes;
    }

    /** Opens the note screen's list from menu row row (1 view, 2 edit) and opens note index. */
    private static byte[] openNote(int row, int index) throws Exception {
        while ((Integer) get(Phone.canvas.noteScreen, "cursor") != row) Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        moves(Phone.DOWN, index);
        Phone.press(Phone.RIGHT_SOFT);
        byte[] data = Phone.canvas.bookPage.getData();
        return Arrays.copyOf(data, data.length - 1); // less the end marker
    }

    /** The list row of a note whose record is still one of these (an edit replaces the record). */
    private static int unedited(List<String> notes) throws Exception {
        java.util.Vector ids = (java.util.Vector) get(Phone.canvas.noteScreen, "recordIds");
        RecordStore store = RecordStore.openRecordStore("noteRS", false);
        try {
            for (int i = 0; i < ids.size(); i++) {
                if (notes.contains(new String(store.getRecord(Integer.parseInt((String) ids.elementAt(i)))))) return i;
            }
        } finally {
            store.closeRecordStore();
        }
        throw new AssertionError("no unedited note");
    }

    @Test
    public void aNoteFromASelectionAndATypedOneBothViewAndEdit() throws Exception {
        openBook(true);
        Phone.press(Phone.RIGHT_SOFT);
        menu(5);
        Phone.press(Phone.LEFT, Phone.FIRE);
        moves(Phone.LEFT, 4);
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        type(50); // the title
        submit("noteRS", 1);
        List<String> notes = records("noteRS");
        assertEquals(1, notes.size());
        byte[] book = CalendarTest.resource(BOOK);
        assertArrayEquals(new byte[] {book[1], book[2], book[3], book[4], -13}, body(notes.get(0))); // a 243 ends it

        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT); // the book, the contents
        Phone.openEntry(4);
        assertEquals(7, GameCanvas.currentMode);
        Phone.press(Phone.RIGHT_SOFT); // menu row 0: a new note
        write(52);
        write(53);
        Phone.press(Phone.RIGHT_SOFT);
        type(54); // its title
        submit("noteRS", 2);
        notes = records("noteRS");
        assertEquals(2, notes.size());
        Phone.press(Phone.LEFT_SOFT);

        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            shown.add(Arrays.toString(openNote(1, i)));
            Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT); // the list, the menu
        }
        List<String> stored = new ArrayList<String>();
        for (String note : notes) stored.add(Arrays.toString(body(note)));
        Collections.sort(shown);
        Collections.sort(stored);
        assertEquals(stored, shown);

        for (int n = 0; n < 2; n++) {
            byte[] before = openNote(2, unedited(notes));
            write(55);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(before.length + 2, Phone.canvas.bookPage.getData().length); // and the end marker
            Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        }
        List<String> edited = records("noteRS");
        assertEquals(2, edited.size());
        for (int i = 0; i < 2; i++) assertFalse(notes.contains(edited.get(i)));

        // one note saved eight times in one visit (its record ids pass 10): the other note stays
        openNote(2, 0);
        for (int i = 0; i < 8; i++) {
            write(55);
            Phone.press(Phone.RIGHT_SOFT);
        }
        List<String> kept = records("noteRS");
        kept.retainAll(edited);
        assertEquals(1, kept.size());
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);

        // the first row deleted, then the other edited in the same visit: the edit replaces its record
        while ((Integer) get(Phone.canvas.noteScreen, "cursor") != 3) Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertEquals(1, records("noteRS").size());
        openNote(2, 0);
        write(55);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, records("noteRS").size());
    }

    @Test
    public void anAnnotationOpensFromItsWordIsNotAddedTwiceAndItsDeleteRemovesTheMark() throws Exception {
        openBook(true);
        Phone.press(Phone.RIGHT_SOFT);
        moves(Phone.LEFT, 4);
        menu(10);
        assertEquals(23, GameCanvas.currentMode);
        write(50);
        write(51);
        byte[] text = {(byte) Short.parseShort((String) Phone.canvas.textView.tokens.elementAt(0)),
            (byte) Short.parseShort((String) Phone.canvas.textView.tokens.elementAt(1))};
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.currentMode);
        assertEquals(Arrays.asList(BOOK + ":4:2:" + text[0] + ":" + text[1] + ":"), records("annotateRS"));
        assertEquals(0, Phone.canvas.textView.linkAt(4));

        menu(15);
        assertEquals(24, GameCanvas.currentMode);
        assertArrayEquals(new byte[] {text[0], text[1], -1}, Phone.canvas.bookPage.getData());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, GameCanvas.currentMode);

        Phone.press(Phone.RIGHT_SOFT);
        while (((Integer) get(Phone.canvas.bookMenu, "firstItem") + 2) % 17 + 1 != 10) Phone.press(Phone.DOWN);
        assertEquals(0, Phone.canvas.textView.linkIndexAt(Phone.canvas.textView.cursor));
        Phone.keys(Phone.FIRE); // refused: a popup, and back on the page
        assertTrue(Phone.canvas.popupView.isActive());
        assertNull(Phone.canvas.annotationEditor);
        Phone.waitUntil("the popup to close", () -> GameCanvas.started);
        assertEquals(3, GameCanvas.currentMode);
        assertFalse(Phone.canvas.bookMenu.isRunning());
        assertEquals(1, records("annotateRS").size());

        menu(16);
        assertEquals(Collections.emptyList(), records("annotateRS"));
        assertEquals(-1, Phone.canvas.textView.linkAt(4));

        menu(10); // an empty annotation stores nothing
        assertEquals(23, GameCanvas.currentMode);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Collections.emptyList(), records("annotateRS"));
    }

    @Test
    public void theFilterKeepsOneBooksRecordsAndTheComparatorOrdersThemByNumber() {
        RecordPrefixFilter filter = new RecordPrefixFilter(null, BOOK);
        assertTrue(filter.matches((BOOK + ":12:30").getBytes()));
        assertFalse(filter.matches("/0/11.dat:12:30".getBytes()));
        assertFalse(filter.matches("/0/1.da:12:30".getBytes()));
        assertFalse(filter.matches(BOOK.getBytes()));

        RecordOrderComparator order = new RecordOrderComparator(null);
        byte[] nine = (BOOK + ":9:4:1:").getBytes(), ten = (BOOK + ":10:2:").getBytes();
        assertEquals(RecordComparator.PRECEDES, order.compare(nine, ten)); // by number, not by text
        assertEquals(RecordComparator.FOLLOWS, order.compare(ten, nine));
        assertEquals(RecordComparator.EQUIVALENT, order.compare(ten, (BOOK + ":10:7").getBytes()));
        assertNotEquals(RecordComparator.EQUIVALENT, order.compare("/0/2.dat:3:5".getBytes(), "/0/1.dat:4:5".getBytes()));
    }
}
