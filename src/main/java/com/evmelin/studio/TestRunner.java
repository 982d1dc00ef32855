/*
 * Runs a saved channel on one sample message and builds a JSON answer describing each
 * preprocessor, rule and step as it executes. run first reads every script statically through
 * precheck, where Reach and Names follow the functions and code templates a script reaches, and
 * either refuses the run or, through blockedSteps, plans where to stop before calls outside the
 * engine. A Run then drives the pipeline on a worker thread that is joined against a time limit:
 * sourceMessage, preprocess, filterTransform through an Instrumented filter/transformer, chained
 * destinations and responseTransform, with every script executed by exec. Callbacks such as
 * ruleStart and stepEnd report into the current Track, and every write into the shared answer
 * holds the Run's monitor and stops once the calling thread sets closed. Halted and Blocked unwind
 * a run from any depth, and describe turns other failures into named errors located in the script.
 */
package com.evmelin.studio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.donkey.model.DonkeyException;
import com.solvelix.connect.donkey.model.channel.DestinationConnectorPropertiesInterface;
import com.solvelix.connect.donkey.model.channel.SourceConnectorPropertiesInterface;
import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.model.message.ContentType;
import com.solvelix.connect.donkey.model.message.MessageContent;
import com.solvelix.connect.donkey.model.message.MessageSerializer;
import com.solvelix.connect.donkey.model.message.Response;
import com.solvelix.connect.donkey.model.message.SerializationType;
import com.solvelix.connect.donkey.model.message.Status;
import com.solvelix.connect.donkey.server.channel.FilterTransformerExecutor;
import com.solvelix.connect.donkey.server.channel.FilterTransformerResult;
import com.solvelix.connect.donkey.server.channel.components.FilterTransformer;
import com.solvelix.connect.donkey.server.channel.components.FilterTransformerException;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.Connector;
import com.solvelix.connect.model.Rule;
import com.solvelix.connect.model.Step;
import com.solvelix.connect.model.Transformer;
import com.solvelix.connect.model.codetemplates.ContextType;
import com.solvelix.connect.model.datatype.DataTypeProperties;
import com.solvelix.connect.plugins.DataTypeServerPlugin;
import com.solvelix.connect.server.userutil.ChannelMap;
import com.solvelix.connect.server.userutil.DestinationSet;
import com.solvelix.connect.server.userutil.ImmutableResponse;
import com.solvelix.connect.server.userutil.SourceMap;
import com.solvelix.connect.userutil.ImmutableConnectorMessage;
import com.solvelix.connect.userutil.ResponseMap;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * Runs a saved channel against one sample message in the engine's JavaScript
 * interpreter, on the engine's own data types, and reports each preprocessor,
 * filter rule, transformer step and response transformer as it runs.
 *
 * <p>Nothing is sent: destinations stop after their filters and transformers.
 * Scripts that reach outside the engine are found before the run and either
 * refuse the run, are allowed, or are stopped before. A run has a time limit,
 * and the answer is capped by a budget.
 */
public final class TestRunner {

    /**
     * Used when a request leaves the timeout unset or non-positive, both as the Request default
     * and as clampTimeout's fallback.
     */
    public static final int DEFAULT_TIMEOUT_MS = 10_000;
    /**
     * Bounds that clampTimeout forces a positive request into: 500 becomes 1000 and 45000 becomes
     * 30000.
     */
    public static final int MIN_TIMEOUT_MS = 1_000;
    public static final int MAX_TIMEOUT_MS = 30_000;

    /* Bounds on the answer. Text that doesn't fit the budget is left out and
     * marked as such. */
    static final int MAX_TEXT = 256 * 1024;
    /**
     * Per-value cap for map entries and change records, applied through cap by view and diff, and
     * as a plain cut with "…" in Track.texts.
     */
    static final int MAX_VALUE = 2_000;
    /**
     * Counted over the whole run rather than per step, so the 301st log line and every later one
     * is dropped without a marker.
     */
    static final int MAX_LOG_LINES = 300;
    /**
     * Per-line cap for captured log text and alert text.
     */
    static final int MAX_LOG_TEXT = 4_000;
    /**
     * In view, keys past this count collapse into one "…" entry that gives the remainder;
     * Track.texts simply stops collecting at this count.
     */
    static final int MAX_MAP_KEYS = 300;
    /**
     * Shared limit for both the routed list and the alerts list; entries past it are dropped
     * without a marker.
     */
    static final int MAX_ROUTED = 50;
    /**
     * Characters the whole answer may carry. cap subtracts every shown value from it, and run
     * reports truncated once it has gone below zero.
     */
    static final long OUTPUT_BUDGET = 3_000_000;

    /**
     * Shared mapper, used here only to create empty object nodes.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Source of code templates, map copies, context factories, data type plugins and the global
     * preprocessor for every run this instance starts.
     */
    private final Env env;

    public TestRunner(Env env) {
        this.env = env;
    }

    /** The caller's response-transformer input for one destination. */
    public static final class ResponseInput {
        /** SENT, ERROR, FILTERED, QUEUED… anything {@link com.solvelix.connect.donkey.model.message.Status} has. */
        public String status = "SENT";
        /** The raw response. */
        public String message = "";
        /**
         * Passed to the engine's Response as is; either may be null, and both are echoed under
         * response.given.
         */
        public String statusMessage;
        public String error;
    }

    /** Everything a run needs, resolved before the engine is touched. */
    public static final class Request {
        public Channel channel;
        /** The sample message, raw, exactly as the source connector hands it over. */
        public String raw;
        /** What raw came from, e.g. "raw" or "messageId". */
        public String inputKind = "raw";
        /**
         * Stamped on every ConnectorMessage and MessageContent the run builds, and reported in the
         * answer's input only when inputKind is "messageId".
         */
        public long messageId;
        /** Source-map values to start the message with. */
        public Map<String, Object> sourceMap = Map.of();
        /** Response to feed response transformers, when the channel awaits one. */
        public ResponseInput response;
        /** Per destination response override, keyed by metaDataId. */
        public Map<Integer, ResponseInput> responses = Map.of();
        /** Run even with scripts that reach outside the engine. */
        public boolean allowExternal;
        /** Stop before the first script that reaches outside, rather than run it. */
        public boolean stopBeforeExternal;
        /** Blank secret values from the returned configuration map. */
        public boolean maskSecrets;
        /**
         * Clamped by clampTimeout in run; matches takes its own timeout argument instead.
         */
        public int timeoutMs = DEFAULT_TIMEOUT_MS;
        /** Words the stop messages for live results rather than for a capture. */
        public boolean live;
    }

    /* How a step that was stopped before is described, the same wherever it appears. */
    static String notRun(Request request) {
        // Used as the suffix after a capitalised externalPhrase, giving for example "Calls the
        // network: not repeated in a capture."
        return request.live
            ? ": live results stop here (Run on Sample includes it, after asking)."
            : ": not repeated in a capture.";
    }

    /**
     * The subject of stop reasons, e.g. "The capture stopped before a call outside the engine…".
     */
    static String stopper(Request request) {
        return request.live ? "Live results" : "The capture";
    }

    /* Thrown to stop a run at its time limit. */
    static final class Halted extends Error {
        private static final long serialVersionUID = 1L;
        /**
         * Suppression and stack trace are switched off, so throwing it at every step boundary is
         * cheap; as an Error it passes through handlers that catch Exception or RuntimeException,
         * such as the one around the locals in stepEnd.
         */
        Halted() {
            super("time limit reached", null, false, false);
        }
    }

    /**
     * Thrown to stop a run before code that reaches outside; the reason has already been recorded
     * in Run.blockedAt or written by stopBefore, so catching it only has to decide what runs next.
     */
    static final class Blocked extends Error {
        private static final long serialVersionUID = 1L;
        Blocked() {
            super("stopped before a call outside the engine", null, false, false);
        }
    }

    /**
     * Checked wrapper for a script failure that Track.fail has already recorded; its message comes
     * from the cause, so a cause with a null message gives "null" and no cause at all gives
     * "failed".
     */
    static final class Failed extends Exception {
        private static final long serialVersionUID = 1L;
        Failed(Throwable cause) {
            super(cause == null ? "failed" : String.valueOf(cause.getMessage()), cause, false, false);
        }
    }

    /**
     * Null or non-positive gives 10000; otherwise the value is pinned into 1000..30000, so 250
     * becomes 1000.
     */
    public static int clampTimeout(Integer requested) {
        if (requested == null || requested <= 0) return DEFAULT_TIMEOUT_MS;
        return Math.max(MIN_TIMEOUT_MS, Math.min(MAX_TIMEOUT_MS, requested));
    }

    /* ==================================================================
     *  Risk check
     * ================================================================== */

    /**
     * Everything that will run if this channel does, read statically, with what
     * each part reaches outside the engine.
     */
    List<ExternalCheck.Finding> precheck(Channel channel, boolean aResponseIsGiven) {
        // Keyed by a readable label in insertion order; two enabled destinations with the same
        // name produce the same labels, and the later one's scripts replace the earlier one's
        // here.
        Map<String, String> code = new LinkedHashMap<>();
        String preprocessor = channel.getPreprocessingScript();
        // The default preprocessor does nothing, so it is not scanned.
        if (!isDefaultPreprocessor(preprocessor)) code.put("Preprocessor", preprocessor);
        // Element 1 is the global preprocessor's own script; element 0, the wrapped form, is used
        // only by preprocess.
        String[] global = env.globalPreprocessor();
        if (global != null) code.put("Global preprocessor", global[1]);

        // Only enabled destinations are read, and their response transformer steps only when a
        // response will be fed, since otherwise those steps never run.
        addElements(code, "Source", channel.getSourceConnector(), false);
        for (Connector connector : channel.getDestinationConnectors()) {
            if (!connector.isEnabled()) continue;
            addElements(code, connector.getName(), connector, false);
            if (aResponseIsGiven) {
                addElements(code, connector.getName() + " response", connector, true);
            }
        }

        // Each script is scanned on its own, so a finding names the label of the rule or step it
        // sits in.
        List<ExternalCheck.Finding> findings = new ArrayList<>();
        for (Map.Entry<String, String> entry : code.entrySet()) {
            findings.addAll(ExternalCheck.scan(entry.getKey(), entry.getValue()));
        }
        /* Only the code templates the channel's own code reaches, plus those that
         * reach outside as they load, are scanned. */
        StringBuilder body = new StringBuilder();
        // All scripts are joined into one text so that Reach.used follows every template
        // referenced anywhere in the channel, and templates those templates use in turn.
        code.values().forEach(script -> body.append(script).append('\n'));
        // Passing true also starts from every template that reaches outside as it loads, even when
        // no script names it.
        for (Env.Template template : new Reach(channel.getId()).used(body.toString(), true)) {
            findings.addAll(ExternalCheck.scan("Code template " + template.library + " · " + template.name, template.code));
        }
        return findings;
    }

    /**
     * The scripts a run must stop before, and the kind of outside reach each has.
     * A step that only defines functions reaches the outside through the steps
     * that call them, so the functions a step defines are followed to the steps
     * that use them. Keys are {@code pre:global}, {@code pre:channel},
     * {@code metaDataId:script} for a template that reaches outside as it loads,
     * {@code metaDataId:(rule|step):n}, or {@code metaDataId:response:step:n} for a
     * destination's response transformer step.
     */
    Map<String, String> blockedSteps(Channel channel) {
        // One Reach for the channel's templates serves every connector below, so the templates are
        // taken apart once.
        Reach reach = new Reach(channel.getId());
        Map<String, String> stop = new LinkedHashMap<>();
        String[] global = env.globalPreprocessor();
        if (global != null) {
            // The global preprocessor is checked against env.templates(null) rather than the
            // channel's templates.
            Reach onlyGlobal = new Reach(null);
            // A template that reaches outside as it loads in this context decides the kind first;
            // only otherwise is the script itself, with the templates it leads to, checked.
            String inItself = onlyGlobal.onLoad(ContextType.GLOBAL_PREPROCESSOR);
            if (inItself == null) inItself = onlyGlobal.kind(global[1]);
            if (inItself != null) stop.put("pre:global", inItself);
        }
        String preprocessor = channel.getPreprocessingScript();
        if (!isDefaultPreprocessor(preprocessor)) {
            String inItself = reach.onLoad(ContextType.CHANNEL_PREPROCESSOR);
            if (inItself == null) inItself = reach.kind(preprocessor);
            if (inItself != null) stop.put("pre:channel", inItself);
        }
        // The source comes first and is told apart by reference, getting id 0; disabled
        // destinations are left out because they never run.
        List<Connector> connectors = new ArrayList<>();
        connectors.add(channel.getSourceConnector());
        for (Connector connector : channel.getDestinationConnectors()) {
            if (connector.isEnabled()) connectors.add(connector);
        }
        for (Connector connector : connectors) {
            boolean source = connector == channel.getSourceConnector();
            int id = source ? 0 : connector.getMetaDataId();
            // Load-time reach stops the whole script under the key id:script, so per-rule and
            // per-step keys are not computed for that connector.
            String loads = reach.onLoad(source ? ContextType.SOURCE_FILTER_TRANSFORMER : ContextType.DESTINATION_FILTER_TRANSFORMER);
            if (loads != null) {
                stop.put(id + ":script", loads);
                continue;
            }
            // Transformer step texts are kept by position for the function-following loop below;
            // filter rules and response steps are judged one at a time instead.
            List<String> scripts = new ArrayList<>();
            Map<Integer, String> because = new LinkedHashMap<>();
            int ordinal;
            // getScript(true) can throw for a rule or step that cannot be built, hence the catch
            // around the three loops.
            try {
                if (connector.getFilter() != null) {
                    // Rules count from 1 in enabled order, the same ordinal stopIfBlocked builds
                    // its "id:rule:n" key from.
                    ordinal = 0;
                    for (Rule rule : connector.getFilter().getEnabledElements()) {
                        String leads = reach.kind(rule.getScript(true));
                        ordinal++;
                        if (leads != null) stop.put(id + ":rule:" + ordinal, leads);
                    }
                }
                if (connector.getTransformer() != null) {
                    for (Step step : connector.getTransformer().getEnabledElements()) {
                        scripts.add(step.getScript(true));
                    }
                }
                if (connector.getResponseTransformer() != null) {
                    ordinal = 0;
                    for (Step step : connector.getResponseTransformer().getEnabledElements()) {
                        String leads = reach.kind(step.getScript(true));
                        // Numbered from 1 in enabled order, matching the ordinal stepStart reports.
                        ordinal++;
                        if (leads != null) stop.put(id + ":response:step:" + ordinal, leads);
                    }
                }
            } catch (Exception e) {
                /* A script that cannot be built cannot be checked, so it is stopped
                 * before rather than passed. */
                stop.put(id + ":script", "dynamic code");
                continue;
            }
            // Each transformer step is first judged on its own; because maps a zero-based step
            // position to the kind it reaches.
            for (int i = 0; i < scripts.size(); i++) {
                String reaches = reach.kind(scripts.get(i));
                if (reaches != null) because.put(i, reaches);
            }
            /* Follow the functions the marked steps define to the steps that use
             * them, until no more steps are added. */
            boolean grew;
            // Example: step 1 defines send() and calls the network, step 3 calls send(); the first
            // pass marks step 3 with step 1's kind, and if step 3 defines a helper that step 5
            // calls, the next pass marks step 5. Added steps take the kind of the first marked
            // step, not necessarily of the function they use.
            do {
                grew = false;
                Set<String> provided = new LinkedHashSet<>();
                String cause = null;
                for (Map.Entry<Integer, String> found : because.entrySet()) {
                    provided.addAll(Names.functions(scripts.get(found.getKey())));
                    if (cause == null) cause = found.getValue();
                }
                // No marked step defines functions, so nothing can spread.
                if (provided.isEmpty()) break;
                for (int i = 0; i < scripts.size(); i++) {
                    if (because.containsKey(i)) continue;
                    if (Names.uses(scripts.get(i), provided)) {
                        because.put(i, cause);
                        grew = true;
                    }
                }
            } while (grew);
            // Positions are stored zero-based but keys count from 1, matching the step ordinal
            // stepStart reports.
            for (Map.Entry<Integer, String> entry : because.entrySet()) {
                stop.put(id + ":step:" + (entry.getKey() + 1), entry.getValue());
            }
        }
        return stop;
    }

