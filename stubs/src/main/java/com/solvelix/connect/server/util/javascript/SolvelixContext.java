// Stand-in for the host's script context: a Rhino context that a script stops in once it is told
// to stop running.
package com.solvelix.connect.server.util.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class SolvelixContext extends Context {

    private volatile boolean running = true;

    public SolvelixContext(ContextFactory factory) {
        super(factory);
    }

    public boolean isRunning() {
        return running;
    }

    /** false stops the script at its next instruction check. */
    public void setRunning(boolean running) {
        this.running = running;
    }
}
