/*
 * Tests moving phone photos into an album on a device unlocked with PIN "1234". Before each test,
 * three JPEGs (red, green, blue) go into DCIM and MediaStore with DATE_ADDED 0, 1 and 2. pickTrip
 * then opens MainActivity and selects the cells at positions 1 and 2. It clicks the fab and
 * returns the "trip" row of the album dialog, so each test chooses when to click it. The tests
 * cover a successful move with its upload indicator, the route through the other pager tabs, and a
 * backend that has stopped.
 */
package com.calderel.securedvault.photos.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calderel.securedvault.Host;
import com.calderel.securedvault.MainActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.ShadowPlayServices;
import com.calderel.securedvault.business.service.UploadService;
import com.calderel.securedvault.business.utils.Encryption;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import phpbackend.PhpBackend;

/** Phone photos moved into an album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPhotosFragmentTest {
    /**
     * Colour i belongs to IMG_i.jpg, so each decrypted file can be checked against its source
     * photo.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private final File[] photos = new File[3];
    private MainActivity main;
    private RecyclerView grid;

    @Before
    public void phoneWithThreePhotos() throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        Host.provideMediaStore();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric's ShadowMediaPlayer needs info for every data source it is given. Here the
        // beep resource gets a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        for (int i = 0; i < 3; i++) {
            photos[i] = Host.photo(new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_" + i + ".jpg"), COLORS[i]);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, photos[i].getPath());
            // DATE_ADDED 0, 1, 2 makes IMG_2 the newest. With the grid newest first, positions 1
            // and 2 hold IMG_1 and IMG_0, the two files later checked in the album.
            row.put(MediaStore.Images.Media.DATE_ADDED, i);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
    }

    /** Opens the phone-photos tab, selects the two older photos and shows the album "trip" to pick. */
    private View pickTrip(File backendRoot) {
        return pickTrip(backendRoot, false);
    }

    /** With three tabs, the user goes on to Albums and Shared, then back, before selecting. */
    private View pickTrip(File backendRoot, boolean throughSharedTab) {
        new File(backendRoot, PreferenceUtils.getInstance().getDeviceId() + "/trip").mkdirs();
        Host.provideUploadService();
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        grid = main.findViewById(R.id.phoneImageGrid);
        // All three MediaStore rows must be shown before any cell is selected.
        Host.waitFor(() -> grid.getChildCount() == 3);
        if (throughSharedTab) {
            ViewPager pager = main.findViewById(R.id.viewpager);
            for (int tab : new int[]{1, 2, 0}) {
                pager.setCurrentItem(tab);
                Host.waitFor(() -> true);
            }
            // The grid is looked up again after the tab round trip, since a ViewPager can recreate
            // a page's views when it leaves and returns.
            grid = main.findViewById(R.id.phoneImageGrid);
            Host.waitFor(() -> grid.getChildCount() == 3);
        }
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        grid.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        ((View) grid.getParent()).findViewById(R.id.fab).performClick();
        View albums = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        ArrayList<View> trip = new ArrayList<>();
        Host.waitFor(() -> {
            albums.findViewsWithText(trip, "trip", View.FIND_VIEWS_WITH_TEXT);
            return !trip.isEmpty();
        });
        // The matching text view's parent is the row that takes the click.
        return (View) trip.get(0).getParent();
    }

    /**
     * Counts the image rows MediaStore still holds. try-with-resources closes the cursor on every
     * return.
     */
    private int mediaStoreRows() {
        try (Cursor rows = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void selectedPhotosMoveEncryptedIntoTheAlbum() throws Exception {
        View trip = pickTrip(Host.backendRoot);
        // The action bar's custom view is the upload indicator whose state each broadcast records.
        View indicator = main.getSupportActionBar().getCustomView();
        List<String> shown = new ArrayList<>();
        // On each UploadService.NOTIFICATION broadcast this records the indicator's count text, or
        // "hidden" when the indicator is not VISIBLE.
        main.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                TextView count = indicator.findViewById(R.id.upload_text);
                shown.add(indicator.getVisibility() == View.VISIBLE ? count.getText().toString() : "hidden");
            }
        }, new IntentFilter(UploadService.NOTIFICATION));
        trip.performClick();
        Host.waitFor(() -> shown.contains("hidden"));
        // Exactly four broadcasts are expected, in order: count 2, then 1 twice, then the
        // indicator hidden.
        assertEquals(List.of("2", "1", "1", "hidden"), shown);
        // the tab refreshes to the photo left; its thumbnail loads before the checks decode more
        assertEquals(1, mediaStoreRows());
        Host.waitFor(() -> grid.getChildCount() == 1 && !grid.getChildAt(0).findViewById(R.id.progress).isShown());
        File album = new File(Host.backendRoot, PreferenceUtils.getInstance().getDeviceId() + "/trip");
        // Four files are expected: for each of the two photos, IMG_i_enc.webp and
        // ZZTHU_IMG_i_enc.webp, as the loop below checks.
        assertEquals(4, album.list().length);
        // the upload's own WebP copies, named as the decrypted files are, go once the uploads have answered
        Host.waitFor(() -> Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".webp")).length == 0);
        for (int i = 0; i < 2; i++) {
            assertDecryptsTo(new File(album, "IMG_" + i + "_enc.webp"), COLORS[i]);
            assertDecryptsTo(new File(album, "ZZTHU_IMG_" + i + "_enc.webp"), COLORS[i]);
            // The original JPEG must be gone from DCIM once moved.
            assertFalse(photos[i].exists());
        }
    }

    @Test
    public void photosTabKeepsItsPhotosAfterTheSharedTab() throws Exception {
        // Unlike the first test, this one sets the play-services shadow to SUCCESS and turns the
        // GSM preference on before taking the route through the other tabs.
        ShadowPlayServices.status = ConnectionResult.SUCCESS;
        PreferenceUtils.getInstance().setUseGSM(true);
        pickTrip(Host.backendRoot, true).performClick();
        Host.waitFor(() -> mediaStoreRows() == 1);
        File album = new File(Host.backendRoot, PreferenceUtils.getInstance().getDeviceId() + "/trip");
        // The album is polled until all four files are there, rather than following the indicator
        // as the first test does.
        Host.waitFor(() -> album.list().length == 4);
        assertTrue(new File(album, "IMG_0_enc.webp").exists() && new File(album, "IMG_1_enc.webp").exists());
    }

    private static void assertDecryptsTo(File encrypted, int color) {
        // The stored file must not decode as an image. Decrypting it with the PIN "1234" must give
        // one that does.
        assertNull(BitmapFactory.decodeFile(encrypted.getPath()));
        Bitmap image = BitmapFactory.decodeFile(Encryption.decryptFile(encrypted, "1234").getPath());
        // Pixel (200, 150) is sampled from the decoded image.
        assertEquals(400, image.getWidth());
        // each channel near 0 or 255 after JPEG and WebP
        assertEquals(color & 0xFF808080, image.getPixel(200, 150) & 0xFF808080);
    }

    @Test
    public void backendGoneShowsErrorsAndKeepsThePhotos() throws Exception {
        // A separate backend in a temporary directory is started so that it can be stopped. It is
        // stopped after the picker appears and before the album is chosen.
        File root = Files.createTempDirectory("down").toFile();
        PhpBackend down = new PhpBackend(root);
        PreferenceUtils.getInstance().setBackendUrl(down.start());
        View trip = pickTrip(root);
        down.stop();
        trip.performClick();
        // Four toasts are expected. Among them must be the enable-internet and uploading-error
        // messages.
        Host.waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.enable_internet)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.uploading_error)));
        // After the failure the indicator is hidden, both selected originals remain, and
        // MediaStore still lists all three photos.
        assertFalse(main.getSupportActionBar().getCustomView().isShown());
        assertTrue(photos[0].exists() && photos[1].exists());
        assertEquals(3, mediaStoreRows());
    }
}
