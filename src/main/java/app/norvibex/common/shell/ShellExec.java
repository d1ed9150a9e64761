package app.norvibex.common.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a command line as a process and reports each line it prints (standard error included) and
 * its exit to a ShellCallback.
 */
public class ShellExec {

	public interface ShellCallback {
		void shellOut(String shellLine);

		void processComplete(int tag, String commandLine, int exitValue);
	}

	/**
	 * Blocks until the process ends, then calls processComplete with the given tag and returns the
	 * exit value.
	 */
	public static int exec(String[] cmds, int tag, ShellCallback callback) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(cmds).redirectErrorStream(true).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				callback.shellOut(line);
			}
		}
		int exitValue = process.waitFor();
		callback.processComplete(tag, String.join(" ", cmds), exitValue);
		return exitValue;
	}
}
