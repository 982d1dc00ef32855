/*
 * Runs a list of call and expected-value expressions against a code template's library code inside
 * a Rhino context, and builds a JSON report of each test's status, captured output and timing. run
 * first scans the library and every expression with ExternalCheck, and returns a refusal report if
 * anything is found and allowExternal is false. Otherwise it marks each test notRun and starts a
 * Worker on its own thread, joining it for up to the clamped timeout. The Worker fills the shared
 * report trees while holding its own monitor, and it receives router, alert and logger calls as
 * the Sandbox sink. run takes the same monitor, sets closed so that later captures are dropped,
 * tallies the results and returns a deep copy.
 */
package com.evmelin.studio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.model.codetemplates.ContextType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Tests a code template's functions the way the engine reads them.
 *
 * A test runs in its own context. The global, global channel and
 * configuration maps are answered out of copies that vanish with the
 * tests, and routing, alerts and logging are recorded instead of done.
 * External reach is found when the code is read and has to be confirmed
 * before anything is called.
 */
public final class TemplateTests {

    public static final int MAX_TESTS = 200;

    /** Longest accepted expression, in characters. */
    public static final int MAX_EXPRESSION = 4000;

    private final Env env;
    /**
     * Read by the worker when it builds its configurationMap copy. It is set through masking,
     * which returns this so the call can be chained onto the constructor.
     */
    private boolean maskSecrets;

    /** One test: the function call and its expected result, as expressions. */
    public static final class Test {
        public final String call;
        public final String expect;

        public Test(String call, String expect) {
            this.call = call;
            this.expect = expect;
        }
    }

    public TemplateTests(Env env) {
        this.env = env;
    }

    public TemplateTests masking(boolean maskSecrets) {
        this.maskSecrets = maskSecrets;
        return this;
    }

