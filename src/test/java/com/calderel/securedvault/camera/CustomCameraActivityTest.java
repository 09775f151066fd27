/*
 * Tests the safe camera's path from a taken picture to an album, all on a device unlocked with PIN
 * "1234" and camera permission granted. A MAGENTA JPEG is handed to the camera activity's
 * onPictureTaken as the captured bytes, and the "holiday" album is then picked from the dialog
 * that follows. The test then waits for two things: the app's files directory to empty, and a
 * CloudGalleryActivity opened on that album to show exactly one finished thumbnail.
 */
package com.calderel.securedvault.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calderel.securedvault.Host;
import com.calderel.securedvault.MainActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.photos.cloud.CloudGalleryActivity;
import com.calderel.securedvault.utils.PreferenceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A photo from the safe camera goes into an album, never into the phone gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCameraActivityTest {

    @Test
    public void photoTakenGoesIntoTheAlbumAndShowsInItsGallery() throws Exception {
        Host.setUp(false);
        Host.unlockedDevice("1234");
        Host.provideMediaStore();
        Host.provideUploadService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The album is a directory named after the device id and "holiday" under the backend root,
        // made before MainActivity starts so the album picker has a "holiday" entry to find.
        new File(Host.backendRoot, PreferenceUtils.getInstance().getDeviceId() + "/holiday").mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.fab_camera).performClick();
        // The camera activity is the one started by the fab click, reached through Host.follow.
        CustomCameraActivity camera = Host.follow(main);

        // The camera's shadow hands no picture: hand over the JPEG as the camera would
        File shot = Host.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg"), Color.MAGENTA);
        // The second argument of onPictureTaken is null here; only the JPEG bytes are passed.
        camera.onPictureTaken(Files.readAllBytes(shot.toPath()), null);
        // The album list is in the newest dialog, the one onPictureTaken brought up.
        View albums = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        ArrayList<View> holiday = new ArrayList<>();
        // The album entries may arrive after the dialog shows, so the search is repeated until
        // "holiday" is found. findViewsWithText appends to the list on each pass, and only the
        // first match is used.
        Host.waitFor(() -> {
            albums.findViewsWithText(holiday, "holiday", View.FIND_VIEWS_WITH_TEXT);
            return !holiday.isEmpty();
        });
        ((View) holiday.get(0).getParent()).performClick();
        // uploaded: the photo left the app's files
        Host.waitFor(() -> camera.getFilesDir().list().length == 0);

        // The "folder" extra names the album whose cloud contents the gallery lists.
        Intent open = new Intent(main, CloudGalleryActivity.class).putExtra("folder", "holiday");
        CloudGalleryActivity gallery = Robolectric.buildActivity(CloudGalleryActivity.class, open).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.phoneImageGrid);
        // One grid child means the gallery holds only the photo just uploaded.
        Host.waitFor(() -> grid.getChildCount() == 1);
        // A hidden progress view on that cell is taken as its thumbnail having loaded.
        Host.waitFor(() -> !grid.getChildAt(0).findViewById(R.id.progress).isShown());
    }
}
