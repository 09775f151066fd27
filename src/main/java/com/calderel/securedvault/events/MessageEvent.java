/*
 * An empty EventBus signal; ScanBarcode reacts to it by reopening its scan dialog.
 */
package com.calderel.securedvault.events;

public class MessageEvent {
}
