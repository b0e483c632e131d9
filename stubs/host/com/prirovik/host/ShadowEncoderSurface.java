// Stand-in for the device's encoder input Surface under Robolectric: a Surface made by
// ShadowEncoderCodec gives a canvas on a bitmap of the codec's size, and posting it hands that
// frame to the codec. Every other Surface behaves as Robolectric's own.
package com.prirovik.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurface;

@Implements(Surface.class)
public class ShadowEncoderSurface extends ShadowSurface {
    @RealObject
    private Surface surface;
    private Bitmap frame;

    @Implementation
    @Override
    protected Canvas lockCanvas(Rect inOutDirty) {
        ShadowEncoderCodec codec = ShadowEncoderCodec.inputSurfaces.get(surface);
        if (codec == null) {
            return super.lockCanvas(inOutDirty);
        }
        frame = Bitmap.createBitmap(codec.width(), codec.height(), Bitmap.Config.ARGB_8888);
        return new Canvas(frame);
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        ShadowEncoderCodec codec = ShadowEncoderCodec.inputSurfaces.get(surface);
        if (codec == null) {
            super.unlockCanvasAndPost(canvas);
            return;
        }
        codec.post(frame);
        frame = null;
    }
}
