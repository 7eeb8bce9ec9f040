/*
 * Checks that TextureRenderView passes its TextureView surface events to registered
 * RenderCallbacks and stops passing them once a callback is removed. The surface events are
 * triggered by calling the view's own SurfaceTextureListener directly.
 */
package player.view;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextureRenderViewTest {

    /** A registered callback hears of the surface (so a player gets bound to it); a removed one no longer does. */
    @Test
    public void renderCallbacksFollowTheSurface() {
        TextureRenderView view = new TextureRenderView(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        // Records each callback as text, with sizes, so the whole order can be compared in one
        // assert.
        RenderView.RenderCallback callback = new RenderView.RenderCallback() {
            @Override
            public void onSurfaceCreated(RenderView.SurfaceHolder holder, int width, int height) {
                events.add("created");
            }

            @Override
            public void onSurfaceChanged(RenderView.SurfaceHolder holder, int format, int width, int height) {
                events.add("changed " + width + "x" + height);
            }

            @Override
            public void onSurfaceDestroyed(RenderView.SurfaceHolder holder) {
                events.add("destroyed");
            }
        };
        view.addRenderCallback(callback);
        // A SurfaceTexture on texture name 0, only passed along to the listener.
        SurfaceTexture texture = new SurfaceTexture(0);
        // Reported at 0x0; the "created" entry carries no size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 0, 0);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 640, 360);
        view.removeRenderCallback(callback);
        // Happens after removal, so "destroyed" must not appear in the list.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertEquals("[created, changed 640x360]", events.toString());
    }
}
