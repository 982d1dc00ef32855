// Stand-in for the host's event: something that happened in the engine, at a time, of a type that
// event listeners register for.
package com.solvelix.connect.donkey.model.event;

import com.solvelix.connect.donkey.server.event.EventType;

public abstract class Event {

    private final long dateTime = System.currentTimeMillis();

    /** When the event happened, in epoch milliseconds. */
    public long getDateTime() {
        return dateTime;
    }

    public abstract EventType getEventType();
}
