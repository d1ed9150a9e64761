/* Native side of app.obrirel.imageutil.ImageHelper: NV21 frames to ARGB, and NV21 turns by
 * 90/180/270 degrees clockwise, each optionally mirrored left to right after the turn. */
#include <jni.h>

/* Integer YUV420SP (NV21) to ARGB, as Writer.decodeYUV420SP: BT.601 factors scaled by 1024. */
static int clamp18(int c) {
    return c < 0 ? 0 : (c > 262143 ? 262143 : c);
}

JNIEXPORT void JNICALL Java_app_obrirel_imageutil_ImageHelper_decodeYUV(JNIEnv *env, jclass cls,
        jintArray aDst, jbyteArray aSrc, jint w, jint h) {
    jint *rgb = (*env)->GetIntArrayElements(env, aDst, NULL);
    jbyte *yuv = (*env)->GetByteArrayElements(env, aSrc, NULL);
    const unsigned char *s = (const unsigned char *) yuv;
    int j, i, yp = 0;
    (void) cls;
    for (j = 0; j < h; j++) {
        int uvp = w * h + (j >> 1) * w, u = 0, v = 0;
        for (i = 0; i < w; i++, yp++) {
            int y = s[yp] - 16, y1192, r, g, b;
            if (y < 0) y = 0;
            if ((i & 1) == 0) {
                v = s[uvp++] - 128;
                u = s[uvp++] - 128;
            }
            y1192 = 1192 * y;
            r = clamp18(y1192 + 1634 * v);
            g = clamp18(y1192 - 833 * v - 400 * u);
            b = clamp18(y1192 + 2066 * u);
            rgb[yp] = (jint) (0xff000000u | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
        }
    }
    (*env)->ReleaseByteArrayElements(env, aSrc, yuv, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, aDst, rgb, 0);
}

/* Moves a plane of w x h cells of unit bytes: turned by rot degrees clockwise, then mirrored. */
static void turnPlane(const jbyte *src, jbyte *dst, int w, int h, int unit, int rot, int mirror) {
    int ow = (rot == 90 || rot == 270) ? h : w;
    int x, y, k;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int nx, ny;
            switch (rot) {
                case 90: nx = h - 1 - y; ny = x; break;
                case 180: nx = w - 1 - x; ny = h - 1 - y; break;
                case 270: nx = y; ny = w - 1 - x; break;
                default: nx = x; ny = y; break;
            }
            if (mirror) nx = ow - 1 - nx;
            for (k = 0; k < unit; k++) {
                dst[(ny * ow + nx) * unit + k] = src[(y * w + x) * unit + k];
            }
        }
    }
}

/* The luma plane, then the interleaved V,U pairs (one per 2x2 block) as 2-byte cells. */
static void turn(JNIEnv *env, jbyteArray aSrc, jbyteArray aDst, int w, int h, int rot, int mirror) {
    jbyte *src = (*env)->GetByteArrayElements(env, aSrc, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, aDst, NULL);
    turnPlane(src, dst, w, h, 1, rot, mirror);
    turnPlane(src + w * h, dst + w * h, w / 2, h / 2, 2, rot, mirror);
    (*env)->ReleaseByteArrayElements(env, aSrc, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, aDst, dst, 0);
}

#define NV21_TURN(name, rot, mirror) \
    JNIEXPORT void JNICALL Java_app_obrirel_imageutil_ImageHelper_##name(JNIEnv *env, jclass cls, \
            jbyteArray aSrc, jbyteArray aDst, jint w, jint h) { \
        (void) cls; \
        turn(env, aSrc, aDst, w, h, rot, mirror); \
    }

NV21_TURN(nv21Rotate90, 90, 0)
NV21_TURN(nv21Rotate180, 180, 0)
NV21_TURN(nv21Rotate270, 270, 0)
NV21_TURN(nv21Mirror, 0, 1)
NV21_TURN(nv21Rotate90Mirror, 90, 1)
NV21_TURN(nv21Rotate180Mirror, 180, 1)
NV21_TURN(nv21Rotate270Mirror, 270, 1)
