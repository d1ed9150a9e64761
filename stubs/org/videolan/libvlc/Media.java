/*
 * Stand-in for a libVLC media (libVLC is a renderer, not rebuilt here): it reads the file's length
 * and video size with Debian's ffprobe, run as a process; a file ffprobe cannot read has length 0.
 */
package org.videolan.libvlc;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Media {

    final String path;
    /** Length in ms, video width and height in pixels; 0 when unknown. */
    long length;
    int width, height;

    /**
     * The libVLC argument is ignored here.
     */
    public Media(LibVLC libVLC, String path) {
        this.path = path;
        try {
            // The calling thread waits until ffprobe ends, unlike real libVLC, which reads the
            // media natively.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "format=duration:stream=width,height", "-of", "default=noprint_wrappers=1", path).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = in.readLine()) != null;) {
                String[] kv = line.split("=", 2);
                if (kv.length < 2 || kv[1].equals("N/A")) {
                    continue;
                }
                if (kv[0].equals("duration")) {
                    length = Math.round(Double.parseDouble(kv[1]) * 1000);
                } else if (kv[0].equals("width")) {
                    width = Integer.parseInt(kv[1]);
                } else if (kv[0].equals("height")) {
                    height = Integer.parseInt(kv[1]);
                }
            }
            if (p.waitFor() != 0) {
                length = width = height = 0;
            }
        } catch (Exception e) {
            length = width = height = 0;
        }
    }

    /** Frees the media; the stand-in holds nothing native. */
    public void release() {
    }
}