    /**
     * Whether one source filter rule, with the templates it loads, reaches the
     * outside.
     */
    public String outsideKind(String channelId, String rule) {
        // Used by matches for a condition run as the only source rule: a template that reaches
        // outside as the source script loads decides first, then the rule itself and the templates
        // it uses.
        Reach reach = new Reach(channelId);
        String loads = reach.onLoad(ContextType.SOURCE_FILTER_TRANSFORMER);
        return loads != null ? loads : reach.kind(rule);
    }

    /**
     * The enabled code templates of a channel, taken apart once: what each
     * declares at its top scope, what it reaches outside by itself, and what it
     * reaches as soon as it loads, followed through the functions and other
     * templates that code uses.
     */
    private final class Reach {
        /**
         * Only templates whose library is enabled and that are added to scripts; the order env
         * returns is kept, and onLoad relies on it.
         */
        final List<Env.Template> templates = new ArrayList<>();
        /**
         * A template's first finding kind from its own code alone, ignoring what it calls.
         */
        final Map<Env.Template, String> own = new HashMap<>();
        /**
         * What a template reaches while loading, as worked out by loadKind.
         */
        final Map<Env.Template, String> atLoad = new HashMap<>();
        /**
         * Names each template declares or assigns at its top scope, which Names.uses matches
         * against other code to decide whether that code leads to the template.
         */
        final Map<Env.Template, Set<String>> names = new HashMap<>();

        Reach(String channelId) {
            for (Env.Template template : env.templates(channelId)) {
                if (template.libraryEnabled && template.addToScripts) templates.add(template);
            }
            for (Env.Template template : templates) {
                List<ExternalCheck.Finding> found = ExternalCheck.scan("template", template.code);
                // Only the first finding's kind is kept.
                if (!found.isEmpty()) own.put(template, found.get(0).kind);
                names.put(template, Names.declared(template.code));
            }
            // A second pass, because loadKind needs the top-level names of every template, filled
            // in by the first loop.
            for (Env.Template template : templates) {
                String kind = loadKind(template);
                if (kind != null) atLoad.put(template, kind);
            }
        }

        /** What this template reaches outside as it loads, following the functions
         *  and other templates its load-time code uses. */
        private String loadKind(Env.Template template) {
            // Starts from the code that runs at load, with function bodies that don't run then
            // blanked out by topLevel.
            StringBuilder code = new StringBuilder(Names.topLevel(template.code));
            // Named functions of this template, which are added to the load-time code only once
            // something in it uses their names.
            Map<String, String> functions = Names.functionTexts(template.code);
            // A call through a computed name or call/apply/bind could reach any function, so all
            // their bodies count as running at load.
            if (Names.computedCall(code.toString())) {
                /* A call through a computed name can reach any of its functions. */
                for (String body : functions.values()) code.append('\n').append(body);
            }
            // Holds function names and templates together, hence Set<Object>.
            Set<Object> followed = new HashSet<>();
            boolean grew;
            do {
                grew = false;
                for (Map.Entry<String, String> function : functions.entrySet()) {
                    if (followed.contains(function.getKey())) continue;
                    // Assignments to the name and typeof tests of it are removed first, so `send =
                    // null` or `typeof send` alone does not count as calling send.
                    String beside = Names.withoutAssignments(code.toString(), function.getKey());
                    if (!Names.uses(beside, Set.of(function.getKey()))) continue;
                    followed.add(function.getKey());
                    code.append('\n').append(function.getValue());
                    grew = true;
                }
                // Another template's whole code joins once this code uses any name that template
                // declares at its top scope.
                for (Env.Template other : templates) {
                    if (other == template || followed.contains(other)) continue;
                    if (!Names.uses(code.toString(), names.get(other))) continue;
                    followed.add(other);
                    code.append('\n').append(other.code);
                    grew = true;
                }
            } while (grew);
            // The first finding in the collected text decides the kind.
            List<ExternalCheck.Finding> found = ExternalCheck.scan("template", code.toString());
            return found.isEmpty() ? null : found.get(0).kind;
        }

        /** What the first template loaded in this context reaches as it loads. */
        String onLoad(ContextType context) {
            // Templates are tried in env order, so the first template loading in this context that
            // reaches outside on load names the kind, even if later ones reach something else.
            for (Env.Template template : templates) {
                if (atLoad.containsKey(template) && template.contexts.contains(context)) {
                    return atLoad.get(template);
                }
            }
            return null;
        }

        /** The templates a script leads to, followed to what they in turn lead to,
         *  optionally starting with every template that reaches outside as it loads. */
        Set<Env.Template> used(String code, boolean whatLoads) {
            // Null code is read as empty, so only load-time templates can be found then.
            StringBuilder text = new StringBuilder(code == null ? "" : code);
            Set<Env.Template> follow = new LinkedHashSet<>();
            // With whatLoads, templates that reach outside as they load are followed even if
            // nothing names them, and their code joins the text so what they use is followed too.
            if (whatLoads) {
                for (Env.Template template : templates) {
                    if (atLoad.containsKey(template)) {
                        follow.add(template);
                        text.append('\n').append(template.code);
                    }
                }
            }
            boolean grew;
            // Each added template's code joins the text, so a template used only by another
            // template is found on a later pass; the loop ends when a pass adds nothing.
            do {
                grew = false;
                for (Env.Template template : templates) {
                    if (follow.contains(template)) continue;
                    if (!Names.uses(text.toString(), names.get(template))) continue;
                    follow.add(template);
                    text.append('\n').append(template.code);
                    grew = true;
                }
            } while (grew);
            return follow;
        }

        /** What one script reaches outside through, a template included. */
        String kind(String script) {
            // The script's own findings win; otherwise the first template it leads to, in env
            // order, that reaches outside by itself gives the kind. Load-time reach is left to
            // onLoad.
            List<ExternalCheck.Finding> found = ExternalCheck.scan("script", script);
            if (!found.isEmpty()) return found.get(0).kind;
            for (Env.Template template : used(script, false)) {
                if (own.containsKey(template)) return own.get(template);
            }
            return null;
        }
    }

    /** What a piece of code defines at its top scope, and which functions it reaches. */
    static final class Names {
        private Names() {}

        /**
         * Matches `function name(` where "function" follows no identifier character or dot; the
         * name is group 1.
         */
        private static final Pattern FUNCTION = Pattern.compile("(?<![\\w$.])function\\s+([A-Za-z_$][\\w$]*)\\s*\\(");
        /**
         * Matches a var, let or const declaration and captures the first name only, so `let a, b`
         * yields a.
         */
        private static final Pattern VARIABLE = Pattern.compile("(?<![\\w$.])(?:var|let|const)\\s+([A-Za-z_$][\\w$]*)");
        /**
         * An assignment at the start of a statement, after ; { } , or a line break, with == and =>
         * excluded; `count = 0` matches, `if (count == 0)` does not.
         */
        private static final Pattern ASSIGNED = Pattern.compile("(?:^|[;{},\\n])\\s*([A-Za-z_$][\\w$]*)\\s*=(?![=>])");

        /** The code without comments, and with strings and regex literals blanked,
         *  so that only code is read. */
        static String clean(String script) {
            // Comments are stripped before strings are blanked, and strings before regex literals,
            // so quote or slash characters inside comments and strings are never read as opening
            // something.
            return blankRegex(ExternalCheck.blankStrings(ExternalCheck.stripComments(script == null ? "" : script)));
        }

        /** Blanks the inside of regex literals, so their brackets and words aren't
         *  read as code. */
        static String blankRegex(String code) {
            // A slash opens a regex literal when nothing came before it, when the last non-space
            // character is an operator or opening punctuation, or after return or typeof;
            // otherwise it is division. In `a = /x}/.test(s)` the "x}" is blanked, so the brace no
            // longer changes depths, while `x / y` is left alone.
            StringBuilder text = new StringBuilder(code);
            char before = 0;
            int lastIndex = -1;
            for (int i = 0; i < code.length(); i++) {
                char c = code.charAt(i);
                if (c == '/' && (before == 0 || "(,=:[!&|?{};+-*%<>~^".indexOf(before) >= 0
                    || endsWithWord(code, lastIndex, "return") || endsWithWord(code, lastIndex, "typeof"))) {
                    int end = i + 1;
                    boolean inSet = false;
                    // A literal cannot span lines, so a slash with no closing slash before the
                    // line break is left as it was.
                    while (end < code.length() && code.charAt(end) != '\n') {
                        char inside = code.charAt(end);
                        // A backslash skips the next character, so `\/` does not end the literal.
                        if (inside == '\\') { end++; }
                        else if (inside == '[') inSet = true;
                        else if (inside == ']') inSet = false;
                        else if (inside == '/' && !inSet) break;
                        end++;
                    }
                    // Only a closed literal is blanked; its slashes stay, so the text keeps its
                    // length and positions still line up with the original.
                    if (end < code.length() && code.charAt(end) == '/') {
                        for (int k = i + 1; k < end; k++) text.setCharAt(k, ' ');
                        // The literal counts as one value, so a slash straight after it is read as
                        // division.
                        i = end;
                        before = '/';
                        lastIndex = end;
                        continue;
                    }
                }
                // before and lastIndex track the last non-space character, which decides the next
                // slash.
                if (!Character.isWhitespace(c)) { before = c; lastIndex = i; }
            }
            return text.toString();
        }

        /** Whether the code ends, right there, with this word. */
        private static boolean endsWithWord(String code, int end, String word) {
            // True only when the word ends exactly at end and is not the tail of a longer
            // identifier, so "xreturn /a/" does not count; end is -1 before any character has been
            // seen, which gives false.
            int start = end - word.length() + 1;
            return end >= 0 && start >= 0 && code.startsWith(word, start)
                && (start == 0 || !Character.isJavaIdentifierPart(code.charAt(start - 1)));
        }

        /** The brace depth of every position, taken from the clean text. */
        private static int[] depths(String code) {
            // Each position gets the depth before its own character is applied, so in "a{b}c" the
            // depths are 0,0,1,1,0; a stray closing brace never takes the depth below zero.
            int[] depth = new int[code.length()];
            int current = 0;
            for (int i = 0; i < code.length(); i++) {
                depth[i] = current;
                if (code.charAt(i) == '{') current++;
                else if (code.charAt(i) == '}' && current > 0) current--;
            }
            return depth;
        }

        /** Names the code declares or assigns at its top scope. */
        static Set<String> declared(String script) {
            // The captured name must sit at depth 0, so `function f() { var x = 1; }` yields only
            // f.
            String code = clean(script);
            int[] depth = depths(code);
            Set<String> found = new LinkedHashSet<>();
            for (Pattern pattern : new Pattern[] { FUNCTION, VARIABLE, ASSIGNED }) {
                Matcher matcher = pattern.matcher(code);
                while (matcher.find()) {
                    if (depth[matcher.start(1)] == 0) found.add(matcher.group(1));
                }
            }
            return found;
        }

        /** The functions a piece of code declares at its top scope. */
        static Set<String> functions(String script) {
            // Like declared, but only function declarations, so variables and assignments are not
            // included.
            String code = clean(script);
            int[] depth = depths(code);
            Set<String> out = new LinkedHashSet<>();
            Matcher matcher = FUNCTION.matcher(code);
            while (matcher.find()) if (depth[matcher.start(1)] == 0) out.add(matcher.group(1));
            return out;
        }

        /** A function anywhere in a piece of code, with the name, property key or
         *  owning object it can be reached by. */
        private static final class Fn {
            /**
             * Offsets into the cleaned text with end exclusive; name is set only for top-level
             * functions, while key and owner are filled in, where found, for functions without
             * one; calledNow marks a function called right where it is defined.
             */
            final int start;
            final int end;
            final String name;
            final boolean calledNow;
            String key;
            String owner;
            Fn(int start, int end, String name, boolean calledNow) {
                this.start = start;
                this.end = end;
                this.name = name;
                this.calledNow = calledNow;
            }
        }

        /**
         * Matches text that ends in `key:` or `.key =`, with an optional opening parenthesis, just
         * before a function: `{ toString: function() {` gives toString and `obj.run = function`
         * gives run.
         */
        private static final Pattern MEMBER_KEY =
            Pattern.compile("(?:([A-Za-z_$][\\w$]*)\\s*:|\\.\\s*([A-Za-z_$][\\w$]*)\\s*=)\\s*(?:\\(\\s*)?\\z");
        /**
         * A variable assigned an object literal, `config = {`, taken as the possible owner of
         * functions inside it.
         */
        private static final Pattern OBJECT_AT =
            Pattern.compile("(?<![\\w$.])([A-Za-z_$][\\w$]*)\\s*=\\s*\\{");
        /**
         * A call on a bracketed name, `x[k](`, or through call, apply or bind, where the callee
         * cannot be read from the text.
         */
        private static final Pattern COMPUTED_CALL =
            Pattern.compile("\\]\\s*\\(|\\.\\s*(?:call|apply|bind)\\s*\\(");
        /** Names the engine calls on an object by itself, so a property with one of
         *  these names runs even where nobody calls it by name. */
        private static final Set<String> COERCION = Set.of("valueOf", "toString", "toJSON", "toLocaleString");

        /**
         * Finds braced functions, `function …) {` and `=> {`, and then arrows without braces; a
         * function nested in another appears as its own entry.
         */
        private static List<Fn> functions(String text, int[] depth) {
            List<Fn> out = new ArrayList<>();
            // The `[^{;]*?` keeps the match to one header, so a `function` word with no body
            // before the next brace or semicolon is skipped.
            Matcher braced = Pattern.compile("(?<![\\w$.])function\\b[^{;]*?\\)\\s*\\{|=>\\s*\\{").matcher(text);
            while (braced.find()) {
                int start = braced.start();
                // An unbalanced body is taken to run to the end of the text.
                int end = matching(text, braced.end() - 1);
                if (end < 0) end = text.length() - 1;
                // Called at once when what follows the body is an optional `)` and then `(` or
                // .call/.apply, as in `(function () { … })()`.
                out.add(fn(text, depth, start, end + 1, CALLED.matcher(text.substring(end + 1)).find()));
            }
            /* An arrow without braces ends at the first comma, semicolon or line
             * break at its own depth, or at the bracket that closes around it. */
            Matcher arrow = ARROW_EXPRESSION.matcher(text);
            while (arrow.find()) {
                int end = arrow.end();
                int opened = 0;
                while (end < text.length()) {
                    char c = text.charAt(end);
                    if (c == '(' || c == '[' || c == '{') opened++;
                    else if (c == ')' || c == ']' || c == '}') {
                        // A closing bracket that was never opened ends the body, so in `f(x => x *
                        // 2)` the arrow ends before the `)`.
                        if (opened-- == 0) break;
                    } else if (opened == 0 && (c == ',' || c == ';' || c == '\n')) break;
                    end++;
                }
                // An expression arrow is never counted as called at once.
                out.add(fn(text, depth, arrow.start(), end, false));
            }
            return out;
        }

