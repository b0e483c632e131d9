// Stand-in for the device's RenderScript memory under Robolectric, whose own shadows compute
// nothing: an Allocation made from a bitmap keeps those pixels, and copyTo hands back what a
// script (ShadowBlurScript) wrote into it.
package com.prirovik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Allocation.class)
public class ShadowBitmapAllocation {
    Bitmap contents;

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
        ShadowBitmapAllocation shadow = Shadow.extract(allocation);
        shadow.contents = b.copy(Bitmap.Config.ARGB_8888, true);
        return allocation;
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        int[] pixels = new int[contents.getWidth() * contents.getHeight()];
        contents.getPixels(pixels, 0, contents.getWidth(), 0, 0, contents.getWidth(), contents.getHeight());
        b.setPixels(pixels, 0, contents.getWidth(), 0, 0, contents.getWidth(), contents.getHeight());
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
    }
}
