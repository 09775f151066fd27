/*
 * Event object that carries the list position of a deleted photo, fixed when it is constructed.
 */
package com.calderel.securedvault.photos.events;

public class PhotoDeletedEvent {
    private int pos;

    public PhotoDeletedEvent(int position) {
        pos = position;
    }

    public int getPos() {
        return pos;
    }
}
