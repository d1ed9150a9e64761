/*
 * Lists a folder's files whose names start with a prefix and end in one of the extensions, sorted,
 * and gives null for a folder that does not exist.
 */
package app.norvibex.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileExplorerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void listsPrefixAndExtensionMatchesSorted() throws Exception {
        for (String name : new String[]{"RR_2.mp4", "RR_1.AVI", "RI_3.mp4", "RR_4.txt"}) {
            dir.newFile(name);
        }
        dir.newFolder("RR_5.mp4");
        String[] exts = {".avi", ".mp4"};
        // RI_3 fails the prefix, RR_4.txt fails the extension and the folder RR_5.mp4 is not a
        // file. RR_1.AVI matches .avi ignoring case and sorts first.
        assertArrayEquals(new String[]{"RR_1.AVI", "RR_2.mp4"},
                FileExplorer.getFileList(dir.getRoot().getPath(), "RR_", exts, true));
        assertNull(FileExplorer.getFileList(new File(dir.getRoot(), "none").getPath(), "RR_", exts, true));
    }
}
