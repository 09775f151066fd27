/*
 * Shows a dialog with a name field. OK trims the text and rejects an empty name with a warning
 * while the dialog stays open; otherwise it closes the dialog and asks the cloud to create that
 * album under this device's id. The cloud's answer is handled on the UI thread, where a failure
 * shows an error, and the albums list is reloaded in either case by finding the attached
 * RemoteFoldersFragment instances.
 */
package com.calderel.securedvault.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calderel.securedvault.R;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.fragments.RemoteFoldersFragment;
import com.calderel.securedvault.utils.PreferenceUtils;

import es.dmoral.toasty.Toasty;

/**
 * Asks for a name and creates that album for this device; the albums list then reloads.
 */
public class CreateFolder {

    public void show(final Activity mActivity) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_create_folder, null);
        // Created here but shown only at the end, after both buttons are wired.
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.create_album).setView(view).create();
        final EditText name = view.findViewById(R.id.text_edit_folder);

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed, so a name made only of spaces counts as empty.
                String album = name.getText().toString().trim();
                if (TextUtils.isEmpty(album)) {
                    Toasty.warning(mActivity, mActivity.getResources().getString(R.string.album_name_empty), Toast.LENGTH_SHORT, true).show();
                    return;
                }
                alertDialog.dismiss();
                // The device id is the root and the trimmed text becomes the album name.
                CloudFactory.getInstance().createFolder(PreferenceUtils.getInstance().getDeviceId(), album, new IBaseCallback() {
                    @Override
                    public void onSuccess(final boolean result) {
                        // The toast and the refresh are posted to the UI thread, whichever thread
                        // the callback runs on.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!result) {
                                    Toasty.error(mActivity, mActivity.getResources().getString(R.string.unable_connect), Toast.LENGTH_LONG, true).show();
                                }
                                // Runs after a failure too, so the list reloads in both cases.
                                refreshAlbums(mActivity);
                            }
                        });
                    }
                });
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void refreshAlbums(Activity mActivity) {
        // Skipped when the activity is finishing or has no support fragment manager to search.
        if (mActivity instanceof FragmentActivity && !mActivity.isFinishing()) {
            for (Fragment fragment : ((FragmentActivity) mActivity).getSupportFragmentManager().getFragments()) {
                // Only fragments still attached to the activity are asked to reload.
                if (fragment instanceof RemoteFoldersFragment && fragment.isAdded()) {
                    ((RemoteFoldersFragment) fragment).updateAdapter();
                }
            }
        }
    }
}
