/*
 * Binds the user's own cloud album names to rows with three actions. Tapping a row opens
 * CloudGalleryActivity for that album. Delete asks for confirmation, calls
 * MainActivity.deleteFolder, and then drops the name from the shared list. Share opens ShareFolder
 * with a "deviceId/album" path built from the stored device id.
 */
package com.calderel.securedvault.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.calderel.securedvault.MainActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.dialogs.ShareFolder;
import com.calderel.securedvault.photos.cloud.CloudGalleryActivity;
import com.calderel.securedvault.utils.PreferenceUtils;

import java.util.List;

/**
 * This class adapts the cloud albums elements received inside a recycle view.
 */

public class FoldersAdapter extends BaseAdapter {

  public FoldersAdapter(List<String> myDataset) {
    super(myDataset);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    final String value = getValue(position);
    holder.txtTitle.setText(value);
    holder.layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Started with FLAG_ACTIVITY_NEW_TASK because the context comes from a view; fromClouds=1
        // and folder tell the gallery which cloud album to load.
        Intent showGallery = new Intent(holder.txtTitle.getContext(), CloudGalleryActivity.class);
        showGallery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        showGallery.putExtra("fromClouds", 1);
        // The name is read again at tap time from the bound position, not from the value captured
        // when the row was bound.
        showGallery.putExtra("folder", getValue(position));
        holder.txtTitle.getContext().startActivity(showGallery);
      }
    });

    holder.imageDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View buttonView) {
        // Deletion needs MainActivity.deleteFolder, so a tap from any other host context does
        // nothing.
        if (buttonView == null || !(buttonView.getContext() instanceof MainActivity)) {
          return;
        }
        final Resources resources = buttonView.getContext().getResources();
        AlertDialog alertDialog = new AlertDialog.Builder(buttonView.getContext()).create();
        alertDialog.setTitle(resources.getString(R.string.delete));
        alertDialog.setMessage(resources.getString(R.string.delete_album));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, int which) {

                // The album is deleted through the activity first, then removed locally;
                // notifyDataSetChanged rebinds every row so the positions captured in the
                // listeners match the shortened list.
                String folderName = getValue(position);
                ((MainActivity) buttonView.getContext()).deleteFolder(folderName);

                removeValue(folderName);
                notifyDataSetChanged();
                dialog.dismiss();
              }
            });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
        alertDialog.show();
      }
    });

    holder.imageShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        String deviceID = PreferenceUtils.getInstance().getDeviceId();
        String albumName = getValue(position);
        ShareFolder shareFolder = new ShareFolder();
        // For device id "abc" and album "Trips" the path passed is "abc/Trips", the same
        // "owner/album" form that SharedPhotosAdapter splits.
        shareFolder.show(v.getContext(), deviceID + "/" + albumName);
      }
    });
  }
}
