// Stand-in for the host's script-facing source map: read-only.
package com.solvelix.connect.server.userutil;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SourceMap extends AbstractMap<String, Object> {

    private final Map<String, Object> delegate;

    public SourceMap(Map<String, Object> delegate) {
        this.delegate = Collections.unmodifiableMap(delegate);
    }

    @Override
    public Object get(Object key) {
        return delegate.get(key);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return delegate.entrySet();
    }
}
