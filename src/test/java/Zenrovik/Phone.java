package Zenrovik;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts MBook the way the phone does, in MicroEmulator's headless device (176x176), with its
 * record stores in files under a fresh home folder, and presses its keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MBook midlet;
    static GameCanvas canvas;

    private Phone() {
    }

    /** A new phone: an empty home folder (so empty record stores), then the MIDlet up to the shelf. */
    static void start() throws Exception {
        File home = File.createTempFile("mbook", "home");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator reads its home (where the record stores are kept) once per JVM, so the
        // stores of an earlier phone in this JVM are removed
        File[] suites = org.microemu.app.Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].getName().startsWith("suite-") ? suites[i].listFiles() : null;
            for (int k = 0; stores != null && k < stores.length; k++) {
                stores[k].delete();
            }
        }
        restart();
    }

    /** start(card, mail, device) was called; the next start is to go through the launcher. */
    private static boolean launched, viaLauncher;

    /**
     * A new phone started through standin.Launcher, as the README's start does: the memory card, the
     * mail gateway and the nearby device write into these folders (a null folder: no such stand-in).
     * The stand-ins live as long as the JVM, so only the first call's folders count.
     */
    static void start(File card, File mail, File device) throws Exception {
        if (!launched) {
            launched = true;
            if (card != null) System.setProperty("mbook.card.dir", card.getPath());
            if (mail != null) System.setProperty("mbook.mail.dir", mail.getPath());
            if (device != null) System.setProperty("mbook.device.dir", device.getPath());
            viaLauncher = true;
        }
        start();
    }

    /**
     * The device the MIDlet starts on: null for MicroEmulator's default device (a touch phone, so
     * pointerMode), or TOUCH (that device) or KEYPAD (the same phone without a touch screen). A JVM
     * keeps the device it last started, so a test class that uses KEYPAD names the device each time.
     */
    static String device;

    static final String TOUCH = "org/microemu/device/default/device.xml", KEYPAD = "org/microemu/device/default/keypad.xml";

    /** Starts the MIDlet again on the same record stores, and waits until the shelf takes keys. */
    static void restart() throws Exception {
        if (midlet != null) {
            midlet.notifyDestroyed();
            midlet = null;
        }
        String[] args = {"--rms", "file", "--appclassloader", "system", "Zenrovik.MBook"};
        if (device != null) {
            args = new String[] {args[0], args[1], args[2], args[3], args[4], "--device", device};
        }
        if (viaLauncher) {
            // the stand-ins are set up once per JVM, so only the first start goes through the launcher
            viaLauncher = false;
            standin.Launcher.main(new String[] {"--headless", args[0], args[1], args[2], args[3], args[4]});
        } else {
            org.microemu.app.Headless.main(args);
        }
        // mainCanvas is set once the new canvas has cleared the last run's GameCanvas.started
        waitUntil("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MBook
                && ((MBook) MIDletBridge.getCurrentMIDlet()).mainCanvas != null);
        midlet = (MBook) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.mainCanvas;
        waitUntil("the shelf", () -> GameCanvas.currentMode == 1 && GameCanvas.started);
    }

    /** True once MBook has ended (MicroEmulator then runs its own launcher MIDlet). */
    static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Presses and releases each key, as the device's keypad does, and waits until it is handled. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(code);
            display.keyReleased(code);
            settle();
        }
    }

    /** Waits until the event thread has handled what is queued. */
    static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Opens shelf entry number index of the grid shelf (MSHOW 0; dta.dat lists the types 0 to 13 in
     * order, so the index is the entry type): right index times, then select once the shelf's
     * highlight effect has ended (the shelf ignores select while it runs), and waits until the
     * screen has slid in.
     */
    static void openEntry(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            keys(RIGHT);
        }
        final java.lang.reflect.Field pending = ShelfView.class.getDeclaredField("needRefresh");
        pending.setAccessible(true);
        waitUntil("the shelf's effect to end",
                () -> !pending.getBoolean(canvas.shelfView) && ShelfView.isReady(canvas.shelfView)
                        && GameCanvas.started);
        keys(FIRE);
        waitUntil("the entry to open", () -> GameCanvas.currentMode != 1 && GameCanvas.started
                && canvas.offsetX == 0 && canvas.offsetY == 0); // the slide-in has ended
    }

    /**
     * Presses each key once no screen transition or popup holds the keys (GameCanvas.started), and
     * waits until the transition a key starts has ended.
     */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            waitUntil("the keys", () -> GameCanvas.started);
            keys(code);
            waitUntil("the keys", () -> GameCanvas.started);
        }
    }
}
