// Stand-in for the host's script-facing destination set: the source removes destinations, by
// name or metaDataId, from the message's "destinationSet".
package com.solvelix.connect.server.userutil;

import com.solvelix.connect.userutil.ImmutableConnectorMessage;

import java.util.Map;
import java.util.Set;

public class DestinationSet {

    private final Set<Integer> ids;
    private final Map<String, Integer> destinationIdMap;

    @SuppressWarnings("unchecked")
    public DestinationSet(ImmutableConnectorMessage message) {
        Object set = message.getSourceMap().get("destinationSet");
        this.ids = set instanceof Set ? (Set<Integer>) set : null;
        this.destinationIdMap = message.getDestinationIdMap();
    }

    public boolean remove(Object destination) {
        Integer id = destination instanceof Number ? Integer.valueOf(((Number) destination).intValue())
            : destinationIdMap.get(String.valueOf(destination));
        return ids != null && id != null && ids.remove(id);
    }

    public boolean removeAllExcept(Object destination) {
        Integer id = destination instanceof Number ? Integer.valueOf(((Number) destination).intValue())
            : destinationIdMap.get(String.valueOf(destination));
        return ids != null && ids.removeIf(other -> !other.equals(id));
    }

    public void removeAll() {
        if (ids != null) ids.clear();
    }
}
