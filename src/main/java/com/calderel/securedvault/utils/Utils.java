/*
 * Stateless static helpers: MD5 hex keys, Base64 round trips for bitmaps, scaled decoding that
 * saves memory, removal of a MediaStore row by file path, a device UUID lookup, and WebP
 * conversion into external storage. getScaledBitmap, with its sampling helper, is what
 * FileManipulator uses to shrink images before saving them.
 */
package com.calderel.securedvault.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.business.utils.DeviceUuidFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private static String TAG = "Utils";

    /**
     * MD5 of the string's default-charset bytes as 32 lowercase hex digits. If MD5 is unavailable,
     * it falls back to String.hashCode in decimal, which can be negative and collides far more
     * often.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.log(1, TAG, "MD5 exception: " + e);
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0–255, so byte -1 becomes ff rather than
            // ffffffff. A single digit such as a (10) is padded to 0a, so every byte gives exactly
            // two characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * PNG is lossless and ignores the quality argument. Base64 DEFAULT inserts line breaks, which
     * the matching decode accepts. Returns null if memory runs out during compression or encoding.
     */
    public static String bitMapToString(Bitmap bitmap){
        String encoded = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            encoded = Base64.encodeToString(b, Base64.DEFAULT);
        } catch(OutOfMemoryError o) {
            Crashlytics.log(1, TAG, "No memory left: " + o);
            System.gc();
        }
        return encoded;
    }

    /**
     * Returns null both when decoding throws on bad Base64 and when BitmapFactory cannot read the
     * bytes, since decodeByteArray itself returns null then.
     */
    public static Bitmap stringToBitMap(String encodedString){
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            Crashlytics.log(1, TAG, "Unable to encode bitmap: " + e);
            return null;
        }
    }

    /**
     * Two passes over the file: the first reads only the dimensions into options, and the second
     * decodes with the sample size derived from them, so a large image is never loaded at full
     * size.
     */
    public static Bitmap getScaledBitmap(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Rounds each side's ratio and takes the smaller one, so neither side falls far below the
     * request. Example: 4000x3000 against 512x384 gives 7.81→8 and 7.81→8, so 8, decoding about
     * 500x375. BitmapFactory rounds other values down to a power of two, so 5 acts as 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }

        return inSampleSize;
    }

    /**
     * Looks up the MediaStore image row whose DATA path equals filePath and deletes it, so the
     * gallery stops listing that file. Only the first match is removed, and no match means nothing
     * happens.
     */
    public static void updateMediaStore(String filePath, ContentResolver resolver) {
        String[] projection = { MediaStore.Images.Media._ID };

        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = { filePath };

        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            resolver.delete(deleteUri, null, null);
        }

        cursor.close();
    }

    /**
     * Returns the string form of whatever DeviceUuidFactory reports for this context.
     */
    public static String getUUID(Context context) {
        return new DeviceUuidFactory(context).getDeviceUuid().toString();
    }


    /**
     * Decodes the whole file at full size and writes it as WebP at quality 80 into the external
     * storage root, under the name from getWebpFileName. The bitmap is recycled whether or not the
     * write works. Any exception is logged and gives null.
     */
    public static File getWebpFile(String sourceFile) {
        Bitmap bm = BitmapFactory.decodeFile(sourceFile);
        String newFileName = getWebpFileName(sourceFile);

        File dir = Environment.getExternalStorageDirectory();
        File webpFile = new File(dir, newFileName);
        try (FileOutputStream out = new FileOutputStream(webpFile)) {
            bm.compress(Bitmap.CompressFormat.WEBP, 80, out);

            out.flush();
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Update to get webp file: " + e);
            return null;
        }  finally {
            if (bm != null)
                bm.recycle();
        }

        return webpFile;
    }

    /**
     * Keeps the text before the first dot, so photo.v2.jpg becomes photo.webp, and a name with no
     * dot simply gains .webp.
     */
    public static String getWebpFileName(String sourceFile) {
        String name = (new File(sourceFile)).getName();
        String newFileName = name.split("\\.")[0] + ".webp";

        return newFileName;
    }

}
