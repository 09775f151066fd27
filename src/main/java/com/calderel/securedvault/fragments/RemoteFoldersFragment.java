/*
 * Lists the albums stored remotely for this device and offers two buttons: one opens a
 * folder-creation dialog and the other opens the camera activity. onCreateView builds the view,
 * onViewCreated wires the buttons and sends an analytics screen hit, and each onResume reloads the
 * album names through CloudFactory using the device id from PreferenceUtils. becomeVisible reads
 * the adapter that the last load left behind to decide which button a spotlight tour points at.
 */
package com.calderel.securedvault.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calderel.securedvault.BaseApplication;
import com.calderel.securedvault.R;
import com.calderel.securedvault.adapter.FoldersAdapter;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IAlbumsCallback;
import com.calderel.securedvault.camera.CustomCameraActivity;
import com.calderel.securedvault.dialogs.CreateFolder;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.wooplr.spotlight.SpotlightView;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class RemoteFoldersFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Sent as the analytics screen name; toString() on a Class gives "class " followed by the full
	 * package name, not the simple name.
	 */
	public static String TAG = RemoteFoldersFragment.class.toString();
	private View view;
	private RecyclerView recyclerView;
	/**
	 * Replaced on every successful load and null until the first one; becomeVisible reads it, and
	 * a null adapter leads to the camera tour.
	 */
	private FoldersAdapter adapter;
	private ProgressBar progressBar;
	private Tracker mTracker;


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		view = inflater.inflate(R.layout.fragment_folders, container, false);

		recyclerView = view.findViewById(R.id.listView1);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		progressBar = view.findViewById(R.id.progressBar);

		// fab and cameraFab are inherited fields; either stays null if the layout lacks that id,
		// and onViewCreated checks fab before wiring both.
		fab = view.findViewById(R.id.fab);
		cameraFab = view.findViewById(R.id.fab_camera);

		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState){
		super.onViewCreated(v, savedInstanceState);
		// The camera button starts CustomCameraActivity with no extras.
		if (fab!=null){
			fab.setOnClickListener(this);
			cameraFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CustomCameraActivity.class);
					startActivity(intent);
				}
			});
		}
		// Assumes the application object is a BaseApplication; one screen view is recorded per
		// onViewCreated.
		BaseApplication application = (BaseApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName(TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading on every resume makes albums added elsewhere appear when the fragment comes
		// back, at the cost of one request each time.
		updateAdapter();
	}

	public void updateAdapter(){

		// Only onReceivedAlbums hides the bar again, so a failed request leaves it visible next to
		// the error toast.
		progressBar.setVisibility(View.VISIBLE);
		String uuid = PreferenceUtils.getInstance().getDeviceId();
		// Callbacks touch views only through runOnUiThread, and are skipped when the fragment is
		// detached and getActivity() returns null.
		CloudFactory.getInstance().getUserAlbums(uuid, new IAlbumsCallback() {
			@Override
			public void onSuccess(boolean success) {
				// A true result does nothing here; the names arrive separately through
				// onReceivedAlbums.
				if(!success){
					if (getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toasty.error(getActivity(), getActivity().getResources().getString(R.string.unable_connect), Toast.LENGTH_LONG, true).show();
							}
						});
					}

				}
			}

			@Override
			public void onReceivedAlbums(List<String> folderNames) {
				if (getActivity()!=null){
					// A new adapter replaces the old one on each load; an empty list gives an
					// adapter with zero items, which becomeVisible uses to point the tour at the
					// create button.
					adapter = new FoldersAdapter(folderNames);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							recyclerView.setAdapter(adapter);
						}
					});
				}
			}

		});
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		CreateFolder cf = new CreateFolder();
		cf.show(getActivity());
	}

	@Override
	public void becomeVisible() {
		super.becomeVisible();
		// The create-album tour shows only after a load has finished with no albums; before any
		// load completes, or when albums exist, the camera tour is shown instead.
		if (adapter != null && adapter.getItemCount()==0){
			// Both tours share timing and colours and differ only in text, target button and usage
			// id.
			new SpotlightView.Builder(getActivity())
					.introAnimationDuration(400)
					.enableRevealAnimation(true)
					.performClick(true)
					.fadeinTextDuration(400)
					.headingTvColor(Color.parseColor("#eb273f"))
					.headingTvSize(32)
					.headingTvText(getResources().getString(R.string.new_album))
					.subHeadingTvColor(Color.parseColor("#ffffff"))
					.subHeadingTvSize(16)
					.subHeadingTvText(getResources().getString(R.string.new_album_content))
					.maskColor(Color.parseColor("#aa000000"))
					.target(fab)
					.lineAnimDuration(400)
					.lineAndArcColor(Color.parseColor("#eb273f"))
					.dismissOnTouch(true)
					.dismissOnBackPress(true)
					.enableDismissAfterShown(true)
					.usageId("123453687") //UNIQUE ID
					.show();
		} else {
			new SpotlightView.Builder(getActivity())
					.introAnimationDuration(400)
					.enableRevealAnimation(true)
					.performClick(true)
					.fadeinTextDuration(400)
					.headingTvColor(Color.parseColor("#eb273f"))
					.headingTvSize(32)
					.headingTvText(getResources().getString(R.string.safe_camera))
					.subHeadingTvColor(Color.parseColor("#ffffff"))
					.subHeadingTvSize(16)
					.subHeadingTvText(getResources().getString(R.string.first_shoot))
					.maskColor(Color.parseColor("#aa000000"))
					.target(cameraFab)
					.lineAnimDuration(400)
					.lineAndArcColor(Color.parseColor("#eb273f"))
					.dismissOnTouch(true)
					.dismissOnBackPress(true)
					.enableDismissAfterShown(true)
					.usageId("13456876") //UNIQUE ID
					.show();
		}

	}
}
