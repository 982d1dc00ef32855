/*
 * Runs a filter-and-transformer script plan in Rhino with a Probe bound as __gesm. A Recorder
 * listener logs each rule and step boundary the Probe reports. The plan is wrapped in a doScript
 * function, and the wrapped text is evaluated in interpreted mode. The result is the value of the
 * filter's rules.
 */
package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

class ScriptPlanTest {

    /** Records the boundaries; throws {@code stop} at the first step when given one. */
    static final class Recorder implements Probe.Listener {
        /**
         * Holds the boundaries in the order they were reported, for comparison as one list.
         */
        final List<String> seen = new ArrayList<>();
        Error stop;
        @Override public void ruleStart(int ordinal) { seen.add("rule " + ordinal); }
        @Override public void ruleEnd(int ordinal, boolean accepted) { seen.add("rule " + ordinal + " " + accepted); }
        /**
         * Throwing before recording means that a stopped run leaves no step entry.
         */
        @Override public void stepStart(int ordinal) { if (stop != null) throw stop; seen.add("step " + ordinal); }
        @Override public void stepEnd(int ordinal, Function locals) { seen.add("step " + ordinal + " end"); }
        /**
         * Returns the section name itself, which the step reads through the logger variable.
         */
        @Override public Object logger(String section) { return section; }
    }

    private static Object run(Recorder recorder) {
        // The first rule carries an operator, as when the rule before it is disabled.
        ScriptPlan plan = ScriptPlan.filterTransformer("", List.of(
                new ScriptPlan.Element("first", "JavaScript", "return false;", "OR"),
                new ScriptPlan.Element("second", "JavaScript", "return true;", "OR")),
                List.of(new ScriptPlan.Element("step", "JavaScript", "var seen = logger; if (__gesm.getClass) throw 'exposed';", null)));
        // MARK stands where the plan's code goes, inside doScript, whose value the script returns.
        plan.wrapWith("function doScript() {\n" + ScriptPlan.MARK + "\n}\ndoScript();");
        Context cx = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script rather than compile it.
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            scope.put("__gesm", scope, new Probe(recorder));
            // The scope provides the __gesm and phase names that the wrapped plan reads.
            scope.put("phase", scope, cx.newArray(scope, 1));
            return cx.evaluateString(scope, plan.wrapped(), "plan", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Test
    void aFilterRunsThroughTheProbeWhateverTheFirstRulesOperator() {
        Recorder recorder = new Recorder();
        // false OR true gives TRUE; the first rule's own OR does not change its result.
        assertEquals(Boolean.TRUE, run(recorder));
        assertEquals(List.of("rule 1", "rule 1 false", "rule 2", "rule 2 true", "step 1", "step 1 end"), recorder.seen);

        recorder.stop = new Error("stopped");
        // The Error thrown at the first step reaches the caller as the same object, not wrapped.
        assertSame(recorder.stop, assertThrows(Error.class, () -> run(recorder)));
    }
}
