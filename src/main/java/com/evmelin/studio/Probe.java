package com.evmelin.studio;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The {@code __gesm} object the scripts {@link ScriptPlan} composes call at each rule and step
 * boundary. Scripts see only its five functions; each call goes straight to the {@link Listener},
 * so an {@link Error} the listener throws to stop the run passes through untouched.
 */
public final class Probe extends ScriptableObject {
    private static final long serialVersionUID = 1L;

    /** What the boundaries are reported to. */
    public interface Listener {
        void ruleStart(int ordinal);
        void ruleEnd(int ordinal, boolean accepted);
        void stepStart(int ordinal);
        /** {@code locals} returns the steps' declared variables as an object. */
        void stepEnd(int ordinal, Function locals);
        /** The logger scripts of {@code section} write to. */
        Object logger(String section);
    }

    private final transient Listener listener;

    public Probe(Listener listener) {
        this.listener = listener;
    }

    @Override public String getClassName() { return "Probe"; }

    /** Only the five functions; any other name is not there. */
    @Override public Object get(String name, Scriptable start) {
        switch (name) {
            // A new Call is made on every lookup, and names match case-sensitively.
            case "ruleStart": case "ruleEnd": case "stepStart": case "stepEnd": case "logger": return new Call(name);
            default: return NOT_FOUND;
        }
    }

    /** One of the five, called without reflection. */
    private final class Call extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final String name;

        Call(String name) { this.name = name; }

        @Override public String getFunctionName() { return name; }

        @Override public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            switch (name) {
                // A missing ordinal argument reads as 0.
                case "ruleStart": listener.ruleStart(ScriptRuntime.toInt32(args, 0)); break;
                case "ruleEnd":
                    // Returns the rule's result: the filter takes it from here.
                    boolean accepted = args.length > 1 && ScriptRuntime.toBoolean(args[1]);
                    listener.ruleEnd(ScriptRuntime.toInt32(args, 0), accepted);
                    return accepted;
                case "stepStart": listener.stepStart(ScriptRuntime.toInt32(args, 0)); break;
                // stepEnd needs a second argument that is a function. With fewer arguments or
                // another value, the index or the cast throws here, out to the script.
                case "stepEnd": listener.stepEnd(ScriptRuntime.toInt32(args, 0), (Function) args[1]); break;
                // Reached only for "logger". A missing section reads as "undefined", and the
                // logger is wrapped so scripts can call its methods.
                default: return Context.javaToJS(listener.logger(ScriptRuntime.toString(args, 0)), scope);
            }
            return Undefined.instance;
        }
    }
}
