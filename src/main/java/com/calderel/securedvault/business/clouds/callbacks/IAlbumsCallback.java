/*
 * Extends the base callback with a hook receiving a list of album names.
 */
package com.calderel.securedvault.business.clouds.callbacks;

import java.util.List;

public interface IAlbumsCallback extends IBaseCallback {
    void onReceivedAlbums(List<String> albums);
}
