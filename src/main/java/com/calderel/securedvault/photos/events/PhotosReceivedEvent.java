/*
 * Empty marker type with no fields, so only its type carries meaning to whoever receives it.
 */
package com.calderel.securedvault.photos.events;

public class PhotosReceivedEvent {
}
