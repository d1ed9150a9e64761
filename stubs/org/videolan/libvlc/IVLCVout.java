/*
 * Stand-in for libVLC's video output (a renderer, not rebuilt here): it draws nothing; it keeps
 * the view and the callbacks, and tells them of the surfaces and of the video's size.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    /** Told when the surfaces come and go and when the video's size is known. */
    interface Callback {
        void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum,
                int sarDen);

        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    void setVideoView(SurfaceView videoView);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews();

    void detachViews();
}
