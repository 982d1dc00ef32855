// Stand-in for the host's message status of one connector.
package com.solvelix.connect.donkey.model.message;

public enum Status {
    RECEIVED, FILTERED, TRANSFORMED, SENT, QUEUED, ERROR, PENDING
}
