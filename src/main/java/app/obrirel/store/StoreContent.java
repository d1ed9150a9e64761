/*
 * Adds a saved MP4 clip to the media store's shared video collection. store() builds the entry's
 * columns from the path, title, image size and capture time, and adds the last known device
 * location when getLastLocation finds one. It then inserts the row and keeps the returned Uri in a
 * static field that getUri hands out. Below Android 10 the row points at the existing file; from
 * Android 10 the file's bytes are copied into the new entry. Each call that gets past the first
 * check ends with a media-scanner broadcast for that Uri.
 */
package app.obrirel.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.norvibex.common.Globals;
import app.norvibex.common.java.TimeUtil;
import app.norvibex.common.share.LLog;
import app.obrirel.imageutil.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

public class StoreContent {

    private static final String CLASSTAG = StoreContent.class.getSimpleName();
    /**
     * Set on every store() call that passes the temporary-path check, so it holds the latest
     * insert's result. It is null before any such call or when the insert failed, and an early
     * return leaves it unchanged.
     */
    private static Uri uri = null;

    /**
     * Walks the enabled providers from the last in the list to the first and returns the first
     * cached fix it finds. When no provider has one it returns null, and store then leaves out
     * latitude and longitude.
     */
    private static Location getLastLocation() {
        LocationManager lm = (LocationManager) Globals.appContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location l = null;

        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }

        return l;
    }

    public static void store(String path, String title, ImageHelper.ImageInfo info,
                             long dateTaken) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && path.startsWith(Globals.getTempPath())) {
            return; // from Android 10 an entry holds its own copy: the temporary clip, overwritten by the next save, gets none
        }

        ContentValues v = new ContentValues(5);
        LLog.d(Globals.TAG, CLASSTAG + " Inserting content in media store: " + path);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // from Android 10 the media store makes the file
            v.put(MediaStore.Video.Media.DATA, path);
        }
        v.put(MediaStore.Video.Media.TITLE, title);
        v.put(MediaStore.Video.Media.DISPLAY_NAME, new File(path).getName());
        // DATE_TAKEN is in milliseconds, as dateTaken is.
        v.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        v.put(MediaStore.Video.Media.DESCRIPTION, Globals.TAG + " file of " +
                TimeUtil.formatMilli(dateTaken, 3));
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Stored as width and height joined by "x", for example 1920 and 1080 give "1920x1080".
        v.put(MediaStore.Video.Media.RESOLUTION, Integer.toString(info.width) + "x" + Integer
                .toString(info.height));

        Location lastLocation = getLastLocation();
        if (lastLocation != null) {
            v.put(MediaStore.Video.Media.LATITUDE, lastLocation.getLatitude());
            v.put(MediaStore.Video.Media.LONGITUDE, lastLocation.getLongitude());
        }
        ContentResolver resolve = Globals.appContext.getContentResolver();
        uri = resolve.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        // Only a non-null Uri is written to; if the copy fails the error is logged and the
        // inserted row stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            try (OutputStream out = resolve.openOutputStream(uri)) {
                Files.copy(new File(path).toPath(), out);
            } catch (IOException e) {
                LLog.e(Globals.TAG, CLASSTAG + " Could not copy " + path + " into the media store", e);
            }
        }
        Globals.appContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
    }
    public static Uri getUri(){
        return uri;
    }

}