        /**
         * A name is looked for only at depth 0, so nested functions are never named.
         */
        private static Fn fn(String text, int[] depth, int start, int end, boolean calledNow) {
            String name = null;
            if (depth[start] == 0) {
                // A declaration names itself: the text from start begins with `function name`.
                Matcher declaredAt = DECLARED_AT.matcher(text.substring(start));
                if (declaredAt.find()) name = declaredAt.group(1);
                else {
                    /* A top-level function without a declared name is named by the
                     * variable it is assigned to. */
                    Matcher hung = (text.startsWith("=>", start) ? ARROW_ASSIGNED_TO : ASSIGNED_TO)
                        .matcher(text.substring(Math.max(0, start - 200), start));
                    if (hung.find()) name = hung.group(1);
                }
            }
            Fn found = new Fn(start, end, name, calledNow);
            // Only unnamed functions get a key or owner; a named one is reached by its name.
            if (name == null) {
                Matcher member = MEMBER_KEY.matcher(text.substring(Math.max(0, start - 200), start));
                if (member.find()) found.key = member.group(1) != null ? member.group(1) : member.group(2);
                // The owner is the last top-level `name = {` before the function whose closing
                // brace lies at or after its start, that is, the object literal enclosing it; the
                // search stops at the first match past the start.
                Matcher holder = OBJECT_AT.matcher(text);
                while (holder.find() && holder.start() < start) {
                    if (depth[holder.start()] == 0 && matching(text, holder.end() - 1) >= start) {
                        found.owner = holder.group(1);
                    }
                }
            }
            return found;
        }

        /** The code without comments, with the bodies of functions that don't run
         *  when it loads blanked out. */
        static String topLevel(String script) {
            // The answer is built from the comment-stripped text so strings and regex stay
            // readable for ExternalCheck, while positions are found in the cleaned text and
            // applied to it at the same indices.
            String withComments = ExternalCheck.stripComments(script == null ? "" : script);
            String code = clean(script);
            List<Fn> found = functions(code, depths(code));
            // Named and unnamed bodies are marked apart; unnamed ones may be restored below, named
            // ones never are.
            boolean[] named = new boolean[code.length()];
            boolean[] anonymous = new boolean[code.length()];
            for (Fn function : found) {
                // A function called where it is defined runs at load, so it is kept.
                if (function.calledNow) continue;
                boolean[] mark = function.name != null ? named : anonymous;
                for (int i = function.start; i < function.end && i < code.length(); i++) {
                    mark[i] = true;
                }
            }
            StringBuilder out = new StringBuilder(code);
            for (int i = 0; i < code.length(); i++) {
                // Line breaks survive blanking, so line counts don't change.
                if ((named[i] || anonymous[i]) && code.charAt(i) != '\n') out.setCharAt(i, ' ');
            }
            /* Unnamed functions that something at the top scope may still call are
             * kept. */
            boolean hasCall = CALL_OR_NEW.matcher(out).find();
            boolean hasComputed = COMPUTED_CALL.matcher(out).find();
            // Unnamed functions that loads judges may run are kept in the answer.
            boolean[] loaded = new boolean[code.length()];
            for (Fn function : found) {
                if (function.calledNow || function.name != null) continue;
                if (loads(function, code, out.toString(), hasCall, hasComputed)) {
                    for (int i = function.start; i < function.end && i < code.length(); i++) loaded[i] = true;
                }
            }
            StringBuilder text = new StringBuilder(withComments.length());
            for (int i = 0; i < withComments.length(); i++) {
                // Marks are indexed in the cleaned text; positions beyond it are always kept.
                boolean removed = (i < code.length()) && (named[i] || anonymous[i]) && !loaded[i];
                text.append(removed && withComments.charAt(i) != '\n' ? ' ' : withComments.charAt(i));
            }
            return text.toString();
        }

        /** Whether an unnamed function may run on load: the engine calls coercion
         *  methods by itself, and otherwise a property is taken as called when the
         *  code calls it by its key or uses the object that owns it. */
        private static boolean loads(Fn function, String code, String blanked, boolean hasCall, boolean hasComputed) {
            // A function under valueOf, toString, toJSON or toLocaleString can be run by the
            // engine's own conversions, so it is kept even when nothing calls anything.
            if (function.key != null && COERCION.contains(function.key)) return true;
            if (!hasCall) return false;
            if (function.key != null) {
                // With a computed call anywhere, any keyed function might be the one called, which
                // falls through to true below.
                if (!hasComputed) {
                    // The function's own text is blanked so its body cannot count as a call of
                    // itself.
                    String rest = code.substring(0, function.start) + " ".repeat(function.end - function.start)
                        + code.substring(Math.min(function.end, code.length()));
                    // A call such as `.run(` elsewhere in the code keeps a function under the key
                    // run.
                    if (Pattern.compile("\\.\\s*" + Pattern.quote(function.key) + "\\s*\\(")
                        .matcher(rest).find()) return true;
                    if (function.owner != null) {
                        // The owning object used as a value, as in `print(config)`, could hand it
                        // to code that calls the function; `config.x` and `config = …` don't
                        // count, and the blanked text is searched so uses inside removed bodies
                        // don't count either.
                        return Pattern.compile("(?<![\\w$.])" + Pattern.quote(function.owner) + "(?![\\w$]|\\s*\\.|\\s*=(?![=>]))")
                            .matcher(blanked).find();
                    }
                    // A keyed function with no call by key and no owner in use stays removed.
                    return false;
                }
            }
            // A function with no key, such as one passed as an argument, is assumed to run
            // whenever the top-level code calls anything.
            return true;
        }

        /** Whether the code calls something through a computed name or through
         *  call, apply or bind. */
        static boolean computedCall(String script) {
            // The check runs on cleaned code, so `](` inside a string or comment does not count.
            return COMPUTED_CALL.matcher(clean(script)).find();
        }

        /**
         * open must be the index of an opening brace; returns its closing brace's index, or -1
         * when the text ends first.
         */
        private static int matching(String code, int open) {
            int depth = 0;
            for (int i = open; i < code.length(); i++) {
                if (code.charAt(i) == '{') depth++;
                else if (code.charAt(i) == '}' && --depth == 0) return i;
            }
            return -1;
        }

        /** Each named function's text, without comments, by its name. */
        static Map<String, String> functionTexts(String script) {
            // Each text comes from the comment-stripped source at the cleaned text's offsets; when
            // a name is declared twice the first declaration wins.
            String withComments = ExternalCheck.stripComments(script == null ? "" : script);
            String code = clean(script);
            Map<String, String> texts = new LinkedHashMap<>();
            for (Fn function : functions(code, depths(code))) {
                if (function.name != null && !texts.containsKey(function.name)) {
                    texts.put(function.name,
                        withComments.substring(function.start, Math.min(function.end, withComments.length())));
                }
            }
            return texts;
        }

        /** The code with assignments to the name and typeof checks of it removed,
         *  so only real uses of it remain. */
        static String withoutAssignments(String code, String name) {
            // `send = null` and `typeof send` are removed while `send()` stays; `==` and `=>` are
            // not taken for assignment.
            return code.replaceAll("(?<![\\w$.])" + Pattern.quote(name) + "\\s*=(?![=>])", " ")
                .replaceAll("(?<![\\w$.])typeof\\s+" + Pattern.quote(name) + "(?![\\w$])", " ");
        }

        /**
         * Anchored to the start of the text, so it only names a function whose text begins with
         * its declaration.
         */
        private static final Pattern DECLARED_AT = Pattern.compile("\\Afunction\\s+([A-Za-z_$][\\w$]*)");
        /**
         * The text before a function ending in `name =` with an optional `(`, as in `helper =
         * function` or `helper = (function`.
         */
        private static final Pattern ASSIGNED_TO = Pattern.compile("(?<![\\w$.])([A-Za-z_$][\\w$]*)\\s*=\\s*(?:\\(\\s*)?\\z");
        /* For an arrow, the parameter list or single parameter sits between the
         * assignment and the arrow. */
        private static final Pattern ARROW_ASSIGNED_TO = Pattern.compile("(?<![\\w$.])([A-Za-z_$][\\w$]*)\\s*=\\s*(?:\\([^()]*\\)|[A-Za-z_$][\\w$]*)\\s*\\z");
        /**
         * Counts `new`, an identifier followed by `(` other than if, for, while, switch, catch,
         * function, return or typeof, and a call on a bracket or parenthesis result such as `f()(`
         * or `a[0](`.
         */
        private static final Pattern CALL_OR_NEW = Pattern.compile("(?<![\\w$])new\\b|(?<![\\w$])(?!(?:if|for|while|switch|catch|function|return|typeof)\\b)[A-Za-z_$][\\w$]*\\s*\\(|[\\])]\\s*\\(");
        /**
         * Read on the text right after a function body: an optional `)`, then `(` or .call/.apply.
         */
        private static final Pattern CALLED = Pattern.compile("\\A\\s*\\)?\\s*(?:\\(|\\.\\s*(?:call|apply)\\b)");

        /** An arrow function whose body has no braces. */
        private static final Pattern ARROW_EXPRESSION = Pattern.compile("=>\\s*(?!\\{)");

        /**
         * True when any name occurs as a whole identifier in the cleaned code, not after a dot
         * unless the dot follows `this`; for {send}, `send(x)` and `this.send()` count, `obj.send`
         * and `"send"` do not. No names gives false.
         */
        static boolean uses(String code, Set<String> names) {
            if (names == null || names.isEmpty()) return false;
            StringBuilder alternation = new StringBuilder();
            for (String name : names) {
                if (alternation.length() > 0) alternation.append('|');
                alternation.append(Pattern.quote(name));
            }
            return Pattern.compile("(?:(?<![\\w$.])|(?<=(?<![\\w$.])this\\.))(?:" + alternation + ")(?![\\w$])")
                .matcher(clean(code)).find();
        }

    }

    /** How a kind of outside reach reads in a sentence. */
    static String externalPhrase(String kind) {
        // String.valueOf turns null into "null", which like any unlisted kind falls to the Java
        // class wording.
        switch (String.valueOf(kind)) {
            case "database": return "calls a database";
            case "files": return "reads or writes files";
            case "network": return "calls the network";
            case "other channels": return "routes to another channel";
            case "channel control": return "starts or stops channels";
            case "stored attachments": return "changes stored attachments";
            case "operating system": return "reaches the operating system";
            case "dynamic code": return "runs code that can't be checked";
            case "script libraries": return "loads script libraries";
            case "live object": return "uses a live object stored in a global or configuration map";
            default: return "uses a Java class that may reach outside the engine";
        }
    }

    /** Adds the scripts of a connector's enabled rules and steps, by where they are. */
    private static void addElements(Map<String, String> code, String where, Connector connector, boolean response) {
        // With response set only the response transformer's enabled steps are added; otherwise
        // rules, then steps, each numbered from 1 separately, so labels read "Source filter rule 2
        // · name". A failure partway keeps entries added before it and adds the note under the
        // bare where label.
        try {
            if (response) {
                if (connector.getResponseTransformer() == null) return;
                int n = 0;
                for (Step step : connector.getResponseTransformer().getEnabledElements()) {
                    n++;
                    code.put(where + " transformer step " + n + " · " + label(step.getName(), step.getType()),
                        step.getScript(true));
                }
                return;
            }
            int n = 0;
            if (connector.getFilter() != null) {
                for (Rule rule : connector.getFilter().getEnabledElements()) {
                    n++;
                    code.put(where + " filter rule " + n + " · " + label(rule.getName(), rule.getType()),
                        rule.getScript(true));
                }
            }
            n = 0;
            if (connector.getTransformer() != null) {
                for (Step step : connector.getTransformer().getEnabledElements()) {
                    n++;
                    code.put(where + " transformer step " + n + " · " + label(step.getName(), step.getType()),
                        step.getScript(true));
                }
            }
        } catch (Exception e) {
            /* A script that can't be built is kept as a note rather than dropped. */
            code.put(where, "/* script could not be built: " + e.getMessage() + " */");
        }
    }

    /**
     * A blank name falls back to the element's type, so an unnamed rule is labelled by its kind.
     */
    private static String label(String name, String type) {
        return name == null || name.isBlank() ? type : name;
    }

    /** Whether the script is empty or the engine's default preprocessor. */
    static boolean isDefaultPreprocessor(String script) {
        // Empty or blank counts as default; otherwise both texts lose whitespace and whatever
        // stripComments removes before comparing, so a script that differs from the default only
        // in spacing still counts as default.
        if (script == null || script.isBlank()) return true;
        return squash(script).equals(squash("""
            // Modify the message variable below to pre process data
            return message;"""));
    }

    /**
     * Removes every whitespace run, so `return message;` and `return  message ;` compare equal.
     */
    private static String squash(String script) {
        return ExternalCheck.stripComments(script).replaceAll("\\s+", "");
    }

    /* ==================================================================
     *  The run
     * ================================================================== */

    public ObjectNode run(Request request) {
        // Measured from here so durationMs covers the static check as well, in both the refused
        // and the completed answer.
        long startedAt = System.nanoTime();
        int timeout = clampTimeout(request.timeoutMs);
        Channel channel = request.channel;

        ObjectNode out = JSON.createObjectNode();
        // sent is always false: destinations stop after their filters and transformers.
        out.put("schemaVersion", 1).put("sent", false)
            .put("channelId", channel.getId()).put("channelName", channel.getName());
        ObjectNode input = out.putObject("input").put("kind", request.inputKind)
            .put("characters", request.raw == null ? 0 : request.raw.length());
        // Only a stored message has an id worth reporting.
        if ("messageId".equals(request.inputKind)) input.put("messageId", request.messageId);
        out.put("timeoutMs", timeout);

        /* Scripts that reach outside the engine refuse the run unless the caller
         * allowed them or asked to stop before them. */
        List<ExternalCheck.Finding> findings = precheck(channel, request.response != null || !request.responses.isEmpty());
        // Stop-before mode is reported as not allowed, because the reaching scripts are not run
        // there.
        ObjectNode external = out.putObject("external").put("allowed", request.allowExternal && !request.stopBeforeExternal);
        if (request.stopBeforeExternal) external.put("mode", "stopBefore");
        ArrayNode found = external.putArray("found");
        for (ExternalCheck.Finding finding : findings) {
            found.addObject().put("where", finding.where).put("line", finding.line)
                .put("kind", finding.kind).put("match", finding.match);
        }
        // Any finding refuses the run unless the caller allowed outside calls or asked to stop
        // before them; the found list above is still returned.
        if (!findings.isEmpty() && !request.allowExternal && !request.stopBeforeExternal) {
            out.put("ok", false).put("refused", "external")
                .put("message", "Some steps reach outside the engine (" + kinds(findings)
                    + "). A test run would really do that, because only sending is switched off. "
                    + "Look at the list, then run again and confirm to allow it.");
            out.put("durationMs", (System.nanoTime() - startedAt) / 1_000_000L);
            return out;
        }

        // Written before the Run is built, whose constructor adds map details to the same loaded
        // node.
        describeLoaded(out, channel.getId());
        Run running = new Run(request, out, timeout);
        // Outside stop-before mode blocked stays empty, so stopIfBlocked and the key lookups find
        // nothing.
        if (request.stopBeforeExternal) running.blocked = blockedSteps(channel);
        // Returns after the job ends, or after the time limit plus up to two seconds once it had
        // to be halted.
        Thread thread = execute(running, running::pipeline, timeout);

        /* The worker may still be running; closing the run stops it writing into
         * the answer, and a copy is returned. */
        boolean timedOutAtLimit = running.timedOut;
        // The worker writes into the answer under this monitor, so after closed is set the guarded
        // writers leave the answer alone.
        synchronized (running) {
            running.closed = true;
            out.put("ok", true);
            // timedOut is set by execute at the limit, or when a halted run actually reached a
            // step boundary and stopped there.
            out.put("timedOut", timedOutAtLimit || (running.halted && running.sawHalt));
            if (timedOutAtLimit) {
                out.put("message", "The run took longer than " + (timeout / 1000) + " s and was stopped. "
                    + "Look for a loop or a slow call in the step marked \"stopped\".");
            }
            if (thread.isAlive()) {
                out.put("stillRunning", "A script is still waiting on something outside the engine "
                    + "(a database or network call); it was told to stop.");
            }
            out.put("durationMs", (System.nanoTime() - startedAt) / 1_000_000L);
            // Any value that cap withheld drove the budget below zero.
            out.put("truncated", running.budget < 0);
            return out.deepCopy();
        }
    }

