/*
 * Stand-in for libVLC's media player (a renderer, not rebuilt here): it shows no picture and plays
 * no sound. It keeps the player's state: the media, playing or paused, the rate, and the time within
 * the media's length, which advances with the rate while playing, on the main looper; at the end it
 * stops and sends EndReached.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;

public class MediaPlayer {

    public static class Event {
        /**
         * EndReached is the only event this stub sends; real libVLC also sends events such as
         * Playing, Paused, Stopped and time changes.
         */
        public static final int EndReached = 1;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private float rate = 1f;
    /** Time in the media in ms, and the clock's uptime it was last brought up to. */
    private long time, since;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
            if (!playing) {
                return;
            }
            if (time >= media.length) {
                time = media.length;
                playing = false;
                if (listener != null) {
                    listener.onEvent(new Event(Event.EndReached));
                }
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * The libVLC argument is ignored here.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Loads the media and stops: time back to 0. */
    public void setMedia(Media media) {
        stop();
        this.media = media;
        vout.layout();
    }

    /** Plays from the time it is at, or from the start once at the end; a media of length 0 does not play. */
    public void play() {
        // A length of 0 stops play here, unlike real libVLC, which plays streams whose length is
        // unknown.
        if (media == null || media.length == 0 || playing) {
            return;
        }
        if (time >= media.length) {
            time = 0;
        }
        playing = true;
        since = SystemClock.uptimeMillis();
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        advance();
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void stop() {
        pause();
        time = 0;
    }

    /** Frees the player: it stops; the stand-in holds nothing native. */
    public void release() {
        stop();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setRate(float rate) {
        advance();
        this.rate = rate;
    }

    public long getTime() {
        advance();
        return time;
    }

    public void setTime(long time) {
        advance();
        this.time = media == null ? 0 : Math.max(0, Math.min(time, media.length));
    }

    /** Time as a part of the length, 0 to 1. */
    public float getPosition() {
        return media == null || media.length == 0 ? 0f : (float) getTime() / media.length;
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        if (playing) {
            time = Math.min(time + Math.round((now - since) * rate), media.length);
        }
        since = now;
    }

    /** The video output: keeps the view and callbacks and tells them of the surfaces and video size. */
    private class Vout implements IVLCVout {
        private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
        private SurfaceView view;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoView) {
            view = videoView;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            attached = view != null;
            if (attached) {
                for (Callback c : new ArrayList<Callback>(callbacks)) {
                    c.onSurfacesCreated(this);
                }
                layout();
            }
        }

        @Override
        public void detachViews() {
            if (attached) {
                attached = false;
                for (Callback c : new ArrayList<Callback>(callbacks)) {
                    c.onSurfacesDestroyed(this);
                }
            }
        }

        void layout() {
            if (attached && media != null && media.width * media.height > 0) {
                for (Callback c : new ArrayList<Callback>(callbacks)) {
                    // The sample aspect ratio is always 1:1 here, while real libVLC reports the
                    // video's own.
                    c.onNewLayout(this, media.width, media.height, media.width, media.height, 1, 1);
                }
            }
        }
    }
}
