/*
 * Shows a list of album strings in a RecyclerView and reports the tapped entry back through a
 * callback. Each row is inflated from one layout. Binding picks the folder icon by whether the
 * string contains a slash, and for such strings it shows only one segment. The click handler reads
 * the same list by the holder's current position, so the constructor's list is shared live state:
 * it must hold every row still on screen.
 */
package com.calderel.securedvault.photos.local;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderel.securedvault.R;

import java.util.List;

public class AlbumListPickerAdapter extends RecyclerView.Adapter<AlbumListPickerAdapter.ViewHolder> {

    /**
     * Receives the unmodified list string of the tapped row, including any slash part that binding
     * hides from the label.
     */
    public interface ISelectedAlbumPicker {
        void onItemSelected(String album);
    }

    private List<String> values;
    private ISelectedAlbumPicker listener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView albumText;
        public ImageView sharedImage;
        private View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
            sharedImage = view.findViewById(R.id.image_folder);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the reported string matches the row's
                    // current place in the list and not the place it was bound at.
                    listener.onItemSelected(values.get(getAdapterPosition()));
                }
            });
            albumText = v.findViewById(R.id.chooser_text);
        }
    }

    public AlbumListPickerAdapter(List<String> myDataset, ISelectedAlbumPicker listener) {
        values = myDataset;
        this.listener = listener;
    }

    @Override
    public AlbumListPickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_chooser_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        String val = values.get(i);
        if (val.contains("/")) {
            // The second split segment is shown, so "x/y" displays y and "a/b/c" displays only b.
            // A string with a slash needs text after its first slash for index 1 to exist.
            String[] splits = val.split("/");
            val = splits[1];
            holder.sharedImage.setImageResource(R.drawable.ic_cloud_folder_shared);
        } else {
            holder.sharedImage.setImageResource(R.drawable.ic_cloud_folder);
        }


        holder.albumText.setText(val);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
