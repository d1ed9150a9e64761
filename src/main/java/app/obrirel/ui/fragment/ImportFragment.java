/*
 * Lists imported video files from the imported folder in a RecyclerView and lets the user add,
 * play and delete them. onStart scans the folder through getList, which builds one Archive per
 * file with a path, date, name and a duration from getDuration, then wires row clicks to playback
 * or deletion. The floating button opens a video picker. onActivityResult turns the chosen Uri
 * into a file path, and rxAndroid copies the file on an IO thread; updateList then appends the
 * resulting Archive on the main thread. mArchiveList and mAdapter are shared by all these steps,
 * and mAdapter stays null until a non-empty scan or an import creates it.
 */
package app.obrirel.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.Toast;

import app.norvibex.common.Globals;
import app.norvibex.common.utils.FileExplorer;
import app.obrirel.R;
import app.obrirel.adapter.RecorderArchiveAdapter;
import app.obrirel.model.Archive;
import app.obrirel.ui.activity.FullscreenVlcPlayer;
import app.obrirel.utils.FileUtils;
import app.obrirel.widget.ProgressDialogUtil2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ImportFragment extends Fragment {

    private RecyclerView mRvList;
    private FloatingActionButton mFabImport;
    private TextView mTvNoFile;

    /**
     * Request code for the picker started by the floating button; onActivityResult imports only
     * when the returned code equals it. It is a mutable static, so every instance shares one
     * value.
     */
    public static int IMPORT_REQUEST = 1001;
    /**
     * Backing rows for mAdapter, rebuilt by each onStart; row positions from the click listener
     * index into it.
     */
    private ArrayList<Archive> mArchiveList;
    private RecorderArchiveAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_import, container, false);
        // The views are only looked up here; onStart runs after onCreateView and configures them,
        // so it relies on these fields being set.
        mRvList = (RecyclerView) view.findViewById(R.id.rv_list);
        mTvNoFile = (TextView) view.findViewById(R.id.tv_no_file_found);
        mFabImport = (FloatingActionButton) view.findViewById(R.id.fab);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment becomes visible, so the layout manager, list and
        // adapter are rebuilt and files added to the folder meanwhile show up.
        mRvList.setHasFixedSize(true);
        mRvList.setLayoutManager(new LinearLayoutManager(getActivity()));

        mArchiveList = getList();

        // An empty scan leaves mAdapter as it was and only shows the no-file text; updateList
        // creates the adapter on the first import.
        if(mArchiveList!=null && mArchiveList.size() != 0) {
            mAdapter = new RecorderArchiveAdapter(getActivity(), mArchiveList);
            mRvList.setAdapter(mAdapter);


            mAdapter.setOnItemClickListener(new RecorderArchiveAdapter.MyClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    Log.i("TAG", "VIEW = " + position);
                    // The adapter reports which child view was tapped, so the action is chosen by
                    // view type and id: the delete icon asks for confirmation, the video frame
                    // opens the player, and a tap on the card itself is only logged.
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
                            Intent intent = new Intent(getActivity(), FullscreenVlcPlayer.class);
                            // A failed lookup is caught so the player is still started, just
                            // without a "path" extra.
                            try {
                                if (mArchiveList.size() >= position)
                                    intent.putExtra("path", mArchiveList.get(position).getPath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                    } else if (v instanceof CardView) {
                        Log.i("TAG", "VIEW CardView = " + v);
                    }

                }
            });
        }else {
            mTvNoFile.setVisibility(View.VISIBLE);
        }



        mFabImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                startActivityForResult(mediaChooser, IMPORT_REQUEST);
            }
        });


    }


    private ArrayList<Archive> getList() {
        // Lists names from the imported folder selected by the "RI_" and video extension
        // arguments; each entry is joined to the folder path below, so the entries are names
        // relative to it.
        String[] files = FileExplorer.getFileList(Globals.getImportedPath(), "RI_", new String[]{".avi", ".mp4"}, true);
        ArrayList<Archive> list = new ArrayList<>();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                Archive archive = new Archive();
                String item = files[i];
                String path = Globals.getImportedPath() + item;
                // The File is built only to take the last path segment with getName; the full path
                // above is what is stored and probed for a duration.
                File file = new File(item);

                archive.setPath(path);
                // Names are read as <date>%<name>, so "a%b.mp4" gives date "a" and name "b.mp4"; a
                // name without '%' has one part, and fileNames[1] throws.
                String[] fileNames = file.getName().split("%");
                archive.setName(fileNames[1]);
                archive.setDate(fileNames[0]);
                // getDuration opens each file synchronously, so a scan costs one metadata read per
                // file on the calling thread.
                String time = getDuration(path);
                archive.setTime(time);
                list.add(archive);
            }
        return list;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; a cancelled picker normally returns no Intent, so it falls to
        // the else branch and shows the retry toast.
        if ((requestCode == IMPORT_REQUEST) && (data != null)) {

            Log.i("TAG", "Path = " + data);

            Uri selectedImage = data.getData();
            // FileUtils.getPath turns the content Uri into a file path, which rxAndroid needs
            // because it opens the source as a File.
            String picturePath = FileUtils.getPath(getActivity(), selectedImage);
            rxAndroid(picturePath);
        } else {
            Toast.makeText(getActivity(), "Try Again!!", Toast.LENGTH_SHORT).show();
        }
    }


    //RxJava implementation
    private void rxAndroid(final String path) {


        // The dialog is shown before subscribing and dismissed in both the success and the error
        // callback, so each import leaves it closed whatever the outcome.
        ProgressDialogUtil2.getInstance().showProgressDialog(getActivity());
        Observable<Archive> copyToImported = Observable.create(
                new Observable.OnSubscribe<Archive>() {
                    @Override
                    public void call(Subscriber<? super Archive> subscriber) {
                        try {
                            File file = new File(path);
                            // copyFileUsingFileChannels copies the source to the target from
                            // FileUtils.createPath and returns the Archive that is emitted. Any
                            // exception becomes onError instead of escaping on the IO thread.
                            subscriber.onNext(FileUtils.copyFileUsingFileChannels(file, FileUtils.createPath(file)));
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                }
        );


        // The copy runs on the IO scheduler and the callbacks run on the main thread, which
        // updateList needs because it touches the adapter and views.
        copyToImported
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Archive>() {
                    @Override
                    public void call(Archive archive) {
                        updateList(archive);
                        ProgressDialogUtil2.getInstance().dismissProgressDialog();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed import is only logged; the list is left as it is and no message
                        // is shown.
                        Log.e("TAG", "Import failed", throwable);
                        ProgressDialogUtil2.getInstance().dismissProgressDialog();
                    }
                });

    }

    private void updateList(Archive item) {
        Log.i("TAG", "updateList ");
        if (mAdapter != null && mArchiveList != null) {
            // The new Archive goes to position mArchiveList.size(), the end of the current list.
            mAdapter.addItem(item,mArchiveList.size());

        } else {
            // This path runs only when onStart found no files. The first import builds the list
            // and adapter here and hides the empty text; onStart then scans again so the rows
            // get their click listener too.
            mTvNoFile.setVisibility(View.GONE);
            mArchiveList  = new ArrayList<>();
            mArchiveList.add(item);
            mAdapter = new RecorderArchiveAdapter(getActivity(), mArchiveList);
            mRvList.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            onStart();
        }
    }



    private void deleteItemDialog(final String path, final int position) {

        // The dialog carries the tapped row's path and position; only the positive button changes
        // anything.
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
                            // The adapter row is removed only after a file was found at path; if
                            // none exists the dialog just closes and the list stays as it is.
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
     * METADATA_KEY_DURATION is in milliseconds, and whole seconds are kept. For example, 3725000
     * ms gives dur 3725, hours 1, minutes 2, seconds 5, and returns "1 h 2 min 5 sec"; 5000 ms
     * returns "5 sec". A file without a duration gives an empty text.
     */
    private String getDuration(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // release is declared to throw IOException, so it is caught here; the duration string was
        // read before release.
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
        // Minutes appear whenever the total is at least 60 s, even with no remainder: 3600000 ms
        // gives dur 3600, hours 1, minutes 0, seconds 0 and "1 h 0 min 0 sec".
        String time = (hours > 0 ? hours + " h " : "") + (dur >= 60 ? minutes + " min " : "") + seconds + " sec";
        Log.i("TAG", "TIME : = " + time);

        return time;
    }

}
