/*
 * Fetches one URL per execute() call on the caller's thread and returns a new HttpResult copied
 * from the request. The copy holds either code 0 with the UTF-8 body or an error code. Each
 * connection sits in a shared set from opening until execute() ends, which is what lets
 * cancelAll() on another thread reach it.
 */
package app.sdk.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Blocking HTTP GETs. A reply other than 2xx gives -1, a timeout -4 and any other transport
 * failure, including cancelAll() on a request in flight, -3.
 */
public class HttpClient {
    /**
     * A concurrent set, because cancelAll() walks it while execute() calls add and remove from
     * other threads.
     */
    private final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();

    public HttpResult execute(HttpResult request, int timeout) {
        HttpResult result = new HttpResult(request);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            active.add(conn);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            int status = conn.getResponseCode();
            // Integer division keeps only 200 to 299: 204/100 is 2, 304/100 is 3.
            if (status / 100 != 2) {
                result.setError(-1, new Object[]{"http_status", status});
                return result;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            result.body = out.toString("UTF-8");
            result.code = 0;
        } catch (SocketTimeoutException e) {
            // Must come before the IOException catch, because SocketTimeoutException is an
            // IOException.
            result.setError(-4, new Object[0]);
        } catch (IOException | IllegalArgumentException e) {
            result.setError(-3, new Object[0]);
        } finally {
            if (conn != null) {
                active.remove(conn);
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Ends the requests in flight; later requests run as usual.
     */
    public void cancelAll() {
        for (HttpURLConnection conn : active) {
            conn.disconnect();
        }
    }
}
