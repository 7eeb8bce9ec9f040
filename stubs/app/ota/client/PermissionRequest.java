// Stand-in for the maker's OTA client (not served): one update check against the update server.
package app.ota.client;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ota.client.info.FwInfo;
import app.ota.client.info.SwInfo;

/**
 * Asks the update server at serverUrl (a setting; null means no server, and the check fails) what it
 * offers: GET serverUrl + "/ota" answers {"sw": {name, version, date, url}, "fw": {name, url}}, each
 * part optional. The answers go to the listener on a background thread.
 */
public class PermissionRequest {
    public static String serverUrl;

    private final Context context;
    private final PermissionListener listener;

    public PermissionRequest(Context context, PermissionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }).start();
    }

    private void check() {
        listener.onStart();
        JSONObject offer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/ota").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                offer = new JSONObject(out.toString("UTF-8"));
            }
        } catch (Exception e) {
            listener.onFail();
            return;
        }
        JSONObject fw = offer.optJSONObject("fw");
        if (fw != null) {
            FwInfo info = new FwInfo();
            info.name = fw.optString("name");
            info.url = fw.optString("url");
            listener.onNewFwInfo(false, info);
        }
        JSONObject sw = offer.optJSONObject("sw");
        SwInfo info = null;
        if (sw != null) {
            info = new SwInfo();
            info.name = sw.optString("name");
            info.version = sw.optString("version");
            info.date = sw.optString("date");
            info.url = sw.optString("url");
        }
        listener.onNewSwInfo(info == null, info);
        listener.onFinish();
    }
}
