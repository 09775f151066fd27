package com.calderel.securedvault.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calderel.securedvault.R;
import com.calderel.securedvault.adapter.SharedPhotosAdapter;
import com.calderel.securedvault.business.credentials.Firebase;
import com.calderel.securedvault.dialogs.ScanBarcode;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists albums shared with this user. They are loaded from Firebase, and more can be added by
 * scanning a barcode.
 */
public class SharedFragment extends BaseFragment implements ScanBarcode.IRefreshCodeScanned {

	public static final String TAG = "SharedFragment";

	private View view;
	private RecyclerView recyclerView;
	private SharedPhotosAdapter adapter;
	private ProgressBar progressBar;
	private List<String> dataset = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_shared, container, false);

		recyclerView = view.findViewById(R.id.sharedListView);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		progressBar = view.findViewById(R.id.progressBar);

		fab = view.findViewById(R.id.fab);

		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		if (fab != null) {
			// The scan dialog reports back through onCodeScanned on this fragment.
			fab.setOnClickListener(view -> new ScanBarcode(getActivity(), this));

			// Albums load only when a Firebase instance exists. Otherwise the list stays empty
			// until a code is scanned.
			if (Firebase.getInstance() != null) {
				Firebase.getInstance().getSharedAlbums(folders -> {
					if (folders != null) {
						// dataset holds the loaded folders, so that a later scan or unlink changes
						// the same list that the adapter shows.
						dataset.clear();
						dataset.addAll(folders);
						adapter = new SharedPhotosAdapter(dataset);
						recyclerView.setAdapter(adapter);
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAdapter();
	}

	/**
	 * Will be called when a barcode concerning a new folder has been read.
	 * Adds the folder to the list and stores it.
	 *
	 * @param cloudFolder the scanned folder.
	 */
	@Override
	public void onCodeScanned(String cloudFolder) {
		dataset.add(cloudFolder);
		// Rebuilds the adapter over the whole dataset rather than signalling a single insertion.
		adapter = new SharedPhotosAdapter(dataset);
		recyclerView.setAdapter(adapter);
		storeFirebaseAlbum(cloudFolder);
	}

	/**
	 * Stores the shared link in Firebase shared albums.
	 * @param cloudFolder the shared folder.
     */
	private void storeFirebaseAlbum(String cloudFolder) {
		//TODO check if the link already exists.
		if (Firebase.getInstance() != null) {
			Firebase.getInstance().storeSharedAlbum(cloudFolder);
		}
	}

	private void updateAdapter() {
	}

}
