/*
 * An empty EventBus signal; FragmentHideApp reacts to it by toggling the hidden state.
 */
package com.calderel.securedvault.events;

public class PhoneEvent {
}
