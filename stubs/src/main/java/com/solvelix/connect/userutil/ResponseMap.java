// Stand-in for the host's script-facing response map: responses by key, or by destination name.
package com.solvelix.connect.userutil;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class ResponseMap extends AbstractMap<String, Object> {

    private final Map<String, Object> delegate;
    private final Map<String, Integer> destinationIdMap;

    public ResponseMap(Map<String, Object> delegate, Map<String, Integer> destinationIdMap) {
        this.delegate = delegate;
        this.destinationIdMap = destinationIdMap;
    }

    /** A destination's name reads its response, stored under "d" and its metaDataId. */
    @Override
    public Object get(Object key) {
        if (!delegate.containsKey(key) && destinationIdMap != null && destinationIdMap.containsKey(key)) {
            return delegate.get("d" + destinationIdMap.get(key));
        }
        return delegate.get(key);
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