    /**
     * The job runs on the thread RunWorkers.start returns. At the limit the run is marked timed
     * out, the running script's context is halted, the thread interrupted and given two more
     * seconds; the thread is returned so callers can see whether it is still alive.
     */
    private static Thread execute(Run running, Runnable job, int timeoutMs) {
        Thread thread = RunWorkers.start(job, "Evmelin test run " + running.channelId);
        try {
            thread.join(timeoutMs);
            if (thread.isAlive()) {
                running.timedOut = true;
                running.halt();
                thread.interrupt();
                thread.join(2_000);
            }
        } catch (InterruptedException interrupted) {
            // When the caller is interrupted while waiting, the run is halted the same way and the
            // interrupt status is restored for the caller.
            running.halt();
            thread.interrupt();
            Thread.currentThread().interrupt();
        }
        return thread;
    }

    /**
     * Whether a condition, run as the only rule of the channel's source filter,
     * admits the message. The answer holds only {@code matched} and, when there
     * was one, {@code error}.
     */
    public ObjectNode matches(Request request, String script, int timeout) {
        // Reuses the Run machinery on a private answer and returns a fresh node with only matched
        // and error, so nothing else the run wrote leaks out.
        ObjectNode out = JSON.createObjectNode();
        /* A condition that reaches outside the engine is not run. */
        if (outsideKind(request.channel.getId(), script) != null) {
            // Refused before any thread starts, so such a condition never runs.
            return out.put("matched", false).put("error", "ReachesOutside");
        }
        Run running = new Run(request, out, timeout);
        Thread thread = execute(running, () -> running.condition(script), timeout);
        synchronized (running) {
            running.closed = true;
            // A timeout overrides whatever the worker wrote, since the monitor is held and closed
            // is now set.
            if (running.timedOut) out.put("matched", false).put("error", "Timeout");
            if (thread.isAlive()) out.put("stillRunning", true);
            /* Only the answer is returned, not what else the run wrote. */
            ObjectNode answer = JSON.createObjectNode();
            // A missing matched reads as false.
            answer.put("matched", out.path("matched").asBoolean(false));
            if (out.has("error")) answer.put("error", out.path("error").asText());
            return answer;
        }
    }

    /**
     * Distinct kinds in first-seen order, e.g. "network, files".
     */
    private static String kinds(List<ExternalCheck.Finding> findings) {
        Set<String> kinds = new LinkedHashSet<>();
        for (ExternalCheck.Finding f : findings) kinds.add(f.kind);
        return String.join(", ", kinds);
    }

    /** One run: its output, limits and copy maps, and the callbacks the steps
     *  report through. */
    @SuppressWarnings("deprecation")
    final class Run implements Probe.Listener, Sandbox.Sink, Sandbox.Live {
        /**
         * The request and answer this run serves; timeout is the clamped limit, used in the
         * timeout messages.
         */
        final Request req;
        final ObjectNode out;
        final int timeout;
        final Channel channel;
        final String channelId;
        final String channelName;

        /**
         * Volatile because the calling thread sets halted and timedOut and reads current while the
         * worker runs; sawHalt records that a step boundary actually saw the halt.
         */
        volatile boolean halted;
        volatile boolean sawHalt;
        volatile boolean timedOut;
        volatile Context current;
        /**
         * Guarded by this object's monitor; once set, the writers that check it leave the answer
         * alone.
         */
        boolean closed;
        /** The rules, steps and scripts this run stops before, by key. */
        Map<String, String> blocked = Map.of();
        /**
         * Set when a stop happened: the kind reached, then where ("rule", "step" or "script") and
         * the index as text; kept set so later boundaries throw again until a destination loop
         * consumes it.
         */
        String[] blockedAt;
        /**
         * Where the worker currently is, read by used when a live object is touched mid-script.
         */
        volatile String atKind = "script";
        volatile int atIndex;

        /**
         * Characters left for the answer; cap lowers it and it may go negative.
         */
        long budget = OUTPUT_BUDGET;

        /**
         * Copies of the engine's maps wrapped so scripts read and write them without touching the
         * real ones; each is made ready per context in exec.
         */
        final Sandbox.CopyStore globalMap;
        final Sandbox.CopyStore globalChannelMap;
        final Sandbox.CopyStore configurationMap;
        /**
         * The router, alerts and probe report back into this run through its callbacks.
         */
        final Sandbox.Router router = new Sandbox.Router(this);
        final Sandbox.Alerts alerts = new Sandbox.Alerts(this);
        final Probe probe = new Probe(this);
        /**
         * Enabled destinations by name in channel order, feeding the initial destinationSet and
         * the response map lookups; with duplicate names the later id wins.
         */
        final Map<String, Integer> destinationIdMap = new LinkedHashMap<>();

        /**
         * The Track of the script executing now, swapped by exec; log and routed attach to it.
         */
        Track track;
        int logLines;

        Run(Request req, ObjectNode out, int timeout) {
            this.req = req;
            this.out = out;
            this.timeout = timeout;
            this.channel = req.channel;
            this.channelId = channel.getId();
            this.channelName = channel.getName();
            // Each CopyStore is built on a copy from env, and configurationMap's copy is blanked
            // of secrets when the request asks.
            this.globalMap = new Sandbox.CopyStore("globalMap", env.globalMapCopy(), this);
            Map channelMap = env.globalChannelMapCopy(channelId);
            this.globalChannelMap = new Sandbox.CopyStore("globalChannelMap", channelMap, this);
            this.configurationMap = new Sandbox.CopyStore(
                "configurationMap", env.configurationMapCopy(req.maskSecrets), this);

            ObjectNode loaded = obj(out, "loaded");
            // A null copy means the channel has no deployed map, which the loaded section says in
            // words.
            loaded.put("globalChannelMap", channelMap == null
                ? "empty: this channel isn't deployed"
                : "copy of the deployed channel's (" + channelMap.size() + " entries)");
            loaded.put("globalMap", "copy (" + globalMap.size() + " entries)");
            for (Connector connector : channel.getDestinationConnectors()) {
                if (connector.isEnabled()) {
                    destinationIdMap.put(connector.getName(), connector.getMetaDataId());
                }
            }
        }

        /* ---- limits ---- */

        void halt() {
            // The flag comes first, so a script between boundaries stops at the next checkHalt;
            // the running context, if any, is halted through env.
            halted = true;
            Context context = current;
            if (context != null) env.halt(context);
        }

        /* Called at every step boundary, so a run that was halted stops there. */
        private void checkHalt() {
            // sawHalt is set before throwing, which run uses to report a timeout even when the
            // halt was observed rather than forced.
            if (halted) {
                sawHalt = true;
                throw new Halted();
            }
        }

        /* A script used a live object from a copy map. Outside stop-before mode it
         * gets a TypeError; in stop-before mode the run stops there. */
        @Override
        public Throwable used(String map, String key, String what) {
            // Returns the throwable for the caller to throw. Outside stop-before mode it is a
            // TypeError naming the map and key; in stop-before mode the first position is recorded
            // and Blocked stops the run.
            if (!req.stopBeforeExternal) {
                return ScriptRuntime.typeError(Sandbox.liveMessage(map, key, what));
            }
            if (blockedAt == null) blockedAt = new String[] { "live object", atKind, String.valueOf(atIndex) };
            return new Blocked();
        }

        /* Once stopped, a script that caught the stop is stopped again at its next
         * step boundary. */
        private void checkBlocked() {
            // Throws again for as long as a stop is recorded, so a script that swallowed one
            // cannot carry on.
            if (blockedAt != null) throw new Blocked();
        }

        /* ---- budget: report capped, and say what was not reported ---- */

        synchronized String cap(String value, int limit) {
            // Null passes through free. A longer value is cut to the limit with a note of how many
            // characters were left out, and the budget falls by the shown length, note included.
            // With 40 left, a 60-character value takes it to -20 and gives null, as does every
            // later call, because the budget only falls.
            if (value == null) return null;
            if (value.length() > limit) {
                value = value.substring(0, limit) + "… (" + (value.length() - limit) + " more characters not shown)";
            }
            budget -= value.length();
            return budget < 0 ? null : value;
        }

        /**
         * Three outcomes: null becomes a JSON null, an over-budget value becomes a keyOmitted
         * note, anything else is stored capped.
         */
        synchronized void putText(ObjectNode node, String key, String value, int limit) {
            if (closed) return;
            String shown = cap(value, limit);
            if (value == null) {
                node.putNull(key);
            } else if (shown == null) {
                node.put(key + "Omitted", "answer size limit reached");
            } else {
                node.put(key, shown);
            }
        }

        /* ---- the callbacks the steps report through ---- */

        @Override
        public synchronized void log(String level, String section, String text) {
            // Lines go to the running rule or step when there is one, else to the current script's
            // node, else to the answer's top-level logger; once the budget is spent a line keeps
            // its level and phase but its text becomes a notice.
            if (closed || ++logLines > MAX_LOG_LINES) return;
            ArrayNode logger = track == null ? arr(out, "logger")
                : track.active != null ? arr(track.active, "logger")
                : arr(track.node, "logger");
            String capped = cap(text, MAX_LOG_TEXT);
            logger.addObject().put("level", level).put("phase", section)
                .put("text", capped == null ? "(not shown: answer size limit reached)" : capped);
        }

        /**
         * Each routed message records the target, the route and the label of the script that sent
         * it, with its content under the answer budget.
         */
        @Override
        public synchronized void routed(String channelId, String by, String content) {
            if (closed) return;
            ArrayNode routed = arr(out, "routed");
            if (routed.size() >= MAX_ROUTED) return;
            ObjectNode entry = routed.addObject()
                .put("to", channelId).put("by", by)
                .put("from", track == null ? "" : track.label);
            putText(entry, "message", content, MAX_TEXT);
        }

        /**
         * cap may return null once the budget is spent, leaving that alert's text null.
         */
        @Override
        public synchronized void alert(String text) {
            if (closed) return;
            ArrayNode alerts = arr(out, "alerts");
            if (alerts.size() >= MAX_ROUTED) return;
            alerts.addObject().put("from", track == null ? "" : track.label).put("text", cap(text, MAX_LOG_TEXT));
        }

        /* ---- steps, called from the wrapper ---- */

        @Override
        public void ruleStart(int ordinal) {
            // Halt and block checks come before the element is marked running, and stopIfBlocked
            // after, so a stop planned for this rule leaves it marked running until Track.fail
            // marks it stopped. With no current track nothing is recorded and no plan is checked.
            checkHalt();
            checkBlocked();
            synchronized (this) {
                if (track == null) return;
                track.start(track.rules, ordinal);
            }
            atKind = "rule";
            atIndex = ordinal;
            stopIfBlocked("rule", ordinal);
        }

        /**
         * Builds the planned key from the current node: destination 2's rule 3 is "2:rule:3", step
         * 1 of its response transformer "2:response:step:1"; the source uses 0.
         */
        private void stopIfBlocked(String kind, int index) {
            if (blocked.isEmpty()) return;
            Track current = track;
            // Only nodes with a metaDataId (source or destination) and a destination's response
            // have blocked keys; a response's node sits inside its destination's, so its keys take
            // the metaDataId of the destination's message.
            boolean response = current != null && current.context == ContextType.DESTINATION_RESPONSE_TRANSFORMER;
            // Preprocessor nodes have no metaDataId, so they never match here; preprocess checks
            // their keys before running them.
            if (current == null || !response && !current.node.has("metaDataId")) return;
            String because = blocked.get((response ? current.message.getMetaDataId() + ":response"
                : String.valueOf(current.node.path("metaDataId").asInt())) + ":" + kind + ":" + index);
            if (because == null) return;
            // Recorded before throwing, so exec rethrows Blocked and Track.fail reports the rule
            // or step as stopped rather than failed.
            blockedAt = new String[] { because, kind, String.valueOf(index) };
            throw new Blocked();
        }

        /**
         * The maps are read before taking the monitor; the rule's result and its map changes since
         * the previous boundary go onto the element that ruleStart opened. Rules get no locals
         * diff.
         */
        @Override
        public void ruleEnd(int ordinal, boolean accepted) {
            checkHalt();
            checkBlocked();
            atKind = "script";
            atIndex = 0;
            Track t = track;
            if (t == null) return;
            Map<String, Map<String, String>> maps = t.mapsNow();
            synchronized (this) {
                ObjectNode node = t.end();
                if (node == null) return;
                node.put("status", accepted ? "pass" : "fail");
                t.changes(node, maps, null);
            }
        }

        /**
         * Same order as ruleStart: halt and block checks, the element marked running, position
         * noted, then a planned stop for this step.
         */
        @Override
        public void stepStart(int ordinal) {
            checkHalt();
            checkBlocked();
            synchronized (this) {
                if (track == null) return;
                track.start(track.steps, ordinal);
            }
            atKind = "step";
            atIndex = ordinal;
            stopIfBlocked("step", ordinal);
        }

        /**
         * Reads msg, tmp, the maps and the step's locals after the step and records on the step's
         * element only what differs from the previous step.
         */
        @Override
        public void stepEnd(int ordinal, Function getLocals) {
            checkHalt();
            checkBlocked();
            atKind = "script";
            atIndex = 0;
            Track t = track;
            if (t == null) return;
            /* msg, tmp, the maps and the step's locals are read after the step, to
             * report what it changed. */
            Context cx = Context.getCurrentContext();
            // Values are turned to text by Sandbox.text; the baseline for msg starts null, so the
            // first step with any msg reports it as changed.
            String msg = Sandbox.text(t.scope.get("msg", t.scope));
            String tmp = Sandbox.text(t.scope.get("tmp", t.scope));
            Map<String, Map<String, String>> maps = t.mapsNow();
            Map<String, String> locals = new TreeMap<>();
            try {
                // The function from the wrapper is called with no arguments; only a plain object's
                // own properties become locals, anything else leaves none.
                Object captured = getLocals.call(cx, t.scope, t.scope, new Object[0]);
                if (captured instanceof NativeObject candidates) {
                    for (Object key : candidates.getIds()) {
                        locals.put(String.valueOf(key), Sandbox.text(candidates.get(String.valueOf(key), candidates)));
                    }
                }
            } catch (RuntimeException e) {
                /* Locals that cannot be read are not a reason to take the run
                 * down. */
            }
            synchronized (this) {
                ObjectNode node = t.end();
                if (node == null) return;
                node.put("status", "ok");
                node.put("msgChanged", !Objects.equals(msg, t.lastMsg));
                if (!Objects.equals(msg, t.lastMsg)) { putText(node, "msg", msg, MAX_TEXT); t.lastMsg = msg; }
                // tmp is reported only when it has a value after the step.
                if (tmp != null) {
                    node.put("tmpChanged", !Objects.equals(tmp, t.lastTmp));
                    if (!Objects.equals(tmp, t.lastTmp)) { putText(node, "tmp", tmp, MAX_TEXT); t.lastTmp = tmp; }
                }
                t.changes(node, maps, locals);
            }
        }

        /* ---- pieces per context ---- */

        /** A logger whose output is captured into the answer. */
        public Object logger(String section) {
            // The section names the phase its lines are filed under.
            return new Sandbox.CaptureLogger(this, section);
        }

        /* ---- the whole pipeline ---- */

