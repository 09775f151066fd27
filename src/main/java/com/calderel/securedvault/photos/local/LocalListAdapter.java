/*
 * Shows device images from a MediaStore cursor as thumbnail cards with long-press multi-selection.
 * A parallel list of booleans, one per cursor row, holds the selection and also sets the item
 * count, so it is rebuilt whenever the cursor changes, as updateData does. Binding moves the
 * shared cursor to the row and reads its id and file path. It then loads the thumbnail on a
 * background thread that posts the result back through a Handler made on the constructing thread.
 * Tapping a card opens the image viewer; closeCursor releases both the cursor and the beep player.
 */
package com.calderel.securedvault.photos.local;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.ImageViewerActivity;
import com.calderel.securedvault.R;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalListAdapter extends RecyclerView.Adapter<LocalListAdapter.ViewHolder> {
    private static final String TAG = "LocalListAdapter";
    /**
     * Played on each long-press and released in closeCursor, so no long-press may come after that
     * call.
     */
    final MediaPlayer mp;
    private Cursor imageCursor;
    private Context context;
    /**
     * Selection flags indexed by cursor row. Their size, not the cursor's count, is what
     * getItemCount reports.
     */
    private List<Boolean> selectedItems;
    private Handler handler;

    public LocalListAdapter(Cursor imageCursor, Context context) {
        super();
        this.context = context;
        mp = MediaPlayer.create(context, R.raw.beep);
        this.imageCursor = imageCursor;
        // Arrays.asList gives a fixed-size list backed by the array, so set works but entries
        // cannot be added or removed. updateData later swaps in a resizable ArrayList.
        Boolean[] boolArray = new Boolean[imageCursor.getCount()];
        Arrays.fill(boolArray, false);
        selectedItems = Arrays.asList(boolArray);
        // A Handler created with no arguments binds to the looper of the constructing thread, and
        // thumbnail results are posted back to that thread.
        handler = new Handler();
    }

    /**
     * Resets every selection to false before the full refresh, so no flag from the old cursor ends
     * up pointing at a row of the new one.
     */
    public void updateData(Cursor imageCursor) {
        this.imageCursor = imageCursor;
        selectedItems = new ArrayList<>(Collections.nCopies(imageCursor.getCount(), false));
        this.notifyDataSetChanged();
    }

    /**
     * Counts the set flags with a full scan; for example, flags [true, false, true] give 2.
     */
    public int getSelectedItemsCount() {
        int count = 0;
        for (boolean item : selectedItems) {
            if (item) {
                count++;
            }
        }

        return count;
    }

    /**
     * Walks the flags in order and moves the shared cursor to each selected row to read its DATA
     * column, so paths come back in cursor order. The cursor is left on the last selected row,
     * which does no harm because onBindViewHolder repositions before reading.
     */
    public ArrayList<String> getSelectedItemsPath() {
        ArrayList<String> paths = new ArrayList<>();
        for (int cursorPos = 0; cursorPos < selectedItems.size(); cursorPos++) {
            if (selectedItems.get(cursorPos)) {
                imageCursor.moveToPosition(cursorPos);
                int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String itemUri = imageCursor.getString(dataColumnIndex);
                paths.add(itemUri);
            }
        }

        return paths;
    }

    /**
     * Both releases happen only when a cursor is set. After this call no row may be bound and no
     * card long-pressed, since both the cursor and the player are then closed.
     */
    public void closeCursor() {
        if (imageCursor != null) {
            imageCursor.close();
            mp.release();
        }
    }

    /**
     * Resets only the flags that are set and notifies just those rows, so unselected rows are not
     * rebound.
     */
    public void clearSelections() {
        for (int cursorPos = 0; cursorPos < selectedItems.size(); cursorPos++) {
            if (selectedItems.get(cursorPos)) {
                selectedItems.set(cursorPos, false);
                notifyItemChanged(cursorPos);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public LocalListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        // With no cursor the holder keeps whatever it showed before.
        if (imageCursor == null) {
            return;
        }

        // Every reader of this cursor positions it first, because getSelectedItemsPath and other
        // binds move it too.
        imageCursor.moveToPosition(holder.getAdapterPosition());

        final int id;
        // If a column lookup or read throws, the failure is logged and the method returns early.
        // The holder then keeps its previous image, path and check mark.
        try {
            int idColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            id = imageCursor.getInt(idColumnIndex);

            int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            holder.itemUri = imageCursor.getString(dataColumnIndex);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "MediaStore item ID column index not found. Deleted: " + e);
            return;
        }

        // The spinner stays visible until a thumbnail for this same path is applied.
        holder.progress.setVisibility(View.VISIBLE);
        // Load the thumbnail off the main thread and post it back through the handler, to the
        // holder only while it still shows this photo
        final String itemUri = holder.itemUri;
        // A new thread is started for every bind, so fast scrolling can run several loads at once;
        // the path check below discards the late ones.
        new Thread(new Runnable() {
            public void run() {
                if (context != null) {
                    try {
                        // Fetches the small thumbnail by the MediaStore image id. The call can
                        // block, which is why it runs on this worker thread.
                        @SuppressWarnings("deprecation")
                        final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             // Example: if the holder was rebound from path A to
                                             // path B before A's bitmap arrived, holder.itemUri is
                                             // B and A's bitmap is dropped, leaving the spinner
                                             // for B's own load.
                                             if (context != null && TextUtils.equals(itemUri, holder.itemUri)) {
                                                 holder.imageView.setImageBitmap(bitmap);
                                                 holder.progress.setVisibility(View.INVISIBLE);
                                                 System.gc();
                                             }
                                         }
                                     }
                        );

                    } catch (Exception e) {
                        // A failed thumbnail call is only logged, and the spinner stays visible on
                        // that row.
                        Crashlytics.log(1, TAG, "Thumbnail wrongly stored in S3: " + e);
                    }
                }
            }
        }).start();

        // The check mark is restored from the flags on every bind, because holders are reused
        // across rows.
        holder.imageCheck.setImageResource(selectedItems.get(holder.getAdapterPosition()) ? R.drawable.ic_check_white_24dp : R.drawable.empty);
    }

    @Override
    public int getItemCount() {
        return selectedItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageCheck;
        private ImageView imageView;
        private ProgressBar progress;
        private View view;
        /**
         * Path read from the DATA column during binding. The tap handler and the late-thumbnail
         * check both compare against it.
         */
        public String itemUri;

        public ViewHolder(View v) {
            super(v);
            view = v;
            imageCheck = view.findViewById(R.id.checked);
            imageView = view.findViewById(R.id.thumbnail);
            progress = view.findViewById(R.id.progress);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder that never finished a bind has no path, so the tap only shows a
                    // message.
                    if (TextUtils.isEmpty(itemUri)) {
                        Toasty.info(v.getContext(), "Unable to open selected photo", Toast.LENGTH_SHORT, true).show();
                        return;
                    }

                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    // The raw file path is parsed as a Uri with no scheme, and ImageViewerActivity
                    // receives it under the key "path".
                    intent.putExtra("path", Uri.parse(itemUri));
                    intent.putExtra("isRemote", false);
                    context.startActivity(intent);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The beep plays before the toggle. The flag is flipped at the current adapter
                    // position, and the icon is changed directly instead of rebinding the row.
                    mp.start();
                    boolean checked = !selectedItems.get(getAdapterPosition());
                    imageCheck.setImageResource(checked ? R.drawable.ic_check_white_24dp : R.drawable.empty);
                    selectedItems.set(getAdapterPosition(), checked);
                    return true;
                }
            });
        }
    }
}
