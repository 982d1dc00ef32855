// Stand-in for the host's event controller: a dispatched event is kept (in memory, for this run),
// printed on one line, and handed to the listeners registered for its type on the dispatching
// thread.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.donkey.model.event.Event;
import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.server.event.EventListener;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventController {

    private static final Logger LOG = LogManager.getLogger(EventController.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Event> events = new ArrayList<>();

    EventController() {
    }

    public static EventController getInstance() {
        return ControllerFactory.getFactory().createEventController();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        if (listeners.remove(listener)) {
            listener.shutdown();
        }
    }

    public void dispatchEvent(Event event) {
        synchronized (events) {
            events.add(event);
        }
        System.out.println(line(event));
        for (EventListener listener : listeners) {
            if (listener.getEventTypes().contains(event.getEventType())) {
                try {
                    listener.handleEvent(event);
                } catch (RuntimeException e) {
                    LOG.warn("An event listener failed: " + e, e);
                }
            }
        }
    }

    /** The events dispatched since the engine started, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private static String line(Event event) {
        StringBuilder line = new StringBuilder("[event] ").append(Instant.ofEpochMilli(event.getDateTime()))
                .append(' ').append(event.getEventType());
        if (event instanceof ServerEvent) {
            ServerEvent server = (ServerEvent) event;
            line.append(' ').append(server.getLevel()).append(' ').append(server.getOutcome())
                    .append(" user=").append(server.getUserId()).append(" \"").append(server.getName()).append('"');
            if (server.getIpAddress() != null) {
                line.append(" ip=").append(server.getIpAddress());
            }
            server.getAttributes().forEach((key, value) -> line.append(' ').append(key).append("=\"").append(value).append('"'));
        }
        return line.toString().replace("\r", "\\r").replace("\n", "\\n");
    }
}
