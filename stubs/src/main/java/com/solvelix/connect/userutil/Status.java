// Stand-in for the host's script-facing message status; its names are those of the engine's status.
package com.solvelix.connect.userutil;

public enum Status {
    RECEIVED, FILTERED, TRANSFORMED, SENT, QUEUED, ERROR, PENDING
}
