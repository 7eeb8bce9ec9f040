/*
 * Serves the camera's HTTP commands and its push socket around shared state (mode, recording,
 * setting values, Wi-Fi name and passphrase) and the card folder. serve opens the loopback push
 * socket on socketPort, so socketPort must be set before start, and 0 picks a free port. A
 * background thread then adds each phone that connects. HTTP requests are routed by path and cmd:
 * with no cmd, a card file is served; on a non-root path, 4001 gives a thumbnail and 4005 gives
 * video info; on the root path, command runs under the object's lock. command answers the listed
 * commands itself, and treats any other id found in optionCounts as a setting whose par must lie
 * in 0 to count-1. record and push share that lock's state and send status XML to every connected
 * phone, dropping a phone whose write fails.
 */
package camera.novatek.control;

import app.camera.ait.CameraStub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for a Novatek Wi-Fi dash cam (a device). HTTP GET /?custom=1&cmd=N[&par=X|&str=S]
 * answers XML (Function.Status 0, -256 for a command it does not know, -21 for a value outside a
 * setting's options, -1 for no such file); PATH serves a card file, PATH?custom=1&cmd=4001 its
 * thumbnail, PATH/?custom=1&cmd=4005 a video's size and length. Pushes
 * <Function><Cmd>..</Cmd><Status>N</Status></Function> to the phones connected to its TCP socketPort.
 * Keeps mode (3001: 0 photo, 1 video, 2 playback), recording, the values of
 * 2002, 2003, 2007, 2011, 3028, 9993 and 20001, the Wi-Fi name and passphrase, and files under FOLDER/CARDV.
 * Alone: java -cp target/classes camera.novatek.control.NovatekCameraStub PORT FOLDER [SOCKET_PORT]
 */
public class NovatekCameraStub extends CameraStub {
    public int socketPort;
    public String ssid = "NTKCAM";
    public String passphrase = "12345678";
    private final LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> optionCounts = new LinkedHashMap<>();
    private final List<Socket> phones = new ArrayList<>();
    private ServerSocket pushServer;
    private int mode = 1;
    private boolean recording;

    public NovatekCameraStub(File folder) {
        super(folder);
        new File(folder, "CARDV").mkdirs();
        String[] settings = {"2002", "0", "4", "2003", "1", "4", "2007", "1", "2", "9993", "0", "2", "2011", "0", "4", "20001", "0", "2", "3028", "2", "4"};
        for (int i = 0; i < settings.length; i += 3) {
            values.put(settings[i], Integer.valueOf(settings[i + 1]));
            optionCounts.put(settings[i], Integer.valueOf(settings[i + 2]));
        }
    }

    @Override
    protected void serve(HttpServer server) throws IOException {
        pushServer = new ServerSocket(socketPort, 5, InetAddress.getLoopbackAddress());
        socketPort = pushServer.getLocalPort();
        new Thread(() -> {
            try {
                while (true) {
                    Socket phone = pushServer.accept();
                    synchronized (phones) {
                        phones.add(phone);
                    }
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }).start();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ArrayList<String[]> q = query(ex.getRequestURI().getRawQuery());
            String cmd = param(q, "cmd");
            if (cmd == null) {
                serveFile(ex, file(path), false);
            } else if (!path.equals("/")) {
                if (cmd.equals("4001")) {
                    serveFile(ex, file(path), true);
                } else if (cmd.equals("4005")) {
                    send(ex, videoInfo(file(path)));
                } else {
                    send(ex, reply(cmd, -256, ""));
                }
            } else {
                String text;
                synchronized (this) {
                    text = command(cmd, param(q, "par"), param(q, "str"), ex.getRequestHeaders().getFirst("Host"));
                }
                send(ex, text);
            }
        });
    }

    @Override
    public void stop() {
        super.stop();
        try {
            pushServer.close();
            synchronized (phones) {
                for (Socket phone : phones) {
                    phone.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String reply(String cmd, int status, String extra) {
        return function("<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + extra);
    }

    private static String function(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + body + "</Function>\n";
    }

    private static String list(String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n" + items + "</LIST>\n";
    }

    private String command(String cmd, String par, String str, String host) throws IOException {
        int value = -1;
        try {
            value = Integer.parseInt(par);
        } catch (NumberFormatException e) {
            // no par
        }
        switch (cmd) {
            case "1001":
                File photo = newFile("CARDV/PHOTO", "IMG", ".JPG");
                return reply(cmd, 0, "<File>\n<NAME>" + xml(photo.getName()) + "</NAME>\n<FPATH>" + xml(cameraPath(photo)) + "</FPATH>\n</File>\n<FREEPICNUM>999</FREEPICNUM>\n");
            case "2001":
                if (value != 0 && value != 1) {
                    return reply(cmd, -21, "");
                }
                record(value == 1, false);
                return reply(cmd, 0, "");
            case "2015":
            case "3023":
                return reply(cmd, 0, "");
            case "2016":
                return reply(cmd, 0, "<Value>" + (recording ? 1 : 0) + "</Value>\n");
            case "2019":
                String ip = host.replaceAll(":\\d+$", "");
                return list("<MovieLiveViewLink>rtsp://" + ip + "/xxxx.mov</MovieLiveViewLink>\n<PhotoLiveViewLink>http://" + ip + ":8192</PhotoLiveViewLink>\n");
            case "3001":
                if (value < 0 || value > 2) {
                    return reply(cmd, -21, "");
                }
                mode = value;
                return reply(cmd, 0, "");
            case "3002":
                return function("<Cmd>2002</Cmd>\n<Cmd>2003</Cmd>\n<Cmd>2007</Cmd>\n<Cmd>9993</Cmd>\n<Cmd>2011</Cmd>\n<Cmd>3028</Cmd>\n<Cmd>20001</Cmd>\n<Cmd>2019</Cmd>\n<Cmd>3001</Cmd>\n<Cmd>3037</Cmd>\n<Cmd>3029</Cmd>\n<Cmd>3003</Cmd>\n<Cmd>3004</Cmd>\n<Cmd>4005</Cmd>\n");
            case "3003":
            case "3004":
                if (str == null) {
                    return reply(cmd, -21, "");
                }
                if (cmd.equals("3003")) {
                    ssid = str;
                } else {
                    passphrase = str;
                }
                return reply(cmd, 0, "");
            case "3012":
                return reply(cmd, 0, "<String>NT-STUB-1.0</String>\n<Chip>NT96660</Chip>\n");
            case "3014":
                StringBuilder all = new StringBuilder();
                for (String id : values.keySet()) {
                    all.append("<Cmd>").append(id).append("</Cmd>\n<Status>").append(values.get(id)).append("</Status>\n");
                }
                all.append("<Cmd>3001</Cmd>\n<Status>").append(mode).append("</Status>\n<Cmd>2016</Cmd>\n<Status>").append(recording ? 1 : 0).append("</Status>\n");
                return function(all.toString());
            case "3015":
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                StringBuilder files = new StringBuilder();
                for (File f : Files.walk(new File(folder, "CARDV").toPath()).map(p -> p.toFile()).filter(File::isFile).sorted().collect(Collectors.toList())) {
                    files.append("<ALLFile><File>\n<NAME>").append(xml(f.getName())).append("</NAME>\n<FPATH>").append(xml(cameraPath(f)))
                        .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(f.lastModified() / 1000)
                        .append("</TIMECODE>\n<TIME>").append(format.format(new Date(f.lastModified()))).append("</TIME>\n<ATTR>32</ATTR>\n</File></ALLFile>\n");
                }
                return list(files.toString());
            case "3029":
                return list("<SSID>" + xml(ssid) + "</SSID>\n<PASSPHRASE>" + xml(passphrase) + "</PASSPHRASE>\n");
            case "3037":
                return reply(cmd, 0, "<Value>" + (mode == 0 ? 4 : mode == 2 ? 3 : 1) + "</Value>\n");
            case "4003":
                File f = str == null ? null : file(str.replace("A:", "").replace('\\', '/'));
                return reply(cmd, f != null && f.delete() ? 0 : -1, "");
        }
        Integer count = optionCounts.get(cmd);
        if (count == null) {
            return reply(cmd, -256, "");
        } else if (value < 0 || value >= count) {
            return reply(cmd, -21, "");
        }
        values.put(cmd, value);
        return reply(cmd, 0, "");
    }

    /**
     * A card video's picture size, frame rate (when its file has frames) and length in seconds, read
     * from its movie box (4005); -1 for a file the card does not hold.
     */
    private static String videoInfo(File f) {
        long[] movie = f == null ? null : movieInfo(f);
        if (movie == null) {
            return reply("4005", -1, "");
        }
        return reply("4005", 0, "<String>Width:" + movie[1] + ", Height:" + movie[2] + (movie[3] > 0 ? ", FrameRate:" + movie[3] : "")
                + ", Length:" + movie[0] + "sec</String>\n");
    }

    private String cameraPath(File f) throws IOException {
        return "A:" + f.getCanonicalPath().substring(folder.getCanonicalPath().length()).replace('/', '\\');
    }

    /**
     * Starts or stops recording; push (the camera's own button) also tells the phones (status 1
     * or 2). A stopped recording becomes a new video file.
     */
    public synchronized void record(boolean on, boolean push) throws IOException {
        if (on != recording) {
            if (!on) {
                newFile("CARDV/MOVIE", "MOV", ".MP4");
            }
            recording = on;
        }
        if (push) {
            push("2001", on ? 1 : 2);
        }
    }

    public void push(String cmd, int status) throws IOException {
        byte[] data = reply(cmd, status, "").getBytes(StandardCharsets.UTF_8);
        synchronized (phones) {
            for (Iterator<Socket> it = phones.iterator(); it.hasNext(); ) {
                Socket phone = it.next();
                try {
                    OutputStream out = phone.getOutputStream();
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    // a phone that went away
                    phone.close();
                    it.remove();
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        NovatekCameraStub camera = new NovatekCameraStub(new File(args[1]));
        if (args.length > 2) {
            camera.socketPort = Integer.parseInt(args[2]);
        }
        int port = camera.start(Integer.parseInt(args[0]));
        System.out.println("Novatek camera stand-in on 127.0.0.1:" + port + ", push socket " + camera.socketPort);
    }
}
