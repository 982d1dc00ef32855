// Stand-in for the host's message storage setting of a channel: how much of each message it keeps.
package com.solvelix.connect.model;

public enum MessageStorageMode {
    DEVELOPMENT, PRODUCTION, RAW, METADATA, DISABLED
}