    /** Run {@code tests} against {@code library} as {@code channelId}. */
    public ObjectNode run(String library, String libraryCode, List<Test> tests, String channelId, boolean allowExternal, Integer timeoutMs) {
        // Elapsed time is measured from here, so durationMs in the report covers the scan, the
        // thread start and the join, not only the tests.
        long start = System.nanoTime();
        int timeout = TestRunner.clampTimeout(timeoutMs);
        ObjectNode report = TestRunner.JSON.createObjectNode();
        report.put("schemaVersion", 1).put("library", library).put("timeoutMs", timeout);

        // Everything that reaches outside has to be confirmed first.
        List<ExternalCheck.Finding> found = new ArrayList<ExternalCheck.Finding>(ExternalCheck.scan("Library code", libraryCode));
        // Findings are labelled by 1-based test number; for example, the second test's expected
        // expression is scanned as "Test 2 expected value".
        for (int i = 0; i < tests.size(); i++) {
            found.addAll(ExternalCheck.scan("Test " + (i + 1) + " call", tests.get(i).call));
            found.addAll(ExternalCheck.scan("Test " + (i + 1) + " expected value", tests.get(i).expect));
        }
        // The found array is written whether or not running is allowed and whether or not it is
        // empty, so the report shows what was detected.
        ArrayNode foundArr = report.putObject("external").put("allowed", allowExternal).putArray("found");
        for (ExternalCheck.Finding f : found) {
            foundArr.addObject().put("where", f.where).put("line", f.line).put("kind", f.kind).put("match", f.match);
        }
        if (!found.isEmpty() && !allowExternal) {
            // A LinkedHashSet keeps each kind once, in first-seen order, for the message; findings
            // of kinds a, b, a give "(a, b)".
            Set<String> kinds = new LinkedHashSet<String>();
            for (ExternalCheck.Finding f : found) {
                kinds.add(f.kind);
            }
            // This return comes before any thread starts, so the report has no tests array and no
            // passed or failed counts.
            return report.put("ok", false).put("refused", "external")
                    .put("message", "This code reaches outside the engine (" + String.join(", ", kinds)
                            + "). Running the tests would really do that. Look at the list, then run again and confirm to allow it.");
        }

        ArrayNode results = report.putArray("tests");
        // Pre-recording each test as notRun means a test the worker never reaches, after a stop or
        // a library load error, still appears in the report and is counted as failed below.
        for (int i = 0; i < tests.size(); i++) {
            results.addObject().put("index", i + 1).put("call", tests.get(i).call).put("expect", tests.get(i).expect).put("status", "notRun");
        }

        Worker worker = new Worker(libraryCode, tests, channelId, report, results);
        Thread thread = RunWorkers.start(worker, "Evmelin template tests");
        boolean timedOut = false;
        try {
            thread.join(timeout);
            // If the worker is still alive, halt marks it and asks env to stop its Rhino context,
            // and interrupt wakes any blocking call. The further 2000 ms join gives the worker
            // time to write its stopped status before the results are read.
            if (thread.isAlive()) {
                timedOut = true;
                worker.halt();
                thread.interrupt();
                thread.join(2000);
            }
        } catch (InterruptedException e) {
            // When the calling thread is interrupted, the worker is stopped the same way and the
            // interrupt flag is restored. The report is still built, with timedOut left false.
            worker.halt();
            thread.interrupt();
            Thread.currentThread().interrupt();
        }

        // Read the results under the worker's lock so the trees are not
        // copied part-way through a test that is still being recorded.
        // Closing the worker stops its further captures, and only a copy
        // of the report is returned.
        synchronized (worker) {
            worker.closed = true;
            // Any status other than pass counts as failed, including notRun, error and stopped;
            // statuses pass, error, notRun give passed 1, failed 2.
            int passed = 0;
            int failed = 0;
            for (JsonNode t : results) {
                if ("pass".equals(t.path("status").asText())) {
                    passed++;
                } else {
                    failed++;
                }
            }
            report.put("ok", true).put("timedOut", timedOut).put("passed", passed).put("failed", failed);
            if (timedOut) {
                report.put("message", "The tests took longer than " + (timeout / 1000) + " s and were stopped.");
            }
            // Nanoseconds are converted to whole milliseconds, truncating the remainder.
            report.put("durationMs", (System.nanoTime() - start) / 1_000_000L);
            return report.deepCopy();
        }
    }

    /**
     * Runs the library and the tests on its own thread and writes into report trees owned by run.
     * Its monitor guards those trees, active, logLines and closed, and run reads them under the
     * same monitor.
     */
    private final class Worker implements Runnable, Sandbox.Sink {

        final String code;
        final List<Test> tests;
        final String channelId;
        final ObjectNode out;
        final ArrayNode results;
        /**
         * Written by the joining thread and read by the worker, hence volatile. current holds the
         * worker's entered Rhino context; it is null before entry and after exit.
         */
        volatile boolean halted;
        volatile org.mozilla.javascript.Context current;

        /** Once set, nothing this worker produces is used. */
        boolean closed;

        /** The test being run, so captures are attributed and shown per test. */
        ObjectNode active;
        /**
         * Counts every log call made while the worker is not closed, including dropped ones, so
         * the MAX_LOG_LINES limit spans the whole run rather than one test.
         */
        int logLines;

        Worker(String code, List<Test> tests, String channelId, ObjectNode out, ArrayNode results) {
            this.code = code;
            this.tests = tests;
            this.channelId = channelId;
            this.out = out;
            this.results = results;
        }

        /**
         * halted is set before current is read, so a context entered after this read is still
         * caught by the halted check at the start of run.
         */
        void halt() {
            this.halted = true;
            org.mozilla.javascript.Context cx = current;
            if (cx != null) {
                env.halt(cx);
            }
        }

        // --- Sink ---------------------------------------------------------------