        void pipeline() {
            // Every enabled destination is listed as notReached before anything runs, so an early
            // stop still shows all of them.
            ObjectNode source;
            synchronized (this) {
                source = out.putObject("source").put("metaDataId", 0)
                    .put("name", "Source").put("status", "notReached");
                for (Connector dest : channel.getDestinationConnectors()) {
                    if (!dest.isEnabled()) continue;
                    arr(out, "destinations").addObject()
                        .put("metaDataId", dest.getMetaDataId())
                        .put("name", dest.getName())
                        .put("transport", dest.getTransportName())
                        .put("status", "notReached")
                        .put("wouldSendTo", dest.getTransportName());
                }
            }

            try {
                Connector sourceConnector = channel.getSourceConnector();
                // The source's inbound data type labels both the raw and the processed raw
                // content.
                String inboundType = sourceConnector.getTransformer().getInboundDataType();
                ConnectorMessage message = sourceMessage();

                String processedRaw = null;
                try {
                    processedRaw = preprocess(message);
                } catch (Failed e) {
                    synchronized (this) {
                        source.put("status", "error").put("reason",
                            "The preprocessor failed, so the message stopped there.");
                        // A failing preprocessor ends the message, matching how the engine treats
                        // it; the error itself is on the preprocessor's node.
                        return;
                    }
                }
                if (processedRaw != null) {
                    /* A preprocessor that changed the message sets its processed raw. */
                    message.setProcessedRaw(new MessageContent(channelId, req.messageId, 0,
                        ContentType.PROCESSED_RAW, processedRaw, inboundType, false));
                }

                // The source's resource ids decide which libraries its scripts can load.
                filterTransform(sourceConnector, message, source, ContextType.SOURCE_FILTER_TRANSFORMER,
                    resourceIds(sourceConnector, true));
                // Only a transformed message reaches destinations; filtered and error get
                // different reasons on every destination.
                if (message.getStatus() != Status.TRANSFORMED) {
                    synchronized (this) {
                        String why = message.getStatus() == Status.FILTERED
                            ? "The source filter rejected the message."
                            : "The source stopped with an error.";
                        for (JsonNode destination : arr(out, "destinations")) {
                            ((ObjectNode) destination).put("reason", why);
                        }
                    }
                    return;
                }

                destinations(message);
            } catch (Halted halted) {
                /* out already says timedOut */
            } catch (Blocked blocked) {
                /* The source never produced a message for the destinations. */
                synchronized (this) {
                    // Destinations that already ran keep their own outcome; only untouched ones
                    // get the reason.
                    for (JsonNode destination : arr(out, "destinations")) {
                        if ("notReached".equals(destination.path("status").asText())) {
                            ((ObjectNode) destination).put("reason",
                                stopper(req) + " stopped before a call outside the engine, "
                                + "before the destinations, so the message went no further.");
                        }
                    }
                }
            } catch (Throwable others) {
                synchronized (this) {
                    // Anything else, such as a missing data type from plugin, becomes the answer's
                    // top-level error, described in the same terms as script errors.
                    if (!closed) out.set("error", describe(others, null, null, null));
                }
            }
        }

        /** The source's message as received: raw content, fresh maps, and every
         *  enabled destination in the destinationSet. */
        private ConnectorMessage sourceMessage() {
            // Built fresh for each use, with metaDataId 0, status RECEIVED and chain and order 0;
            // pipeline and condition each get their own.
            String inboundType = channel.getSourceConnector().getTransformer().getInboundDataType();
            ConnectorMessage message = new ConnectorMessage(channelId, channelName, req.messageId, 0,
                env.serverId(), Calendar.getInstance(), Status.RECEIVED);
            message.setConnectorName("Source");
            message.setChainId(0);
            message.setOrderId(0);
            message.setRaw(new MessageContent(channelId, req.messageId, 0,
                ContentType.RAW, req.raw, inboundType, false));
            Map<String, Object> sourceMap = new HashMap<>(req.sourceMap);
            // Any destinationSet key the caller supplied is replaced by all enabled destination
            // ids. The map is unmodifiable, but the set inside it is a mutable LinkedHashSet, and
            // destinationSet reads it back after the source scripts to pick the destinations.
            sourceMap.put("destinationSet", new LinkedHashSet<>(destinationIdMap.values()));
            message.setSourceMap(Collections.unmodifiableMap(sourceMap));
            message.setChannelMap(new HashMap<>());
            message.setResponseMap(new HashMap<>());
            return message;
        }

        /**
         * Runs the condition as the only rule of the source filter, on the
         * source's message, and writes whether the message passed.
         */
        void condition(String script) {
            // Used by matches. Every failure is caught here and turned into matched false with an
            // error name, so the caller only reads the answer.
            try {
                Connector source = channel.getSourceConnector();
                Transformer transformer = source.getTransformer();
                ConnectorMessage message = sourceMessage();
                DataType in = dataType(transformer.getInboundDataType(), transformer.getInboundProperties(), true);

                // The line break before the closing parenthesis keeps a trailing // comment in the
                // condition from swallowing it; the loose comparison lets 1 or "1" pass while
                // "yes" fails.
                List<ScriptPlan.Element> rules = List.of(new ScriptPlan.Element(
                    "Capture condition", "JavaScript", "return (" + script + "\n) == true;", null));
                // One rule and no steps; the header gets no template type.
                ScriptPlan plan = ScriptPlan.filterTransformer(
                    ScriptPlan.header(serializationType(plugin(transformer.getInboundDataType()),
                        transformer.getInboundProperties(), true).name(), null, false), rules, List.of());
                plan.wrapWith(env.wrap(channelId, ScriptPlan.MARK, ContextType.SOURCE_FILTER_TRANSFORMER));

                ObjectNode node = JSON.createObjectNode();
                // The node is private to this check and only its first rule's error type is read
                // afterwards.
                Track track = new Track(node, "Capture condition", plan, ContextType.SOURCE_FILTER_TRANSFORMER, channelId, message);
                synchronized (this) { track.prepare(rules, List.of()); }
                // Inbound on both sides, since no transformer output is wanted.
                FilterTransformerExecutor executor = executor(in, in);
                executor.setFilterTransformer(new Instrumented(
                    env.contextFactory(resourceIds(source, true)), track, null));
                try {
                    executor.processConnectorMessage(message);
                } catch (DonkeyException e) {
                    message.setStatus(Status.ERROR);
                }

                synchronized (this) {
                    if (closed) return;
                    out.put("matched", message.getStatus() == Status.TRANSFORMED);
                    if (message.getStatus() == Status.ERROR) {
                        // The error type comes from the first rule's recorded error, or "Error"
                        // when none was recorded.
                        out.put("error", node.path("filter").path("rules").path(0)
                            .path("error").path("type").asText("Error"));
                    }
                }
            } catch (Halted haltedOut) {
                /* The caller reports the timeout. */
            } catch (Throwable broken) {
                synchronized (this) {
                    // Named by the exception's simple class name only.
                    if (!closed) out.put("matched", false).put("error", broken.getClass().getSimpleName());
                }
            }
        }

        /* ---- one destination ---- */

        /** The destinations the source left in its destinationSet, or all enabled
         *  ones when it holds no set. */
        @SuppressWarnings("unchecked")
        private Set<Integer> destinationSet(ConnectorMessage message) {
            // The set the source scripts may have shrunk through the destinationSet object; a
            // source map without a set falls back to every enabled destination.
            Object map = message.getSourceMap().get("destinationSet");
            return map instanceof Set<?> set ? (Set<Integer>) set : new LinkedHashSet<>(destinationIdMap.values());
        }

        /**
         * Runs the enabled destinations chain by chain on copies of the source's maps, stopping a
         * chain once one of its destinations is stopped before an outside call.
         */
        private void destinations(ConnectorMessage sourceMessage) throws Exception {
            /* Split into chains: a destination that waits for the previous one
             * joins its chain. */
            List<List<Connector>> chains = new ArrayList<>();
            for (Connector connector : channel.getDestinationConnectors()) {
                if (!connector.isEnabled()) continue;
                // A destination that doesn't wait opens a new chain, and the first one always
                // does: D1, D2 (waits), D3, D4 (waits) give [D1, D2] and [D3, D4].
                if (!connector.isWaitForPrevious() || chains.isEmpty()) chains.add(new ArrayList<>());
                chains.get(chains.size() - 1).add(connector);
            }

            // Read once, after the source's scripts may have removed ids.
            Set<Integer> allowed = destinationSet(sourceMessage);
            // Chains are numbered from 1, the source keeping chain 0.
            int chainId = 0;
            for (List<Connector> chain : chains) {
                chainId++;
                ConnectorMessage previous = null;
                /* Once a destination is stopped before, the rest of its chain is
                 * not run. */
                boolean broken = false;
                for (Connector connector : chain) {
                    // Checked before each destination, so a halt between destinations stops the
                    // loop.
                    checkHalt();
                    if (broken) {
                        synchronized (this) {
                            destinationNode(connector.getMetaDataId()).put("reason",
                                "An earlier destination in its chain stopped before a call "
                                + "outside the engine, so this one wasn't run.");
                        }
                        continue;
                    }
                    ObjectNode node = destinationNode(connector.getMetaDataId());

                    // A removed destination doesn't become previous, so the next one in its chain
                    // still carries the maps of the last one that ran.
                    if (!allowed.contains(connector.getMetaDataId())) {
                        synchronized (this) { node.put("status", "removed"); node.put("reason", "The source's destinationSet removed this destination."); }
                        continue;
                    }

                    ConnectorMessage destinationMessage = new ConnectorMessage(channelId, channelName,
                        req.messageId, connector.getMetaDataId(), env.serverId(), Calendar.getInstance(), Status.RECEIVED);
                    destinationMessage.setConnectorName(connector.getName());
                    destinationMessage.setChainId(chainId);
                    // orderId is the zero-based position in the chain.
                    destinationMessage.setOrderId(chain.indexOf(connector));
                    destinationMessage.setSourceMap(sourceMessage.getSourceMap());
                    /* Carries the previous destination's maps in the chain. Copied so
                     * one destination cannot change what another sees. */
                    ConnectorMessage carried = previous == null ? sourceMessage : previous;
                    destinationMessage.setChannelMap(new HashMap<>(carried.getChannelMap()));
                    destinationMessage.setResponseMap(new HashMap<>(carried.getResponseMap()));
                    /* Each destination starts from the source's encoded message. */
                    destinationMessage.setRaw(new MessageContent(channelId, req.messageId,
                        connector.getMetaDataId(), ContentType.RAW,
                        sourceMessage.getEncoded().getContent(), connector.getTransformer().getInboundDataType(), false));

                    boolean survived;
                    try {
                        filterTransform(connector, destinationMessage, node, ContextType.DESTINATION_FILTER_TRANSFORMER,
                            resourceIds(connector, false));
                        survived = destinationMessage.getStatus() == Status.TRANSFORMED;
                    } catch (Blocked stopped) {
                        // Reporting happened in Track.fail or filterTransform; only the chain is
                        // marked broken.
                        broken = true;
                        /* Reported and consumed, so the next chain can run. */
                        blockedAt = null;
                        continue;
                    }
                    if (survived) {
                        // A per-destination response overrides the shared one; with neither, no
                        // response transformer runs.
                        ResponseInput response = req.responses.getOrDefault(connector.getMetaDataId(), req.response);
                        if (response != null) {
                            try {
                                responseTransform(connector, destinationMessage, node, response);
                            } catch (Blocked stopped) {
                                // Reported on the response; like a stopped destination, it ends its chain.
                                broken = true;
                                blockedAt = null;
                            }
                        }
                    }
                    // Set even when this destination filtered the message, so the next one still
                    // carries its maps.
                    previous = destinationMessage;
                }
            }
        }

        /**
         * Finds the destination's placeholder by metaDataId and appends a new entry if there is
         * none.
         */
        private ObjectNode destinationNode(int metaDataId) {
            synchronized (this) {
                for (JsonNode existing : arr(out, "destinations")) {
                    if (existing.path("metaDataId").asInt() == metaDataId) return (ObjectNode) existing;
                }
                return arr(out, "destinations").addObject().put("metaDataId", metaDataId);
            }
        }

        /* ---- preprocessors ---- */

        private String preprocess(ConnectorMessage message) throws Exception {
            // Global then channel preprocessor; the channel one receives the global one's output.
            // Returns the last result that was not null, or null when neither returned anything.
            String raw = message.getRaw().getContent();
            String changedTo = null;
            String[] global = env.globalPreprocessor();
            ObjectNode preNode; ObjectNode globalNode;
            // Both nodes exist up front, so a stop or skip of either is still reported.
            synchronized (this) {
                globalNode = out.putObject("globalPreprocessor");
                preNode = out.putObject("preprocessor");
            }

            if (global == null) {
                synchronized (this) {
                    globalNode.put("status", "skipped").put("reason",
                        "The global preprocessor is the default script.");
                }
            } else if (blocked.containsKey("pre:global")) {
                // stopBefore throws Blocked, so the channel preprocessor is not run either and
                // pipeline's Blocked handler ends the run.
                stopBefore(globalNode, "Global preprocessor", blocked.get("pre:global"));
            } else {
                /* The script's body is found in the wrapper after doScript's opening
                 * and replaced by the placeholder, so the wrapper can be reused. */
                ScriptPlan plan = ScriptPlan.plain("Global preprocessor", global[1]);
                // The body is searched from the start of doScript's opening; when it can't be
                // found the wrapper becomes the bare placeholder and the body runs unwrapped.
                int callAt = global[0].indexOf(global[1], Math.max(0, global[0].indexOf("function doScript() {")));
                String wrapper = callAt < 0 ? ScriptPlan.MARK
                    : global[0].substring(0, callAt) + ScriptPlan.MARK + global[0].substring(callAt + global[1].length());
                plan.wrapWith(wrapper);
                // The global preprocessor runs on its own factory, and its track gets a null
                // channel id, so its errors carry no template hints.
                String result = runPreprocessor(env.globalScriptContextFactory(), plan, globalNode,
                    "Global preprocessor", ContextType.GLOBAL_PREPROCESSOR, null, message, raw);
                // raw moves on, so the channel preprocessor sees the global output.
                if (result != null) { changedTo = result; raw = result; }
            }

            String local = channel.getPreprocessingScript();
            if (isDefaultPreprocessor(local)) {
                synchronized (this) {
                    preNode.put("status", "skipped").put("reason", "The channel preprocessor is the default script.");
                }
            } else if (blocked.containsKey("pre:channel")) {
                stopBefore(preNode, "Preprocessor", blocked.get("pre:channel"));
            } else {
                ScriptPlan plan = ScriptPlan.plain("Preprocessor", local);
                plan.wrapWith(env.wrap(channelId, ScriptPlan.MARK, ContextType.CHANNEL_PREPROCESSOR));
                // The channel preprocessor reaches the channel's resources rather than any
                // connector's.
                String result = runPreprocessor(env.contextFactory(channelResourceIds()), plan, preNode,
                    "Preprocessor", ContextType.CHANNEL_PREPROCESSOR, channelId, message, raw);
                if (result != null) changedTo = result;
            }
            return changedTo;
        }

        /**
         * Marks the node, lists the stop, and gives the source the reason for going no further
         * before throwing Blocked to end the run.
         */
        private void stopBefore(ObjectNode node, String label, String kind) {
            synchronized (this) {
                node.put("status", "stopped");
                node.putObject("external").put("kind", kind)
                    .put("message", capitalised(externalPhrase(kind)) + notRun(req));
                arr(out, "stoppedBeforeExternal").addObject()
                    .put("where", label).put("kind", kind);
                ((ObjectNode) out.path("source")).put("reason", stopper(req)
                    + " stopped before the " + label.toLowerCase(Locale.ROOT) + ", which calls outside the engine.");
            }
            throw new Blocked();
        }

        /** Returns what the script returned as a string, or null when it returned
         *  nothing. */
        private String runPreprocessor(ContextFactory factory, ScriptPlan plan, ObjectNode node, String label,
            ContextType context, String resourceChannelId, ConnectorMessage message, String raw) throws Failed {
            // A script returning nothing or undefined gives null, meaning unchanged; any other
            // value is converted to a string. changed and output are recorded only when that
            // string differs from the input.
            Track track = new Track(node, label, plan, context, resourceChannelId, message);
            long started = System.nanoTime();
            try {
                return exec(factory, track, scope -> {
                    put(scope, "message", raw);
                    connectorObjects(scope, message, "Source");
                }, (cx, scope, result) -> {
                    String newMessage = result == null || result instanceof Undefined
                        ? null : (String) Context.jsToJava(result, String.class);
                    synchronized (this) {
                        node.put("status", "ok");
                        node.put("changed", newMessage != null && !newMessage.equals(raw));
                        if (newMessage != null && !newMessage.equals(raw)) putText(node, "output", newMessage, MAX_TEXT);
                        track.changes(node, track.mapsNow(), null);
                    }
                    return newMessage;
                });
            } finally {
                // The duration is recorded even when the script failed or was stopped.
                synchronized (this) { node.put("durationMs", (System.nanoTime() - started) / 1_000_000L); }
            }
        }

