package app.camera.ait;

import android.content.Context;

import app.device.WifiHelper;

/**
 * Where a camera is reached: its host, its HTTP port and the port its events come through (AIT:
 * the phone's UDP port for notifications). Without a host set, the camera is the gateway of the
 * joined Wi-Fi, which is the camera's own access point.
 */
public class CameraSettings {
    public String host;
    public int httpPort = 80;
    public int eventPort = 49142;
    private final Context context;

    public CameraSettings(Context context) {
        this.context = context;
    }

    public String getHost() {
        if (host != null) {
            return host;
        }
        WifiHelper wifi = WifiHelper.getInstance(context);
        return wifi != null ? wifi.getGatewayIp() : null;
    }

    /**
     * The host as HTTP URLs name it, with the port unless it is 80.
     */
    public String httpHost(String ip) {
        return httpPort == 80 ? ip : ip + ":" + httpPort;
    }
}
