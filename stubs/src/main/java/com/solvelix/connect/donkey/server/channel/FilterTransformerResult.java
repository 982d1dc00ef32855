// Stand-in for the host's filter/transformer result: whether the message was filtered, and the
// transformed data.
package com.solvelix.connect.donkey.server.channel;

public class FilterTransformerResult {

    private final boolean filtered;
    private final String transformedData;

    public FilterTransformerResult(boolean filtered, String transformedData) {
        this.filtered = filtered;
        this.transformedData = transformedData;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public String getTransformedData() {
        return transformedData;
    }
}
