package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for a nearby phone (ContactSender's peer): a second device on BlueCove's emulated
 * Bluetooth stack (bluecove-emu), in this JVM with a stack of its own. It is discoverable and
 * offers OBEX Object Push (UUID 0x1105, btgoep); each object put to it is written into a folder
 * under the name it was sent with.
 */
public final class NearbyDevice extends ServerRequestHandler implements Runnable {

    private final File dir;
    private boolean open;

    private NearbyDevice(File dir) {
        this.dir = dir;
    }

    /** Starts the device on its own emulated stack; the service is open when this returns. */
    public static void start(File dir) throws IOException {
        dir.mkdirs();
        NearbyDevice device = new NearbyDevice(dir);
        synchronized (device) {
            EmulatorTestsHelper.runNewEmulatorStack(device);
            try {
                device.wait(10000);
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            SessionNotifier notifier = (SessionNotifier) MicroeditionConnector.open("btgoep://localhost:"
                    + new UUID(0x1105) + ";name=OBEX Object Push");
            synchronized (this) {
                open = true;
                notifyAll();
            }
            while (true) {
                notifier.acceptAndOpen(this);
            }
        } catch (IOException e) {
            // acceptAndOpen ends so when the stack shuts down with the MIDlet; only a failure to
            // open the service is reported.
            if (!open) e.printStackTrace();
        }
    }

    public int onConnect(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public int onPut(Operation op) {
        try {
            Object name = op.getReceivedHeaders().getHeader(HeaderSet.NAME);
            InputStream in = op.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) data.write(buf, 0, n);
            in.close();
            OutputStream out = new FileOutputStream(new File(dir, name == null ? "object" : new File((String) name).getName()));
            out.write(data.toByteArray());
            out.close();
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
