// Stand-in for the host's script-facing connector message: its contents as text and its maps.
package com.solvelix.connect.userutil;

import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.model.message.MessageContent;

import java.util.Collections;
import java.util.Map;

public class ImmutableConnectorMessage {

    private final ConnectorMessage message;
    private final boolean modifiableMaps;
    private final Map<String, Integer> destinationIdMap;

    public ImmutableConnectorMessage(ConnectorMessage message, boolean modifiableMaps, Map<String, Integer> destinationIdMap) {
        this.message = message;
        this.modifiableMaps = modifiableMaps;
        this.destinationIdMap = destinationIdMap;
    }

    public String getRawData() {
        return text(message.getRaw());
    }

    public String getProcessedRawData() {
        return text(message.getProcessedRaw());
    }

    public String getTransformedData() {
        return text(message.getTransformed());
    }

    public String getResponseTransformedData() {
        return text(message.getResponseTransformed());
    }

    public Map<String, Object> getSourceMap() {
        return Collections.unmodifiableMap(message.getSourceMap());
    }

    public Map<String, Object> getConnectorMap() {
        return map(message.getConnectorMap());
    }

    public Map<String, Object> getChannelMap() {
        return map(message.getChannelMap());
    }

    public Map<String, Object> getResponseMap() {
        return map(message.getResponseMap());
    }

    public Map<String, Integer> getDestinationIdMap() {
        return destinationIdMap;
    }

    private Map<String, Object> map(Map<String, Object> map) {
        return modifiableMaps ? map : Collections.unmodifiableMap(map);
    }

    private static String text(MessageContent content) {
        return content == null ? null : content.getContent();
    }
}
