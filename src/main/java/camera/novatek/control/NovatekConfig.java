package camera.novatek.control;

import android.content.Context;

import app.camera.ait.CameraSettings;
import app.device.SocketClient;

/**
 * CameraSettings of a Novatek camera: events come over a TCP socket to the camera (port 3333),
 * held by socketClient.
 */
public class NovatekConfig extends CameraSettings {
    public SocketClient socketClient = new SocketClient();

    public NovatekConfig(Context context) {
        super(context);
        eventPort = 3333;
    }
}
