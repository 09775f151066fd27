/*
 * Binds albums shared with this user, each given as an "owner/album" string, to rows. The row
 * shows only the album part, and tapping it opens CloudGalleryActivity with both that name and the
 * full shared path. The delete icon is turned into an unlink action that tells Firebase to drop
 * the link and then removes the entry from the list. Sharing is hidden because these albums are
 * not the user's own.
 */
package com.calderel.securedvault.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.R;
import com.calderel.securedvault.business.credentials.Firebase;
import com.calderel.securedvault.photos.cloud.CloudGalleryActivity;

import java.util.List;

public class SharedPhotosAdapter extends BaseAdapter {

  private static final String TAG = "SharedPhotosAdapter";

  public SharedPhotosAdapter(List<String> myDataset) {
    super(myDataset);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    try {
      // Takes the second segment: "abc/Trips" shows "Trips". An entry without a "/" throws, which
      // is caught and logged, so that row gets no title or open action from this bind.
      final String name = getValue(position).split("/")[1];
      holder.txtTitle.setText(name);
      holder.layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent showGallery = new Intent(holder.txtTitle.getContext(), CloudGalleryActivity.class);
          showGallery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
          showGallery.putExtra("fromClouds", 1);
          // folder carries the display name and shared_folder the full "owner/album" path, which
          // the gallery can use to locate another user's album.
          showGallery.putExtra("folder", name);
          showGallery.putExtra("shared_folder", getValue(position));
          holder.txtTitle.getContext().startActivity(showGallery);
        }
      });
    } catch (Exception e) {
      Crashlytics.log(1, TAG, "Unable to bind holder: " + e);
    }

    // The delete slot is reused as the unlink control, with a shared-folder icon in place of the
    // delete icon.
    holder.imageDelete.setImageResource(R.drawable.ic_folder_shared_white_36px);

    holder.imageDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View buttonView) {
        if (buttonView == null) {
          return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(buttonView.getContext()).create();
        final Resources resources = buttonView.getContext().getResources();
        alertDialog.setTitle(resources.getString(R.string.unlink));
        alertDialog.setMessage(resources.getString(R.string.unlink_detail));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, int which) {
                // The full "owner/album" string is passed to unlinkSharedAlbum and to removeValue,
                // so the entry is matched exactly as it was stored.
                String sharedAlbum = getValue(position);
                Firebase.getInstance().unlinkSharedAlbum(sharedAlbum);

                removeValue(sharedAlbum);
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
    // Hidden because re-sharing an album owned by someone else is not offered.
    holder.imageShare.setVisibility(View.GONE);
  }
}
