/*
 * Hosts the recorder, import and screenshot fragments in a plain FragmentActivity and checks their
 * lists of saved clips. Each row shows a name, a date and a duration. Tapping a row opens the
 * player, and deleting a row removes both the file and the row. Durations are given to
 * Robolectric's metadata retriever per file path, and a small content provider lets a picked
 * content Uri resolve to a file. The main looper is advanced after each action so that posted list
 * updates apply.
 */
package app.obrirel.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.norvibex.common.Globals;
import app.norvibex.common.java.DateUtils;
import app.obrirel.R;
import app.obrirel.ui.activity.FullscreenVlcPlayer;
import app.obrirel.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The archive fragments inside a plain FragmentActivity host. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentsTest {

    /** The host's media store: answers a content Uri with the file path in its data column. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it before
         * registering the provider.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row holding only path, so the caller must ask for exactly one column;
         * MatrixCursor throws if a row's length differs from the projection.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(p);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<FragmentActivity> controller;

    @Before
    public void setUp() {
        Globals.appContext = RuntimeEnvironment.getApplication();
    }

    private FragmentActivity host(Fragment fragment) {
        controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup creates the activity, so the fragments' layouts inflate
        // with it.
        controller.get().setTheme(R.style.ScreensTheme);
        FragmentActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs the main looper's tasks due in the next 100 ms, including posted adapter updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RecyclerView list(FragmentActivity activity) {
        // Idles first so any pending list rebuild has landed before the view is read.
        idle();
        return (RecyclerView) activity.findViewById(R.id.rv_list);
    }

    private static String row(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Joins name, date and duration with "|" so one assertion can check a whole row.
        return text(row, R.id.tv_name) + "|" + text(row, R.id.tv_date) + "|" + text(row, R.id.tv_time);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void deleteRow(RecyclerView list, int position) {
        // Deleting asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A video file; millis null gives one without a duration, as a partly written file. */
    private static File video(String dir, String name, String millis) throws Exception {
        File file = new File(dir, name);
        // The content is placeholder bytes; only the file's existence and the registered duration
        // matter.
        Files.write(file.toPath(), "video".getBytes());
        // A null millis registers no duration, and the row's time text is then empty.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        return file;
    }

    @Test
    public void recorderListsSavedClipsPlaysAndDeletes() throws Exception {
        FragmentActivity activity = host(new RecorderFragment());
        assertEquals(0, list(activity).getAdapter().getItemCount());

        // named as HomeActivity saves a clip: RR_<n>_<dd MMM yy>
        String date = DateUtils.getSimpleDate("dd MMM yy");
        File first = video(Globals.getRecordedPath(), "RR_01_" + date + ".mp4", "125000");
        video(Globals.getRecordedPath(), "RR_02_" + date + ".avi", "3000");
        video(Globals.getRecordedPath(), "RR_03_" + date + ".mp4", null);
        // Cycling the host through a restart makes the fragment reread its directory and pick up
        // the files just written.
        controller.pause().stop().restart().resume();
        RecyclerView list = list(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        // The list shows the saved name as RR_<n> plus its extension; 125000 ms is 125 s, which is
        // shown as 2 min 5 sec.
        assertEquals("RR_01.mp4|" + date + "|2 min 5 sec", row(list, 0));
        assertEquals("RR_02.avi|" + date + "|3 sec", row(list, 1));
        assertEquals("RR_03.mp4|" + date + "|", row(list, 2));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fl_video).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVlcPlayer.class.getName(), player.getComponent().getClassName());
        // The player gets the full file path as the "path" extra.
        assertEquals(first.getPath(), player.getStringExtra("path"));

        deleteRow(list, 0);
        assertFalse(first.exists());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("RR_02.avi|" + date + "|3 sec", row(list, 0));
    }

    @Test
    public void importCopiesTheChosenVideoIntoTheList() throws Exception {
        FragmentActivity activity = host(new ImportFragment());
        View noFile = activity.findViewById(R.id.tv_no_file_found);
        assertEquals(View.VISIBLE, noFile.getVisibility());

        activity.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("video/*", chooser.getType());

        // A cancelled pick shows a toast and imports nothing.
        shadowOf(activity).receiveResult(chooser, FragmentActivity.RESULT_CANCELED, null);
        assertEquals("Try Again!!", ShadowToast.getTextOfLatestToast());

        File source = video(activity.getCacheDir().getPath(), "clip.mp4", "7000");
        // createPath gives the destination the import will copy to; its duration is registered
        // because the list reads the copy, not the source.
        File copy = FileUtils.createPath(source);
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        MediaProvider.path = source.getPath();
        // Registers the provider under the authority used by picked, so the fragment can resolve
        // the Uri to the source path.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        Intent picked = new Intent().setData(Uri.parse("content://media.test/video/1"));
        // For imports, the name column shows the original file name, and the date column shows the
        // RI_<date> part of the stored name.
        String expected = "clip.mp4|RI_" + DateUtils.getSimpleDate("dd MMM yy") + "|7 sec";

        // the first import builds the list; after its row is deleted, the next import adds to it
        for (int round = 0; round < 2; round++) {
            activity.findViewById(R.id.fab).performClick();
            chooser = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(chooser, FragmentActivity.RESULT_OK, picked);
            RecyclerView list = list(activity);
            // The copy finishes off the main thread, so this polls for up to about 5 s (100 tries
            // of 50 ms) until a row appears.
            for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals(expected, row(list, 0));
            assertTrue(copy.exists());
            assertEquals(View.GONE, noFile.getVisibility());

            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fl_video).performClick();
            assertEquals(copy.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
            deleteRow(list, 0);
            assertFalse(copy.exists());
            assertEquals(0, list.getAdapter().getItemCount());
        }
        // Stored import names are split at %: "RI_a" becomes the date column and "long.mp4" the
        // name; 3725000 ms is shown as 1 h 2 min 5 sec.
        video(Globals.getImportedPath(), "RI_a%long.mp4", "3725000");
        video(Globals.getImportedPath(), "RI_b%none.mp4", null);
        controller.pause().stop().restart().resume();
        assertEquals("long.mp4|RI_a|1 h 2 min 5 sec", row(list(activity), 0));
        assertEquals("none.mp4|RI_b|", row(list(activity), 1));
    }

    @Test
    public void screenShotFragmentShowsItsLayout() {
        Fragment fragment = new ScreenShotFragment();
        host(fragment);
        // Passes when the fragment inflates a view under the host's theme.
        assertNotNull(fragment.getView());
    }
}
