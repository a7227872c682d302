package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the mail gateway (http://www.bookserver.example:80/Mail/mail.php, HttpPostThread):
 * a local HTTP server that the run reaches as the JVM's HTTP proxy. It takes the POST body
 * "send=..&recive=..&text=.." (not URL-encoded), writes each mail it accepts into a folder as
 * mail-N.txt and answers "1" when sender, recipient and text are all there, "0" otherwise.
 */
public final class MailGateway implements HttpHandler {

    private final File dir;
    private int count;

    private MailGateway(File dir) {
        this.dir = dir;
    }

    /** Starts the gateway on a free local port and returns that port. */
    public static int start(File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Mail/mail.php", new MailGateway(dir));
        server.start();
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        // The values are not URL-encoded, so the text (last) may itself hold '&' or '='.
        String post = new String(body.toByteArray());
        int to = post.indexOf("&recive=");
        int text = to < 0 ? -1 : post.indexOf("&text=", to);
        String answer = "0";
        if ("POST".equals(exchange.getRequestMethod()) && post.startsWith("send=") && text > 0) {
            String sender = post.substring(5, to);
            String recipient = post.substring(to + 8, text);
            String message = post.substring(text + 6);
            if (sender.length() > 0 && recipient.length() > 0 && message.length() > 0) {
                synchronized (this) {
                    OutputStream out = new FileOutputStream(new File(dir, "mail-" + (++count) + ".txt"));
                    out.write(("From: " + sender + "\nTo: " + recipient + "\n\n" + message).getBytes());
                    out.close();
                }
                answer = "1";
            }
        }
        byte[] reply = answer.getBytes();
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
