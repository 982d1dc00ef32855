// Stand-in for the host's server event context: who made a change, handed to the plug-in
// callbacks that a save or removal runs.
package com.solvelix.connect.model;

public class ServerEventContext {

    private final Integer userId;

    public ServerEventContext(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
