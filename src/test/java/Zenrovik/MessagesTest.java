package Zenrovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 10, 14, 17 and 21: a selection sent by SMS to a picked contact and by MMS to a typed number,
 * the sent archive, the about pages with the feedback SMS, and the contacts; the stand-in network
 * delivers each message into the outbox folder. The typed number runs on a keypad phone: on a touch
 * phone (pointerMode) the number field is left in the letter groups.
 */
public class MessagesTest {

    private static File OUTBOX;

    /** A fresh phone on this device, whose stand-in network delivers into a fresh outbox folder. */
    private static void start(String device) throws Exception {
        OUTBOX = new File(System.getProperty("java.io.tmpdir"), "mbook-messages-" + System.nanoTime());
        System.setProperty("mbook.outbox", OUTBOX.getPath());
        Phone.device = device;
        Phone.start();
    }

    /** contactRS records as ContactPanel writes them: field 2, field 1, then field 3 (the number) reversed. */
    private static final String BE = "1:7:1:9:11:" + reversed("09121234567") + ":";
    private static final String DAL = "1:9:1:35:11:" + reversed("09350000001") + ":";

    /** A number's digit codes (207-216), last digit first. */
    private static String reversed(String number) {
        StringBuffer codes = new StringBuffer();
        for (int i = number.length() - 1; i >= 0; i--) {
            codes.append(codes.length() > 0 ? ":" : "").append(number.charAt(i) == '0' ? 216 : 206 + number.charAt(i) - '0');
        }
        return codes.toString();
    }

    private static String[] records(String name) throws Exception {
        if (!Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains(name)) {
            return new String[0];
        }
        RecordStore store = RecordStore.openRecordStore(name, false);
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        String[] all = new String[e.numRecords()];
        for (int i = 0; i < all.length; i++) {
            all[i] = new String(e.nextRecord());
        }
        store.closeRecordStore();
        Arrays.sort(all);
        return all;
    }

