/*
 * Carries no data; its type alone is the signal to receivers.
 */
package com.mivelin.eventbus;

public class MyRouteSyncedEvent {

    public MyRouteSyncedEvent() {

    }
}