        /* ---- one filter + transformer owner, source or destination ---- */

        private void filterTransform(Connector connector, ConnectorMessage message, ObjectNode node,
            ContextType type, Set<String> resourceIds) throws Exception {
            // Runs one connector's filter and transformer through the engine's executor and
            // records data types, rule and step results, transformed and encoded content and the
            // maps; Blocked is rethrown, while data type failures become an error status.
            Transformer transformer = connector.getTransformer();
            long started = System.nanoTime();
            DataType in = dataType(transformer.getInboundDataType(), transformer.getInboundProperties(), true);
            DataType outbound = dataType(transformer.getOutboundDataType(), transformer.getOutboundProperties(), false);

            List<ScriptPlan.Element> rules = new ArrayList<>();
            List<ScriptPlan.Element> steps = new ArrayList<>();
            for (Rule rule : connector.getFilter().getEnabledElements()) {
                rules.add(new ScriptPlan.Element(rule.getName(), rule.getType(), rule.getScript(true),
                    rule.getOperator() == null ? null : rule.getOperator().name()));
            }
            for (Step step : transformer.getEnabledElements()) {
                steps.add(new ScriptPlan.Element(step.getName(), step.getType(), step.getScript(true), null));
            }

            synchronized (this) { 
                node.putObject("inbound").put("dataType", transformer.getInboundDataType()).put("serializationType", in.getSerializationType().name());
                node.putObject("outbound").put("dataType", transformer.getOutboundDataType()).put("serializationType", outbound.getSerializationType().name());
            }

            /* Scripts are skipped when there is nothing for them to do: no rules, no
             * steps, the same type in and out, and neither serializer needs a pass. */
            boolean needed = !rules.isEmpty() || !steps.isEmpty()
                || !transformer.getInboundDataType().equals(transformer.getOutboundDataType())
                || in.getSerializer().isSerializationRequired(true)
                || outbound.getSerializer().isSerializationRequired(false);
            /* An outbound template always makes the scripts run. */
            String template = null;
            if (transformer.getOutboundTemplate() != null && !transformer.getOutboundTemplate().isBlank()) {
                DataTypeServerPlugin outPlugin = plugin(transformer.getOutboundDataType());
                SerializationType templateType = serializationType(outPlugin, transformer.getOutboundProperties(), true);
                MessageSerializer serializer = outPlugin.getSerializer(transformer.getOutboundProperties().getSerializerProperties());
                // Binary or raw templates are used as written, otherwise the template is
                // serialized as the transformer's script will see it, JSON or XML.
                template = outPlugin.isBinary() || templateType == SerializationType.RAW
                    ? transformer.getOutboundTemplate()
                    : templateType == SerializationType.JSON
                        ? serializer.toJSON(transformer.getOutboundTemplate())
                        : serializer.toXML(transformer.getOutboundTemplate());
                needed = true;
            }

            // Built either way; without an Instrumented attached, the executor handles the message
            // without any script.
            FilterTransformerExecutor executor = executor(in, outbound);
            Instrumented instrumented = null;
            if (needed) {
                ScriptPlan plan = ScriptPlan.filterTransformer(
                    ScriptPlan.header(serializationType(plugin(transformer.getInboundDataType()), transformer.getInboundProperties(), true).name(),
                        template == null ? null : serializationType(plugin(transformer.getOutboundDataType()), transformer.getOutboundProperties(), true).name(),
                        false),
                    rules, steps);
                plan.wrapWith(env.wrap(channelId, ScriptPlan.MARK, type));
                Track track = new Track(node,
                    type == ContextType.SOURCE_FILTER_TRANSFORMER ? "Source" : connector.getName(),
                    plan, type, channelId, message);
                synchronized (this) { track.prepare(rules, steps); }
                /* A code template that reaches outside as it loads stops the whole
                 * script before it runs. */
                String stopFor = blocked.get((type == ContextType.SOURCE_FILTER_TRANSFORMER ? 0 : connector.getMetaDataId()) + ":script");
                if (stopFor != null) {
                    String where = type == ContextType.SOURCE_FILTER_TRANSFORMER ? "Source" : connector.getName();
                    String why = capitalised(externalPhrase(stopFor))
                        + " (a code template's code that runs when the script loads)" + notRun(req);
                    synchronized (this) {
                        // Nothing ran, so the duration is 0 and the maps are those before the
                        // script.
                        node.put("status", "stopped").put("durationMs", 0);
                        node.putObject("stoppedBefore").put("in", "script").put("index", 0)
                            .put("kind", stopFor).put("message", why);
                        arr(out, "stoppedBeforeExternal").addObject()
                            .put("where", where).put("kind", stopFor);
                        node.set("maps", mapsView(message));
                    }
                    throw new Blocked();
                }
                instrumented = new Instrumented(env.contextFactory(resourceIds), track, template);
                executor.setFilterTransformer(instrumented);
            } else {
                synchronized (this) { node.put("scripts",
                    "none: same data type in and out, no rules or steps (the engine skips this connector's scripts too)"); }
            }

            try {
                executor.processConnectorMessage(message);
            } catch (Blocked stopped) {
                synchronized (this) {
                    node.put("durationMs", (System.nanoTime() - started) / 1_000_000L);
                    // Rules that were never decided are reported notRun rather than a result.
                    if (instrumented != null && !rules.isEmpty()) obj(node, "filter").put("result", "notRun");
                    node.set("maps", mapsView(message));
                }
                throw stopped;
            } catch (DonkeyException e) {
                /* A data type failing to read or write the message is an ordinary
                 * outcome and does not end the run. */
                message.setStatus(Status.ERROR);
                /* A script failure is already described by its track; otherwise the
                 * failure was in reading before the scripts or writing after them. */
                if (instrumented == null || !instrumented.called || instrumented.finished) {
                    synchronized (this) {
                        String where = instrumented != null && instrumented.finished
                            ? "writing the message as " + transformer.getOutboundDataType()
                            : "reading the message as " + transformer.getInboundDataType();
                        ObjectNode error = describe(e, null, null, null);
                        error.put("where", where);
                        node.set("error", error);
                    }
                }
            }

            synchronized (this) {
                node.put("durationMs", (System.nanoTime() - started) / 1_000_000L);
                Status status = message.getStatus();
                // Any status other than transformed or filtered is shown as error.
                node.put("status", status == Status.TRANSFORMED ? "transformed"
                    : status == Status.FILTERED ? "filtered" : "error");
                // "none" without rules. A script that failed in the transformer phase still
                // reports the filter accepted, since filterError only covers the filter phase and
                // the status is not FILTERED.
                if (instrumented != null) obj(node, "filter").put("result", rules.isEmpty() ? "none"
                    : instrumented.called && !instrumented.filterError ? (status == Status.FILTERED ? "rejected" : "accepted") : "error");
                if (message.getTransformed() != null) putText(node, "transformed", message.getTransformed().getContent(), MAX_TEXT);
                if (message.getEncoded() != null) putText(node, "encoded", message.getEncoded().getContent(), MAX_TEXT);
                node.set("maps", mapsView(message));
            }
        }

        /**
         * The filter/transformer the engine's executor calls: runs the wrapped
         * script against the real message and maps, and records whether it was
         * called, finished, or failed in the filter.
         */
        final class Instrumented implements FilterTransformer {
            /**
             * The flags are read by filterTransform after the executor returns, on the same worker
             * thread.
             */
            final ContextFactory factory;
            final Track track;
            final String template;
            boolean called;
            boolean finished;
            boolean filterError;

            Instrumented(ContextFactory factory, Track track, String template) {
                this.factory = factory;
                this.track = track;
                this.template = template;
            }

            @Override
            public FilterTransformerResult doFilterTransform(ConnectorMessage message) throws FilterTransformerException {
                // Set first, so filterTransform can tell a reading failure before this call from a
                // script failure.
                called = true;
                synchronized (Run.this) {
                    // Whatever the executor has placed in the transformed content by now is
                    // reported as the serialized inbound.
                    if (message.getTransformed() != null) {
                        putText(obj(track.node, "inbound"), "serialized", message.getTransformed().getContent(), MAX_TEXT);
                    }
                }
                // A one-element array, so the script's write to it can still be read here after
                // the script fails.
                String[] phase = { "" };
                try {
                    FilterTransformerResult result = exec(factory, track, scope -> {
                        connectorObjects(scope, message, track.label);
                        put(scope, "template", template);
                        /* Set by the script to the phase it is in. */
                        put(scope, "phase", phase);
                    }, (cx, scope, returned) -> {
                        // The script's return value is the filter verdict: false means filtered.
                        boolean filtered = !(Boolean) Context.jsToJava(returned, Boolean.class);
                        String data = transformedData(scope, template != null);
                        return new FilterTransformerResult(filtered, data);
                    });
                    finished = true;
                    return result;
                } catch (Failed failed) {
                    // Only a failure while the script reported the filter phase counts as a filter
                    // error.
                    filterError = "filter".equals(phase[0]);
                    throw new FilterTransformerException(failed.getMessage(), failed.getCause(), failed.getMessage());
                }
            }

            /**
             * Nothing to release: contexts are entered and exited per call by exec.
             */
            @Override
            public void dispose() {
            }
        }

        /* ---- one response transformer ---- */

