// Stand-in for the host's raw message that scripts route to other channels.
package com.solvelix.connect.server.userutil;

public class RawMessage {

    private final String rawData;

    public RawMessage(String rawData) {
        this.rawData = rawData;
    }

    public String getRawData() {
        return rawData;
    }
}
