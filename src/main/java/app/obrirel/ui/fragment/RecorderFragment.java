/*
 * Lists recorded video clips from the recorded folder in a RecyclerView, each with a date, name
 * and duration, and lets the user play or delete them. onStart calls getList, which scans the
 * folder and builds one Archive per file using getDuration. It then attaches an adapter whose
 * click listener opens the full-screen player or deleteItemDialog. mArchiveList and mAdapter are
 * shared between the scan, the click handler and the delete dialog, and both are replaced on each
 * onStart.
 */
package app.obrirel.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.norvibex.common.Globals;
import app.norvibex.common.utils.FileExplorer;
import app.obrirel.R;
import app.obrirel.adapter.RecorderArchiveAdapter;
import app.obrirel.model.Archive;
import app.obrirel.ui.activity.FullscreenVlcPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecorderFragment extends Fragment {

    private RecyclerView mRvList;
    private TextView mTvNoFile;

    /**
     * Rows shown by mAdapter; click positions index into it to find a clip's file path.
     */
    private ArrayList<Archive> mArchiveList;
    private RecorderArchiveAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        mRvList = (RecyclerView) view.findViewById(R.id.rv_list);
        mTvNoFile = (TextView) view.findViewById(R.id.tv_no_file_found);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // This runs each time the fragment becomes visible, so the folder is rescanned and a new
        // adapter is set each time.
        mRvList.setHasFixedSize(true);
        mRvList.setLayoutManager(new LinearLayoutManager(getActivity()));

        mArchiveList = getList();

        // An empty scan still gives a non-null list, so the adapter is attached with no rows.
        if (mArchiveList != null) {
            mAdapter = new RecorderArchiveAdapter(getActivity(), mArchiveList);
            mRvList.setAdapter(mAdapter);

            mAdapter.setOnItemClickListener(new RecorderArchiveAdapter.MyClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    Log.i("TAG", "VIEW = " + position);
                    // The adapter passes the tapped child view, and that view's type and id choose
                    // the action: the delete icon, the video frame, or the card.
                    if (v instanceof ImageView) {
                        ImageView img = (ImageView) v;
                        Log.i("TAG", "ImageView  = " + img.getId());
                        if (img.getId() == R.id.iv_delete) {
                            String path = mArchiveList.get(position).getPath();
                            deleteItemDialog(path, position);
                        }
                    } else if (v instanceof FrameLayout) {
                        FrameLayout frmLayout = (FrameLayout) v;
                        if (frmLayout.getId() == R.id.fl_video) {
                            // FullscreenVlcPlayer gets the clip's full path as the "path" extra.
                            Intent intent = new Intent(getActivity(), FullscreenVlcPlayer.class);
                            if (mArchiveList.size() >= position)
                                intent.putExtra("path", mArchiveList.get(position).getPath());
                            startActivity(intent);
                        }
                    } else if (v instanceof CardView) {
                        Log.i("TAG", "VIEW CardView = " + v);
                    }
                }
            });
        } else {
            mRvList.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Only forwards to the superclass; this fragment starts no activity for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private ArrayList<Archive> getList() {
        // Selects names from the recorded folder by the "RR_" and video extension arguments and
        // joins each to the folder path.
        String[] files = FileExplorer.getFileList(Globals.getRecordedPath(), "RR_", new String[]{".avi", ".mp4"}, true);
        ArrayList<Archive> list = new ArrayList<>();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                Archive archive = new Archive();
                String item = files[i];
                String path = Globals.getRecordedPath() + item;
                // Used only for getName, which keeps the last path segment.
                File file = new File(item);
                Log.i("Tag", "HHHHHHH =" + path);
                archive.setPath(path);
                // Part 0 of the '%' split is the date and part 1 the name; a saved clip's
                // RR_<n>_<date> is read as <date>%RR_<n>.
                String[] fileNames = file.getName().replaceFirst("^(RR_\\d+)_(.+)(\\.\\w+)$", "$2%$1$3").split("%");
                // For example, "RR_3_abc.mp4" becomes "abc%RR_3.mp4", so the date is "abc" and the
                // name "RR_3.mp4". A name the pattern does not match and that has no '%' yields
                // one part, and fileNames[1] throws.
                archive.setName(fileNames[1]);
                archive.setDate(fileNames[0]);
                String time = getDuration(path);
                archive.setTime(time);
                list.add(archive);
            }
        return list;
    }

    /**
     * Asks for confirmation; the positive button deletes the file at path and then removes the
     * adapter row at position.
     */
    private void deleteItemDialog(final String path, final int position) {

        new AlertDialog.Builder(getActivity())
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue with delete operation

                        try {
                            File file = new File(path);
                            // The row is removed only when a file was found, so the list stays
                            // matched to the folder contents on the next scan.
                            if (file.exists()) {
                                file.delete();
                                mAdapter.deleteItem(position);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i("TAG", "ImageView  DELETE ");
                    }
                })

                // An empty listener lets the button just dismiss the dialog.
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_delete)
                .show();

    }


    /**
     * Milliseconds are cut to whole seconds. For example, 125000 ms gives dur 125, minutes 2,
     * seconds 5, and returns "2 min 5 sec". A file without a duration gives an empty text.
     */
    private String getDuration(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // release is declared to throw IOException, hence the catch; the duration was read before
        // it.
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (durationStr == null)
            return "";
        long dur = Long.parseLong(durationStr) / 1000;

        long hours = dur / 3600;
        long minutes = (dur - hours * 3600) / 60;
        long seconds = dur - (hours * 3600 + minutes * 60);
        // Hours appear only when non-zero and minutes whenever dur is at least 60, so 3600000 ms
        // gives "1 h 0 min 0 sec" and 59000 ms gives "59 sec".
        String time = (hours > 0 ? hours + " h " : "") + (dur >= 60 ? minutes + " min " : "") + seconds + " sec";
        Log.i("TAG", "TIME : = " + time);

        return time;
    }
}
