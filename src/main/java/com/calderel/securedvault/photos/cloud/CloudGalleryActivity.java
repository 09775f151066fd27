/*
 * Hosts a CloudGalleryFragment for one remote album, named by the intent extra "folder" for the
 * device's own albums or "shared_folder" for a shared one, and titles the action bar with that
 * name.
 */
package com.calderel.securedvault.photos.cloud;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;

import com.calderel.securedvault.BaseActivity;
import com.calderel.securedvault.R;

public class CloudGalleryActivity extends BaseActivity {

	private String folder;
	private String sharedFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null){
			// finish() only schedules the close; the rest of onCreate still runs for a recreated
			// instance.
			finish();
		}
	    // Window features must be requested before setContentView, so this order is required.
	    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    setContentView(R.layout.activity_gallery);
	    Bundle extras = getIntent().getExtras();
	    folder = extras.getString("folder");
	    sharedFolder = extras.getString("shared_folder");

		restoreActionBar();

		FragmentManager fragmentManager = getFragmentManager();
		CloudGalleryFragment fragment = new CloudGalleryFragment();
		// Both values are set before commit, so the fragment's onCreate can read them.
		fragment.setValues(folder);
		fragment.setSharedValues(sharedFolder);
		fragmentManager.beginTransaction().replace(R.id.container, fragment, CloudGalleryFragment.TAG).commit();
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Without a folder, the title uses the shared path after its first slash: "abc/Trips"
		// gives "Trips", and a path without a slash (indexOf -1, plus 1 gives 0) is used whole.
		actionBar.setTitle(getResources().getString(R.string.album_title)
				+ (folder != null ? folder : sharedFolder.substring(sharedFolder.indexOf("/") + 1)));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// app icon in action bar clicked; goto parent activity.
				this.onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
