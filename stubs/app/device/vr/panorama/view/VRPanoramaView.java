// Stand-in for the VR panorama library's view (an OpenGL 360 view, not on Maven Central): it draws the bitmap it is
// given flat, hands touches to its MDVRLibrary stand-in, and reports motion support when the device has a gyroscope.
package app.device.vr.panorama.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.asha.vrlib.MDVRLibrary;

public class VRPanoramaView extends ImageView {
    private final MDVRLibrary library = new MDVRLibrary();

    public VRPanoramaView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public MDVRLibrary getVRLibrary() {
        return library;
    }

    public boolean getMotionSupport() {
        SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return library.handleTouchEvent(event);
    }
}
