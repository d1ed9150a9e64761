/*
 * Builds ffmpeg argument lists for audio, video and image-sequence compression and runs them
 * through one FfmpegController created at construction. Each compress method assembles its
 * arguments from the label enums, whose toString returns the literal ffmpeg token, and hands them
 * to callFfmpeg. The call method instead passes a ready-made array to the controller's
 * execProcess. Both routes give the controller the callback passed to the constructor. If the
 * controller cannot be created, every run is skipped and returns -1.
 */
package app.obrirel.ffmpeg;

import app.norvibex.common.Globals;
import app.norvibex.common.share.LLog;
import app.norvibex.common.shell.ShellExec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FfmpegHelper {
    private static final String CLASSTAG = FfmpegHelper.class.getSimpleName();
    private final ShellExec.ShellCallback callback;
    /**
     * Stays null when construction fails; both run methods check it before use.
     */
    private FfmpegController ffmpeg = null;


    public FfmpegHelper(ShellExec.ShellCallback callback) {
        this.callback = callback;
        try {
            ffmpeg = new FfmpegController(Globals.appContext);
            testFfmpeg();
        } catch (FileNotFoundException e) {
            LLog.e(Globals.TAG, CLASSTAG + " FileNotFoundException in FfmpegHelper initialisation", e);
        } catch (IOException e) {
            LLog.e(Globals.TAG, CLASSTAG + " IOException in FfmpegHelper initialisation", e);
        }
    }

    private int callFfmpeg(int processID, List<String> cmds) {
        // Stays -1 when the controller is missing or when one of the three exceptions is caught,
        // which are logged and not rethrown.
        int result = -1;
        if (ffmpeg != null) {
            try {
                result = ffmpeg.exec(cmds, processID, callback);
            } catch (FileNotFoundException e) {
                LLog.e(Globals.TAG, CLASSTAG + " FileNotFoundException in callFfmpeg initialisation", e);
            } catch (IOException e) {
                LLog.e(Globals.TAG, CLASSTAG + " IOException in callFfmpeg initialisation", e);
            } catch (InterruptedException e) {
                LLog.e(Globals.TAG, CLASSTAG + " InterruptedException in callFfmpeg initialisation", e);
            }
        }
        return result;
    }

    public int call(int processID, String[] cmds) {
        // Same error handling as callFfmpeg, but takes a prebuilt String array and goes through
        // execProcess with the caller's process id.
        int result = -1;
        if (ffmpeg != null) {
            try {
                result = ffmpeg.execProcess(cmds, processID, callback);
            } catch (FileNotFoundException e) {
                LLog.e(Globals.TAG, CLASSTAG + " FileNotFoundException in call initialisation", e);
            } catch (IOException e) {
                LLog.e(Globals.TAG, CLASSTAG + " IOException in call initialisation", e);
            } catch (InterruptedException e) {
                LLog.e(Globals.TAG, CLASSTAG + " InterruptedException in call initialisation", e);
            }
        }
        return result;
    }

    /**
     * Runs ffmpeg with only a verbose log level and no input; the exit code is discarded, so this
     * run never changes the helper's state.
     */
    private void testFfmpeg() {
        List<String> cmds = new ArrayList<>();
        cmds.add(Option.LOGLEVEL.toString());
        cmds.add(LogLevel.VERBOSE.toString());
        callFfmpeg(-1, cmds);
    }

    /**
     * Converts the input audio file to the given path, and ffmpeg picks the output format from
     * that path; -y overwrites an existing file and -strict -2 permits experimental encoders.
     */
    public boolean compressAudio(String waveAudioPath, String compressedAudioPath) {
        List<String> cmds = new ArrayList<>();
        cmds.add(Option.OVERWRITE.toString());
        cmds.add(Option.LOGLEVEL.toString());
        cmds.add(LogLevel.ERROR.toString());
        cmds.add(Option.INPUTFILE.toString());
        cmds.add(waveAudioPath);
        cmds.add(Option.STRICT.toString());
        cmds.add("-2");
        cmds.add(compressedAudioPath);
        // Only a negative code counts as failure, so 0 or any positive exit value gives true.
        return callFfmpeg(-1, cmds) >= 0;
    }

    /**
     * Copies the video stream without re-encoding into a file named after the input with .mp4
     * appended, so clip.avi becomes clip.avi.mp4; -r 25 sits after the input, where ffmpeg applies
     * it to the output. The raw exit code is returned, or -1 when nothing ran.
     */
    public int compressVideo(String input) {
        List<String> cmds = new ArrayList<>();

        cmds.add(Option.OVERWRITE.toString());
        cmds.add(Option.LOGLEVEL.toString());
        cmds.add(LogLevel.ERROR.toString());
        cmds.add(Option.INPUTFILE.toString());
        cmds.add(input);
        cmds.add(Option.FRAMERATE.toString());
        cmds.add("25");
        cmds.add(Option.VIDEOCODEC.toString());
        cmds.add(Codec.COPY.toString());
        cmds.add(input + ".mp4");
        return callFfmpeg(-1, cmds);
    }

    /**
     * Turns an image sequence into a video: -r before -i sets the rate at which input frames are
     * read, and the same rate is repeated as the output rate, so 10 fps with 50 images gives five
     * seconds. Runs under the caller's process id.
     */
    public int compressJpeg2Avi(int fps, String input, String output, int processID) {
        LLog.d(Globals.TAG, CLASSTAG + ".compressJpeg2Avi " + output + " with " + fps + " fps");
        List<String> cmds = new ArrayList<>();

        cmds.add(Option.OVERWRITE.toString());
        cmds.add(Option.LOGLEVEL.toString());
        cmds.add(LogLevel.VERBOSE.toString());
        cmds.add(Option.FRAMERATE.toString());
        cmds.add("" + fps);
        cmds.add(Option.INPUTFILE.toString());
        cmds.add(input);


        cmds.add(Option.VIDEOCODEC.toString());
        cmds.add(Codec.COPY.toString());
        cmds.add(Option.CONSTANTRATEFACTOR.toString());
        cmds.add("28");
        cmds.add(Option.FRAMERATE.toString());
        cmds.add("" + fps);
        cmds.add(output);
        return callFfmpeg(processID, cmds);
    }

    /**
     * Same layout as compressJpeg2Avi, but encodes with libx264 at the ultrafast preset and
     * constant rate factor 28, trading file size for encoding speed.
     */
    public int compressJpeg2Mpeg(int fps, String input, String output, int processID) {
        LLog.d(Globals.TAG, CLASSTAG + ".compressJpeg2Mpeg " + output + " with " + fps + " fps");
        List<String> cmds = new ArrayList<>();

        cmds.add(Option.OVERWRITE.toString());
        cmds.add(Option.LOGLEVEL.toString());
        cmds.add(LogLevel.VERBOSE.toString());
        cmds.add(Option.FRAMERATE.toString());
        cmds.add("" + fps);
        cmds.add(Option.INPUTFILE.toString());
        cmds.add(input);

        cmds.add(Option.VIDEOCODEC.toString());
        cmds.add(Codec.H264.toString());
        cmds.add(Option.PRESET.toString());
        cmds.add(Preset.ULTRAFAST.toString());
        cmds.add(Option.CONSTANTRATEFACTOR.toString());
        cmds.add("28");
        cmds.add(Option.FRAMERATE.toString());
        cmds.add("" + fps);
        cmds.add(output);
        return callFfmpeg(processID, cmds);
    }

    /**
     * Each label is the exact token placed on the ffmpeg command line, returned by toString.
     */
    public enum Option {
        /*
         * Command line options passed to ffmpeg.
         */
        CONSTANTRATEFACTOR("-crf"),
        PRESET("-preset"),
        FRAMERATE("-r"),
        VIDEOCODEC("-c:v"),
        AUDIOCODEC("-c:a"),
        INPUTFILE("-i"),
        LOGLEVEL("-loglevel"),
        OVERWRITE("-y"),
        STRICT("-strict"),
        WARNING("warning"),
        INFO("info"),
        VERBOSE("verbose"),
        DEBUG("debug");

        final String label;

        Option(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum LogLevel {
        /*
         * Values for the -loglevel option.
         */
        QUIET("quiet"),
        PANIC("panic"),
        FATAL("fatal"),
        ERROR("error"),
        WARNING("warning"),
        INFO("info"),
        VERBOSE("verbose"),
        DEBUG("debug");

        final String label;

        LogLevel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Codec {
        /*
         * A copy flag (the -c:v and -c:a options) can be used instead of encoding the
         * file to a different format, which makes execution faster.
         */
        COPY("copy"),
        PNG("png"),
        MJPEG("mjpeg"),
        MPEG4("mpeg4"),
        H264("libx264"),
        H264RGB("libx264rgb");

        final String label;

        Codec(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Preset {
        /*
         * Values for the -preset option of the H.264 encoder.
         */
        ULTRAFAST("ultrafast"),
        SUPERFAST("superfast"),
        VERYFAST("veryfast"),
        FASTER("faster"),
        FAST("fast"),
        MEDIUM("medium"),
        SLOW("slow"),
        SLOWER("slower");

        final String label;

        Preset(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
