/*
 * Answers the camera's HTTP and UDP protocol from a folder and settings held in memory, with no
 * sensor behind it. A capture writes a solid-colour JPEG and a stopped recording writes a file of
 * zero bytes, where a real camera stores actual pictures and footage.
 */
package app.camera.ait;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an AIT Wi-Fi dash cam (a device). HTTP GET /cgi-bin/Config.cgi?action=get|set|setcamid|GetSta|
 * dir|reardir|del|lock answers "FNCgiErrorCode=N" plus "name=value" lines (file lists as XML, a video with its length and
 * picture size); other paths serve the card folder's files, and /thumb/PATH a thumbnail. Changes
 * of mode and recording go as UDP notifications (UIMODE=, RECORDING=) to the phone's notifyPort on
 * 127.0.0.1. Errors: 703 unknown action or property, 701 a value not offered, 723 no such file,
 * 722 a locked file. Files live in FOLDER/DCIM.
 * Alone: java -cp target/classes app.camera.ait.AitCameraStub PORT FOLDER [NOTIFY_PORT]
 */
public class AitCameraStub extends CameraStub {
    public int notifyPort;
    private final LinkedHashMap<String, String> props = new LinkedHashMap<>();
    private final HashMap<String, List<String>> options = new HashMap<>();
    private final HashSet<String> locked = new HashSet<>();
    private long recordStart;
    private int listFrom;

    public AitCameraStub(File folder) {
        super(folder);
        new File(folder, "DCIM").mkdirs();
        try (DatagramSocket s = new DatagramSocket()) {
            notifyPort = s.getLocalPort();
        } catch (IOException e) {
            notifyPort = 49142;
        }
        reset();
    }

    private void reset() {
        props.clear();
        props.put("Vendor.DeviceInfo.model", "AIT-DVR");
        props.put("Camera.Preview.MJPEG.status.record", "");
        props.put("Camera.Preview.MJPEG.status.recordtime", "");
        props.put("Camera.Preview.RTSP.av", "1");
        props.put("Camera.Menu.FWversion", "V1.0.3");
        // the driver makes the serial number from it
        props.put("Camera.Menu.IsStreaming", "4A7C_0001");
        props.put("Camera.Menu.VideoRes", "1080P30");
        props.put("Camera.Menu.UIMode", "VIDEO");
        props.put("TimeSettings", "");
        props.put("FactoryReset", "");
        props.put("Net.WIFI_AP.SSID", "AITCAM");
        props.put("Net.WIFI_AP.CryptoKey", "12345678");
        props.put("Net.Dev.1.Type", "AP");
        options.put("Camera.Menu.VideoRes", Arrays.asList("1080P30", "720P30", "720P60"));
        options.put("Camera.Menu.UIMode", Arrays.asList("VIDEO", "CAMERA"));
        props.put("Camera.Preview.Source.1.Camid", "front");
        options.put("Camera.Preview.Source.1.Camid", Arrays.asList("front", "rear"));
    }

