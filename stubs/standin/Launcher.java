package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Starts MicroEmulator with the stand-ins beside it: the memory card (MicroEmulator's JSR-75 file
 * system on the folder mbook.card.dir), the mail gateway (mbook.mail.dir, reached as the JVM's
 * HTTP proxy) and a nearby Bluetooth device (mbook.device.dir) on BlueCove's emulated stack, which
 * also gives the phone its own emulated Bluetooth. Arguments: [--headless] and then MicroEmulator's
 * own (e.g. Zenrovik.MBook).
 */
public final class Launcher {

    public static void main(String[] args) throws Exception {
        String card = System.getProperty("mbook.card.dir");
        if (card != null) {
            // JSR-75 roots are the folders under fsRoot, so the card folder is the root named after it.
            File dir = new File(card).getAbsoluteFile();
            dir.mkdirs();
            Map params = new HashMap();
            params.put("fsRoot", dir.getParent());
            new org.microemu.cldc.file.FileSystem().registerImplementation(params);
            System.setProperty("fileconn.dir.memorycard", "file:///" + dir.getName() + "/");
        }
        String mail = System.getProperty("mbook.mail.dir");
        if (mail != null) {
            int port = MailGateway.start(new File(mail));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        // The phone's own device is this thread's emulated stack and the default of every other thread.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        String device = System.getProperty("mbook.device.dir");
        if (device != null) {
            NearbyDevice.start(new File(device));
        }
        if (args.length > 0 && args[0].equals("--headless")) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            org.microemu.app.Headless.main(rest);
        } else {
            org.microemu.app.Main.main(args);
        }
    }
}
