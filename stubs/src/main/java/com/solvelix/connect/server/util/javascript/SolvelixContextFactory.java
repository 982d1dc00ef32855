// Stand-in for the host's script context factory: makes contexts that stop when told to, and holds
// one sealed shared scope with the standard objects (JSON, E4X XML, the Java packages, importClass).
package com.solvelix.connect.server.util.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.ScriptableObject;

public class SolvelixContextFactory extends ContextFactory {

    private ScriptableObject sealedSharedScope;

    @Override
    protected Context makeContext() {
        SolvelixContext context = new SolvelixContext(this);
        context.setLanguageVersion(Context.VERSION_ES6);
        context.setInstructionObserverThreshold(1000);
        return context;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
        if (cx instanceof SolvelixContext && !((SolvelixContext) cx).isRunning()) {
            throw new Error("The script was stopped.");
        }
    }

    public synchronized ScriptableObject getSealedSharedScope() {
        if (sealedSharedScope == null) {
            Context context = enterContext();
            try {
                sealedSharedScope = new ImporterTopLevel(context, true);
            } finally {
                Context.exit();
            }
        }
        return sealedSharedScope;
    }
}
