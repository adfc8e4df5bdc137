/*
 * Hands a fresh, empty Canvas to every lockCanvas on a shadowed Surface, while still running
 * Robolectric's own lockCanvas first.
 */
package host;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurface;

/**
 * The host device's Surface (robolectric.properties): each frame is drawn on a new canvas, as on a
 * device each frame fills a fresh buffer. Robolectric's own keeps one canvas whose record of what
 * was drawn grows with every frame.
 */
@Implements(Surface.class)
public class DeviceSurface extends ShadowSurface {
    @Implementation
    @Override
    protected Canvas lockCanvas(Rect inOutDirty) {
        // The superclass's canvas is discarded, but the call is kept so that whatever checks and
        // state Robolectric ties to a lock still apply before the frame is drawn and posted.
        super.lockCanvas(inOutDirty);
        return new Canvas();
    }
}
