/*
 * Robolectric tests of the cloud album gallery, the full-size image viewer, and failure reporting
 * from cloud and encryption calls. upload writes a one-colour JPEG and sends it through
 * CloudFactory.uploadImage, then waits for the callback. openGallery starts CloudGalleryActivity
 * and waits until the expected number of cells each show a thumbnail, which thumbnail reads from a
 * cell. The tests check the backend file names, the decrypted colours, the viewer actions,
 * thumbnail caching, binding in recycled cells, leaving selection mode and failure callbacks.
 */
package com.calderel.securedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IGetImageCallback;
import com.calderel.securedvault.business.clouds.callbacks.IImagesCallback;
import com.calderel.securedvault.business.utils.Encryption;
import com.calderel.securedvault.photos.cloud.CloudAdapter;
import com.calderel.securedvault.photos.cloud.CloudGalleryActivity;
import com.calderel.securedvault.photos.cloud.CloudGalleryFragment;
import com.calderel.securedvault.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The album gallery and the remote image viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /** Uploads a photo of one colour into the album the way UploadService does. */
    static void upload(String owner, String album, String name, int color) throws Exception {
        // A solid colour survives JPEG at quality 95, so any pixel of the decoded result is still
        // clearly red or blue.
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // 0 means no answer yet, 1 success and -1 failure, so the wait ends on either outcome and
        // the assert then demands success.
        AtomicInteger done = new AtomicInteger();
        CloudFactory.getInstance().uploadImage(RuntimeEnvironment.getApplication(), owner, album, file.getPath(),
                result -> done.set(result ? 1 : -1));
        Host.waitFor(() -> done.get() != 0);
        assertEquals(1, done.get());
    }

    static RecyclerView openGallery(Intent extras, int cells) {
        CloudGalleryActivity gallery = Robolectric.buildActivity(CloudGalleryActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), CloudGalleryActivity.class)).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.phoneImageGrid);
        // Both the child count and every cell's drawable must be ready; a single cell without a
        // drawable makes the whole check run again.
        Host.waitFor(() -> {
            for (int cell = 0; cell < cells; cell++) {
                if (grid.getChildCount() != cells || thumbnail(grid, cell) == null) {
                    return false;
                }
            }
            return true;
        });
        return grid;
    }

    static Bitmap thumbnail(RecyclerView grid, int cell) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) grid.getChildAt(cell).findViewById(R.id.thumbnail)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void albumShowsDecryptedThumbnailsAndTheViewerRotatesSavesAndDeletes() throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        Host.provideMediaStore();
        String me = PreferenceUtils.getInstance().getDeviceId();
        new File(Host.backendRoot, me + "/Trips").mkdirs();
        upload(me, "Trips", "red", Color.RED);
        upload(me, "Trips", "blue", Color.BLUE);
        File album = new File(Host.backendRoot, me + "/Trips");
        // Each upload leaves a full image <name>_enc.webp and a thumbnail with the ZZTHU_ prefix
        // in the album directory.
        assertTrue(new File(album, "ZZTHU_red_enc.webp").isFile() && new File(album, "red_enc.webp").isFile());
        // This is an empty thumbnail with no full image beside it; the gallery must still show
        // exactly two cells.
        new File(album, "ZZTHU_orphan_enc.webp").createNewFile();

        RecyclerView grid = openGallery(new Intent().putExtra("folder", "Trips"), 2);
        assertEquals(2, grid.getAdapter().getItemCount());
        // A high red value and a low blue value at (64,64) show that cell 0 was decrypted back to
        // the red photo.
        int pixel = thumbnail(grid, 0).getPixel(64, 64);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);

        grid.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The viewer is opened with the thumbnail's file name as the "key" extra.
        assertEquals("ZZTHU_red_enc.webp", open.getStringExtra("key"));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get();
        ImageView photo = viewer.findViewById(R.id.iv_photo);
        Host.waitFor(() -> photo.getDrawable() != null);
        Bitmap full = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // A width of 160 shows that the viewer loaded the full 160x120 image.
        assertEquals(160, full.getWidth());
        assertTrue(Color.red(full.getPixel(80, 60)) > 200);

        viewer.findViewById(R.id.imageView1).performClick();
        assertEquals(90f, photo.getRotation(), 0);
        viewer.findViewById(R.id.imageViewShare).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is read back through the content resolver and must decode to the
        // 160-wide photo.
        assertEquals(160, BitmapFactory.decodeStream(viewer.getContentResolver().openInputStream(shared)).getWidth());
        // the private image is lent, not published in the phone's gallery
        try (Cursor published = viewer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, published.getCount());
        }
        // Saving writes red_enc.jpeg to the public Downloads directory: the stored name with a
        // .jpeg extension.
        viewer.findViewById(R.id.imageView4).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "red_enc.jpeg");
        assertEquals(160, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        viewer.findViewById(R.id.imageView5).performClick();
        // Deleting from the viewer removes the full image and its ZZTHU_ thumbnail, and the open
        // gallery drops to one cell.
        Host.waitFor(() -> !new File(album, "red_enc.webp").exists() && grid.getAdapter().getItemCount() == 1);
        assertFalse(new File(album, "ZZTHU_red_enc.webp").exists());

        // the thumbnails came from the cache once loaded
        new File(album, "ZZTHU_blue_enc.webp").delete();
        // The file is deleted first, so the bitmap can come only from what was kept when the grid
        // showed it; the callback must run before getImage returns, since nothing waits.
        AtomicReference<Bitmap> cached = new AtomicReference<>();
        CloudFactory.getInstance().getImage(me, "Trips/ZZTHU_blue_enc.webp", true, new IGetImageCallback() {
            public void onReceived(Bitmap bitmap) {
                cached.set(bitmap);
            }

            public void onSuccess(boolean result) {
            }
        });
        assertNotNull(cached.get());
    }

    @Test
    public void recycledCellKeepsItsOwnThumbnailAndSelectionModeEnds() throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        String me = PreferenceUtils.getInstance().getDeviceId();
        new File(Host.backendRoot, me + "/Trips").mkdirs();
        upload(me, "Trips", "red", Color.RED);
        upload(me, "Trips", "blue", Color.BLUE);
        RecyclerView grid = openGallery(new Intent().putExtra("folder", "Trips"), 2);

        // the cell asks for red again, then is reused for the cached blue before red arrives
        String red = com.calderel.securedvault.utils.Utils.hashKeyForDisk("Trips/ZZTHU_red_enc.webp");
        BaseApplication.cache.remove(red);
        // One holder is bound to position 0 and then at once to position 1, so a red download is
        // pending while blue is shown from the cache.
        CloudAdapter.ViewHolder cell = (CloudAdapter.ViewHolder) grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(cell, 0);
        grid.getAdapter().bindViewHolder(cell, 1);
        // The first wait lets red reach the cache, and the second runs any queued main-thread
        // work, so a late red result would already have been applied.
        Host.waitFor(() -> BaseApplication.cache.get(red) != null);
        Host.waitFor(() -> true);
        // The cell must still show blue: the late red answer must not replace the image of a cell
        // that now shows another position.
        assertTrue(Color.blue(((BitmapDrawable) cell.imageview.getDrawable()).getBitmap().getPixel(64, 64)) > 200);

        CloudGalleryActivity gallery = (CloudGalleryActivity) grid.getContext();
        ((CloudGalleryFragment) gallery.getFragmentManager().findFragmentByTag(CloudGalleryFragment.TAG)).enableCheckboxes();
        ViewGroup hints = gallery.findViewById(R.id.linearButtons);
        assertEquals(1, hints.getChildCount());
        gallery.getSupportActionBar().getCustomView().findViewById(R.id.imageView1).performClick();
        assertEquals(0, hints.getChildCount());
        assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Test
    public void failedCloudCallsAndBrokenArchivesReportFailure() throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        // A plain file named "taken" is already in the way of a client root with that name.
        new File(Host.backendRoot, "taken").createNewFile();
        // Each failure adds 1 and each success or received result adds 100, so a total of exactly
        // 2 means both calls failed and neither delivered data.
        AtomicInteger results = new AtomicInteger();
        CloudFactory.getInstance().createClientRoot("taken", result -> results.addAndGet(result ? 100 : 1));
        CloudFactory.getInstance().getFiles("nobody", "Trips", new IImagesCallback() {
            public void onReceivedFiles(List<String> files) {
                results.addAndGet(100);
            }

            public void onSuccess(boolean result) {
                results.addAndGet(result ? 100 : 1);
            }
        });
        Host.waitFor(() -> results.get() == 2);
        Host.stopBackend();
        CloudFactory.getInstance().getImage("nobody", "Trips/ZZTHU_red_enc.webp", true, new IGetImageCallback() {
            public void onReceived(Bitmap bitmap) {
                results.addAndGet(100);
            }

            public void onSuccess(boolean result) {
                results.addAndGet(result ? 100 : 1);
            }
        });
        // 3 means the image request, made with the backend down, also failed without delivering a
        // bitmap.
        Host.waitFor(() -> results.get() == 3);

        // a missing photo encrypts to nothing, and a wrong PIN decrypts nothing
        File app = RuntimeEnvironment.getApplication().getCacheDir();
        assertNull(Encryption.encryptFile(RuntimeEnvironment.getApplication(), new File(app, "gone.webp"), "1234"));
        File photo = Host.photo(new File(app, "cat.webp"), Color.RED);
        File sealed = Encryption.encryptFile(RuntimeEnvironment.getApplication(), photo, "1234");
        // Decrypting with 9999 instead of the 1234 used to encrypt returns null.
        assertNull(Encryption.decryptFile(sealed, "9999"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "cat.webp").exists());
    }
}
