// Stand-in for the host's cache of compiled scripts and their sources, by script id (e.g.
// "Preprocessor" for the global preprocessor). The stand-in engine runs no global scripts, so it
// compiles none into it.
package com.solvelix.connect.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Script;

public class CompiledScriptCache {

    private static final CompiledScriptCache INSTANCE = new CompiledScriptCache();

    private final Map<String, Script> compiled = new ConcurrentHashMap<>();
    private final Map<String, String> sources = new ConcurrentHashMap<>();

    public static CompiledScriptCache getInstance() {
        return INSTANCE;
    }

    public Script getCompiledScript(String id) {
        return compiled.get(id);
    }

    public String getSourceScript(String id) {
        return sources.get(id);
    }
}
