/*
 * Sends a string as a form-encoded HTTP POST on its own thread and reports the result through the
 * owning ComposePanel's app. Every outcome ends the same way: the open streams and connection are
 * closed with close errors ignored, ComposePanel.showPage runs, and the app's popupView shows
 * either the sent text or the failed text. The popup is created if the app has none, otherwise its
 * content is replaced; it is then started. Finally the app's composePanel is cleared. Only an HTTP
 * 200 response whose body is exactly "1" counts as sent.
 */
package Zenrovik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpPostThread extends Thread {

    private final ComposePanel owner;
    /**
     * Written as-is as the request body, so it must already be in form-encoded format to match the
     * Content-Type header.
     */
    private String body;



    /**
     * The request is made only when the thread is started, not here.
     */
    public HttpPostThread(ComposePanel panel, String data) {
        owner = panel;
        body = data;
    }

    public final void run() {

        try {
            HttpConnection c = null;
            String url;

            url = "http://www.bookserver.example:80/Mail/mail.php";

            InputStream is = null;
            OutputStream os = null;
            int code;
            try {
                // Any exception from opening, writing, reading the status or reading the body
                // falls to the inner catch, which shows the failure popup.
                c = (HttpConnection) Connector.open(url);
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
                c.setRequestProperty("Accept_Language", "en-US");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                os = c.openOutputStream();
                // String.getBytes() encodes with the platform's default charset.
                os.write(body.getBytes());
                // Reading the response code completes the request and waits for the server's
                // reply.
                code = c.getResponseCode();
                if (code == HttpConnection.HTTP_OK) {

                    StringBuffer b = new StringBuffer();
                    is = c.openDataInputStream();
                    int ch;

                    // Read response
                    while ((ch = is.read()) != -1) {
                        // Each byte read is appended as one char, e.g. the byte for '1' yields the
                        // string "1".
                        b.append((char) ch);
                    }
                    // Only a body of exactly "1" leads to the getSentText popup. Any other body, a
                    // non-OK status or an exception shows getFailedText.
                    if (b.toString().compareTo("1") != 0) {
                         try {
                            if (is != null) is.close();
                            if (os != null) os.close();
                            if (c != null) c.close();
                        } catch (IOException error) {
                        }
                        ComposePanel.showPage(owner);
                        if (ComposePanel.getApp(owner).popupView == null) {
                            ComposePanel.getApp(owner).popupView = new Popup(ComposePanel.getApp(owner), ComposePanel.getFailedText(owner), null, 1000);
                            ComposePanel.getApp(owner).popupView.start();
                        } else {
                            ComposePanel.getApp(owner).popupView.setContent(ComposePanel.getFailedText(owner), null, 1000);
                            ComposePanel.getApp(owner).popupView.start();
                        }
                        ComposePanel.getApp(owner).composePanel = null;
                    } else {
                        try {
                        if (is != null) is.close();
                        if (os != null) os.close();
                        if (c != null) c.close();
                    } catch (IOException error) {
                    }
                        ComposePanel.showPage(owner);
                        if (ComposePanel.getApp(owner).popupView == null) {
                            ComposePanel.getApp(owner).popupView = new Popup(ComposePanel.getApp(owner), ComposePanel.getSentText(owner), null, 1000);
                            ComposePanel.getApp(owner).popupView.start();
                        } else {
                            ComposePanel.getApp(owner).popupView.setContent(ComposePanel.getSentText(owner), null, 1000);
                            ComposePanel.getApp(owner).popupView.start();
                        }
                        ComposePanel.getApp(owner).composePanel = null;
                    }

                } else {
                    // For a non-OK status the input stream was never opened, so only the output
                    // stream and the connection are closed.
                    try {
                        if (os != null) os.close();
                        if (c != null) c.close();
                    } catch (IOException error) {
                    }
                    ComposePanel.showPage(owner);
                    if (ComposePanel.getApp(owner).popupView == null) {
                        ComposePanel.getApp(owner).popupView = new Popup(ComposePanel.getApp(owner), ComposePanel.getFailedText(owner), null, 1000);
                        ComposePanel.getApp(owner).popupView.start();
                    } else {
                        ComposePanel.getApp(owner).popupView.setContent(ComposePanel.getFailedText(owner), null, 1000);
                        ComposePanel.getApp(owner).popupView.start();
                    }
                    ComposePanel.getApp(owner).composePanel = null;

                }
            } catch (Exception error) {
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                    if (c != null) c.close();
                } catch (IOException error2) {
                }
                ComposePanel.showPage(owner);
                if (ComposePanel.getApp(owner).popupView == null) {
                    ComposePanel.getApp(owner).popupView = new Popup(ComposePanel.getApp(owner), ComposePanel.getFailedText(owner), null, 1000);
                    ComposePanel.getApp(owner).popupView.start();
                } else {
                    ComposePanel.getApp(owner).popupView.setContent(ComposePanel.getFailedText(owner), null, 1000);
                    ComposePanel.getApp(owner).popupView.start();
                }
                ComposePanel.getApp(owner).composePanel = null;
            }
        } catch (Exception ignored) {
        }
    }
}
