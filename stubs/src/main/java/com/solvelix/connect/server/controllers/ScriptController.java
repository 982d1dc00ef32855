// Stand-in for the host's script controller: the global scripts (Deploy, Undeploy, Preprocessor,
// Postprocessor) by name, kept in the application data dir.
package com.solvelix.connect.server.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptController {

    private final DiskStore store;
    private final LinkedHashMap<String, String> globalScripts;

    ScriptController(DiskStore store) {
        this.store = store;
        LinkedHashMap<String, String> first = new LinkedHashMap<>();
        first.put("Deploy", "return;");
        first.put("Undeploy", "return;");
        first.put("Preprocessor", "return message;");
        first.put("Postprocessor", "return;");
        globalScripts = store.read("globalScripts", first);
    }

    /** A copy of the global scripts by name. */
    public synchronized Map<String, String> getGlobalScripts() {
        return new LinkedHashMap<>(globalScripts);
    }

    /** Replaces the global scripts. Dispatches no event: the route that takes a user's change does. */
    public synchronized void setGlobalScripts(Map<String, String> scripts) {
        globalScripts.clear();
        globalScripts.putAll(scripts);
        store.write("globalScripts", globalScripts);
    }
}