    private static void add(String name, String record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record.getBytes(), 0, record.length());
        store.closeRecordStore();
    }

    /** The listed contacts, each as its record reads. */
    private static String listed() {
        StringBuffer rows = new StringBuffer();
        Vector contacts = Phone.canvas.contactListPanel.contacts;
        for (int i = 0; i < contacts.size(); i++) {
            LineRenderer c = (LineRenderer) contacts.elementAt(i);
            rows.append(run(c.prefix)).append(run(c.items)).append(run(c.overflow)).append(' ');
        }
        return rows.toString().trim();
    }

    private static String run(Vector codes) {
        StringBuffer s = new StringBuffer().append(codes.size()).append(':');
        for (int i = 0; i < codes.size(); i++) {
            s.append(codes.elementAt(i)).append(':');
        }
        return s.toString();
    }

    private static byte[] resource(String path) throws Exception {
        InputStream in = MessagesTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static String sent(String name) throws Exception {
        File file = new File(OUTBOX, name);
        Phone.waitUntil(name, file::exists);
        Phone.settle();
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Presses a soft key, and once more if the first press only brought up the soft-key bar. */
    private static void soft(int code, Phone.Condition handled) throws Exception {
        Phone.press(code);
        if (!handled.holds()) {
            Phone.press(code);
        }
    }

    /** Types one key and waits until its glyph is committed. */
    private static void type(int key) throws Exception {
        Phone.keys(key);
        Phone.waitUntil("the typed glyph", () -> Phone.canvas.inputBuffer.isActive() && Phone.canvas.inputBuffer.getPendingKey() == -1
                && GameCanvas.started);
        Phone.waitUntil("the typed glyph", () -> Phone.canvas.inputBuffer.isActive());
    }

    /** A fresh phone with the first chapter open at page (from the contents), in cursor state. */
    private static void openBook(int page) throws Exception {
        Phone.openEntry(0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        for (int i = 0; i < page; i++) {
            Phone.keys(Phone.RIGHT);
        }
        soft(Phone.RIGHT_SOFT, () -> !Phone.canvas.bookPage.inMenu);
    }

    /** In-book item 3 (send), chars characters from the caret, handed on: the send screen's data. */
    private static byte[] select(int chars) throws Exception {
        soft(Phone.RIGHT_SOFT, () -> GameCanvas.currentMode == 12);
        Phone.keys(Phone.FIRE, Phone.FIRE); // item 3, and the range starts at the caret
        for (int k = 0; k < chars; k++) {
            Phone.keys(Phone.LEFT);
        }
        Phone.keys(Phone.FIRE);
        soft(Phone.RIGHT_SOFT, () -> GameCanvas.currentMode != 3);
        assertEquals(4, GameCanvas.currentMode);
        return Phone.canvas.bookPage.getData();
    }

    private static String text(byte[] data, int from, int to) {
        Vector codes = new Vector();
        for (int i = from; i < to; i++) {
            codes.addElement((data[i] & 0xff) + "");
        }
        return GameCanvas.decodeText(codes);
    }

    private static void toShelf() throws Exception {
        while (GameCanvas.currentMode != 1) {
            Phone.press(Phone.LEFT_SOFT);
        }
    }

    @Test
    public void contactsAreSavedWhenCompleteListedByTheirSecondFieldEditedAndDeleted() throws Exception {
        start(Phone.TOUCH);
        Phone.openEntry(12);
        assertEquals(17, GameCanvas.currentMode);
        Phone.keys(Phone.FIRE); // new
        type('4'); // dal (35)
        Phone.keys(Phone.DOWN);
        type('2'); // be (9)
        soft(Phone.RIGHT_SOFT, () -> true); // no number yet: nothing is saved
        assertEquals(0, records("contactRS").length);
        Phone.keys(Phone.DOWN);
        for (char c : "09350000001".toCharArray()) {
            type(c);
        }
        soft(Phone.RIGHT_SOFT, () -> records("contactRS").length == 1);
        Phone.keys(Phone.FIRE); // new
        type('2');
        Phone.keys(Phone.DOWN);
        type('3'); // alef (7)
        Phone.keys(Phone.DOWN);
        for (char c : "09121234567".toCharArray()) {
            type(c);
        }
        soft(Phone.RIGHT_SOFT, () -> records("contactRS").length == 2);
        assertArrayEquals(new String[] {BE, DAL}, records("contactRS"));
        assertEquals(BE + " " + DAL, listed()); // alef before be, though saved second

        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // edit, the first listed
        Phone.keys(Phone.DOWN, '#');
        type('4');
        String edited = "1:35:1:9:11:" + reversed("09121234567") + ":";
        // the edit adds the new record before it deletes the old one
        soft(Phone.RIGHT_SOFT, () -> Arrays.equals(new String[] {edited, DAL}, records("contactRS")));
        assertArrayEquals(new String[] {edited, DAL}, records("contactRS"));
        assertEquals(DAL + " " + edited, listed());

        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // delete, the first listed
        soft(Phone.RIGHT_SOFT, () -> records("contactRS").length == 1);
        assertArrayEquals(new String[] {edited}, records("contactRS"));
        assertEquals(edited, listed());
    }

    @Test
    public void aSelectionGoesBySmsToThePickedContactAndTheArchiveOpensAndDeletesIt() throws Exception {
        start(Phone.TOUCH);
        add("contactRS", DAL);
        add("contactRS", BE);
        openBook(0);
        byte[] data = select(12);
        Phone.keys(Phone.FIRE, Phone.FIRE); // the chooser, its first row: the contacts
        assertTrue(Phone.canvas.contactListPanel.isPaused());
        Phone.keys(Phone.DOWN, Phone.FIRE); // the second listed
        assertEquals("09350000001\n" + text(data, 0, data.length) + "\n", sent("0001-sms.txt"));
        // kept as SmsPage reads it: the number reversed as the title, then the bytes, -1 as -13
        StringBuffer kept = new StringBuffer("11:" + reversed("09350000001"));
        for (int i = 0; i < data.length; i++) {
            kept.append(':').append(data[i] == -1 ? -13 : data[i]);
        }
        Phone.waitUntil("the archive", () -> records("smsRS").length == 1);
        assertEquals(kept.toString(), records("smsRS")[0]);

        toShelf();
        Phone.openEntry(5);
        assertEquals(8, GameCanvas.currentMode);
        soft(Phone.RIGHT_SOFT, () -> Phone.canvas.itemListPanel.isVisible()); // open: the list
        soft(Phone.RIGHT_SOFT, () -> Phone.canvas.bookPage != null);
        byte[] shown = Phone.canvas.bookPage.getData();
        for (int i = 0; i < data.length - 1; i++) {
            assertEquals(data[i], shown[i]);
        }
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.DOWN); // the list, the menu, delete
        soft(Phone.RIGHT_SOFT, () -> Phone.canvas.itemListPanel.isVisible());
        soft(Phone.RIGHT_SOFT, () -> Phone.canvas.itemListPanel == null);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("smsRS"));
    }

    @Test
    public void onAKeypadPhoneASelectionWithAnImageGoesByMmsToATypedElevenDigitNumber() throws Exception {
        start(Phone.KEYPAD);
        RecordStore settings = RecordStore.openRecordStore("mainRS", false);
        byte[] mms = "0:511:1:1:1:1:0:0:0:2:0:0:0:0:0:0:1:26:".getBytes(); // SEND 0
        settings.setRecord(1, mms, 0, mms.length);
        settings.closeRecordStore();
        Phone.restart();
        assertFalse(GameCanvas.pointerMode);
        openBook(1); // the page with /2/1.png
        byte[] data = select(70);
        int image = 0;
        while (data[image] != (byte) 247) {
            image++;
        }
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE); // the chooser, its second row: a typed number
        assertEquals(13, GameCanvas.currentMode);
        for (char c : "0912123456".toCharArray()) {
            type(c);
        }
        Phone.keys(Phone.FIRE); // ten digits are refused
        assertEquals(13, GameCanvas.currentMode);
        type('7');
        Phone.keys('8'); // a twelfth is not taken
        assertEquals(11, Phone.canvas.inputBuffer.size());
        Phone.keys(Phone.FIRE);
        assertEquals("09121234567\nsubject: .: MBook MMS Message :.\n"
                + "part 1: text/plain; charset=UTF-8; id=id0\n" + text(data, 0, image) + "\n"
                + "part 2: image/png; id=id1\nfile: 0001-mms-part2.png (114 bytes)\n"
                + "part 3: text/plain; charset=UTF-8; id=id2\n" + text(data, image + 7, data.length) + "\n",
                sent("0001-mms.txt"));
        assertArrayEquals(resource("/2/1.png"), Files.readAllBytes(new File(OUTBOX, "0001-mms-part2.png").toPath()));
        assertEquals(0, records("smsRS").length);
    }

    @Test
    public void theAboutPagesShowAndTheFeedbackGoesBySms() throws Exception {
        start(Phone.TOUCH);
        Phone.openEntry(8);
        assertEquals(11, GameCanvas.currentMode);
        for (int item = 1; item <= 3; item++) {
            Phone.press(Phone.FIRE);
            byte[] page = resource("/2/" + item + ".dat");
            Vector tokens = Phone.canvas.textView.tokens;
            for (int i = 0; i < 100; i++) { // the view may break a line at a space (243) with 246
                assertEquals(item + ".dat", ((page[i] & 0xff) + "").replace("246", "243"), (tokens.elementAt(i) + "").replace("246", "243"));
            }
            if (item == 1) { // two pages: on to the second and back
                Vector marks = (Vector) CalendarTest.get(Phone.canvas.menuScreen, "pageMarks");
                Phone.press(Phone.RIGHT);
                assertArrayEquals(BookReaderTest.chunk(page, marks, 1), (byte[]) CalendarTest.get(Phone.canvas.textView, "rawData"));
                Phone.press(Phone.LEFT);
                assertArrayEquals(BookReaderTest.chunk(page, marks, 0), (byte[]) CalendarTest.get(Phone.canvas.textView, "rawData"));
            }
            if (item < 3) {
                Phone.press(Phone.LEFT_SOFT, Phone.DOWN);
            }
        }
        soft(Phone.RIGHT_SOFT, () -> Phone.canvas.bookPage != null); // the feedback editor
        type('2');
        type('0');
        type('3');
        soft(Phone.RIGHT_SOFT, () -> Phone.canvas.bookPage == null);
        assertEquals("09158982624\n\u0628 \u0627\n", sent("0001-sms.txt")); // the number the code holds
        assertEquals(0, records("smsRS").length);
    }

    @Test
    public void contactsSortGlyphByGlyphOnTheirFirstRun() {
        SmsRecordComparator order = new SmsRecordComparator(null);
        assertEquals(-1, order.compare(BE.getBytes(), DAL.getBytes()));
        assertEquals(1, order.compare("2:9:35:1:7:".getBytes(), "2:9:7:1:35:".getBytes()));
        assertEquals(0, order.compare("1:9:1:7:".getBytes(), "2:9:7:1:35:".getBytes()));
    }
}
