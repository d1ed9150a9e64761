package app.obrirel.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import app.norvibex.common.Globals;
import app.norvibex.common.java.DateUtils;
import app.obrirel.model.Archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /** The file path of a file Uri, or of a content Uri through its MediaStore data column. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The place of an imported copy: "RI_" and today's date, then '%' and the file's own name, in
     * the imported folder, as ImportFragment lists and splits it.
     */
    public static File createPath(File file) {
        return new File(Globals.getImportedPath() + "RI_" + DateUtils.getSimpleDate("dd MMM yy")
                + "%" + file.getName());
    }

    /** Copies source to dest and describes the copy as the import list does. */
    public static Archive copyFileUsingFileChannels(File source, File dest) throws IOException {
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            out.transferFrom(in, 0, in.size());
        }
        Archive archive = new Archive();
        archive.setPath(dest.getPath());
        String[] parts = dest.getName().split("%");
        archive.setName(parts[1]);
        archive.setDate(parts[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(dest.getPath());
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        long seconds = duration == null ? 0 : Long.parseLong(duration) / 1000;
        archive.setTime(duration == null ? "" : (seconds >= 3600 ? seconds / 3600 + " h " : "")
                + (seconds >= 60 ? seconds % 3600 / 60 + " min " : "") + seconds % 60 + " sec");
        return archive;
    }
}
