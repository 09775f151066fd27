/*
 * Extends the base callback with a hook receiving a list of file names.
 */
package com.calderel.securedvault.business.clouds.callbacks;

import java.util.List;

public interface IImagesCallback extends IBaseCallback {
    void onReceivedFiles(List<String> files);
}
