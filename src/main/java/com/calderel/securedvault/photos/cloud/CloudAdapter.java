package com.calderel.securedvault.photos.cloud;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calderel.securedvault.R;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IGetImageCallback;

import java.util.ArrayList;

/**
 * Grid adapter for one cloud folder. Each cell's bitmap is fetched asynchronously by the key
 * folder + "/" + name, e.g. "trip/img1.jpg", for the given uuid.
 */
public class CloudAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> arrPath;
    private MyViewHolderListener listener;
    private Handler handler;
    private String uuid;
    private String folder;

    private String TAG = CloudAdapter.class.getSimpleName();

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public ImageView imageview;
        public ImageView checkbox;
        public ProgressBar progress;
        public int id;

        public ViewHolder(View v, final MyViewHolderListener listener) {
            super(v);
            layout = v;
            checkbox = itemView.findViewById(R.id.checked);
            imageview = itemView.findViewById(R.id.thumbnail);
            progress = itemView.findViewById(R.id.progress);
            // Passes the holder itself so the listener can read its adapter position.
            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onIconClicked(ViewHolder.this);
                }
            });
        }

    }

    public interface MyViewHolderListener {
        void onIconClicked(ViewHolder gridItem);
    }


    public interface IActionbar {
        public void enableCheckboxes();
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public CloudAdapter(String uuid, ArrayList<String> myDataset, String folder, MyViewHolderListener listener) {
        this.uuid = uuid;
        this.folder = folder;
        arrPath = myDataset;
        this.listener = listener;
        // Bound to the main looper so that bitmaps from the cloud callback are set on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_card_item, parent, false);

        ViewHolder ivh = new ViewHolder(v, listener);
        return ivh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;
        // The spinner stays visible until the bitmap for this cell arrives.
        h.progress.setVisibility(View.VISIBLE);
        // The cell remembers its key, so that an answer for a key it no longer shows is dropped.
        final String key = folder + "/" + arrPath.get(position);
        h.imageview.setTag(key);

        CloudFactory.getInstance().getImage(uuid, key, true, new IGetImageCallback() {
            @Override
            public void onSuccess(boolean success) {

            }

            @Override
            public void onReceived(Bitmap bitmap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(h.imageview.getTag()))
                            return;
                        h.imageview.setImageBitmap(bitmap);
                        h.progress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The list holds two entries per image (the image and its thumbnail), so the cell count is
        // half its size. For example, 10 entries give 5 cells.
        return arrPath.size() / 2;
    }

    public void deleteImageViewItem(int position) {
        // each item has two entries: one in each half of the list
        arrPath.remove(arrPath.size() / 2 + position);
        // The upper entry is removed first so the lower index is not shifted. For example, with
        // size 10 and position 2, index 7 is removed and then index 2.
        arrPath.remove(position);
        notifyItemRemoved(position);

    }
}
