package app.camera.ait;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in plumbing shared by the stand-in cameras (AitCameraStub, NovatekCameraStub): an HTTP
 * server on 127.0.0.1 and a folder that plays the camera's memory card.
 */
public abstract class CameraStub {
    public final File folder;
    public HttpServer server;
    private ExecutorService executor;
    private int counter;

    protected CameraStub(File folder) {
        this.folder = folder;
    }

    /**
     * Starts on a free port and returns it.
     */
    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor = Executors.newCachedThreadPool());
        serve(server);
        server.start();
        return server.getAddress().getPort();
    }

    protected abstract void serve(HttpServer server) throws IOException;

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    protected static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    protected static void send(HttpExchange ex, String text) throws IOException {
        send(ex, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The query's name/value pairs in order; a name may repeat.
     */
    protected static ArrayList<String[]> query(String raw) {
        ArrayList<String[]> pairs = new ArrayList<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int pos = part.indexOf('=');
                String name = pos < 0 ? part : part.substring(0, pos);
                String value = pos < 0 ? "" : part.substring(pos + 1);
                pairs.add(new String[]{URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)});
            }
        }
        return pairs;
    }

    /**
     * Text as XML element content.
     */
    protected static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    protected static String param(ArrayList<String[]> pairs, String name) {
        for (String[] pair : pairs) {
            if (pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * A card file under its camera path, or null when it is not a file inside the folder.
     */
    protected File file(String path) throws IOException {
        File f = new File(folder, path).getCanonicalFile();
        return f.isFile() && f.getPath().startsWith(folder.getCanonicalPath()) ? f : null;
    }

    /**
     * A movie's length in seconds, picture width and height and, when it holds a frame table, frames
     * a second (else 0), from its movie box; null for a file that is not a movie the stand-in can read.
     */
    protected static long[] movieInfo(File f) {
        try (IsoFile iso = new IsoFile(f.getPath())) {
            MovieBox moov = iso.getMovieBox();
            long[] info = {moov.getMovieHeaderBox().getDuration() / moov.getMovieHeaderBox().getTimescale(), 0, 0, 0};
            for (TrackBox track : moov.getBoxes(TrackBox.class)) {
                TrackHeaderBox tkhd = track.getTrackHeaderBox();
                if (tkhd.getWidth() > 0) {
                    info[1] = (long) tkhd.getWidth();
                    info[2] = (long) tkhd.getHeight();
                    if (track.getSampleTableBox() != null && track.getSampleTableBox().getSampleSizeBox() != null) {
                        MediaHeaderBox mdhd = track.getMediaBox().getMediaHeaderBox();
                        info[3] = track.getSampleTableBox().getSampleSizeBox().getSampleCount() * mdhd.getTimescale() / Math.max(1, mdhd.getDuration());
                    }
                    break;
                }
            }
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    protected void serveFile(HttpExchange ex, File f, boolean thumbnail) throws IOException {
        if (f == null) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, thumbnail ? jpeg(f.getName(), 160, 90) : Files.readAllBytes(f.toPath()));
        }
    }

    /**
     * A solid JPEG whose colour follows the name.
     */
    protected static byte[] jpeg(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Writes a new photo (a JPEG) or video into dir of the card and returns it.
     */
    protected synchronized File newFile(String dir, String prefix, String ext) throws IOException {
        File d = new File(folder, dir);
        d.mkdirs();
        File f;
        do {
            f = new File(d, String.format("%s%04d%s", prefix, ++counter, ext));
        } while (f.exists());
        Files.write(f.toPath(), ext.equalsIgnoreCase(".JPG") ? jpeg(f.getName(), 640, 360) : new byte[4096]);
        return f;
    }
}