        @Override
        public synchronized void log(String level, String source, String text) {
            // While a test runs, captured lines go under its record; otherwise they go at report
            // level, for example during library load. Text longer than MAX_LOG_TEXT is cut and
            // ends with an ellipsis, and the source argument is not recorded.
            if (closed || ++logLines > TestRunner.MAX_LOG_LINES) {
                return;
            }
            (active != null ? TestRunner.arr(active, "logger") : TestRunner.arr(out, "logger"))
                    .addObject().put("level", level)
                    .put("text", text != null && text.length() > TestRunner.MAX_LOG_TEXT ? text.substring(0, TestRunner.MAX_LOG_TEXT) + "…" : text);
        }

        /**
         * Routing is recorded only at report level, with destination and by; the message text is
         * not kept.
         */
        @Override
        public synchronized void routed(String destination, String by, String message) {
            if (!closed) {
                TestRunner.arr(out, "routed").addObject().put("to", destination).put("by", by);
            }
        }

        /**
         * Alerts likewise go only to report level, never under a test's record.
         */
        @Override
        public synchronized void alert(String text) {
            if (!closed) {
                TestRunner.arr(out, "alerts").addObject().put("text", text);
            }
        }

        // --- run ----------------------------------------------------------------

        @Override
        public void run() {
            org.mozilla.javascript.ContextFactory factory;
            try {
                // If the factory can't be obtained, an Engine error is recorded and no test runs,
                // so every test stays notRun and counts as failed.
                factory = env.globalScriptContextFactory();
            } catch (Exception e) {
                synchronized (this) {
                    out.putObject("error").put("type", "Engine").put("message", "The engine's script runtime isn't available: " + e.getMessage());
                }
                return;
            }
            // The context is published in current right after entry so that halt can reach it, and
            // the prior class loader is saved so the finally block can restore it.
            org.mozilla.javascript.Context cx = factory.enterContext();
            ClassLoader priorLoader = Thread.currentThread().getContextClassLoader();
            this.current = cx;
            try {
                // A stop that came before the context was published still
                // applies; the scripts run interpreted.
                if (halted) {
                    env.halt(cx);
                }
                cx.setOptimizationLevel(-1);
                // When the factory has an application class loader, it becomes the thread's
                // context loader for the run; the finally block puts back the saved one.
                if (factory.getApplicationClassLoader() != null) {
                    Thread.currentThread().setContextClassLoader(factory.getApplicationClassLoader());
                }
                Scriptable root = env.sealedScope(factory);
                // The run's scope is a fresh object with no parent whose prototype is the root.
                // Names defined at top level go into this object, and lookups of anything else
                // fall through to the root.
                Scriptable scope = cx.newObject(root);
                scope.setParentScope(null);
                scope.setPrototype(root);

                // Output goes to this run and to no other.
                TestRunner.put(scope, "router", new Sandbox.Router(this));
                TestRunner.put(scope, "alerts", new Sandbox.Alerts(this));
                TestRunner.put(scope, "logger", new Sandbox.CaptureLogger(this, "test"));

                // Each map is a CopyStore over a copy supplied by env, and ready(cx) is called on
                // all three before they are put in scope. When channelId is null, the global
                // channel map is given null as its contents.
                Sandbox.CopyStore globalMap = new Sandbox.CopyStore("globalMap", env.globalMapCopy(), Sandbox.REFUSE);
                Sandbox.CopyStore globalChannelMap = new Sandbox.CopyStore("globalChannelMap",
                        channelId == null ? null : env.globalChannelMapCopy(channelId), Sandbox.REFUSE);
                Sandbox.CopyStore configurationMap = new Sandbox.CopyStore("configurationMap",
                        env.configurationMapCopy(maskSecrets), Sandbox.REFUSE);
                globalMap.ready(cx);
                globalChannelMap.ready(cx);
                configurationMap.ready(cx);
                TestRunner.put(scope, "globalMap", globalMap);
                TestRunner.put(scope, "globalChannelMap", globalChannelMap);
                TestRunner.put(scope, "configurationMap", configurationMap);
                // Empty stand-ins for the channel map and the message maps.
                TestRunner.put(scope, "channelMap", new HashMap<Object, Object>());
                TestRunner.put(scope, "sourceMap", new HashMap<Object, Object>());
                TestRunner.put(scope, "connectorMap", new HashMap<Object, Object>());
                TestRunner.put(scope, "responseMap", new HashMap<Object, Object>());

                for (Map.Entry<String, Object> e : env.scopeObjects(factory).entrySet()) {
                    TestRunner.put(scope, e.getKey(), e.getValue());
                }

                // The program, with the wrapper's boilerplate before the
                // library code. Work out where that code starts so an error
                // is reported on the line the person's code is on.
                String source = env.wrap(channelId, ScriptPlan.MARK, ContextType.SOURCE_FILTER_TRANSFORMER);
                // The prefix is everything before the wrapper's doScript function. If that text
                // isn't found, the prefix is empty and no lines are offset.
                int at = source.indexOf("function doScript() {");
                String prefix = at < 0 ? "" : source.substring(0, at);
                int prefixLines = 1;
                for (int i = 0; i < prefix.length(); i++) {
                    if (prefix.charAt(i) == '\n') {
                        prefixLines++;
                    }
                }
                try {
                    cx.compileString(prefix + code, "library", 1, null).exec(cx, scope);
                } catch (RhinoException e) {
                    // After a stop, the exception is rethrown so the outer handlers treat it as
                    // the stop rather than as a library error.
                    if (halted) {
                        throw e;
                    }
                    synchronized (this) {
                        ObjectNode error = out.putObject("error").put("type", type(e)).put("message", e.details());
                        if (e.lineNumber() >= prefixLines) {
                            error.put("line", e.lineNumber() - prefixLines + 1);
                        } else {
                            // On a line of the wrapper or of another template:
                            // not something to blame the person's code for.
                            error.put("in", "another code template the engine loads");
                        }
                        // A library that fails to load leaves every test notRun.
                        return;
                    }
                }

                for (int i = 0; i < tests.size() && !halted; i++) {
                    ObjectNode record;
                    // active is set under the lock so that a capture arriving while the script
                    // runs is attributed to this test's record.
                    synchronized (this) {
                        record = (ObjectNode) results.get(i);
                        active = record;
                    }
                    long t = System.nanoTime();
                    try {
                        // Each expression is wrapped in parentheses with a newline before the
                        // closing one. This way an object literal such as {a: 1} is read as a
                        // value, and a trailing line comment can't swallow the parenthesis.
                        Object got = cx.evaluateString(scope, "(" + tests.get(i).call + "\n)", "call", 1, null);
                        Object expected = cx.evaluateString(scope, "(" + tests.get(i).expect + "\n)", "expected value", 1, null);
                        // The expected expression runs in the same scope after the call, so it
                        // sees any state the call changed.
                        boolean pass = same(got, expected);
                        synchronized (this) {
                            // got is recorded for every pass or fail, expected only on a fail.
                            record.put("status", pass ? "pass" : "fail").put("got", literal(got));
                            if (!pass) {
                                record.put("expected", literal(expected));
                            }
                        }
                    } catch (RhinoException e) {
                        if (halted) {
                            // On a stop this returns at once; the finally block below still
                            // records the duration and leaves active set, so the outer finally
                            // marks this test stopped.
                            return;
                        }
                        synchronized (this) {
                            record.put("status", "error").putObject("error").put("type", type(e)).put("message", e.details());
                        }
                    } finally {
                        synchronized (this) {
                            // Duration in milliseconds, rounded to two decimals: 1,234,567 ns /
                            // 10,000 = 123.4567, which rounds to 123 and gives 1.23 ms after
                            // dividing by 100.
                            record.put("durationMs", Math.round((System.nanoTime() - t) / 10_000.0) / 100.0);
                            if (!halted) {
                                active = null;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                if (!halted) {
                    synchronized (this) {
                        if (!closed) {
                            out.putObject("error").put("type", e.getClass().getSimpleName()).put("message", String.valueOf(e.getMessage()));
                        }
                    }
                }
            } finally {
                synchronized (this) {
                    // Only the test that was running at the stop is marked stopped; tests after it
                    // stay notRun.
                    if (halted && active != null) {
                        active.put("status", "stopped").putObject("error").put("type", "Timeout").put("message", "Stopped: the tests reached their time limit.");
                    }
                }
                // current is cleared before the context exits, so a later halt finds null and does
                // nothing.
                this.current = null;
                Thread.currentThread().setContextClassLoader(priorLoader);
                org.mozilla.javascript.Context.exit();
            }
        }
    }

    /**
     * Gives the error name shown in the report: an EcmaError's JavaScript name such as TypeError,
     * SyntaxError for an EvaluatorException, and otherwise the Java class's simple name.
     */
    private static String type(RhinoException e) {
        if (e instanceof org.mozilla.javascript.EcmaError) {
            return ((org.mozilla.javascript.EcmaError) e).getName();
        }
        if (e instanceof org.mozilla.javascript.EvaluatorException) {
            return "SyntaxError";
        }
        return e.getClass().getSimpleName();
    }

    /**
     * Whether two results are the same thing, judged the way the engine's
     * Java receives them rather than the way JavaScript treats them.
     */
    static boolean same(Object got, Object expected) {
        return canonical(got).equals(canonical(expected));
    }

    /**
     * Builds a type-tagged string so values compare by kind as well as content. The string "1"
     * gives string:1 and the number 1 gives number:1, so they differ, while an Integer 1 and a
     * double 1.0 both give number:1 and match. Native objects and arrays compare by Sandbox.text,
     * other scriptables by their JavaScript string form, and other Java objects by class name and
     * toString.
     */
    private static String canonical(Object value) {
        value = unwrap(value);
        if (value == null) {
            return "null";
        }
        if (value instanceof org.mozilla.javascript.Undefined) {
            return "undefined";
        }
        if (value instanceof CharSequence) {
            return "string:" + value;
        }
        if (value instanceof Number) {
            return "number:" + org.mozilla.javascript.Context.toString(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return "boolean:" + value;
        }
        if (value instanceof org.mozilla.javascript.xml.XMLObject) {
            return "xml:" + Sandbox.text(value);
        }
        if (value instanceof org.mozilla.javascript.NativeObject || value instanceof org.mozilla.javascript.NativeArray) {
            return "json:" + Sandbox.text(value);
        }
        if (value instanceof Scriptable) {
            return "js:" + org.mozilla.javascript.Context.toString(value);
        }
        return "java:" + value.getClass().getName() + ":" + value;
    }

    /**
     * Unwraps Java objects that Rhino has wrapped, but keeps the wrapper when the inner value is
     * itself Scriptable, so it is still handled as a JavaScript object.
     */
    private static Object unwrap(Object value) {
        if (value instanceof org.mozilla.javascript.Wrapper) {
            Object inner = ((org.mozilla.javascript.Wrapper) value).unwrap();
            return inner instanceof Scriptable ? value : inner;
        }
        return value;
    }

    /** How a result reads in the report. */
    static String literal(Object value) {
        // Strings are quoted with backslash, quote, newline and carriage return escaped, so it's
        // reads 'it\'s'. Numbers use the JavaScript form, so 2.0 reads 2. Other values use
        // Sandbox.text, cut at MAX_VALUE and ended with an ellipsis.
        value = unwrap(value);
        if (value == null) {
            return "null";
        }
        if (value instanceof org.mozilla.javascript.Undefined) {
            return "undefined";
        }
        if (value instanceof CharSequence) {
            return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
        }
        if (value instanceof Number) {
            return org.mozilla.javascript.Context.toString(((Number) value).doubleValue());
        }
        String text = Sandbox.text(value);
        return text != null && text.length() > TestRunner.MAX_VALUE ? text.substring(0, TestRunner.MAX_VALUE) + "…" : text;
    }
}
