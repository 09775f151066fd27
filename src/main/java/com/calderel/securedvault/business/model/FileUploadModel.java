package com.calderel.securedvault.business.model;

/**
 * One queued upload: the local photo and the album it goes to ("album" or "owner/album").
 */
public class FileUploadModel {
    private String remotePath;
    private String localPath;

    public FileUploadModel(String remotePath, String localPath) {
        this.remotePath = remotePath;
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }
}
