// Stand-in for the device's display under Robolectric: a TextureView gets its SurfaceTexture, and
// tells its listener, the first time it is drawn, as on a device. Nothing is shown on it.
package com.prirovik.host;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextureView.class)
public class ShadowDisplayTextureView extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation(minSdk = Build.VERSION_CODES.R, methodName = "getTextureLayer")
    @Override
    protected Object getTextureLayerRPlus() {
        if (view.getSurfaceTexture() == null) {
            SurfaceTexture surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", surface);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
        }
        return null;
    }
}
