/*
 * Callback reporting whether an asynchronous cloud operation succeeded, as a boolean.
 */
package com.calderel.securedvault.business.clouds.callbacks;

public interface IBaseCallback {
    void onSuccess(boolean result);
}
