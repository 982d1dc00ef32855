// Stand-in for the host's global map: variables every script of the engine shares.
package com.solvelix.connect.server.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalVariableStore {

    private static final GlobalVariableStore INSTANCE = new GlobalVariableStore();

    private final Map<String, Object> variables = Collections.synchronizedMap(new HashMap<>());

    public static GlobalVariableStore getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
