/*
 * Gives each shadowed SurfaceView a single holder whose getSurface builds a Surface over a
 * SurfaceTexture on first use and returns that same Surface afterwards. getHolder, which the app
 * calls, and getFakeSurfaceHolder, through which Robolectric drives holder callbacks, both return
 * this one holder, so callbacks fired from a test reach the holder the app draws through.
 */
package host;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host device's SurfaceView (robolectric.properties): like Robolectric's, but its holder has a
 * valid Surface once the device has created it, as a shown SurfaceView has on a device.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    private final DeviceSurfaceHolder holder = new DeviceSurfaceHolder();

    public static class DeviceSurfaceHolder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                // The Surface is built on the first request and then kept, so every later call
                // returns the same Surface.
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
