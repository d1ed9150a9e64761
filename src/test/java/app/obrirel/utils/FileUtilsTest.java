/*
 * Copies a video into the imported directory and checks that the directory listing finds it under
 * the same name the import screen parses. The name splits at % into RI_<date> and the original
 * file name, and the returned Archive carries the copied path and a formatted duration.
 */
package app.obrirel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import app.norvibex.common.Globals;
import app.norvibex.common.java.DateUtils;
import app.norvibex.common.utils.FileExplorer;
import app.obrirel.model.Archive;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void importedCopyIsListedAndSplitAsImportFragmentReadsIt() throws Exception {
        Globals.appContext = RuntimeEnvironment.getApplication();
        File source = new File(Globals.appContext.getCacheDir(), "clip.mp4");
        Files.write(source.toPath(), "video".getBytes());
        // createPath chooses the destination name from the source; the duration is registered for
        // that path because the Archive reads it from the copy.
        File dest = FileUtils.createPath(source);
        ShadowMediaMetadataRetriever.addMetadata(dest.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");

        Archive archive = FileUtils.copyFileUsingFileChannels(source, dest);

        assertArrayEquals("video".getBytes(), Files.readAllBytes(dest.toPath()));
        // Lists names starting with RI_ and ending in .avi or .mp4.
        String[] listed = FileExplorer.getFileList(Globals.getImportedPath(), "RI_",
                new String[]{".avi", ".mp4"}, true);
        assertEquals(1, listed.length);
        assertEquals(Globals.getImportedPath() + listed[0], archive.getPath());
        String[] parts = listed[0].split("%");
        assertEquals("RI_" + DateUtils.getSimpleDate("dd MMM yy"), parts[0]);
        assertEquals("clip.mp4", parts[1]);
        // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 sec.
        assertEquals("1 h 2 min 5 sec", archive.getTime());
    }
}
