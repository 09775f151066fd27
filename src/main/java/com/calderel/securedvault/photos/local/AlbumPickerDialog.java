/*
 * Shows a dialog of albums that the given photo paths can be queued into, and queues them when the
 * adapter reports a tap. show() builds the list over an empty backing list and then fills it from
 * two asynchronous answers: the cloud's albums for this device id, and, when GSM is in use,
 * Firebase's shared albums. onItemSelected puts every path into the activity's upload queue, then
 * runs the caller's callback and closes the dialog.
 */
package com.calderel.securedvault.photos.local;

import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.calderel.securedvault.BaseActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IAlbumsCallback;
import com.calderel.securedvault.business.credentials.Firebase;
import com.calderel.securedvault.utils.PreferenceUtils;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of this device's albums or a shared one ("owner/album"), then queues the
 * given photos to UploadService for it.
 */
public class AlbumPickerDialog implements AlbumListPickerAdapter.ISelectedAlbumPicker {

    private final BaseActivity activity;
    private final List<String> paths;
    private final Runnable onQueued;
    /**
     * The same list object is handed to the adapter, and addAlbums changes it in place, so new
     * rows appear only after the notify call.
     */
    private final List<String> albums = new ArrayList<>();
    /**
     * Set in show(); the cancel button and onItemSelected dismiss it, so onItemSelected relies on
     * show() having run first.
     */
    private AlertDialog alertDialog;
    private RecyclerView recyclerView;

    public AlbumPickerDialog(BaseActivity activity, List<String> paths, Runnable onQueued) {
        this.activity = activity;
        this.paths = paths;
        this.onQueued = onQueued;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_album_picker, null);
        recyclerView = view.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new AlbumListPickerAdapter(albums, this));
        alertDialog = new AlertDialog.Builder(activity).setView(view).create();
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        CloudFactory.getInstance().getUserAlbums(PreferenceUtils.getInstance().getDeviceId(), new IAlbumsCallback() {
            @Override
            public void onSuccess(boolean result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.error(activity, activity.getResources().getString(R.string.unable_connect), Toast.LENGTH_LONG, true).show();
                    }
                });
            }

            @Override
            public void onReceivedAlbums(final List<String> own) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addAlbums(0, own);
                    }
                });
            }
        });
        // A null answer from Firebase leaves the list as it is.
        if (PreferenceUtils.getInstance().isUsingGSM() && Firebase.getInstance() != null) {
            Firebase.getInstance().getSharedAlbums(shared -> {
                if (shared != null) {
                    addAlbums(albums.size(), shared);
                }
            });
        }
    }

    // Own albums go first, shared ones after them, whichever answer comes first
    private void addAlbums(int position, List<String> found) {
        // Example: if shared [a/x] arrived first, own [Trips] is inserted at 0, giving [Trips,
        // a/x]; if own came first, shared is added at size(), after it.
        albums.addAll(position, found);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(String album) {
        // Every path goes to the same album, and the upload service is notified once, after the
        // whole batch.
        for (String path : paths) {
            activity.addFileToUploadQueue(album, path);
        }
        activity.notifyUploadService();
        onQueued.run();
        alertDialog.dismiss();
    }
}
