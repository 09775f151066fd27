/*
 * Drives the shared albums tab of the main screen in Robolectric on a Play services device: albums
 * are added by feeding text to the QR scanner dialog, listed by name, opened into the gallery and
 * unlinked. Each album is stored as the owner's id, a slash and the album name, while the list
 * shows only the name. stored reads the Firebase copy back, so each change on screen is checked
 * against what was saved. The list field is refreshed by showShared, or by hand after the tab is
 * rebuilt.
 */
package com.calderel.securedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calderel.securedvault.business.credentials.Firebase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shared albums tab, and the gallery of a shared album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedAlbumsTest {

    /**
     * Owner id used in every album path here; its albums show in the list under their name alone.
     */
    private static final String FRIEND = "0b0e8a52-38f1-4a44-9c0d-1f2e3d4c5b6a";
    private RecyclerView list;

    private List<String> stored() {
        AtomicReference<List<String>> albums = new AtomicReference<>();
        // The callback fills albums once Firebase answers, and the wait then returns the list it
        // delivered.
        Firebase.getInstance().getSharedAlbums(albums::set);
        Host.waitFor(() -> albums.get() != null);
        return albums.get();
    }

    /** The camera reads a QR code holding the Base64 of text: the scanner hands its handler the code. */
    private void scan(String text) throws Exception {
        Host.waitFor(() -> true);
        ViewGroup frame = ShadowDialog.getLatestDialog().findViewById(R.id.scannerView);
        // The handler is a private field of ZXingScannerView, read by reflection from the first
        // child of the dialog's scanner frame, so the result reaches the screen's code with no
        // camera frame.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(frame.getChildAt(0))).handleResult(new Result(Base64.encodeToString(text.getBytes(), Base64.DEFAULT), null, null, BarcodeFormat.QR_CODE));
    }

    /** An unlocked device that uses its Play services. */
    private void playServicesDevice() throws Exception {
        Host.setUp(true);
        Host.unlockedDevice("1234");
        com.calderel.securedvault.utils.PreferenceUtils.getInstance().setUseGSM(true);
    }

    /** A device with Play services, signed in to Firebase, which holds the given shared albums. */
    private void signIn(String... albums) throws Exception {
        playServicesDevice();
        // Albums are stored only inside onSuccess, after sign-in has succeeded; the wait below
        // ends as soon as an instance exists.
        new Firebase(new Firebase.IAuthResult() {
            public void onSuccess(Firebase firebase) {
                for (String album : albums) {
                    firebase.storeSharedAlbum(album);
                }
            }

            public void onFailed() {
            }
        });
        Host.waitFor(() -> Firebase.getInstance() != null);
    }

    /** Launches the app's main screen on the shared tab. */
    private MainActivity showShared() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Index 2 is the shared tab, and list is reassigned so that titles and unlink read this
        // screen's rows.
        list = main.findViewById(R.id.sharedListView);
        return main;
    }

    /**
     * Only rows currently attached to the RecyclerView are read, in their on-screen order.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        }
        return titles;
    }

    /**
     * Taps the row's delete icon, then confirms with the positive button of the support
     * AlertDialog that it opens.
     */
    private void unlink(int row) {
        list.getChildAt(row).findViewById(R.id.imageDelete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sharedAlbumsAreListedScannedOpenedAndUnlinked() throws Exception {
        signIn(FRIEND + "/Trips");
        MainActivity main = showShared();
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals(List.of("Trips"), titles());

        ((View) list.getParent()).findViewById(R.id.fab).performClick();
        // Without the camera permission the button requests it with code 109; granting it and
        // delivering the result by hand opens the scanner dialog.
        assertEquals(109, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(109, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Text that is not an owner/album path gives an "Invalid barcode" toast and adds nothing;
        // a valid path adds a second row, stored after the first.
        scan("not an album");
        assertEquals("Invalid barcode", ShadowToast.getTextOfLatestToast());
        scan(FRIEND + "/Pets");
        Host.waitFor(() -> list.getChildCount() == 2);
        assertEquals(FRIEND + "/Pets", stored().get(1));

        // a row opens the owner's album
        new File(Host.backendRoot, FRIEND + "/Trips").mkdirs();
        // The owner's album folder is created under the backend root and a blue image is uploaded
        // to it, so the opened gallery shows one thumbnail whose centre pixel is mostly blue.
        GalleryTest.upload(FRIEND, "Trips", "sea", Color.BLUE);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The row passes the full owner/album path as the shared_folder extra.
        assertEquals(FRIEND + "/Trips", open.getStringExtra("shared_folder"));
        RecyclerView grid = GalleryTest.openGallery(open, 1);
        assertTrue(Color.blue(GalleryTest.thumbnail(grid, 0).getPixel(64, 64)) > 200);

        // Unlinking row 0 removes Trips from both the list and Firebase, leaving Pets alone.
        unlink(0);
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, stored().size());
        assertEquals(FRIEND + "/Pets", stored().get(0));
    }

    @Test
    public void unlinkedAlbumStaysGoneAfterTheTabIsRebuilt() throws Exception {
        // No album is stored at sign-in, and the camera is granted before the first tap, so the
        // button goes straight to the scanner dialog.
        signIn();
        MainActivity main = showShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (String album : new String[]{"Garden", "Kids"}) {
            ((View) list.getParent()).findViewById(R.id.fab).performClick();
            scan(FRIEND + "/" + album);
        }
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Moving to the first tab and back rebuilds the shared tab, so list must be looked up
        // again.
        pager.setCurrentItem(0);
        Host.waitFor(() -> true);
        pager.setCurrentItem(2);
        list = main.findViewById(R.id.sharedListView);
        Host.waitFor(() -> titles().equals(List.of("Garden", "Kids")));
        // Unlinking Kids must hold after the rebuild: the list and Firebase both keep only Garden.
        unlink(1);
        Host.waitFor(() -> titles().equals(List.of("Garden")));
        assertEquals(List.of(FRIEND + "/Garden"), stored());

        ((View) list.getParent()).findViewById(R.id.fab).performClick();
        scan(FRIEND + "/Pets");
        Host.waitFor(() -> true);
        assertEquals(List.of("Garden", "Pets"), titles());
        assertEquals(List.of(FRIEND + "/Garden", FRIEND + "/Pets"), stored());
        // A fresh main screen loads the same two albums, so the later scan did not bring Kids
        // back.
        showShared();
        Host.waitFor(() -> titles().equals(List.of("Garden", "Pets")));
    }

    @Test
    public void scanBeforeFirebaseSignInListsTheAlbumWithoutAWarning() throws Exception {
        // Play services are in use, but no Firebase sign-in happens before the scan.
        playServicesDevice();
        showShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((View) list.getParent()).findViewById(R.id.fab).performClick();
        scan(FRIEND + "/Pets");
        Host.waitFor(() -> titles().equals(List.of("Pets")));
        // The scan must not be reported as a bad barcode even though nothing is signed in.
        assertNotEquals("Invalid barcode", ShadowToast.getTextOfLatestToast());
    }
}
