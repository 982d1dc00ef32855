// Stand-in for the host's event types that listeners register for.
package com.solvelix.connect.donkey.server.event;

public enum EventType {
    SERVER
}
