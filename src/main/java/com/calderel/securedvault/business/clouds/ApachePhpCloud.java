/*
 * Implements the app's cloud interface over HTTP against a backend with two endpoints, album.php
 * for folders and file.php for files. The constructor picks a reachable base address by DNS checks
 * and stores it in a static field that every instance shares. Each operation builds a URL with a
 * single "path" query parameter made of keys joined by "/" and enqueues it on the OkHttp client;
 * results arrive through the callbacks on OkHttp's worker thread. The HTTP method chooses the
 * action: PUT creates, DELETE removes, GET lists or fetches, and POST uploads. Uploads encrypt
 * WebP files before sending, and image fetches decrypt "_enc" keys, decode bitmaps and cache them
 * as strings in BaseApplication.cache.
 */
package com.calderel.securedvault.business.clouds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calderel.securedvault.BaseApplication;
import com.calderel.securedvault.business.clouds.callbacks.IAlbumsCallback;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.business.clouds.callbacks.IGetImageCallback;
import com.calderel.securedvault.business.clouds.callbacks.IImagesCallback;
import com.calderel.securedvault.business.utils.DnsUtil;
import com.calderel.securedvault.business.utils.Encryption;
import com.calderel.securedvault.business.utils.NetworkUtil;
import com.calderel.securedvault.utils.FileManipulator;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.calderel.securedvault.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class ApachePhpCloud implements ICloud {
    private static final String TAG = "ApachePhpCloud";
    /**
     * Joins key segments inside the "path" parameter; for example, dbKey "u1" and folder "trip"
     * give "u1/trip".
     */
    private static final String delimiter = "/";
    private OkHttpClient client;
    /**
     * Static and overwritten by the constructor, so every instance uses the address chosen by the
     * latest construction. A later construction starts its DNS check from whatever value is stored
     * here, not from the primary. Endpoint names are appended directly, so the address must end in
     * "/".
     */
    private static String cloudAddress = "http://primary-backend.example/";
    private static String secCloudAddress = "http://secondary-backend.example/";

    /**
     * Runs blocking DNS lookups on the calling thread before any request can be made, so
     * construction takes as long as the checks do.
     */
    public ApachePhpCloud() {
        this.client = new NetworkUtil().getOkHttpClient();
        // Read before the checks but used only as the third choice, when both built-in addresses
        // fail DNS.
        String realCloudAddress = PreferenceUtils.getInstance().getBackendUrl();

        // A permit-all policy lets the DNS lookups run without StrictMode flagging network access
        // on the current thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Addresses are tried in order: the stored address first, then the secondary, then the
        // address from preferences.
        if (!DnsUtil.checkDNS(cloudAddress))
        {
            cloudAddress = secCloudAddress;
            if (!DnsUtil.checkDNS(cloudAddress))
            {
                if (!TextUtils.isEmpty(realCloudAddress))
                {
                    cloudAddress = realCloudAddress;
                    Log.d(TAG, "DNS set to real address: " + cloudAddress);
                }
                else {
                    // No address answered: the last one tried stays, so that each call fails
                    // through its onFailure.
                    Log.d(TAG, "DNS error, unable to connect");
                }
            }
            else
            {
                Log.d(TAG, "DNS set to secondary: " + cloudAddress);
            }
        }
        else
        {
            Log.d(TAG, "DNS set to primary: " + cloudAddress);
        }

        // The policy set here is built fresh to detect every violation and log it; it is not the
        // policy that was active before the lookups.
        StrictMode.ThreadPolicy oldPolicy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
        StrictMode.setThreadPolicy(oldPolicy);

        // Records which backend address was chosen as the content type of a select-content
        // analytics event named "BackendURL".
        FirebaseAnalytics firebaseAnalytics = BaseApplication.getFirebaseAnalytics();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BackendURL");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, cloudAddress);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Holds no per-connection state, so nothing is released; the client stays usable afterwards.
     */
    @Override
    public void disconnect() {

    }

    /**
     * Creates the user's root folder with a PUT to album.php, where path is just dbKey. OkHttp
     * requires a body for PUT, so an empty form body is sent.
     */
    @Override
    public void createClientRoot(String dbKey, IBaseCallback callback) {
        RequestBody formBody = new FormBody.Builder().build();
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "album.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .put(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onSuccess(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every exit, including the early return for
                // a non-2xx status.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onSuccess(false);
                        return;
                    }
                    //Process data received from server
                    System.out.println(responseBody.string());

                    response.close();
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Creates a folder with path dbKey/dbFolderKey; any 2xx status counts as success and
     * everything else, including network errors, as failure.
     */
    @Override
    public void createFolder(String dbKey, String dbFolderKey, IBaseCallback callback) {
        RequestBody formBody = new FormBody.Builder().build();
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "album.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey + delimiter + dbFolderKey);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .put(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onSuccess(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onSuccess(false);
                }
                response.close();
            }
        });
    }

    /**
     * Deletes a folder through DELETE on album.php, with the same path shape as createFolder and
     * the same success rule.
     */
    @Override
    public void deleteFolder(String dbKey, String dbFolderKey, IBaseCallback callback) {
        RequestBody formBody = new FormBody.Builder().build();
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "album.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey + delimiter + dbFolderKey);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .delete(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onSuccess(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onSuccess(false);
                }
                response.close();
            }
        });
    }

    /**
     * Here key is a local file path. Both a thumbnail and the full image are converted to WebP
     * before anything is sent, and the two uploads go into the same folder.
     */
    @Override
    public void uploadImage(Context context, String dbKey, String dbFolderKey, String key, IBaseCallback callback) {
        File thumbFile = FileManipulator.generateThumbnail(key);
        File webpThumbImage = Utils.getWebpFile(thumbFile.getAbsolutePath());
        // The intermediate thumbnail is removed once its WebP copy exists; the WebP copies are
        // deleted later by uploadSpecificImage.
        thumbFile.delete();
        File webpImage = Utils.getWebpFile(key);
        // The full image is uploaded once the thumbnail upload has succeeded
        uploadSpecificImage(context, dbKey, dbFolderKey, webpThumbImage, new IBaseCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (success) {
                    uploadSpecificImage(context, dbKey, dbFolderKey, webpImage, callback);
                }
                else {
                    // When the thumbnail upload fails, the full WebP copy is never uploaded, so it
                    // is deleted here instead.
                    webpImage.delete();
                    callback.onSuccess(false);
                }
            }
        });
    }

    /**
     * Encrypts the file with the stored password and posts it as multipart form field "userfile"
     * under the file's encrypted name. The path ends with a delimiter, for example "u1/trip/",
     * which marks the target as a folder. The local WebP and encrypted files are deleted on every
     * outcome.
     */
    private void uploadSpecificImage(Context context, String dbKey, String dbFolderKey, File webpFile, IBaseCallback callback) {
        File encryptedFile = Encryption.encryptFile(context, webpFile, PreferenceUtils.getInstance().getPassword());
        // A null result means encryption failed, so nothing is sent and the caller gets failure at
        // once on its own thread.
        if (encryptedFile == null) {
            callback.onSuccess(false);
            webpFile.delete();
            return;
        }

        MultipartBody mBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userfile", encryptedFile.getName(), RequestBody.create(MediaType.parse("image/webp"), encryptedFile))
                .build();
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "file.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey + delimiter + dbFolderKey + delimiter);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(mBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onSuccess(false);
                encryptedFile.delete();
                webpFile.delete();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onSuccess(false);
                }
                // Both temporary files are removed after the reply, whether the status was success
                // or not.
                response.close();
                encryptedFile.delete();
                webpFile.delete();
            }
        });
    }

    /**
     * Removes two server entries for one image, and reports success only if both deletes succeed.
     * A failure on the first delete skips the second.
     */
    @Override
    public void deleteImage(String dbKey, String key, IBaseCallback callback) {
        // Deletes the given entry first, then the same key without the thumbnail prefix
        deleteSpecificImage(dbKey, key, new IAlbumsCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (success) {
                    // replace removes every occurrence of the prefix, not only a leading one; for
                    // example, "trip/ZZTHU_p1" becomes "trip/p1".
                    String cleanKey = key.replace("ZZTHU_", "");
                    deleteSpecificImage(dbKey, cleanKey, callback);
                }
                else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onReceivedAlbums(List<String> albums) {

            }
        });
    }

    /**
     * Sends DELETE to file.php with path dbKey/key. The boolean is returned as soon as the request
     * is enqueued, so the real outcome is known only through the callback.
     */
    private boolean deleteSpecificImage(String dbKey, String key, IBaseCallback callback) {
        RequestBody formBody = new FormBody.Builder().build();
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "file.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey + delimiter + key);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .delete(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onSuccess(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onSuccess(false);
                }
                response.close();
            }
        });
        return true;
    }

    /**
     * Looks in the bitmap cache first, using the hashed key. A hit calls onReceived synchronously
     * on the caller's thread without any network use. A miss fetches the file and caches the
     * decoded result.
     */
    @Override
    public void getImage(String dbKey, String key, boolean isThumb, IGetImageCallback callback) {
        // Create GET request for OkHttpClient
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "file.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey + delimiter + key);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // TextUtils.isEmpty treats both null and "" as a miss, so an empty cached string triggers
        // a fetch.
        String cachedBitmap = BaseApplication.cache.get(Utils.hashKeyForDisk(key));
        if (TextUtils.isEmpty(cachedBitmap)) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onSuccess(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Bitmap bitmap;
                        byte[] bytes = response.body().bytes();

                        // A key containing "_enc" anywhere holds encrypted data. The bytes are
                        // written to a file first because decryptFile works on files, not byte
                        // arrays.
                        if (key.contains("_enc"))
                        {
                            // Takes the key from its first "/" onward, so "trip/p1_enc" becomes
                            // "/p1_enc", and the file resolves to that name under external
                            // storage.
                            String tempPath = key.substring(key.indexOf("/"), key.length());
                            File tempFile = new File(Environment.getExternalStorageDirectory(), tempPath);
                            // The key's path is rejected when it resolves outside external
                            // storage, for example through ".." segments, and nothing is written
                            // in that case.
                            if (!isInsideDirectory(Environment.getExternalStorageDirectory(), tempFile))
                            {
                                callback.onSuccess(false);
                                response.close();
                                return;
                            }
                            // The temporary copy is deleted right after decryption, so only the
                            // decrypted file stays on disk until decoding ends.
                            tempFile.createNewFile();
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            fos.write(bytes);
                            fos.close();

                            File fileDec = Encryption.decryptFile(tempFile, PreferenceUtils.getInstance().getPassword());
                            tempFile.delete();
                            if (fileDec == null)
                            {
                                // A wrong PIN or a broken archive gives no image, as an undecodable file does
                                callback.onReceived(null);
                                response.close();
                                return;
                            }

                            // Thumbnails are scaled and centre-cropped to 128 by 128 pixels; full
                            // images keep their decoded size.
                            if (isThumb)
                            {
                                Bitmap bm = BitmapFactory.decodeFile(fileDec.getPath());
                                bitmap = ThumbnailUtils.extractThumbnail(bm, 128, 128);
                                // Only a non-null bitmap is cached, so a failed decode is fetched
                                // and tried again on the next call.
                                if (bitmap != null)
                                {
                                    BaseApplication.cache.put(Utils.hashKeyForDisk(key), Utils.bitMapToString(bitmap));
                                }
                            }
                            else
                            {
                                bitmap = BitmapFactory.decodeFile(fileDec.getPath());
                                if (bitmap != null)
                                {
                                    BaseApplication.cache.put(Utils.hashKeyForDisk(key), Utils.bitMapToString(bitmap));
                                }
                            }

                            // The decrypted file is removed after decoding. onReceived may get
                            // null if the data could not be decoded as an image.
                            fileDec.delete();
                            callback.onReceived(bitmap);
                        }
                        else {
                            // Unencrypted data is decoded straight from memory with no temporary
                            // file; both branches below read the same bytes.
                            if (isThumb)
                            {
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);
                                if (bitmap != null)
                                {
                                    BaseApplication.cache.put(Utils.hashKeyForDisk(key), Utils.bitMapToString(bitmap));
                                }
                            }
                            else {
                                InputStream is = new ByteArrayInputStream(bytes);
                                bitmap = BitmapFactory.decodeStream(is);
                                if (bitmap != null)
                                {
                                    BaseApplication.cache.put(Utils.hashKeyForDisk(key), Utils.bitMapToString(bitmap));
                                }
                            }
                            callback.onReceived(bitmap);
                        }
                    }
                    else {
                        // A non-2xx reply is reported through onSuccess(false), not through
                        // onReceived.
                        callback.onSuccess(false);
                    }
                    response.close();
                }
            });
        }
        else
        {
            callback.onReceived(Utils.stringToBitMap(cachedBitmap));
        }
    }

    /**
     * Lists the user's folders with a GET on album.php. The reply must be a JSON array of names.
     * For example, [".", "..", "trip"] gives ["trip"], and an empty array gives an empty list
     * rather than a failure.
     */
    @Override
    public void getUserAlbums(String dbKey, IAlbumsCallback callback) {

        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "album.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onSuccess(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    List<String> files = new ArrayList<>();
                    String jsonData = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(jsonData);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String fileName = jsonArray.getString(i);
                            // Directory self and parent entries returned by the server are not
                            // folders, so they are dropped.
                            if (!".".equals(fileName) && !"..".equals(fileName))
                            {
                                files.add(fileName);
                            }
                        }
                        callback.onReceivedAlbums(files);
                    } catch (JSONException e) {
                        Crashlytics.log(1, TAG, "Albums json parser failed: " + e);
                        callback.onSuccess(false);
                    }
                }
                else {
                    callback.onSuccess(false);
                }
                response.close();
            }
        });
    }

    /**
     * Lists the files of one folder; it parses the reply the same way as getUserAlbums but
     * delivers the names through onReceivedFiles.
     */
    @Override
    public void getFiles(String dbKey, String dbFolder, IImagesCallback callback) {
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(cloudAddress + "album.php").newBuilder();
        urlBuilder.addQueryParameter("path", dbKey + delimiter + dbFolder);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onSuccess(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    List<String> files = new ArrayList<>();
                    String jsonData = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(jsonData);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String fileName = jsonArray.getString(i);
                            if (!".".equals(fileName) && !"..".equals(fileName))
                            {
                                files.add(fileName);
                            }
                        }
                        callback.onReceivedFiles(files);
                    } catch (JSONException e) {
                        // Parse errors go to Crashlytics at priority 1, the same as in the album
                        // listing.
                        Crashlytics.log(1, TAG , "Json shared files: " + e);
                        callback.onSuccess(false);
                    }
                }
                else {
                    callback.onSuccess(false);
                }
                response.close();
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The base gets a
     * trailing separator so that a sibling with a longer name does not match; for example,
     * "/sdcard2/x" is not inside "/sdcard", while "/sdcard/x" is. The base itself, with no file
     * name after it, also fails the check.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
