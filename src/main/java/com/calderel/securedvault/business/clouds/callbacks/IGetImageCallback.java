/*
 * Extends the base callback with a hook receiving a fetched image as a Bitmap.
 */
package com.calderel.securedvault.business.clouds.callbacks;

import android.graphics.Bitmap;

public interface IGetImageCallback extends IBaseCallback {
    void onReceived(Bitmap bitmap);
}
