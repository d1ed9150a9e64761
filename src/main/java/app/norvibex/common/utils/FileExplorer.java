package app.norvibex.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorer {

	/**
	 * Names of the files in dir that start with prefix and end in one of exts (in any case),
	 * sorted by name if asked; null if dir cannot be listed.
	 */
	public static String[] getFileList(String dir, String prefix, String[] exts, boolean sorted) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && name.startsWith(prefix)) {
				for (String ext : exts) {
					if (name.regionMatches(true, name.length() - ext.length(), ext, 0, ext.length())) {
						names.add(name);
						break;
					}
				}
			}
		}
		if (sorted) {
			Collections.sort(names);
		}
		return names.toArray(new String[0]);
	}
}
