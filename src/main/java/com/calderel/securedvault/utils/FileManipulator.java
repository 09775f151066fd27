/*
 * Makes a reduced JPEG copy of an image file in the external storage root. generateThumbnail
 * decodes the image scaled toward 512x384 through Utils.getScaledBitmap. It then saves the result
 * under the source file name with a fixed prefix and recycles the bitmap once it is written.
 */
package com.calderel.securedvault.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManipulator {
    private static String TAG = "FileManipulator";

    public static File generateThumbnail(String path) {
        // The last slash-separated segment is the file name, so /a/b/pic.jpg leads to an output
        // file named ZZTHU_pic.jpg.
        String[] urlSlices = path.split("/");
        Bitmap bitmap = Utils.getScaledBitmap(path, 512, 384);
        File photo = saveToDisk(bitmap, urlSlices[urlSlices.length - 1]);
        // Recycled only after saveToDisk has copied the pixels into compressed bytes.
        bitmap.recycle();
        return photo;
    }

    /**
     * Compresses at full JPEG quality into memory first and then writes. On an IOException the
     * failure is only logged and the same File is still returned.
     */
    private static File saveToDisk(Bitmap b, String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ZZTHU" + "_" + name);
        try {
            // createNewFile returns false when the file already exists, and the stream below then
            // overwrites it.
            f.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
        } catch (IOException e) {
            Crashlytics.log(1, TAG, "Failed to safe file to disk: " + e);
        }

        return f;
    }
}