        private void responseTransform(Connector connector, ConnectorMessage message, ObjectNode node, ResponseInput input)
            throws Exception {
            // Feeds the given response through one destination's response transformer, or converts
            // it between data types when there is nothing to run, and stores the outcome in the
            // message's response map.
            Transformer transformer = connector.getResponseTransformer();
            ObjectNode responseNode;
            synchronized (this) {
                responseNode = node.putObject("response");
                responseNode.putObject("given").put("status", input.status)
                    .put("statusMessage", input.statusMessage).put("error", input.error)
                    .put("characters", input.message == null ? 0 : input.message.length());
            }
            if (transformer == null) {
                synchronized (this) { responseNode.put("status", "skipped").put("reason", "This destination has no response transformer."); }
                return;
            }
            long started = System.nanoTime();
            DataType in = dataType(transformer.getInboundDataType(), transformer.getInboundProperties(), true);
            DataType outbound = dataType(transformer.getOutboundDataType(), transformer.getOutboundProperties(), false);

            Status responseStatus;
            try {
                // A missing status means SENT, and case is ignored, so "sent" works.
                responseStatus = Status.valueOf(input.status == null ? "SENT" : input.status.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException notAStatus) {
                // An unknown status is not caught by this method's handlers and ends the run as
                // its top-level error.
                throw new IllegalArgumentException("The response status \"" + input.status
                    + "\" isn't one the engine uses (SENT, QUEUED, ERROR, FILTERED, TRANSFORMED, RECEIVED, PENDING).");
            }
            Response given = new Response(responseStatus, input.message == null ? "" : input.message,
                input.statusMessage, input.error);
            List<ScriptPlan.Element> steps = new ArrayList<>();
            for (Step step : transformer.getEnabledElements()) {
                steps.add(new ScriptPlan.Element(step.getName(), step.getType(), step.getScript(true), null));
            }
            /* Nothing runs when there are no steps, the same type in and out, no
             * serializer pass and no template. */
            boolean needed = !steps.isEmpty()
                || !transformer.getInboundDataType().equals(transformer.getOutboundDataType())
                || in.getSerializer().isSerializationRequired(true)
                || outbound.getSerializer().isSerializationRequired(false);
            String template = null;
            if (transformer.getOutboundTemplate() != null && !transformer.getOutboundTemplate().isBlank()) {
                DataTypeServerPlugin outPlugin = plugin(transformer.getOutboundDataType());
                SerializationType templateType = serializationType(outPlugin, transformer.getOutboundProperties(), true);
                MessageSerializer serializer = outPlugin.getSerializer(transformer.getOutboundProperties().getSerializerProperties());
                template = outPlugin.isBinary() || templateType == SerializationType.RAW
                    ? transformer.getOutboundTemplate()
                    : templateType == SerializationType.JSON
                        ? serializer.toJSON(transformer.getOutboundTemplate())
                        : serializer.toXML(transformer.getOutboundTemplate());
                needed = true;
            }
            // A final copy for the lambdas below.
            String templateText = template;

            /* The scripts run only when there is a response to read, or the inbound
             * type is raw. */
            boolean runs = needed && (!given.getMessage().isEmpty() || in.getSerializationType() == SerializationType.RAW);
            String transformed = null;
            try {
                if (runs) {
                    String serialized = null;
                    // The response is serialized the way the inbound side expects; raw leaves it
                    // as is and sets no response transformed content.
                    switch (in.getSerializationType()) {
                        case RAW -> {
                        }
                        case JSON -> serialized = in.getSerializer().toJSON(given.getMessage());
                        default -> serialized = in.getSerializer().toXML(given.getMessage());
                    }
                    if (serialized != null) {
                        message.setResponseTransformed(new MessageContent(channelId, req.messageId, connector.getMetaDataId(),
                            ContentType.RESPONSE_TRANSFORMED, serialized, in.getSerializationType().toString(), false));
                    }

                    ScriptPlan plan = ScriptPlan.responseTransformer(
                        ScriptPlan.header(serializationType(plugin(transformer.getInboundDataType()), transformer.getInboundProperties(), true).name(),
                            template == null ? null : serializationType(plugin(transformer.getOutboundDataType()), transformer.getOutboundProperties(), true).name(),
                            true),
                        steps);
                    plan.wrapWith(env.wrap(channelId, ScriptPlan.MARK, ContextType.DESTINATION_RESPONSE_TRANSFORMER));
                    Track track = new Track(responseNode, connector.getName() + " response", plan,
                        ContextType.DESTINATION_RESPONSE_TRANSFORMER, channelId, message);
                    synchronized (this) { track.prepare(List.of(), steps); }
                    // The scripts see this user-facing wrapper; its status and messages are copied
                    // back into given after the script.
                    com.solvelix.connect.userutil.Response handlerResponse = new com.solvelix.connect.userutil.Response(given);

                    String transformedResponse = exec(env.contextFactory(channelResourceIds()), track, scope -> {
                        connectorObjects(scope, message, connector.getName());
                        put(scope, "response", new ImmutableResponse(handlerResponse));
                        put(scope, "responseStatus", handlerResponse.getStatus());
                        put(scope, "responseErrorMessage", handlerResponse.getError());
                        put(scope, "responseStatusMessage", handlerResponse.getStatusMessage());
                        // Status constants are put in scope by name, so a script can write
                        // `responseStatus = ERROR`.
                        for (com.solvelix.connect.userutil.Status s : com.solvelix.connect.userutil.Status.values()) put(scope, s.toString(), s);
                        put(scope, "template", templateText);
                    }, (cx, scope, result) -> {
                        /* Read back what the script left; missing or undefined values
                         * become null. */
                        Object status = scope.get("responseStatus", scope);
                        Object statusMessage = scope.get("responseStatusMessage", scope);
                        Object error = scope.get("responseErrorMessage", scope);
                        // Whatever the script left in responseStatus becomes the new status.
                        handlerResponse.setStatus((com.solvelix.connect.userutil.Status) Context.jsToJava(status, com.solvelix.connect.userutil.Status.class));
                        handlerResponse.setStatusMessage(statusMessage == null || statusMessage instanceof Undefined
                            || statusMessage == Scriptable.NOT_FOUND ? null : Context.toString(statusMessage));
                        handlerResponse.setError(error == null || error instanceof Undefined
                            || error == Scriptable.NOT_FOUND ? null : Context.toString(error));
                        return transformedData(scope, templateText != null);
                    });
                    synchronized (this) { putText(responseNode, "transformed", transformedResponse, MAX_TEXT); }

                    // The script's output is turned back from its serialization type into the
                    // outbound format.
                    switch (outbound.getSerializationType()) {
                        case RAW -> transformed = transformedResponse;
                        case JSON -> transformed = outbound.getSerializer().fromJSON(transformedResponse);
                        default -> transformed = outbound.getSerializer().fromXML(transformedResponse);
                    }
                    given.setStatus(toDonkey(handlerResponse.getStatus()));
                    given.setStatusMessage(handlerResponse.getStatusMessage());
                    given.setError(handlerResponse.getError());
                } else if (!given.getMessage().isEmpty()) {
                    /* Nothing to run: the response is only converted between the
                     * data types. */
                    String converted = in.getSerializer().transformWithoutSerializing(given.getMessage(), outbound.getSerializer());
                    if (converted != null && !converted.equals(given.getMessage())) transformed = converted;
                }
                if (transformed != null) given.setMessage(transformed);

                // Stored under "d" plus the metaDataId, e.g. "d2", where later destinations in the
                // chain see it through the carried response map.
                message.getResponseMap().put("d" + connector.getMetaDataId(), given);
                synchronized (this) {
                    responseNode.put("status", runs ? "ok" : "skipped");
                    if (!runs) {
                        responseNode.put("reason", !needed ? "Nothing to transform: same data type in and out and no steps."
                            : "The response is empty.");
                    }
                    responseNode.putObject("result").put("status", given.getStatus() == null ? null : given.getStatus().name())
                        .put("statusMessage", given.getStatusMessage()).put("error", given.getError());
                    putText((ObjectNode) responseNode.get("result"), "message", given.getMessage(), MAX_TEXT);
                }
            } catch (Failed failed) {
                synchronized (this) { responseNode.put("status", "error"); }
            } catch (DonkeyException e) {
                synchronized (this) {
                    responseNode.put("status", "error");
                    ObjectNode error = describe(e, null, null, null);
                    error.put("where", "reading or writing the response");
                    responseNode.set("error", error);
                }
            } finally {
                // Recorded whatever the outcome, including a Blocked passing through.
                synchronized (this) { responseNode.put("durationMs", (System.nanoTime() - started) / 1_000_000L); }
            }
        }

        /* ---- execution of one prepared piece of code ---- */

        private <T> T exec(ContextFactory factory, Track t, Fill prepare, After<T> read) throws Failed {
            // Shared path for every script: enter a context, build a fresh scope, point the track
            // at it, run the wrapped plan and hand the result to read. Errors come out as Halted,
            // Blocked or Failed, and the context, class loader and previous track are always
            // restored.
            checkHalt();
            Context cx = factory.enterContext();
            ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
            // Set before the halt check below, so a halt that arrives either side of it still
            // reaches this context.
            current = cx;
            /* The track in force before this script, put back when it ends. */
            Track priorTrack = track;
            try {
                if (halted) env.halt(cx);
                /* Interpreted mode. */
                cx.setOptimizationLevel(-1);
                ClassLoader loader = factory.getApplicationClassLoader();
                // Libraries loaded by the factory are visible to the script through the thread's
                // context class loader.
                if (loader != null) Thread.currentThread().setContextClassLoader(loader);

                /* The copy maps are made ready for this context before the script
                 * sees them. */
                globalMap.ready(cx);
                globalChannelMap.ready(cx);
                configurationMap.ready(cx);

                // Outside any rule or step until the probe reports one.
                atKind = "script";
                atIndex = 0;
                Scriptable scope = newScope(cx, factory);
                prepare.fill(scope);
                // Added after fill, so a fill value of the same name cannot replace the probe.
                put(scope, "__gesm", probe);
                // Switched under the monitor, so log and routed attach to this script from its
                // first line.
                synchronized (this) {
                    track = t;
                    t.scope = scope;
                    t.lastMaps = null;
                }
                /* The maps as they are before the script, to compare changes with. */
                t.lastMaps = t.mapsNow();

                Script script = cx.compileString(t.plan.wrapped(), "test run: " + t.label, 1, null);
                Object result = script.exec(cx, scope);
                // Checked again after the script, catching a halt or stop the script itself
                // swallowed.
                checkHalt();
                checkBlocked();
                return read.after(cx, scope, result);
            } catch (Throwable e) {
                // Halted wins over Blocked, and Blocked over an ordinary failure; the track
                // records the failure first, unless the answer is closed.
                if (halted) sawHalt = true;
                synchronized (this) { if (!closed) t.fail(e); }
                if (e instanceof Halted || halted) throw new Halted();
                if (blockedAt != null) throw new Blocked();
                throw new Failed(e);
            } finally {
                // current is cleared first so a late halt doesn't reach an exited context; the
                // previous track is restored for an enclosing script.
                current = null;
                synchronized (this) { track = priorTrack; }
                Thread.currentThread().setContextClassLoader(previousClassLoader);
                Context.exit();
            }
        }

        /** A fresh scope per script, on top of the engine's sealed scope, holding
         *  the run's copy maps, router, logger and alerts. */
        private Scriptable newScope(Context cx, ContextFactory factory) {
            // The shared sealed scope is the prototype and the parent is null, so names a script
            // defines land on this per-script object. Values put after env's extras replace extras
            // of the same name.
            Scriptable sealed = env.sealedScope(factory);
            Scriptable scope = cx.newObject(sealed);
            scope.setPrototype(sealed);
            scope.setParentScope(null);
            put(scope, "router", router);
            put(scope, "configurationMap", configurationMap);
            put(scope, "globalMap", globalMap);
            for (Map.Entry<String, Object> extra : env.scopeObjects(factory).entrySet()) {
                put(scope, extra.getKey(), extra.getValue());
            }
            /* A capturing logger; the scope is fresh per script. */
            put(scope, "logger", new Sandbox.CaptureLogger(this, "filter"));
            put(scope, "alerts", alerts);
            put(scope, "channelId", channelId);
            put(scope, "channelName", channelName);
            put(scope, "globalChannelMap", globalChannelMap);
            return scope;
        }

        /**
         * The message is exposed through the engine's read-only wrappers; destinationSet is only
         * offered for the source message, metaDataId 0, which preprocessors share.
         */
        private void connectorObjects(Scriptable scope, ConnectorMessage message, String connectorName) {
            ImmutableConnectorMessage immutable = new ImmutableConnectorMessage(message, true, destinationIdMap);
            put(scope, "connectorMessage", immutable);
            put(scope, "sourceMap", new SourceMap(immutable.getSourceMap()));
            put(scope, "connectorMap", immutable.getConnectorMap());
            put(scope, "channelMap", new ChannelMap(immutable.getChannelMap(), immutable.getSourceMap()));
            put(scope, "responseMap", new ResponseMap(immutable.getResponseMap(), immutable.getDestinationIdMap()));
            put(scope, "connector", connectorName);
            put(scope, "alerts", alerts);
            if (message.getMetaDataId() == 0) put(scope, "destinationSet", new DestinationSet(immutable));
        }

        /**
         * Empty when the channel has no properties or no resource ids.
         */
        private Set<String> channelResourceIds() {
            Map<String, String> ids = channel.getProperties() == null
                ? null : channel.getProperties().getResourceIds();
            return ids == null ? Set.of() : ids.keySet();
        }

        /** The resources one connector's filter and transformer can reach. */
        private Set<String> resourceIds(Connector connector, boolean source) {
            // A connector whose properties aren't of the expected kind fails the cast and falls
            // back to the channel's resources.
            try {
                Map<String, String> ids = source
                    ? ((SourceConnectorPropertiesInterface) connector.getProperties()).getSourceConnectorProperties().getResourceIds()
                    : ((DestinationConnectorPropertiesInterface) connector.getProperties()).getDestinationConnectorProperties().getResourceIds();
                return ids == null ? Set.of() : ids.keySet();
            } catch (RuntimeException e) {
                /* A connector without such properties falls back to the channel's. */
                return channelResourceIds();
            }
        }

        /**
         * The three message maps, keys sorted, for the answer.
         */
        private ObjectNode mapsView(ConnectorMessage message) {
            ObjectNode maps = JSON.createObjectNode();
            view(maps.putObject("channelMap"), message.getChannelMap());
            view(maps.putObject("connectorMap"), message.getConnectorMap());
            view(maps.putObject("responseMap"), message.getResponseMap());
            return maps;
        }

        /**
         * Keys beyond the limit collapse into one "…" entry: 305 keys show 300 and "5 more".
         * Values go through cap, so they may be null once the budget is spent.
         */
        private void view(ObjectNode into, Map<String, Object> map) {
            if (map == null) return;
            int shown = 0;
            for (Map.Entry<String, Object> entry : new TreeMap<>(map).entrySet()) {
                if (++shown > MAX_MAP_KEYS) { into.put("…", (map.size() - MAX_MAP_KEYS) + " more"); break; }
                into.put(entry.getKey(), cap(String.valueOf(entry.getValue()), MAX_VALUE));
            }
        }

        /* ==================================================================
         *  Tracking of one in-flight execution
         * ================================================================== */

        final class Track {
            /**
             * Reporting state for one script execution: the answer node it writes, the plan for
             * locating errors, the context and channel used for template hints, and the message
             * whose maps are diffed.
             */
            final ObjectNode node;
            final String label;
            final ScriptPlan plan;
            final ContextType context;
            final String templatesFor;
            final ConnectorMessage message;
            ArrayNode rules;
            ArrayNode steps;
            Scriptable scope;

            /**
             * The rule or step now running, and the baselines each boundary compares with.
             */
            ObjectNode active;
            long activeStart;
            String lastMsg;
            String lastTmp;
            Map<String, Map<String, String>> lastMaps;
            Map<String, String> lastLocals = new TreeMap<>();

            Track(ObjectNode node, String label, ScriptPlan plan, ContextType context,
                String templatesFor, ConnectorMessage message) {
                this.node = node;
                this.label = label;
                this.plan = plan;
                this.context = context;
                this.templatesFor = templatesFor;
                this.message = message;
            }

            /**
             * Must run before the script, because start finds elements by ordinal in these arrays.
             * Rules get an array only when there are some, steps always; the first rule's operator
             * is left null, since there is nothing before it to combine with.
             */
            void prepare(List<ScriptPlan.Element> ruleElements, List<ScriptPlan.Element> stepElements) {
                ObjectNode filter = obj(node, "filter");
                if (!ruleElements.isEmpty()) rules = filter.putArray("rules");
                steps = obj(node, "transformer").putArray("steps");

                int n = 0;
                for (ScriptPlan.Element element : ruleElements) {
                    rules.addObject().put("index", ++n).put("name", element.name)
                        .put("type", element.type)
                        .put("operator", n == 1 ? null : element.operator)
                        .put("status", "notRun");
                }
                n = 0;
                for (ScriptPlan.Element element : stepElements) {
                    steps.addObject().put("index", ++n).put("name", element.name)
                        .put("type", element.type).put("status", "notReached");
                }
            }

            /**
             * An ordinal of 0 or past the list is ignored, so the boundary records nothing.
             */
            void start(ArrayNode into, int ordinal) {
                if (into == null || ordinal < 1 || ordinal > into.size()) return;
                active = (ObjectNode) into.get(ordinal - 1);
                activeStart = System.nanoTime();
                active.put("status", "running");
            }

            /**
             * Milliseconds rounded to two decimals: 1,234,567 ns gives 1.23.
             */
            ObjectNode end() {
                ObjectNode element = active;
                active = null;
                if (element != null) {
                    element.put("durationMs", Math.round((System.nanoTime() - activeStart) / 10_000.0) / 100.0);
                }
                return element;
            }

            /**
             * Message maps appear only when there is a message; the three copy maps always do.
             */
            Map<String, Map<String, String>> mapsNow() {
                Map<String, Map<String, String>> maps = new LinkedHashMap<>();
                if (message != null) {
                    maps.put("channelMap", texts(message.getChannelMap()));
                    maps.put("connectorMap", texts(message.getConnectorMap()));
                    maps.put("responseMap", texts(message.getResponseMap()));
                }
                maps.put("globalChannelMap", texts(globalChannelMap));
                maps.put("globalMap", texts(globalMap));
                maps.put("configurationMap", texts(configurationMap));
                return maps;
            }

            /**
             * Sorted by key, but stops at the limit in the source map's own order, so which keys
             * survive follows that order; values longer than MAX_VALUE are cut with "…" without
             * touching the budget.
             */
            private Map<String, String> texts(Map<String, ?> from) {
                Map<String, String> out = new TreeMap<>();
                if (from == null) return out;
                for (Map.Entry<String, ?> entry : new ArrayList<>(from.entrySet())) {
                    if (out.size() >= MAX_MAP_KEYS) break;
                    String value = Sandbox.text(entry.getValue());
                    out.put(entry.getKey(), value == null ? null
                        : value.length() > MAX_VALUE ? value.substring(0, MAX_VALUE) + "…" : value);
                }
                return out;
            }

            /**
             * Replaces the element's changes list. With no baseline yet no map changes are
             * reported; locals are diffed only when given, which only stepEnd does.
             */
            void changes(ObjectNode into, Map<String, Map<String, String>> maps,
                Map<String, String> locals) {
                ArrayNode changes = into.putArray("changes");
                if (lastMaps != null) {
                    for (Map.Entry<String, Map<String, String>> entry : maps.entrySet()) {
                        diff(changes, entry.getKey(), lastMaps.getOrDefault(entry.getKey(), Map.of()), entry.getValue());
                    }
                }
                if (locals != null) {
                    diff(changes, "local", lastLocals, locals);
                    lastLocals = locals;
                }
                lastMaps = maps;
            }

            /**
             * before {a=1} and after {a=2, b=3} give a changed from 1 to 2 and b added; at most
             * 100 entries per list, with values capped against the budget.
             */
            private void diff(ArrayNode changes, String mapName,
                Map<String, String> before, Map<String, String> after) {
                Set<String> keys = new LinkedHashSet<>(before.keySet());
                keys.addAll(after.keySet());
                for (String key : keys) {
                    boolean presentBefore = before.containsKey(key);
                    boolean presentAfter = after.containsKey(key);
                    String was = before.get(key);
                    String now = after.get(key);
                    if (presentBefore == presentAfter && Objects.equals(now, was)) continue;
                    /* A local that was undefined counts as not there before. */
                    if ("local".equals(mapName) && "undefined".equals(was)) presentBefore = false;
                    /* A local that appears only as undefined is not a change. */
                    if ("local".equals(mapName) && !presentBefore && "undefined".equals(now)) continue;
                    if (changes.size() >= 100) return;
                    ObjectNode change = changes.addObject().put("map", mapName).put("key", key)
                        .put("change", !presentBefore ? "added" : !presentAfter ? "removed" : "changed");
                    if (presentBefore) change.put("before", cap(was, MAX_VALUE));
                    if (presentAfter) change.put("after", cap(now, MAX_VALUE));
                }
            }

            /**
             * A planned stop, unless the run was also halted, is reported as stopped with its
             * reason and the duration dropped; a halt becomes a Timeout error; anything else is
             * described and located in the plan.
             */
            void fail(Throwable e) {
                if (blockedAt != null && !halted) {
                    /* Stopped before a call outside the engine: reported as stopped,
                     * not as an error. */
                    ObjectNode element = active;
                    active = null;
                    String why = capitalised(externalPhrase(blockedAt[0])) + notRun(req);
                    if (element != null) {
                        element.put("status", "stopped");
                        element.remove("durationMs");
                        element.putObject("external").put("kind", blockedAt[0]).put("message", why);
                    }
                    node.put("status", "stopped");
                    node.putObject("stoppedBefore").put("in", blockedAt[1])
                        .put("index", Integer.parseInt(blockedAt[2])).put("kind", blockedAt[0]).put("message", why);
                    arr(out, "stoppedBeforeExternal").addObject().put("where", label)
                        .put("in", blockedAt[1]).put("index", Integer.parseInt(blockedAt[2]))
                        .put("kind", blockedAt[0]);
                    return;
                }
                ObjectNode open = active != null ? active : node;
                // A WrappedException around Halted is also a time-limit stop.
                boolean ours = e instanceof Halted || halted
                    || (e instanceof WrappedException w && w.getWrappedException() instanceof Halted);
                if (active != null) {
                    end();
                    open.put("status", ours ? "stopped" : "error");
                }
                if (ours) {
                    open.putObject("error").put("type", "Timeout")
                        .put("message", "Stopped: the run reached its time limit (" + timeout(timeout) + ").");
                    node.put("status", "stopped");
                    return;
                }
                open.set("error", describe(e, plan, context, templatesFor));
                // Only an error on a rule or step also marks the script's node; otherwise the
                // caller sets the node's status.
                if (open != node) node.put("status", "error");
            }
        }

    }