    @Override
    protected void serve(HttpServer server) {
        server.createContext("/cgi-bin/Config.cgi", ex -> {
            ArrayList<String[]> q = query(ex.getRequestURI().getRawQuery());
            String reply;
            synchronized (this) {
                reply = handle(q.isEmpty() ? "" : q.get(0)[1], q);
            }
            send(ex, reply);
        });
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean thumb = path.startsWith("/thumb/");
            serveFile(ex, file(thumb ? path.substring(6) : path), thumb);
        });
    }

    private static String status(int code) {
        return "FNCgiErrorCode=" + code + "\n";
    }

    private String handle(String action, ArrayList<String[]> q) throws IOException {
        String property = q.size() > 1 ? q.get(1)[1] : "";
        if (action.equals("get")) {
            return get(property);
        } else if (action.equals("set") || action.equals("setcamid")) {
            for (int i = 1; i + 1 < q.size(); i += 2) {
                int code = set(q.get(i)[1], q.get(i + 1)[1]);
                if (code != 0) {
                    return status(code);
                }
            }
            return status(0);
        } else if (action.equals("GetSta")) {
            return status(0);
        } else if (action.equals("reardir")) {
            return "<DCIM></DCIM>";
        } else if (action.equals("dir")) {
            return list(property, Integer.parseInt(param(q, "from")), Integer.parseInt(param(q, "count")));
        } else if (action.equals("del")) {
            File f = file(property.replace('$', '/'));
            if (f == null) {
                return status(723);
            }
            return status(locked.contains(f.getName()) ? 722 : f.delete() ? 0 : 723);
        } else if (action.equals("lock")) {
            File[] files = files("DCIM");
            String name = property.substring(property.lastIndexOf('/') + 1);
            if (property.equals("now") && files.length > 0) {
                name = files[files.length - 1].getName();
            }
            for (File f : files) {
                if (f.getName().equals(name)) {
                    locked.add(name);
                    return status(0);
                }
            }
            return status(723);
        }
        return status(703);
    }

    private String value(String key) {
        if (key.endsWith(".status.record")) {
            return recordStart != 0 ? "Recording" : "Standby";
        } else if (key.endsWith(".status.recordtime")) {
            return String.valueOf(recordStart != 0 ? System.currentTimeMillis() - recordStart : 0);
        }
        return props.get(key);
    }

    private String get(String property) {
        StringBuilder out = new StringBuilder(status(0));
        String prefix = property.endsWith("*") ? property.substring(0, property.length() - 1) : null;
        for (Map.Entry<String, String> e : props.entrySet()) {
            String key = e.getKey();
            if (prefix != null ? key.startsWith(prefix) : key.equalsIgnoreCase(property)) {
                out.append(key).append('=').append(value(key)).append('\n');
                List<String> list = options.get(key);
                if (list != null) {
                    int pos = key.lastIndexOf('.');
                    out.append(key, 0, pos).append(".List").append(key.substring(pos)).append('=').append(String.join(",", list)).append('\n');
                }
                if (prefix == null) {
                    return out.toString();
                }
            }
        }
        return prefix != null ? out.toString() : status(703);
    }

    private int set(String property, String value) throws IOException {
        if (property.equals("Video") && value.equals("record")) {
            record(recordStart == 0);
        } else if (property.equals("Video") && value.equals("capture")) {
            newFile("DCIM", "IMG", ".JPG");
        } else if (property.equals("Playback") && (value.equals("enter") || value.equals("exit"))) {
            setMode(value.equals("enter") ? "PLAYBACK" : "VIDEO");
        } else if (property.equals("Playback") && value.equals("heartbeat") || property.equals("Net") && value.equals("reset")) {
            return 0;
        } else if (property.matches("SD[01]") && value.equals("format")) {
            for (File f : files("DCIM")) {
                f.delete();
            }
            locked.clear();
        } else if (property.equals("FactoryReset") && value.equals("Camera")) {
            reset();
        } else {
            for (String key : props.keySet()) {
                if (key.equalsIgnoreCase(property) || key.toLowerCase().endsWith("." + property.toLowerCase())) {
                    List<String> list = options.get(key);
                    if (list != null && !list.contains(value)) {
                        return 701;
                    }
                    if (key.equals("Camera.Menu.UIMode")) {
                        setMode(value);
                    } else {
                        props.put(key, value);
                    }
                    return 0;
                }
            }
            return 703;
        }
        return 0;
    }

    private void setMode(String mode) {
        props.put("Camera.Menu.UIMode", mode);
        notifyPhone("UIMODE=" + mode);
    }

    /**
     * Starts or stops recording, as the camera's own button does. A stopped recording becomes a
     * new video file.
     */
    public synchronized void record(boolean on) throws IOException {
        if (on != (recordStart != 0)) {
            if (!on) {
                newFile("DCIM", "MOV", ".MOV");
            }
            recordStart = on ? System.currentTimeMillis() : 0;
            notifyPhone(on ? "RECORDING=YES" : "RECORDING=NO");
        }
    }

    private void notifyPhone(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), notifyPort));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File[] files(String dir) {
        File[] files = new File(folder, dir).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * One page of a folder: from=-1 goes on after the previous page.
     */
    private String list(String dir, int from, int count) {
        if (!new File(folder, dir).isDirectory()) {
            return status(723);
        }
        File[] files = files(dir);
        int start = from == -1 ? listFrom : from;
        listFrom = Math.min(files.length, start + count);
        StringBuilder out = new StringBuilder("<DCIM>");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = start; i < listFrom; i++) {
            File f = files[i];
            String name = f.getName();
            out.append("<file><name>/").append(xml(dir + '/' + name)).append("</name>")
                .append(formatTag(f, name.substring(name.lastIndexOf('.') + 1).toLowerCase())).append("<size>").append(f.length())
                .append("</size><attr>").append(locked.contains(name) ? "R" : "RW").append("</attr><time>")
                .append(format.format(new Date(f.lastModified()))).append("</time></file>");
        }
        return out.append("</DCIM>").toString();
    }

    /**
     * The format element; a video's carries its length in seconds (time) and picture size (size) from its movie box.
     */
    private static String formatTag(File f, String ext) {
        long[] movie = ext.equals("mp4") || ext.equals("mov") ? movieInfo(f) : null;
        // not a movie the stand-in can read: listed without length
        String attributes = movie == null ? "" : " time=\"" + movie[0] + "\"" + (movie[1] > 0 ? " size=\"" + movie[1] + "x" + movie[2] + "\"" : "");
        return "<format" + attributes + ">" + ext + "</format>";
    }

    public static void main(String[] args) throws IOException {
        AitCameraStub camera = new AitCameraStub(new File(args[1]));
        if (args.length > 2) {
            camera.notifyPort = Integer.parseInt(args[2]);
        }
        System.out.println("AIT camera stand-in on 127.0.0.1:" + camera.start(Integer.parseInt(args[0])));
    }
}
