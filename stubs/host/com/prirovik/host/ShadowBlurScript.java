// Stand-in for the device's RenderScript blur under Robolectric, whose own shadows compute
// nothing: the input allocation's pixels are blurred in Java (the app's ImageTool.blurBitmap)
// into the output allocation.
package com.prirovik.host;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import com.prirovik.common.util.ImageTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowBlurScript {
    private float radius = 5;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        ShadowBitmapAllocation in = Shadow.extract(input);
        ShadowBitmapAllocation out = Shadow.extract(aout);
        out.contents = ImageTool.blurBitmap(in.contents, Math.round(radius), false);
    }
}
