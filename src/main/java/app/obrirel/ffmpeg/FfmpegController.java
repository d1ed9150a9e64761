package app.obrirel.ffmpeg;

import android.content.Context;

import app.norvibex.common.shell.ShellExec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Runs the ffmpeg binary found on the PATH (Debian's ffmpeg here) with the arguments FfmpegHelper
 * builds, through ShellExec.
 */
public class FfmpegController {
    private final String ffmpegBin;

    /**
     * Throws FileNotFoundException when no ffmpeg is on the PATH. The context is not needed to
     * find the binary.
     */
    public FfmpegController(Context context) throws FileNotFoundException {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File bin = new File(dir, "ffmpeg");
            if (bin.canExecute()) {
                ffmpegBin = bin.getAbsolutePath();
                return;
            }
        }
        throw new FileNotFoundException("ffmpeg not found on PATH");
    }

    public int exec(List<String> cmds, int processID, ShellExec.ShellCallback callback) throws IOException, InterruptedException {
        return execProcess(cmds.toArray(new String[0]), processID, callback);
    }

    /**
     * Runs ffmpeg with the given arguments, reporting its output and its exit (tagged with
     * processID) to the callback; returns the exit value.
     */
    public int execProcess(String[] cmds, int processID, ShellExec.ShellCallback callback) throws IOException, InterruptedException {
        String[] cmdLine = new String[cmds.length + 1];
        cmdLine[0] = ffmpegBin;
        System.arraycopy(cmds, 0, cmdLine, 1, cmds.length);
        return ShellExec.exec(cmdLine, processID, callback);
    }
}
