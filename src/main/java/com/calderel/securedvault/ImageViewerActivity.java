/*
 * Shows one photo full screen and offers pinch-zoom, 90-degree rotation, sharing, saving to the
 * public Downloads folder, and deletion. Intent extras choose the source. With isRemote, the image
 * is fetched through CloudFactory from folder plus key, with "ZZTHU_" stripped from key.
 * Otherwise, a local file is decoded from the "path" Uri. A remote delete targets the path with
 * the prefix restored and, on success, posts a PhotoDeletedEvent carrying the list position. Both
 * kinds of delete broadcast a media-store notification and navigate back. A banner ad is shown
 * unless ads are purchased or in a grace period, and onDestroy recycles the displayed bitmap.
 */
package com.calderel.securedvault;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.business.clouds.callbacks.IGetImageCallback;
import com.calderel.securedvault.business.service.UploadService;
import com.calderel.securedvault.photos.events.PhotoDeletedEvent;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.calderel.securedvault.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class ImageViewerActivity extends BaseActivity {

    private String TAG = ImageViewerActivity.class.getSimpleName();
    private ImageView photoView;
    private Uri uri;
    private ProgressBar progressBar;
    private int angle = 0;
    private ImageView delete;
    private ImageView share, unhide;
    private boolean isRemote;
    private String folder, uuid, key;
    private AdView adView;
    private int position;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish does not return, so the rest of onCreate still runs on a restored instance before
        // it closes.
        if(savedInstanceState != null){
            finish();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.album);
        setContentView(R.layout.activity_image);
        adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);

        // The ad loads only when ads are neither purchased nor in their grace period. Otherwise
        // the banner is set to GONE, so it takes no space.
        if (!PreferenceUtils.getInstance().isAdsPurchased() && !PreferenceUtils.getInstance().isAdsGracePeriod()) {
            adView.loadAd();

        } else {
            adView.setVisibility(View.GONE);
        }
        Intent intent = getIntent();
        uri = intent.getParcelableExtra("path");
        isRemote = intent.getBooleanExtra("isRemote", false);
        folder = intent.getStringExtra("folder");
        uuid = intent.getStringExtra("uuid");
        // position defaults to -1 when the caller passes none. It is used only in the
        // PhotoDeletedEvent after a remote delete.
        position = intent.getIntExtra("position", -1);
        progressBar = findViewById(R.id.progressImage);
        progressBar.setDrawingCacheBackgroundColor(0x22);

        delete = findViewById(R.id.imageView5);
        share = findViewById(R.id.imageViewShare);
        unhide = findViewById(R.id.imageView4);

        progressBar.setVisibility(View.VISIBLE);


        photoView = findViewById(R.id.iv_photo);
        if (isRemote) {
            key = intent.getStringExtra("key");
            // The prefix is stripped, so for example "ZZTHU_a.jpg" becomes "a.jpg". The delete
            // handler adds the prefix back, and saveImageLocally uses the stripped name.
            key = key.replace("ZZTHU_", "");
            CloudFactory.getInstance().getImage(uuid, folder + "/" + key, false, new IGetImageCallback() {
                @Override
                public void onReceived(final Bitmap bitmap) {
                    // onReceived may arrive off the UI thread, so all view changes are posted with
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null bitmap shows the image-too-large warning, but the buttons
                            // below are still revealed over an empty view.
                            if(bitmap == null){
                                Toasty.warning(getApplicationContext(), getResources().getString(R.string.image_large), Toast.LENGTH_SHORT, true).show();
                            }
                            // onDestroy sets progressBar to null, so this check skips the view
                            // updates when the image arrives after the activity is gone.
                            if(progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                                photoView.setImageBitmap(bitmap);
                                photoView.setOnTouchListener(new ImageMatrixTouchHandler(ImageViewerActivity.this));
                                delete.setVisibility(View.VISIBLE);
                                unhide.setVisibility(View.VISIBLE);
                                share.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(boolean status) {

                }
            });
        } else {
            // Local images get only delete and share. The unhide button stays hidden, since
            // saveImageLocally relies on key, which is set only in the remote branch.
            delete.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
            photoView.setImageURI(null);
            File temp = new File(uri.getPath());

            if (temp.exists()) {
                // Decodes through Utils at 1280 by 1024 bounds instead of loading the full-size
                // file. If the file is missing, the view stays empty with no touch handler.
                photoView.setImageBitmap(Utils.getScaledBitmap(uri.getPath(), 1280, 1024));

                photoView.setOnTouchListener(new ImageMatrixTouchHandler(this));
            }
        }
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty view has no drawable, so nothing is shared. Otherwise, the bitmap is
                // written to a cache copy, and the read grant lets the chosen app open the
                // provider Uri.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) photoView.getDrawable();
                if (bitmapDrawable != null) {
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap == null)
                        return;
                    Uri uriShare = getImageUri(bitmap);
                    if (uriShare == null)
                        return;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriShare);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_private_image)));
                    } catch (ActivityNotFoundException ane) {
                        Crashlytics.log(1, TAG, "Share image failed: " + ane);
                        ane.printStackTrace();
                    }
                }
            }
        });
        final ImageView rotate = findViewById(R.id.imageView1);
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The angle cycles 0, 90, 180, 270, then back to 0. setRotation turns the view
                // only, so share and save still use the unrotated bitmap.
                if (angle == 270)
                    angle = 0;
                else
                    angle += 90;
                photoView.setRotation(angle);
            }
        });

        unhide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) photoView.getDrawable();
                Bitmap bitmap = bitmapDrawable.getBitmap();

                // saveImageLocally returns an empty string on any failure, which shows the "Error"
                // toast. Otherwise it returns the saved file's path.
                String result = saveImageLocally(bitmap);
                if (TextUtils.isEmpty(result))
                    Toasty.info(getApplicationContext(), "Error", Toast.LENGTH_SHORT, true).show();
                else
                    Toasty.info(getApplicationContext(), getResources().getString(R.string.download_safe), Toast.LENGTH_SHORT, true).show();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The success toast appears before the delete runs, whatever its result.
                Toasty.success(getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT, true).show();
                if (isRemote) {
                    // status true posts the deletion event for the list screen and finishes.
                    // status false reports the error through showErrorMainThread, which posts to
                    // the main thread so the callback thread does not matter.
                    CloudFactory.getInstance().deleteImage(uuid, folder + "/ZZTHU_" + key, new IBaseCallback() {
                        @Override
                        public void onSuccess(boolean status) {
                            if (status) {
                                EventBus.getDefault().post(new PhotoDeletedEvent(position));
                                finish();
                            } else {
                                showErrorMainThread(ImageViewerActivity.this, getResources().getString(R.string.delete_file_failed));
                            }
                        }
                    });
                } else {
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        // The media store is updated with the path before the file is removed from
                        // disk.
                        Utils.updateMediaStore(file.getAbsolutePath(), getContentResolver());
                        file.delete();
                    }
                }
                // These steps run right after the remote delete is started and do not wait for its
                // callback.
                Intent mediaStoreIntent = new Intent(UploadService.MEDIASTORE_NOTIFICATION);
                sendBroadcast(mediaStoreIntent);
                onBackPressed();
            }
        });
    }

    /**
     * Each share overwrites the same PrivateImage.jpg at JPEG quality 90. The Uri comes from the
     * provider with authority package name plus ".fileprovider". A write failure returns null, and
     * the click handler then does nothing.
     */
    public Uri getImageUri(Bitmap inImage) {
        // The copy stays in the app's own cache and is lent to the chosen app through the provider
        File directory = new File(getCacheDir(), "shared");
        directory.mkdirs();
        File path = new File(directory, "PrivateImage.jpg");
        try (FileOutputStream out = new FileOutputStream(path)) {
            inImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Crashlytics.log(1, TAG, "Share image failed: " + e);
            return null;
        }

        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", path);
    }

    private String saveImageLocally(Bitmap bitmap) {
        if (bitmap == null)
            return "";

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only the text before the first dot is kept, so "a.b.jpg" saves as "a.jpeg" in Downloads.
        // An existing file with that name is overwritten, at JPEG quality 100.
        String[] tokens = key.split("\\.");
        String file_name = tokens[0];
        File newfile = new File(directory + "/" + file_name + ".jpeg");
        try (FileOutputStream fileOutputStream = new FileOutputStream(newfile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Save image locally failed: " + e);
            return "";
        }

        return newfile.getAbsolutePath();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The view is cleared right after recycling, so it never draws a recycled bitmap. Nulling
        // progressBar makes a late remote callback skip its updates.
        if (photoView != null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) photoView.getDrawable();
            if (bitmapDrawable != null) {
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                    photoView.setImageBitmap(null);
                }
            }
            photoView = null;
            progressBar = null;
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
