/*
 * Replaces the RenderScript YUV-to-RGB path with a three-step handoff between shadows. copyFrom
 * keeps the NV21 bytes on the input allocation's shadow. forEach decodes them into an ARGB array,
 * sized by the output allocation's type, on that allocation's shadow. copyTo then writes the array
 * into the bitmap. The calls must come in that order, with setInput before forEach.
 */
package app.obrirel.shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import app.obrirel.ui.activity.Writer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's RenderScript YUV-to-RGB step, which Robolectric 4.18.1 lacks (its
 * RenderScript objects are created but convert nothing, so the output bitmap stays black). The NV21
 * bytes copied into the input allocation are turned into ARGB by the app's own decoder when the
 * script runs, and copied into the bitmap from the output allocation. Only the members Writer calls;
 * both shadows are registered for every sandbox in robolectric.properties.
 */
public class ShadowYuvToRgb {

    @Implements(Allocation.class)
    public static class ShadowAllocation {
        byte[] bytes;
        int[] argb;

        @Implementation
        protected void copyFrom(byte[] d) {
            // A copy, so the caller may reuse its buffer for the next frame without changing what
            // forEach will decode.
            bytes = d.clone();
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            // Fills the bitmap from row 0 with a stride of its width. argb stays null until
            // forEach has run for this allocation, and it must hold at least width × height
            // values.
            b.setPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
    }

    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class ShadowScriptIntrinsicYuvToRGB {
        Allocation input;

        @Implementation
        protected void setInput(Allocation ain) {
            input = ain;
        }

        @Implementation
        protected void forEach(Allocation aout) {
            Type type = aout.getType();
            ShadowAllocation out = Shadow.extract(aout);
            // Sized from the output type; a 160 × 120 type gives 19200 pixels.
            out.argb = new int[type.getX() * type.getY()];
            Writer.decodeYUV420SP(out.argb, ((ShadowAllocation) Shadow.extract(input)).bytes, type.getX(), type.getY());
        }
    }
}
