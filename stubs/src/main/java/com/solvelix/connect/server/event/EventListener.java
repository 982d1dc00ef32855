// Stand-in for the host's event listener: registered with the event controller, it is handed each
// dispatched event of the types it names, on the dispatching thread.
package com.solvelix.connect.server.event;

import com.solvelix.connect.donkey.model.event.Event;
import com.solvelix.connect.donkey.server.event.EventType;

import java.util.Set;

public abstract class EventListener {

    public abstract Set<EventType> getEventTypes();

    protected abstract void onShutdown();

    protected abstract void processEvent(Event event);

    /** Called by the event controller for each dispatched event of one of this listener's types. */
    public void handleEvent(Event event) {
        processEvent(event);
    }

    /** Called by the event controller when the listener is removed. */
    public void shutdown() {
        onShutdown();
    }
}
