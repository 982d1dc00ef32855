package com.evmelin.studio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Reads a script without running any of it: the body is wrapped in a function and only
 * compiled by Rhino, on a thread of its own with a deep stack, and every warning and error
 * Rhino reports is collected.
 */
public final class ScriptCheck {
    private ScriptCheck() {}
    private static final ObjectMapper JSON = new ObjectMapper();

    public static final int MAX_SCRIPT = 1048576;
    static final int MAX_PROBLEMS = 20;

    /**
     * Stack size of the checking thread. Rhino walks expressions recursively, so a deeply
     * nested or long chained script can overflow an ordinary stack.
     */
    static final long STACK = 64L * 1024 * 1024;

    /** How long a check may take before it is given up on. */
    static final long TIMEOUT_MS = 15_000;

    /**
     * How many checks may run at once. A timed-out check keeps running and holds its slot
     * and its stack until it finishes.
     */
    private static final Semaphore SLOTS = new Semaphore(2);

    /**
     * Compiles {@code script} and returns one JSON object listing its problems.
     *
     * @param factory the {@link ContextFactory} to enter a context with; {@code null} uses
     *                {@link Context#enter()}
     * @param script  the script body to check
     */
    public static String check(ContextFactory factory, String script) {
        // Never blocks: when both slots are taken the caller gets an error result at once instead
        // of waiting.
        if (!SLOTS.tryAcquire()) {
            return failed("The engine is already checking other scripts. Try again in a moment.");
        }
        // A one-element array so the lambda can hand its result back; join gives the
        // happens-before edge that makes the write visible here.
        String[] box = new String[1];
        Thread t = new Thread(null, () -> {
            try {
                box[0] = compile(factory, script);
            } catch (StackOverflowError deep) {
                box[0] = failed("The script is too complex for the engine to read (it nests or chains too deeply).");
            } catch (Throwable failure) {
                box[0] = failed("The engine couldn't check this script: " + failure.getClass().getSimpleName());
            } finally {
                // A check we gave up waiting for still holds its stack: release its slot only
                // when it has really finished.
                SLOTS.release();
            }
        }, "evmelin-validate-script", STACK);
        // Daemon, so a check still running after its timeout never keeps the JVM from exiting.
        t.setDaemon(true);
        // If the thread never starts, its finally never runs, so the slot taken above must be
        // given back here.
        try { t.start(); } catch (Throwable failure) {
            SLOTS.release();
            return failed("The engine couldn't check this script right now.");
        }
        try { t.join(TIMEOUT_MS); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failed("The check was interrupted.");
        }
        // The thread is left running; its slot is released by its own finally when it ends.
        if (t.isAlive()) return failed("The engine took too long to read this script.");
        // Null only if the thread ended without writing a result.
        synchronized (box) { return box[0] == null ? failed("The engine couldn't check this script.") : box[0]; }
    }

    /** A result that holds the single error {@code message}. */
    private static String failed(String message) {
        ObjectNode out = JSON.createObjectNode();
        out.putArray("problems").addObject()
                .put("line", 0).put("column", 0).put("message", message).put("severity", "error");
        return out.put("ok", false).toString();
    }

    private static String compile(ContextFactory factory, String script) {
        ObjectNode out = JSON.createObjectNode();
        ArrayNode problems = out.putArray("problems");
        // A null script is reported with the same size message as one over MAX_SCRIPT characters,
        // for example 1048577.
        if (script == null || script.length() > MAX_SCRIPT) {
            problems.addObject().put("line", 0).put("column", 0)
                    .put("message", "The script is larger than 1 MB.").put("severity", "error");
            return out.put("ok", false).toString();
        }
        final List<ObjectNode> found = new ArrayList<>();
        // Every path past this point reaches Context.exit in the finally, so the context entered
        // here is always left.
        Context ctx = factory == null ? Context.enter() : factory.enterContext();
        try {
            // optimization level -1 is Rhino's interpreted mode: no class is generated.
            ctx.setOptimizationLevel(-1);
            ctx.setGeneratingDebug(false);
            ctx.setErrorReporter(new ErrorReporter() {
                @Override public void warning(String message, String sourceName, int line, String lineSource, int column) {
                    // Past MAX_PROBLEMS reports, further warnings and errors are dropped silently.
                    if (found.size() < MAX_PROBLEMS) found.add(problem("warning", message, line, lineSource, column));
                }
                @Override public void error(String message, String sourceName, int line, String lineSource, int column) {
                    if (found.size() < MAX_PROBLEMS) found.add(problem("error", message, line, lineSource, column));
                }
                // Rhino throws the returned exception, which the catch below turns into a problem.
                @Override public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int column) {
                    return new EvaluatorException(message, sourceName, line, lineSource, column);
                }
            });
            out.put("engine", "Rhino " + Context.getCurrentContext().getImplementationVersion());
            try {
                // The body is wrapped in a function and only compiled, never executed.
                String body = "function __evmelin_validate() {\n" + script + "\n}";
                // Line numbers start at 0, so the wrapper's opening line is 0 and the script's
                // first line is 1.
                ctx.compileString(body, "script", 0, null);
            } catch (EvaluatorException parse) {
                // Reported only if the error reporter hasn't already recorded an error.
                if (found.stream().noneMatch(m -> "error".equals(m.path("severity").asText())))
                    found.add(problem("error", parse.details(), parse.lineNumber(), parse.lineSource(), parse.columnNumber()));
            } catch (RuntimeException other) {
                // Anything else Rhino throws becomes one error with no position.
                found.add(problem("error", String.valueOf(other.getMessage()), 0, null, 0));
            }
        } finally { Context.exit(); }
        found.forEach(problems::add);
        // ok is true only when no collected problem has severity error; warnings alone still pass.
        return out.put("ok", found.stream().noneMatch(m -> "error".equals(m.path("severity").asText()))).toString();
    }

    private static ObjectNode problem(String severity, String message, int line, String source, int column) {
        ObjectNode o = JSON.createObjectNode();
        o.put("severity", severity).put("message", message == null ? "" : message)
                .put("line", Math.max(0, line)).put("column", Math.max(0, column));
        // Long source lines are cut to their first 300 characters.
        if (source != null) o.put("source", source.length() > 300 ? source.substring(0, 300) : source);
        return o;
    }
}
