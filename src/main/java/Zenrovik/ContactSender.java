package Zenrovik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Sends the text shown in ContentView to a nearby device over Bluetooth (JSR-82). Creating it
 * starts a device inquiry; the names found become ContentView's lines. searchServices looks for
 * OBEX Object Push on the chosen device and puts the text to it, showing the percentage sent
 * (showProgress, percentSent). The result popup goes through Display.callSerially, so it comes after
 * the popup ContentView shows once searchServices returns.
 */
final class ContactSender implements DiscoveryListener, Runnable {

    private GameCanvas canvas;
    private ContentView view;
    private DiscoveryAgent agent;
    private Vector devices = new Vector();
    private ServiceRecord record;
    private int searchId = -1;
    private ClientSession session;
    private Operation operation;
    private OutputStream output;
    private short[] result;

    public ContactSender(GameCanvas canvas) {
        this.canvas = canvas;
        view = canvas.contentView;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        devices.addElement(device);
    }

    /**
     * Fills the device lines and closes the searching popup, or shows sendFailedText when no device
     * answered.
     */
    public void inquiryCompleted(int discType) {
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            RemoteDevice device = (RemoteDevice) devices.elementAt(i);
            try {
                names[i] = device.getFriendlyName(false);
            } catch (IOException e) {
                names[i] = device.getBluetoothAddress();
            }
        }
        view.lines = names;
        if (names.length > 0) {
            view.showingDevices = true;
            canvas.popupView.deactivate(false);
            GameCanvas.started = true;
            canvas.repaint();
        } else {
            showResult(view.sendFailedText);
        }
    }

    /**
     * Looks for OBEX Object Push on the device of the given line.
     */
    public void searchServices(int line) {
        record = null;
        try {
            searchId = agent.searchServices(null, new UUID[] { new UUID(0x1105) }, (RemoteDevice) devices.elementAt(line), this);
        } catch (Exception e) {
            showResult(view.sendFailedText);
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        record = records[0];
    }

    /**
     * Puts the text to the service found: sendDoneText when the device took it, sendFailedText otherwise.
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        searchId = -1;
        short[] keys = view.sendFailedText;
        if (record != null) {
            try {
                Vector codes = new Vector();
                canvas.bookPage.commitEdits();
                byte[] data = canvas.bookPage.getData();
                for (int i = 0; i < data.length; i++) {
                    codes.addElement((data[i] < 0 ? data[i] + 256 : data[i]) + "");
                }
                byte[] text = GameCanvas.decodeText(codes).getBytes("UTF-8");
                session = (ClientSession) Connector.open(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
                session.connect(null);
                HeaderSet headers = session.createHeaderSet();
                headers.setHeader(HeaderSet.NAME, "data.txt");
                headers.setHeader(HeaderSet.TYPE, "text/plain");
                headers.setHeader(HeaderSet.LENGTH, new Long(text.length));
                operation = session.put(headers);
                output = operation.openOutputStream();
                view.percentSent = 0;
                view.showProgress = true;
                for (int sent = 0; sent < text.length; sent += 512) {
                    output.write(text, sent, Math.min(512, text.length - sent));
                    view.percentSent = Math.min(sent + 512, text.length) * 100 / text.length;
                    canvas.repaint();
                }
                output.close();
                output = null;
                if (operation.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
                    keys = view.sendDoneText;
                }
                session.disconnect(null);
            } catch (Exception e) {
            }
            try {
                closeConnections();
            } catch (IOException e) {
            }
        }
        showResult(keys);
    }

    private void showResult(short[] keys) {
        result = keys;
        Display.getDisplay(canvas.book).callSerially(this);
    }

    /**
     * On the UI thread: replaces the running popup with the result for 1500 ms.
     */
    public void run() {
        view.showProgress = false;
        if (canvas.popupView == null) {
            canvas.popupView = new Popup(canvas, result, null, 1500);
        } else {
            canvas.popupView.setContent(result, null, 1500);
        }
        canvas.repaint();
        canvas.popupView.start();
    }

    /**
     * Stops an inquiry or service search still running and closes the OBEX connection.
     */
    public void closeConnections() throws IOException {
        agent.cancelInquiry(this);
        if (searchId != -1) {
            agent.cancelServiceSearch(searchId);
        }
        if (output != null) {
            output.close();
            output = null;
        }
        if (operation != null) {
            operation.close();
            operation = null;
        }
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
