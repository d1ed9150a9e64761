/*
 * Stand-in for libVLC, the native media player library (a renderer, not rebuilt here). Its options
 * are not used: decoding is left to the stand-in Media and MediaPlayer, and no hardware
 * acceleration error ever comes.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    /** Told when hardware decoding fails. */
    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }

    private HardwareAccelerationError hardwareAccelerationError;

    public LibVLC(ArrayList<String> options) {
    }

    public void setOnHardwareAccelerationError(HardwareAccelerationError error) {
        hardwareAccelerationError = error;
    }

    /**
     * Only the listener is dropped here; real libVLC frees its native instance.
     */
    public void release() {
        hardwareAccelerationError = null;
    }
}
