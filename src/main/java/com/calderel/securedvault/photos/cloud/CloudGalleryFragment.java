/*
 * Loads the file list of one remote album, shows its images in a four-column grid and opens the
 * image viewer on a tap. onCreate resolves which account id and folder to read, requests the
 * listing from CloudFactory, pairs each image with its thumbnail, sorts the pairs and builds a
 * CloudAdapter. The adapter reaches the view through a PhotosReceivedEvent, which EventBus
 * delivers on the main thread; a PhotoDeletedEvent removes an item the same way. The fragment
 * stays registered on the bus from onCreate until onDestroy.
 */
package com.calderel.securedvault.photos.cloud;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.ImageViewerActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IImagesCallback;
import com.calderel.securedvault.photos.events.PhotoDeletedEvent;
import com.calderel.securedvault.photos.events.PhotosReceivedEvent;
import com.calderel.securedvault.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CloudGalleryFragment extends Fragment implements CloudAdapter.IActionbar, CloudAdapter.MyViewHolderListener {

	public static String TAG = CloudGalleryFragment.class.toString();
	private View view;
	private RecyclerView recyclerView;
	private CloudAdapter imageAdapter;
	private String folder;
	private String sharedFolder;
	private ProgressBar progressBar;
    /**
     * The filtered, sorted listing is shared with the adapter, which shows only its first half;
     * onIconClicked reads keys from it by adapter position.
     */
    private ArrayList<String> arrPath;
    private String uuid;

	/**
	 * Must be called before onCreate, which reads folder and sharedFolder.
	 */
	public void setValues(String folder){
		this.folder = folder;
	}
    
    public void setSharedValues(String sharedFolder){
    	this.sharedFolder = sharedFolder;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);

		// Own albums use the device id; a shared path such as "abc/Trips" is split into id "abc"
		// and folder "Trips". The path needs at least one slash for path[1], and any segments
		// after the second are ignored.
		if (TextUtils.isEmpty(sharedFolder)) {
			uuid = PreferenceUtils.getInstance().getDeviceId();
		} else {
			String[] path = sharedFolder.split("/");
			uuid = path[0];
			folder = path[1];
		}

		CloudFactory.getInstance().getFiles(uuid, folder, new IImagesCallback() {
			@Override
			public void onSuccess(boolean success) {

			}

			@Override
			public void onReceivedFiles(List<String> files) {
				// Example: the listing [a.jpg, ZZTHU_a.jpg, b.jpg, ZZTHU_b.jpg, c.jpg] gives
				// [a.jpg, ZZTHU_a.jpg, b.jpg, ZZTHU_b.jpg], with c.jpg dropped for lack of a
				// thumbnail. The case-insensitive sort gives [a.jpg, b.jpg, ZZTHU_a.jpg,
				// ZZTHU_b.jpg], and the reverse gives [ZZTHU_b.jpg, ZZTHU_a.jpg, b.jpg, a.jpg],
				// with thumbnails first and each image at the same offset in the second half.
				arrPath = sanityCheck(files);

				Collections.sort(arrPath, String.CASE_INSENSITIVE_ORDER);
				Collections.reverse(arrPath);

				imageAdapter = new CloudAdapter(uuid, arrPath, folder, CloudGalleryFragment.this);

				// The adapter is attached in the event handler rather than here, because the bus
				// moves that step onto the main thread.
				EventBus.getDefault().post(new PhotosReceivedEvent());
			}

			private ArrayList<String> sanityCheck(List<String> files) {

				List<String> pureImages = new ArrayList<>();
				List<String> pureThumbnails = new ArrayList<>();
				List<String> goodImages = new ArrayList<>();

				//We put original and thumbnails in separates  lists
				for (String file : files){
					if (file.contains("ZZTHU_")) {
						pureThumbnails.add(file);
					} else {
						pureImages.add(file);
					}
				}

				//Only images that have a matching thumbnail are kept.
				for (String image : pureImages){
					// An image is kept only if "ZZTHU_" plus its exact name is listed; thumbnails
					// without a matching image are dropped as well.
					if (pureThumbnails.contains("ZZTHU_" + image)) {
						goodImages.add(image);
						goodImages.add("ZZTHU_" + image);
					}
				}

				// The cast holds because goodImages was created as an ArrayList.
				return (ArrayList<String>)goodImages;
			}

		});

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhotosReceivedEvent event) {
		// Skipped once the activity is gone or finishing, so late results do not touch a view that
		// is being torn down.
		if (getActivity() != null && !getActivity().isFinishing()){
			recyclerView.setAdapter(imageAdapter);
			progressBar.setVisibility(View.GONE);
		}
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PhotoDeletedEvent event) {
		if (getActivity() != null && !getActivity().isFinishing()){
		    // The adapter removes the entry and its pair in the other half, which keeps the two
		    // halves aligned.
		    imageAdapter.deleteImageViewItem(event.getPos());
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.cloud_fragment_gallery, container, false);

		recyclerView = view.findViewById(R.id.phoneImageGrid);
		// Four columns, scrolling vertically.
		StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);

		progressBar = view.findViewById(R.id.progressBar);

		return view;
	}

	@Override
	public void enableCheckboxes() {
		// Redraws all cells, then swaps the action bar for the selection bar and shows the hint
		// row.
		imageAdapter.notifyDataSetChanged();
		updateActionBar();
		updateStatusBar();
	}

	private void disableCheckBoxes() {
		// Null until a listing has arrived; in that case the button row is left untouched.
		if (imageAdapter != null) {
			imageAdapter.notifyDataSetChanged();
			((ViewGroup) view.findViewById(R.id.linearButtons)).removeAllViews();
		}
	}

	private void updateStatusBar() {
		ViewGroup linear  = view.findViewById(R.id.linearButtons);
		linear.removeAllViews();
		LayoutInflater vi = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so layout params on the hint's root element are not applied
		// before addView.
		linear.addView(vi.inflate(R.layout.gallery_statusbar_hint, null));
	}
	
	public void updateActionBar()
	{
		final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Title, home and up are turned off so that only the custom selector view shows; the back
		// image turns them on again and restores the activity's title.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		LayoutInflater vi = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = vi.inflate(R.layout.gallery_actionbar_selector, null);
		
		ImageView backActionbar = v.findViewById(R.id.imageView1);
		backActionbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				((CloudGalleryActivity)getActivity()).restoreActionBar();
				disableCheckBoxes();
			}
		});
		
		actionBar.setCustomView(v);
		actionBar.setTitle(R.string.albums);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

    @Override
    public void onIconClicked(CloudAdapter.ViewHolder gridItem) {

        // getAdapterPosition is -1 when the cell has no position, for example just after a delete;
        // arrPath.get then throws, and the catch logs the error instead of crashing. A valid
        // position indexes the first half, so the key passed on is that item's thumbnail entry.
        final int pos = gridItem.getAdapterPosition();
        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
        try {
            intent.putExtra("position", pos);
            intent.putExtra("path", Uri.parse(arrPath.get(pos)));
            intent.putExtra("isRemote", true);
            intent.putExtra("folder", folder);
            intent.putExtra("key", arrPath.get(pos));
            intent.putExtra("uuid", uuid);
            getActivity().startActivity(intent);

        } catch (IndexOutOfBoundsException e) {
			Crashlytics.log(1, TAG, "Wrong click on item deleted: " + e);
        }
    }

}
