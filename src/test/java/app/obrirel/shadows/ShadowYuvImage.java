/*
 * Encodes a YuvImage to JPEG in four steps. It decodes the whole frame to ARGB, builds a bitmap
 * from it, cuts out the requested rectangle and compresses that at the given quality into the
 * caller's stream.
 */
package app.obrirel.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import app.obrirel.ui.activity.Writer;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's YuvImage JPEG encoder, which Robolectric 4.18.1 lacks (its
 * compressToJpeg writes nothing and returns false). An NV21 frame, the format the app writes, is
 * turned into ARGB by the app's own decoder and compressed by the Bitmap JPEG encoder of
 * Robolectric's NATIVE graphics mode. Registered for every sandbox in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage yuv;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // One int per pixel; the whole frame is decoded even when the rectangle is smaller.
        int[] argb = new int[yuv.getWidth() * yuv.getHeight()];
        Writer.decodeYUV420SP(argb, yuv.getYuvData(), yuv.getWidth(), yuv.getHeight());
        Bitmap frame = Bitmap.createBitmap(argb, yuv.getWidth(), yuv.getHeight(), Bitmap.Config.ARGB_8888);
        // The rectangle must lie within the frame, or Bitmap.createBitmap throws. The returned
        // flag is the Bitmap encoder's own result.
        return Bitmap.createBitmap(frame, rectangle.left, rectangle.top, rectangle.width(), rectangle.height())
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
