// Stand-in for the host's global channel maps by channel id; a channel gets its map when the
// engine first runs one of its messages.
package com.solvelix.connect.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalChannelVariableStoreFactory {

    private static final GlobalChannelVariableStoreFactory INSTANCE = new GlobalChannelVariableStoreFactory();

    public final Map<String, GlobalChannelVariableStore> globalChannelVariableMap = new ConcurrentHashMap<>();

    public static GlobalChannelVariableStoreFactory getInstance() {
        return INSTANCE;
    }

    public GlobalChannelVariableStore get(String channelId) {
        return globalChannelVariableMap.computeIfAbsent(channelId, id -> new GlobalChannelVariableStore());
    }
}
