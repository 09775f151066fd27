package com.calderel.securedvault.business.clouds;

import android.content.Context;

import com.calderel.securedvault.business.clouds.callbacks.IAlbumsCallback;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.business.clouds.callbacks.IGetImageCallback;
import com.calderel.securedvault.business.clouds.callbacks.IImagesCallback;

/**
 * Operations on the cloud that keeps the albums: one root per device, albums under it, and the
 * encrypted images with their thumbnails inside each album.
 */
public interface ICloud {
    void disconnect();

    void createClientRoot(String dbKey, IBaseCallback callback);

    void createFolder(String dbKey, String dbFolderKey, IBaseCallback callback);

    void deleteFolder(String dbKey, String dbFolderKey, IBaseCallback callback);

    void uploadImage(Context context, String dbKey, String dbFolderKey, String key, IBaseCallback callback);

    void deleteImage(String dbKey, String key, IBaseCallback callback);

    void getImage(String dbKey, String key, boolean isThumb, IGetImageCallback callback);

    void getUserAlbums(String dbKey, IAlbumsCallback callback);

    void getFiles(String dbKey, String dbFolder, IImagesCallback callback);
}