    /** Fills a fresh scope before the script runs. */
    interface Fill {
        /**
         * Called by exec on the fresh scope before the probe is added.
         */
        void fill(Scriptable scope) throws Exception;
    }

    /** Reads the result once the script has run. */
    interface After<T> {
        /**
         * Called inside the script's context once it has run and no halt or stop is pending; its
         * exceptions become Failed.
         */
        T after(Context cx, Scriptable scope, Object result) throws Exception;
    }

    /* ==================================================================
     *  Shared helpers
     * ================================================================== */

    static String capitalised(String text) {
        // "calls the network" becomes "Calls the network"; null or empty gives "".
        return text == null || text.isEmpty() ? "" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * 10000 gives "10 s", 1500 gives "1500 ms".
     */
    private static String timeout(int ms) {
        return ms % 1000 == 0 ? (ms / 1000) + " s" : ms + " ms";
    }

    /**
     * A non-object value under the name is replaced by a new empty object.
     */
    static ObjectNode obj(ObjectNode parent, String name) {
        JsonNode existing = parent.get(name);
        return existing instanceof ObjectNode o ? o : parent.putObject(name);
    }

    /**
     * A non-array value under the name is replaced by a new empty array.
     */
    static ArrayNode arr(ObjectNode parent, String name) {
        JsonNode existing = parent.get(name);
        return existing instanceof ArrayNode a ? a : parent.putArray(name);
    }

    /**
     * Java values are converted or wrapped for the script.
     */
    static void put(Scriptable scope, String name, Object value) {
        scope.put(name, scope, Context.javaToJS(value, scope));
    }

    /**
     * What a script left in msg (or tmp, with a template) as text: JavaScript
     * objects and arrays as JSON, anything else as its string.
     */
    static String transformedData(Scriptable scope, boolean asTmp) {
        // A missing variable gives null; objects and arrays become JSON, so {a: 1} gives {"a":1};
        // anything else takes JavaScript's string conversion.
        Object value = scope.get(asTmp ? "tmp" : "msg", scope);
        if (value == Scriptable.NOT_FOUND) return null;
        if (value instanceof NativeObject || value instanceof NativeArray) {
            return String.valueOf(NativeJSON.stringify(Context.getCurrentContext(), scope, value, null, null));
        }
        return Context.toString(value);
    }

    /**
     * Converted by enum name, null staying null.
     */
    private static Status toDonkey(com.solvelix.connect.userutil.Status status) {
        return status == null ? null : Status.valueOf(status.name());
    }

    /* ==================================================================
     *  Data types, by the engine's own utilities
     * ================================================================== */

    DataTypeServerPlugin plugin(String type) {
        // A missing type and a type without an installed plugin give different messages; both are
        // IllegalArgumentExceptions that end the run as its error.
        DataTypeServerPlugin plugin = type == null ? null : env.dataType(type);
        if (type == null) {
            throw new IllegalArgumentException(
                "A connector in this channel has no data type set. Pick its inbound and outbound data types.");
        }
        if (plugin == null) {
            throw new IllegalArgumentException("This engine doesn't have the \"" + type
                + "\" data type installed, so it can't read or write that format. "
                + "Install its extension or pick another data type.");
        }
        return plugin;
    }

    /**
     * The inbound side reads the serialization properties and the outbound side the
     * deserialization ones; without either, the plugin's default applies.
     */
    static SerializationType serializationType(DataTypeServerPlugin plugin,
        DataTypeProperties properties, boolean inbound) {
        SerializationType type = null;
        if (properties != null) {
            type = inbound
                ? properties.getSerializationProperties() == null ? null
                    : properties.getSerializationProperties().getSerializationType()
                : properties.getDeserializationProperties() == null ? null
                    : properties.getDeserializationProperties().getSerializationType();
        }
        return type == null ? plugin.getDefaultSerializationType() : type;
    }

    /**
     * A data type as the engine's executor needs it: the type's name, its
     * serializer, the serialization type of this side and that of the template.
     */
    static final class DataType {
        /**
         * template is always the inbound-side serialization type, which dataType passes in.
         */
        final String type;
        final MessageSerializer serializer;
        final SerializationType serialization;
        final SerializationType template;

        DataType(String type, MessageSerializer serializer, SerializationType serialization,
            SerializationType template) {
            this.type = type;
            this.serializer = serializer;
            this.serialization = serialization;
            this.template = template;
        }

        MessageSerializer getSerializer() { return serializer; }
        SerializationType getSerializationType() { return serialization; }

        /* The engine's DataType class is found by name in either of its packages,
         * and built through its five-argument constructor. */
        Object engine() throws ReflectiveOperationException {
            // The first class found whose public constructor takes five arguments is built with
            // the type name, serializer, null, this side's serialization type and the template's;
            // without either class a ClassNotFoundException follows.
            for (String name : new String[] {
                "com.solvelix.connect.donkey.server.message.DataType",
                "com.solvelix.connect.donkey.model.message.DataType" }) {
                Class<?> type;
                try {
                    type = Class.forName(name, true, FilterTransformerExecutor.class.getClassLoader());
                } catch (ClassNotFoundException gone) {
                    continue;
                }
                for (Constructor<?> matching : type.getConstructors()) {
                    if (matching.getParameterCount() == 5) {
                        return matching.newInstance(this.type, serializer, null, serialization, template);
                    }
                }
            }
            throw new ClassNotFoundException("The engine's DataType class");
        }
    }

    /**
     * Missing properties fall back to the plugin's defaults before the serializer is chosen.
     */
    DataType dataType(String type, DataTypeProperties properties, boolean inbound) {
        DataTypeServerPlugin plugin = plugin(type);
        if (properties == null) properties = plugin.getDefaultProperties();
        return new DataType(type, plugin.getSerializer(properties.getSerializerProperties()),
            serializationType(plugin, properties, inbound), serializationType(plugin, properties, true));
    }

    /**
     * The first public two-argument constructor is taken, with the engine's inbound then outbound
     * DataType.
     */
    static FilterTransformerExecutor executor(DataType inbound, DataType outbound) throws ReflectiveOperationException {
        /* Built by reflection, because the DataType class its constructor takes is
         * only found at run time. */
        for (Constructor<?> constructor : FilterTransformerExecutor.class.getConstructors()) {
            if (constructor.getParameterCount() == 2) {
                return (FilterTransformerExecutor) constructor.newInstance(inbound.engine(), outbound.engine());
            }
        }
        throw new NoSuchMethodException("FilterTransformerExecutor(DataType, DataType)");
    }

    /* ==================================================================
     *  Errors, named in the script's own terms
     * ================================================================== */

    /* The name in an error like `foo is not defined`. */
    private static final Pattern NOT_DEFINED = Pattern.compile("\"?([A-Za-z_$][\\w$]*)\"? is not defined");

    /**
     * FilterTransformerException and Failed wrappers are peeled off to the real cause, stopping at
     * a cause that is itself; the type and message are then read the way each kind carries them.
     */
    ObjectNode describe(Throwable thrown, ScriptPlan plan, ContextType context, String templatesFor) {
        ObjectNode node = JSON.createObjectNode();
        Throwable cause = thrown;
        while ((cause instanceof FilterTransformerException || cause instanceof Failed)
            && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        // A Java exception thrown inside a script is named by its own class.
        if (cause instanceof WrappedException wrapped && wrapped.getWrappedException() != null) {
            Throwable real = wrapped.getWrappedException();
            node.put("type", real.getClass().getSimpleName()).put("message", String.valueOf(real.getMessage()));
        } else if (cause instanceof EcmaError ecma) {
            // A Rhino error such as TypeError is named by its JavaScript name.
            node.put("type", ecma.getName()).put("message", ecma.getErrorMessage());
        } else if (cause instanceof JavaScriptException js) {
            /* A thrown error object is read by its name and message properties. */
            Object value = js.getValue();
            // A thrown object with a message property is named by its name property when that is a
            // string, else "Error"; any other thrown value is "Thrown".
            if (value instanceof Scriptable s && ScriptableObject.hasProperty(s, "message")) {
                Object name = ScriptableObject.getProperty(s, "name");
                node.put("type", name instanceof String n ? n : "Error")
                    .put("message", Context.toString(ScriptableObject.getProperty(s, "message")));
            } else {
                node.put("type", "Thrown").put("message", Sandbox.text(value));
            }
        } else if (cause instanceof RhinoException rhino) {
            // A compile error is reported as SyntaxError.
            node.put("type", cause instanceof EvaluatorException ? "SyntaxError" : cause.getClass().getSimpleName())
                .put("message", rhino.details());
        } else if (cause instanceof DonkeyException) {
            /* The engine's exception is named, with its cause's message. */
            Throwable inner = cause.getCause() != null ? cause.getCause() : cause;
            node.put("type", cause.getClass().getSimpleName()).put("message", String.valueOf(inner.getMessage()));
        } else {
            node.put("type", cause.getClass().getSimpleName()).put("message", String.valueOf(cause.getMessage()));
        }

        // Only Rhino exceptions carry a line to place.
        if (plan != null && cause instanceof RhinoException rhino) locate(node, rhino, plan, context, templatesFor);

        String message = node.path("message").asText("");
        Matcher unknown = NOT_DEFINED.matcher(message);
        // For "helper is not defined" the name helper is looked up among templates, but only when
        // the track has a channel to take them from.
        if (unknown.find() && templatesFor != null) hint(node, unknown.group(1), context, templatesFor);
        return node;
    }

    /**
     * A line inside a rule or step is reported there. Otherwise a line before the body is placed
     * in a template and any other in the wrapper, and the first stack frame inside a rule or step
     * then names it as the caller while any template note stays beside it.
     */
    private void locate(ObjectNode node, RhinoException exception, ScriptPlan plan, ContextType context, String templatesFor) {
        int line = exception.lineNumber();
        ScriptPlan.Part part = line > 0 ? plan.partAt(line) : null;
        if (part != null) {
            node.put("line", plan.lineInPart(part, line)).put("in", part.kind).put("index", part.index);
            return;
        }
        /* Before the body: inside a code template. */
        if (line > 0 && line < plan.bodyStart()) {
            ObjectNode template = templateAt(plan, line, context, templatesFor);
            if (template != null) node.set("template", template);
        } else if (line > 0) {
            /* Outside every part and template: the wrapper itself. */
            node.put("in", "engine code around the steps");
        }
        /* The first frame inside a part is the rule or step that made the call. */
        ScriptStackElement[] frames = exception.getScriptStack();
        if (frames != null) {
            // The first stack frame in a rule or step names the caller; a template placed before is
            // kept beside it.
            for (ScriptStackElement frame : frames) {
                ScriptPlan.Part callerPart = frame.lineNumber > 0 ? plan.partAt(frame.lineNumber) : null;
                if (callerPart != null) {
                    node.put("line", plan.lineInPart(callerPart, frame.lineNumber))
                        .put("in", callerPart.kind).put("index", callerPart.index)
                        .put("calledFrom", true);
                    return;
                }
            }
        }
    }

    /** Finds the template this line is inside by searching the wrapper in the order
     *  it was built, so two templates with identical text are still told apart by
     *  their position. */
    private ObjectNode templateAt(ScriptPlan plan, int line, ContextType context, String resourceChannelId) {
        String wrapped = plan.wrapped();
        int from = 0;
        for (Env.Template template : env.templates(resourceChannelId)) {
            if (context != null && !template.loadedIn(context)) continue;
            if (template.code.isEmpty()) continue;
            int at = wrapped.indexOf(template.code, from);
            if (at < 0) continue;
            int start = 1 + count(wrapped, at);
            int end = start + count(template.code, template.code.length());
            if (line >= start && line <= end) {
                return JSON.createObjectNode().put("library", template.library)
                    .put("name", template.name).put("line", line - start + 1);
            }
            from = at + template.code.length();
        }
        return null;
    }

    /**
     * Line breaks in the first upTo characters.
     */
    private static int count(String text, int upTo) {
        int lines = 0;
        for (int i = 0; i < upTo; i++) if (text.charAt(i) == '\n') lines++;
        return lines;
    }

    /** Looks a missing function up among the code templates, and says why a
     *  template that declares it wasn't loaded. */
    private void hint(ObjectNode node, String name, ContextType context, String resourceChannelId) {
        // Only `function name(` declarations are matched. The first declaring template that would
        // not load explains why: its library is off, it is a snippet, or it isn't ticked for this
        // context.
        Pattern declaration = Pattern.compile("function\\s+" + Pattern.quote(name) + "\\s*\\(");
        for (Env.Template template : env.templates(resourceChannelId)) {
            if (!declaration.matcher(template.code).find()) continue;
            if (!template.libraryEnabled) {
                node.put("hint", "\"" + name + "\" is in the code template \"" + template.name
                    + "\", but its library \"" + template.library
                    + "\" isn't enabled for this channel. Enable the library for this channel.");
                return;
            }
            if (!template.addToScripts) {
                node.put("hint", "\"" + name + "\" is in the code template \"" + template.name
                    + "\" (library \"" + template.library + "\"), which is a snippet, not a function added to scripts.");
                return;
            }
            // A template that declares the name and would load gives no hint; the search goes on
            // to the next one.
            if (context != null && !template.contexts.contains(context)) {
                node.put("hint", "\"" + name + "\" is in the code template \"" + template.name
                    + "\" (library \"" + template.library + "\"), which isn't set to load in "
                    + contextLabel(context) + ". Tick that context on the template.");
                return;
            }
        }
    }

    /**
     * Readable names for the five script contexts; any other is its enum name in lower case with
     * spaces.
     */
    static String contextLabel(ContextType context) {
        return switch (context) {
            case SOURCE_FILTER_TRANSFORMER -> "the source filter/transformer";
            case DESTINATION_FILTER_TRANSFORMER -> "destination filters/transformers";
            case DESTINATION_RESPONSE_TRANSFORMER -> "response transformers";
            case CHANNEL_PREPROCESSOR -> "the channel preprocessor";
            case GLOBAL_PREPROCESSOR -> "the global preprocessor";
            default -> context.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        };
    }

    /* ==================================================================
     *  What is loaded, for the inspector
     * ================================================================== */

    public void describeLoaded(ObjectNode out, String resourceChannelId) {
        // Lists templates added to scripts, including those whose library isn't enabled, which the
        // flag shows, for the four channel contexts; it stops once 200 have been listed.
        ObjectNode loaded = obj(out, "loaded");
        ArrayNode templates = loaded.putArray("codeTemplates");
        /* Names and contexts only, not the templates' code. */
        for (Env.Template template : env.templates(resourceChannelId)) {
            if (!template.addToScripts) continue;
            ArrayNode contexts = templates.addObject()
                .put("library", template.library)
                .put("name", template.name)
                .put("libraryEnabledForChannel", template.libraryEnabled)
                .putArray("loadsIn");
            for (ContextType context : new ContextType[] {
                ContextType.CHANNEL_PREPROCESSOR, ContextType.SOURCE_FILTER_TRANSFORMER,
                ContextType.DESTINATION_FILTER_TRANSFORMER, ContextType.DESTINATION_RESPONSE_TRANSFORMER }) {
                if (template.loadedIn(context)) contexts.add(context.name());
            }
            if (templates.size() >= 200) break;
        }
        /* Only whether a global preprocessor is set. */
        loaded.put("globalPreprocessor", env.globalPreprocessor() != null);
    }

}
