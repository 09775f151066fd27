/*
 * Shows the device's MediaStore images in a four-column vertical staggered grid, newest first, and
 * hands the selected paths to AlbumPickerDialog from the floating button. queryImages feeds both
 * the first adapter and every refresh. onResume builds or rebinds the adapter. A receiver
 * registered from onResume to onPause queries again when UploadService broadcasts its MediaStore
 * notification. The adapter keeps the cursor and is told to close it in onDestroy.
 */
package com.calderel.securedvault.photos.local;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calderel.securedvault.BaseActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.business.service.UploadService;
import com.calderel.securedvault.fragments.BaseFragment;

import es.dmoral.toasty.Toasty;

/**
 * The phone's photos, newest first. Long-pressed photos are moved into an album with the button.
 */
public class LocalPhotosFragment extends BaseFragment {

    public static String TAG = LocalPhotosFragment.class.toString();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Stays null until a query with read permission returns a cursor; the button and the receiver
     * both check for null.
     */
    private LocalListAdapter adapter;

    /**
     * Each broadcast replaces the adapter's data with a fresh query; broadcasts that arrive before
     * the adapter exists are ignored.
     */
    private BroadcastReceiver mediaStoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.updateData(queryImages());
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        recyclerView = view.findViewById(R.id.phoneImageGrid);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        progressBar = view.findViewById(R.id.progressBar);
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected only an info toast shows; otherwise the dialog gets the
                // selected paths and clears the selection once they are queued.
                if (adapter == null || adapter.getSelectedItemsCount() == 0) {
                    Toasty.info(getActivity(), getResources().getString(R.string.no_photos_selected), Toast.LENGTH_SHORT, true).show();
                    return;
                }
                new AlbumPickerDialog((BaseActivity) getActivity(), adapter.getSelectedItemsPath(), new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearSelections();
                    }
                }).show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in each onPause, so the two calls stay
        // paired.
        getActivity().registerReceiver(mediaStoreReceiver, new IntentFilter(UploadService.MEDIASTORE_NOTIFICATION));
        // Asked for here, so the photos load as soon as the screen comes back with the permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Read and write storage are both requested under request code 129; no adapter is set
            // on this pass.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 129);
        } else if (adapter == null) {
            // A null cursor leaves the adapter unset, so the next resume tries the query again.
            Cursor cursor = queryImages();
            if (cursor != null) {
                adapter = new LocalListAdapter(cursor, getActivity());
                recyclerView.setAdapter(adapter);
            }
        } else {
            // A later resume sets the existing adapter on the recycler view, which onCreateView
            // may have created anew, and then refreshes its data.
            recyclerView.setAdapter(adapter);
            adapter.updateData(queryImages());
        }
        // The progress bar is hidden on every branch, the permission request included.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mediaStoreReceiver);
    }

    private Cursor queryImages() {
        // Only _ID and DATA are read, with no selection, so every external image comes back,
        // sorted by DATE_ADDED descending.
        return getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA},
                null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing through the adapter releases whichever cursor it holds last.
        if (adapter != null) {
            adapter.closeCursor();
        }
    }
}
