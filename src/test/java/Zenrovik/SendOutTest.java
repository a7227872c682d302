package Zenrovik;

import static Zenrovik.CalendarTest.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Jobs 11-13: a selection sent out by e-mail through the mail gateway, to a nearby device, and to
 * data.txt on the memory card, with the phone started through standin.Launcher.
 */
public class SendOutTest {

    private static final File RUN = new File(System.getProperty("java.io.tmpdir"), "mbook-sendout-" + System.nanoTime());
    private static final File CARD = new File(RUN, "card"), MAIL = new File(RUN, "mail"), DEVICE = new File(RUN, "device");

    /** A fresh phone with the first chapter open (from the contents), the caret on its page. */
    private static void openBook() throws Exception {
        Phone.start(CARD, MAIL, DEVICE);
        Phone.openEntry(0); // the contents
        Phone.press(Phone.FIRE, Phone.FIRE); // its first entry, menu row 0 (open)
        assertEquals(3, GameCanvas.currentMode);
        soft(Phone.RIGHT_SOFT, () -> !Phone.canvas.bookPage.inMenu); // page-turn state to cursor state
    }

    /**
     * From the book page: picks the in-book menu row that yields index (the highlighted row is the
     * fourth visible one, the list starts at item 0), selects chars characters from the caret and
     * hands them on with the right soft key. Returns the selected text.
     */
    private static String select(int index, int chars) throws Exception {
        soft(Phone.RIGHT_SOFT, () -> GameCanvas.currentMode == 12); // the in-book menu
        for (int k = 0; k < (index - 3 + 17) % 17; k++) {
            Phone.keys(Phone.DOWN);
        }
        Phone.keys(Phone.FIRE);
        Phone.keys(Phone.FIRE); // the range starts at the caret
        for (int k = 0; k < chars; k++) {
            Phone.keys(Phone.LEFT); // right to left
        }
        Phone.keys(Phone.FIRE);
        soft(Phone.RIGHT_SOFT, () -> GameCanvas.currentMode != 3);
        byte[] data = Phone.canvas.bookPage.getData();
        Vector codes = new Vector();
        for (int i = 0; i < data.length; i++) {
            codes.addElement((data[i] & 0xff) + "");
        }
        return GameCanvas.decodeText(codes);
    }

    /** Presses a soft key, and once more if the first press only brought up the soft-key bar. */
    private static void soft(int code, Phone.Condition handled) throws Exception {
        Phone.keys(code);
        if (!handled.holds()) {
            Phone.keys(code);
        }
    }

    /** Waits until the canvas shows a popup with these glyphs. */
    private static void popup(String what, short[] glyphs) throws Exception {
        Field shown = Popup.class.getDeclaredField("primaryChars");
        shown.setAccessible(true);
        Phone.waitUntil(what, () -> Phone.canvas.popupView != null && Phone.canvas.popupView.isActive()
                && Arrays.equals(glyphs, (short[]) shown.get(Phone.canvas.popupView)));
        Phone.waitUntil("the popup to close", () -> GameCanvas.started);
    }

    /** Types one key in the compose field and waits until its glyph is committed. */
    private static void type(int key) throws Exception {
        int size = Phone.canvas.inputBuffer.size();
        Phone.keys(key);
        Phone.waitUntil("the typed glyph", () -> Phone.canvas.inputBuffer.size() > size && Phone.canvas.inputBuffer.isActive());
    }

    @Test
    public void mailsTheSelectionThroughTheGatewayWhichRefusesAnEmptyField() throws Exception {
        openBook();
        String text = select(12, 12);
        assertEquals(19, GameCanvas.currentMode);
        ComposePanel compose = Phone.canvas.composePanel;
        Phone.keys(Phone.FIRE); // the sender field opens
        type(50); // a
        type(51); // d
        Phone.keys(Phone.DOWN); // the recipient field
        type(52); // g
        Phone.keys(Phone.FIRE);
        popup("the sent popup", ComposePanel.getSentText(compose));
        assertEquals(3, GameCanvas.currentMode);
        // the gateway reads the body in the platform charset, as HttpPostThread wrote it
        assertArrayEquals(("From: ad\nTo: g\n\n" + text).getBytes(), Files.readAllBytes(new File(MAIL, "mail-1.txt").toPath()));

        select(12, 5);
        compose = Phone.canvas.composePanel;
        Phone.keys(Phone.FIRE);
        type(50);
        Phone.keys(Phone.FIRE); // no recipient
        popup("the failure popup", ComposePanel.getFailedText(compose));
        assertEquals(1, MAIL.list().length);
    }

    @Test
    public void findsTheNearbyDeviceAndSendsItTheSelection() throws Exception {
        openBook();
        String text = select(13, 12);
        assertEquals(22, GameCanvas.currentMode);
        ContentView view = Phone.canvas.contentView;
        Phone.keys(Phone.FIRE); // the search
        Phone.waitUntil("the device list", () -> GameCanvas.started);
        assertArrayEquals(new String[] {"EmuDevice0B1000000001"}, view.lines);
        String[] found = view.lines;
        view.lines = new String[12]; // as many devices as the view holds rows, and more
        Arrays.fill(view.lines, found[0]);
        for (int i = 0; i < 11; i++) {
            Phone.keys(Phone.DOWN);
        }
        Phone.settle();
        // the last row's bar lies inside the view
        assertTrue((Integer) get(view, "cursorY") + Phone.canvas.highlightTile.getHeight() <= (Integer) get(view, "top") + (Integer) get(view, "height"));
        view.lines = found;
        for (int i = 0; i < 11; i++) {
            Phone.keys(Phone.UP);
        }
        Phone.keys(Phone.FIRE); // send to the first device
        popup("the sent popup", view.sendDoneText);
        assertArrayEquals(text.getBytes("UTF-8"), Files.readAllBytes(new File(DEVICE, "data.txt").toPath()));
        soft(Phone.LEFT_SOFT, () -> GameCanvas.currentMode == 3);
        assertEquals(3, GameCanvas.currentMode);
    }

    @Test
    public void savesTheSelectionToTheCardOverTheLastAndNotWithoutACard() throws Exception {
        File saved = new File(CARD, "data.txt");
        openBook();
        String text = select(17, 12);
        assertEquals(25, GameCanvas.currentMode);
        Phone.keys(Phone.FIRE);
        popup("the saved popup", Phone.canvas.menuCodes);
        assertEquals(3, GameCanvas.currentMode);
        assertArrayEquals(text.getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));

        text = select(17, 5); // shorter: nothing of the first save may remain
        Phone.keys(Phone.FIRE);
        popup("the saved popup", Phone.canvas.menuCodes);
        assertArrayEquals(text.getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));

        String root = System.clearProperty("fileconn.dir.memorycard"); // the card taken out
        try {
            select(17, 3);
            Phone.keys(Phone.FIRE);
            popup("the no-card popup", Phone.canvas.footerCodes);
            assertArrayEquals(text.getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));
        } finally {
            System.setProperty("fileconn.dir.memorycard", root);
        }
    }
}
