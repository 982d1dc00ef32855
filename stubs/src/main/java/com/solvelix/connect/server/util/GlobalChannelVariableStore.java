// Stand-in for the host's global channel map: variables the scripts of one channel share.
package com.solvelix.connect.server.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalChannelVariableStore {

    private final Map<String, Object> variables = Collections.synchronizedMap(new HashMap<>());

    public Map<String, Object> getVariables() {
        return variables;
    }
}
