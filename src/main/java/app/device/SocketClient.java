package app.device;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to a camera. A reader thread hands every chunk it receives to the data
 * callback. When the connection drops without close(), the listener is asked to reconnect.
 */
public class SocketClient {

    public interface DataCallback {
        void onData(byte[] data, int offset, int length);
    }

    public interface SocketListener {
        void reconnect();
    }

    private Socket socket;
    private int port;
    private volatile DataCallback dataCallback;
    private volatile SocketListener listener;

    /**
     * Replaces any open connection. Returns false when the host cannot be reached within timeout
     * ms.
     */
    public synchronized boolean connect(String host, int port, int timeout) {
        close();
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeout);
        } catch (IOException e) {
            return false;
        }
        socket = s;
        this.port = port;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InputStream in = s.getInputStream();
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        DataCallback callback = dataCallback;
                        if (callback != null) {
                            callback.onData(buf, 0, len);
                        }
                    }
                } catch (IOException e) {
                }
                boolean dropped;
                synchronized (SocketClient.this) {
                    dropped = socket == s;
                    if (dropped) {
                        close();
                    }
                }
                SocketListener l = listener;
                if (dropped && l != null) {
                    l.reconnect();
                }
            }
        }).start();
        return true;
    }

    /**
     * The port of the open connection, or 0 when not connected.
     */
    public synchronized int getPort() {
        return socket != null ? port : 0;
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    public void setDataCallback(DataCallback callback) {
        this.dataCallback = callback;
    }

    public synchronized void close() {
        Socket s = socket;
        socket = null;
        port = 0;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
