/*
 * Robolectric tests of MainActivity's second pager page, the albums list, against a backend whose
 * files sit under Host.backendRoot, where each album is a directory named by device id and album
 * name. openAlbumsTab prepares a fresh backend and an unlocked device, creates the album
 * directories, opens the tab and waits for the rows. title reads a row's text. The tests cover
 * creating, deleting and opening albums, the error toast when the backend is down or unknown, and
 * the share dialog's QR code and email.
 */
package com.calderel.securedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderel.securedvault.dialogs.ScanBarcode;
import com.calderel.securedvault.fragments.SharedFragment;
import com.calderel.securedvault.photos.cloud.CloudGalleryActivity;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The albums tab, and sharing an album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest {

    private MainActivity main;
    private RecyclerView list;

    /**
     * Example: album "Pets" maps to backendRoot/<device id>/Pets, the directory checked after
     * creating it through the dialog.
     */
    private File album(String name) {
        return new File(Host.backendRoot, PreferenceUtils.getInstance().getDeviceId() + "/" + name);
    }

    /**
     * The order matters: setUp resets the backend and singletons, unlockedDevice stores the
     * backend URL and PIN, and the directories must exist before the activity starts so that the
     * first listing includes them.
     */
    private void openAlbumsTab(String... albums) throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        for (String name : albums) {
            album(name).mkdirs();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        list = main.findViewById(R.id.listView1);
        // Waiting until the child count equals the item count makes sure every row is laid out
        // before title() reads it.
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
    }

    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void albumsAreListedCreatedDeletedAndOpened() throws Exception {
        openAlbumsTab("Family", "Holidays");
        assertEquals(2, list.getChildCount());
        assertEquals("Family", title(0));

        ((android.view.View) list.getParent()).findViewById(R.id.fab).performClick();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        create.findViewById(R.id.ok_button).performClick();
        // An empty name is rejected with a toast, and the test then reuses the same dialog to
        // enter a name.
        assertEquals(main.getString(R.string.album_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.text_edit_folder)).setText("Pets");
        create.findViewById(R.id.ok_button).performClick();
        Host.waitFor(() -> list.getChildCount() == 3);
        assertTrue(album("Pets").isDirectory());

        // Deleting row 0 asks for confirmation; the wait covers both the removed directory and the
        // shorter list, since they may change at different moments.
        list.getChildAt(0).findViewById(R.id.imageDelete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !album("Family").exists() && list.getChildCount() == 2);
        assertEquals("Holidays", title(0));

        // Tapping a row starts CloudGalleryActivity with the album name in the "folder" extra.
        list.getChildAt(0).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("Holidays", gallery.getStringExtra("folder"));
    }

    @Test
    public void backendDownShowsTheErrorToast() throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        // The backend is stopped after setUp but before launch, so the album lookup fails and
        // shows the unable_connect toast.
        Host.stopBackend();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        Host.waitFor(() -> main.getString(R.string.unable_connect).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unknownBackendShowsTheErrorToast() throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        // A null backend URL, with the server still running, must end in the same toast.
        PreferenceUtils.getInstance().setBackendUrl(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        Host.waitFor(() -> main.getString(R.string.unable_connect).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharedQrCodeScansBackToTheAlbumAndEmailCarriesTheLink() throws Exception {
        openAlbumsTab("Trips");
        list.getChildAt(0).findViewById(R.id.imageShare).performClick();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // The QR bitmap's ARGB pixels are decoded with ZXing, giving the Result that a camera scan
        // would pass to handleResult.
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageBarcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AtomicReference<String> scanned = new AtomicReference<>();
        new ScanBarcode(main, new SharedFragment() {
            @Override
            public void onCodeScanned(String cloudFolder) {
                scanned.set(cloudFolder);
            }
        }).handleResult(code);
        // The scan must yield <device id>/Trips, so the code carries both the owner and the album.
        assertEquals(PreferenceUtils.getInstance().getDeviceId() + "/Trips", scanned.get());

        share.findViewById(R.id.imageSendByEmail).performClick();
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail must contain the code's text but not the literal "/Trips", so the folder the
        // scan yields does not appear as such in the message.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(code.getText().trim()));
        assertFalse(email.getStringExtra(Intent.EXTRA_TEXT).contains("/Trips"));
    }
}
