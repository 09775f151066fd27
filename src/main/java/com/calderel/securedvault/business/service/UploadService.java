/*
 * Bound service that queues local files and uploads them one at a time to cloud storage. Clients
 * send messages through the Messenger: add-file messages append to an in-memory queue, and a
 * process message starts a worker thread that walks the queue and blocks on each asynchronous
 * upload until its callback fires. After a successful upload the local file is deleted, the media
 * store is updated and the item leaves the queue. Progress and completion are announced by
 * broadcasts. Failed items stay queued for the next processing pass.
 */
package com.calderel.securedvault.business.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.business.model.FileUploadModel;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.calderel.securedvault.utils.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadService extends Service {

    /**
     * Broadcast action that carries, under UPLOAD_RESULT, the remaining queue size, or -1 after a
     * failed upload.
     */
    public static final String NOTIFICATION = "upload_notification";
    /**
     * Broadcast action sent when the queue becomes empty after a successful upload.
     */
    public static final String MEDIASTORE_NOTIFICATION = "mediastore_notification";
    /**
     * Bundle keys a MSG_ADD_FILE_PATH message must carry; see uploadFile for the remote path
     * format.
     */
    public static final String PATH_REMOTE = "remote_path";
    public static final String PATH_LOCAL = "local_path";
    public static final String UPLOAD_RESULT = "upload_result";
    private static final String TAG = UploadService.class.getSimpleName();
    //Messanger id`s
    public static final int MSG_ADD_FILE_PATH = 1;
    /**
     * MSG_ADD_FILE_PATH only queues a file, so a client sends MSG_PROCESS_QUEUE afterwards to
     * start uploading.
     */
    public static final int MSG_PROCESS_QUEUE = 2;
    /**
     * Copy-on-write lets processList iterate a snapshot while the handler adds items and the
     * callback removes them, without ConcurrentModificationException. Items added during a pass
     * are not seen until the next pass.
     */
    private List<FileUploadModel> list = new CopyOnWriteArrayList<>();
    /**
     * Set before each upload and cleared by that upload's callback; processList polls it to run
     * one upload at a time.
     */
    private boolean isUploadInProgress;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    Messenger mMessenger = new Messenger(new IncomingHandler());


    @Override
    public void onDestroy() {
        // The queue lives only in memory, so items still queued are lost with the service
        // instance.
        super.onDestroy();
    }

    /**
     * Add to que
     */
    public void insertItemToUpload(String remotePath, String localPath) {
        // Only records the paths; nothing is uploaded until a MSG_PROCESS_QUEUE message runs
        // processList.
        FileUploadModel fileUploadModel = new FileUploadModel(remotePath,
                localPath);
        list.add(fileUploadModel);
    }

    /**
     * Process que
     */
    private synchronized void processList() {
        // The method is synchronized, so a second MSG_PROCESS_QUEUE thread waits for the current
        // pass to end. It then iterates a fresh snapshot that holds only the items still queued,
        // such as earlier failures.
        Iterator<FileUploadModel> iterator = list.iterator();
        while (iterator.hasNext()) {
            isUploadInProgress = true;
            // The broadcast size already reflects items removed earlier in this pass.
            notifyUploadProgress(list.size());
            final FileUploadModel file = iterator.next();
            Log.d(TAG, "Start upload file: " + file.getLocalPath());
            uploadFile(file, new IBaseCallback() {
                @Override
                public void onSuccess(boolean result) {
                    if (result) {
                        Log.d(TAG, "Success upload file: " + file.getLocalPath());
                        // On success the steps run in order: delete the local file, refresh its
                        // media store entry, then drop it from the queue. Removing it last means
                        // the broadcast size counts only pending items.
                        deleteLocalFile(file.getLocalPath());
                        Utils.updateMediaStore(file.getLocalPath(), getContentResolver());
                        list.remove(file);
                        notifyUploadProgress(list.size());

                        //When upload is finished and service que is empty
                        if (list.size() == 0) {
                            notifyMediaStoreEditsFinished();
                        }

                    } else {
                        Log.d(TAG, "Failed upload file: " + file.getLocalPath());
                        // -1 signals failure to listeners. The item is not removed, so it is tried
                        // again on a later pass.
                        notifyUploadProgress(-1);
                    }
                    // Clearing the flag releases the polling loop below, whether the upload
                    // succeeded or failed.
                    isUploadInProgress = false;
                }
            });
            // Blocks this worker thread, checking every 200 ms, until the callback runs, so only
            // one upload is in flight at a time. If the callback is never invoked, the pass does
            // not advance.
            while (isUploadInProgress) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and polling continues.
                    Crashlytics.log(1, TAG, "Thread sleep failed: " + e);
                }
            }
            Log.d(TAG, "End upload file: " + file.getLocalPath());
        }
    }

    /**
     * Notify that media store edits are finished
     */
    private void notifyMediaStoreEditsFinished() {
        Intent result = new Intent(MEDIASTORE_NOTIFICATION);
        sendBroadcast(result);
    }


    /**
     * Callers pass either the queue size or -1 for a failure.
     */
    private void notifyUploadProgress(int size) {
        Log.d(TAG, "UploadProgress: " + size);
        Intent intent = new Intent(NOTIFICATION);
        Bundle bundle = new Bundle();
        bundle.putInt(UPLOAD_RESULT, size);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void deleteLocalFile(String localPath) {
        File fileDelete = new File(localPath);
        if (fileDelete.exists()) {
            // The result of delete is not checked, so a file that cannot be removed is still
            // treated as uploaded.
            fileDelete.delete();
        }
    }

    private void uploadFile(FileUploadModel fileModel, IBaseCallback callback) {
        try {
            // The stored device id is the default bucket, used when the remote path has no slash.
            String bucket = PreferenceUtils.getInstance().getDeviceId();
            if (fileModel.getRemotePath().contains("/")) {
                // For "albums/photo.webp" the bucket is "albums" and the remote name is
                // "photo.webp". Only the first two segments are used. A path such as "albums/"
                // splits to a single element, so reading split[1] throws into the catch below.
                String[] split = fileModel.getRemotePath().split("/");
                bucket = split[0];
                String remoteFile = split[1];
                CloudFactory.getInstance().uploadImage(this, bucket, remoteFile, fileModel.getLocalPath(), callback);
            } else {
                CloudFactory.getInstance().uploadImage(this, bucket, fileModel.getRemotePath(), fileModel.getLocalPath(), callback);
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Failed to upload file: " + e);
            // Reporting the failure through the callback is what lets processList's polling loop
            // continue.
            callback.onSuccess(false);
        }
    }


    /**
     * Handler class for the Incoming messages
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case MSG_ADD_FILE_PATH:
                    Bundle data = msg.getData();
                    // Both values are read as strings. A missing key yields null, which later
                    // throws in uploadFile and is reported as a failed upload.
                    String remotePath = (String) data.get(PATH_REMOTE);
                    String localPath = (String) data.get(PATH_LOCAL);
                    insertItemToUpload(remotePath, localPath);
                    Log.d(TAG, "Queuing file: " + localPath + "to: " + remotePath);
                    break;
                case MSG_PROCESS_QUEUE:
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            processList();
                        }
                    };
                    // Processing runs on a new thread because processList sleeps while it waits
                    // for each upload, which would block the handler's thread.
                    new Thread(r).start();

                    Log.d(TAG, "Process queue");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind done");

        // Asks CloudFactory to create the client root for this device's UUID on every bind; the
        // result passed to the callback is ignored.
        CloudFactory.getInstance().createClientRoot(Utils.getUUID(getApplicationContext()), new IBaseCallback() {
            @Override
            public void onSuccess(boolean result) {

            }
        });
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnBind done");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

}
