// Stand-in for the host's script-facing channel map: a key it lacks is read from the source map.
package com.solvelix.connect.server.userutil;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class ChannelMap extends AbstractMap<String, Object> {

    private final Map<String, Object> delegate;
    private final Map<String, Object> sourceMap;

    public ChannelMap(Map<String, Object> delegate, Map<String, Object> sourceMap) {
        this.delegate = delegate;
        this.sourceMap = sourceMap;
    }

    @Override
    public Object get(Object key) {
        return !delegate.containsKey(key) && sourceMap != null ? sourceMap.get(key) : delegate.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return delegate.put(key, value);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return delegate.entrySet();
    }
}
