// Replacement for the maker's update server (not served): offers one app version and its file over
// HTTP on 127.0.0.1, in the form that app.ota.client.PermissionRequest reads.
package replacement.ota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET /ota answers {"sw": {name, version, date, url}} for the offered version, and GET /files/NAME
 * serves the offered file. Alone: java -cp target/classes replacement.ota.UpdateServer PORT NAME VERSION DATE FILE
 */
public class UpdateServer {
    private final String name;
    private final String version;
    private final String date;
    private final File file;
    private HttpServer server;
    /** How many times the offer was asked for. */
    public volatile int asked;

    public UpdateServer(String name, String version, String date, File file) {
        this.name = name;
        this.version = version;
        this.date = date;
        this.file = file;
    }

    /** Starts on the port (0 for a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ota", ex -> {
            asked++;
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + file.getName();
            send(ex, 200, ("{\"sw\":{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"date\":\"" + date
                    + "\",\"url\":\"" + url + "\"}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/files/" + file.getName()) && file.isFile();
            send(ex, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(args[1], args[2], args[3], new File(args[4])).start(Integer.parseInt(args[0]));
    }
}
