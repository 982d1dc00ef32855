// Stand-in for the host's context factory controller: one script context factory per set of
// library resources, and one for the global scripts.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.server.util.javascript.SolvelixContextFactory;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ContextFactoryController {

    private static final ContextFactoryController INSTANCE = new ContextFactoryController();

    private final Map<Set<String>, SolvelixContextFactory> factories = new ConcurrentHashMap<>();
    private final SolvelixContextFactory global = new SolvelixContextFactory();

    public static ContextFactoryController getInstance() {
        return INSTANCE;
    }

    /** The stand-in loads no library resources, so the set only keys the factory. */
    public SolvelixContextFactory getContextFactory(Set<String> resourceIds) {
        return factories.computeIfAbsent(new TreeSet<>(resourceIds == null ? Set.of() : resourceIds), ids -> new SolvelixContextFactory());
    }

    public SolvelixContextFactory getGlobalScriptContextFactory() {
        return global;
    }
}
