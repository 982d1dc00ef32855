package com.evmelin.connect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Alert creation and edits (POST /alerts, PUT /alerts/<id>). The submitted body is checked
 * field by field and rebuilt. Only the fields Connect can edit are taken from the client;
 * engine-side fields (partial channel selection, properties) are copied from the engine's
 * own copy of the alert, and every @version is stamped with the engine's current version.
 * Edits are refused for alerts whose trigger is not in TRIGGER.
 */
public final class AlertWrites {

    private AlertWrites() {}

    /** @return the path to read the engine's copy from ("/alerts/<id>") when {method,path,body}
     *  is a write this class handles, else null. For creates the id comes from the body and
     *  must match the id pattern. */
    public static String readPath(String method, String path, JsonNode body) {
        if (!applies(method, path)) return null;
        if ("PUT".equals(method)) return path;
        // A create reads the engine's copy under the id taken from the body, so a missing,
        // non-text or badly shaped id yields no path and no read.
        String id = body == null ? "" : body.path("alertModel").path("id").asText("");
        return ID.matcher(id).matches() ? "/alerts/" + id : null;
    }

    /** @return true when {method,path} is an alert write this class handles. */
    public static boolean applies(String method, String path) {
        // A PUT path must be exactly "/alerts/" plus one id-shaped segment; "/alerts/a/b" fails
        // because "/" is outside ID.
        return "POST".equals(method) && "/alerts".equals(path)
            || "PUT".equals(method) && path != null && path.startsWith("/alerts/")
                && ID.matcher(path.substring("/alerts/".length())).matches();
    }

    /** Trigger classes this class can rebuild: the engine's default trigger under both of
     *  its names. Any other class is refused. */
    public static final java.util.Set<String> TRIGGER = java.util.Set.of(
        "defaultTrigger", "com.solvelix.connect.model.alert.DefaultTrigger");

    // Refusal reasons returned to the caller.
    public static final String MALFORMED        = "an alert change carries only its name, on/off, what triggers it (error types, text pattern, channels) and who hears about it";
    public static final String PLUGIN_TRIGGER   = "this alert's trigger comes from an engine extension; change it in the engine's Administrator";
    public static final String UNREADABLE       = "the engine's copy of this alert couldn't be read to check this change";
    public static final String UNKNOWN          = "the engine has no alert with this id";
    public static final String EXISTS           = "the engine already has an alert with this id; change it instead of adding it";
    public static final String UNCONFIRMED      = "the engine may have changed the alert but didn't confirm it; check it";
    /** The alert's text pattern must compile as a Java regular expression, stay within
     *  MAX_PATTERN characters and not contain a repeat inside a repeated group, the usual
     *  shape of catastrophic backtracking ((a+)+, (.*)*). */
    public static final String BAD_PATTERN        = "the alert's text pattern isn't one the engine can use safely (a valid Java regular expression, at most 1000 characters, without a repeated group inside a repeat)";
    static final int MAX_PATTERN = 1000;
    /** A repeat token after a "(" and before a ")" that is itself followed by a repeat, with
     *  no "(" between them, so a repeat wrapped in further parentheses ((a+))+, ((a)+)+ counts
     *  too; escaped characters are skipped so \( \) literals don't count as groups. */
    private static final java.util.regex.Pattern NESTED_REPEAT =
        java.util.regex.Pattern.compile("\\((?:[^(\\\\]|\\\\.)*[+*}](?:[^(\\\\]|\\\\.)*\\)[+*{]");

    /**
     * @param existing    the engine's current copy of the alert ({@code {"alertModel": {...}}});
     *                    required for an edit. For a create, a present copy means the id is
     *                    already taken.
     * @param versionHint the engine's current @version, or null to use the one in
     *                    {@code existing}.
     * @return the rebuilt body, or a refusal reason.
     */
    public static Built build(String method, String path, JsonNode body, JsonNode existing, String versionHint) {
        try {
            // The body must be exactly {"alertModel": {...}}; any extra top-level key is refused.
            if (!applies(method, path) || body == null || !body.isObject()
                    || body.size() != 1 || !body.path("alertModel").isObject()) throw new Bad();
            JsonNode alert = body.get("alertModel");
            only(alert, "@version", "id", "name", "enabled", "trigger", "actionGroups", "properties");
            String id = id(alert.get("id"));
            boolean create = "POST".equals(method);
            JsonNode engineAlert = null;
            if (create) {
                // Creating under an id the engine already has is refused.
                if (existing != null && !existing.isNull() && !existing.isMissingNode())
                    return new Built(null, EXISTS);
            } else {
                // The id in the body must name the same alert as the URL, so a PUT to "/alerts/a"
                // cannot rewrite alert "b".
                if (!path.equals("/alerts/" + id)) throw new Bad();  // id must match the target
                if (existing == null || !existing.path("alertModel").isObject())
                    return new Built(null, UNREADABLE);
                engineAlert = existing.get("alertModel");
                // An engine copy whose id differs from the target is treated as unreadable rather
                // than trusted.
                if (!id.equals(engineAlert.path("id").asText(null))) return new Built(null, UNREADABLE);
                // Only alerts whose engine copy has a known trigger class can be edited here.
                if (!TRIGGER.contains(engineAlert.path("trigger").path("@class").asText("")))
                    return new Built(null, PLUGIN_TRIGGER);
            }
            // `properties` is always taken from the engine's copy; the client's value is only
            // type-checked here.
            JsonNode clientProps = alert.get("properties");
            // Properties may be absent, null or an object; any other type makes the whole body
            // malformed even though its value is discarded.
            if (clientProps != null && !clientProps.isNull() && !clientProps.isObject())
                throw new Bad();
            // A create has no engine copy, so it can only be stamped when versionHint is well
            // formed; otherwise it is refused as UNREADABLE.
            String v = resolveVersion(create ? null : engineAlert, versionHint);
            if (v == null) return new Built(null, UNREADABLE);
            // version() reads STAMP, so it must be set before the first version() call; the
            // finally block clears it so a pooled thread never carries it into the next build.
            STAMP.set(v);
            ObjectNode o = F.objectNode();
            // Every nested @version is checked for shape but always replaced with the same engine
            // version v.
            version(alert, o);
            o.put("id", id);
            o.put("name", text(alert.get("name"), 200, false));
            if (!alert.path("enabled").isBoolean()) throw new Bad();
            o.put("enabled", alert.get("enabled").booleanValue());

            JsonNode trigger = alert.get("trigger");
            if (trigger == null || !trigger.isObject()) throw new Bad();
            only(trigger, "@class", "@version", "alertChannels", "errorEventTypes", "regex");
            String cls = trigger.path("@class").asText("");
            // The client cannot switch the trigger to another class; the engine copy's class was
            // checked separately for edits.
            if (!TRIGGER.contains(cls)) throw new Bad();
            ObjectNode ot = o.putObject("trigger");
            ot.put("@class", cls);
            version(trigger, ot);

            JsonNode ac = trigger.get("alertChannels");
            if (ac == null || !ac.isObject()) throw new Bad();
            only(ac, "@version", "newChannelSource", "newChannelDestination",
                        "enabledChannels", "disabledChannels", "partialChannels");
            ObjectNode oc = ot.putObject("alertChannels");
            version(ac, oc);
            for (String f : new String[]{ "newChannelSource", "newChannelDestination" }) {
                if (!ac.path(f).isBoolean()) throw new Bad();
                oc.put(f, ac.get(f).booleanValue());
            }
            // enabled/disabled channel ids: null, "" or {"string": xs}.
            for (String f : new String[]{ "enabledChannels", "disabledChannels" })
                oc.set(f, channelSet(ac.get(f)));
            // The partial channel selection is carried from the engine's copy, so an edit
            // keeps it.
            {
                // On a create engineAlert is null, so partialChannels is always JSON null.
                JsonNode enginePartial = engineAlert == null ? null
                    : engineAlert.path("trigger").path("alertChannels").get("partialChannels");
                oc.set("partialChannels", enginePartial == null ? F.nullNode() : enginePartial.deepCopy());
            }

            JsonNode ets = trigger.get("errorEventTypes");
            if (ets == null || !ets.isObject()) throw new Bad();
            only(ets, "errorEventType");
            ArrayNode oets = F.arrayNode();
            // The cap equals the number of known types, so a body listing each type once passes,
            // but one with more entries than that, for example through duplicates, is refused.
            for (JsonNode e : items(ets.get("errorEventType"), ERROR_TYPES.size())) {
                if (!e.isTextual() || !ERROR_TYPES.contains(e.asText())) throw new Bad();
                oets.add(e.asText());
            }
            if (oets.isEmpty()) throw new Bad();   // an alert must match at least one error type
            ot.putObject("errorEventTypes").set("errorEventType", oets);
            // An empty regex is allowed and accepted by patternProblem without compiling; 10000
            // only bounds what is read, and MAX_PATTERN (1000) is the real limit.
            String regex = text(trigger.get("regex"), 10000, true);
            String regexWhy = patternProblem(regex);   // null=fine; else the refusal reason
            if (regexWhy != null) return new Built(null, regexWhy);
            ot.put("regex", regex);

            JsonNode ags = alert.get("actionGroups");
            if (ags == null || !ags.isObject()) throw new Bad();
            only(ags, "alertActionGroup");
            ArrayNode oags = F.arrayNode();
            for (JsonNode g : items(ags.get("alertActionGroup"), MAX_GROUPS)) {
                if (!g.isObject()) throw new Bad();
                only(g, "@version", "actions", "subject", "template");
                ObjectNode og = oags.addObject();
                version(g, og);
                JsonNode acts = g.get("actions");
                if (acts == null || !acts.isObject()) throw new Bad();
                only(acts, "alertAction");
                ArrayNode oas = F.arrayNode();
                for (JsonNode action : items(acts.get("alertAction"), MAX_ACTIONS)) {
                    if (!action.isObject()) throw new Bad();
                    only(action, "@version", "protocol", "recipient");
                    String proto = action.path("protocol").asText("");
                    // The isTextual check stops a number or boolean from passing through asText's
                    // conversion to text.
                    if (!action.path("protocol").isTextual() || !PROTOCOLS.contains(proto)) throw new Bad();
                    ObjectNode oa = oas.addObject();
                    version(action, oa);
                    oa.put("protocol", proto);
                    oa.put("recipient", text(action.get("recipient"), 2000, false));
                }
                if (oas.isEmpty()) throw new Bad();   // every group needs at least one action
                og.putObject("actions").set("alertAction", oas);
                // A null subject/template stays null rather than becoming an empty string.
                og.set("subject",  opt(g.get("subject"), 2000));
                og.set("template", opt(g.get("template"), 100000));
            }
            if (oags.isEmpty()) throw new Bad();       // an alert needs at least one action group
            o.putObject("actionGroups").set("alertActionGroup", oags);

            // Keep the engine's properties (null when there is no engine copy).
            JsonNode eProps = engineAlert == null ? null : engineAlert.get("properties");
            // Client properties are never written; only the engine copy's survive.
            o.set("properties", eProps == null ? F.nullNode() : eProps.deepCopy());

            ObjectNode root = F.objectNode(); root.set("alertModel", o);
            // Serialisation failure is caught below and reported as MALFORMED.
            return new Built(ConnectProtocol.JSON.writeValueAsString(root), null);
        } catch (Bad | RuntimeException | com.fasterxml.jackson.core.JsonProcessingException e) {
            return new Built(null, MALFORMED);
        } finally { STAMP.remove(); }
    }

    /** The engine's alert error-event types. */
    static final java.util.Set<String> ERROR_TYPES = java.util.Set.of(
        "ANY", "SOURCE_CONNECTOR", "DESTINATION_CONNECTOR", "SERIALIZER", "FILTER",
        "TRANSFORMER", "USER_DEFINED_TRANSFORMER", "RESPONSE_VALIDATION", "RESPONSE_TRANSFORMER",
        "ATTACHMENT_HANDLER", "DEPLOY_SCRIPT", "PREPROCESSOR_SCRIPT", "POSTPROCESSOR_SCRIPT",
        "UNDEPLOY_SCRIPT");
    static final java.util.Set<String> PROTOCOLS = java.util.Set.of("Email", "Channel", "User");
    // Bounds on the number of repeating elements a body may carry.
    static final int MAX_GROUPS = 50, MAX_ACTIONS = 100, MAX_CHANNELS = 5000;

    // ---- helpers -------------------------------------------------------------------------

    /** Alert and channel ids. */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");
    private static final Pattern VERSION = Pattern.compile("[0-9]{1,4}(\\.[0-9]{1,4}){0,3}");
    private static final JsonNodeFactory F = JsonNodeFactory.instance;

    public static final class Built {
        public final String body; public final String refusal;
        Built(String body, String refusal) { this.body = body; this.refusal = refusal; }
    }

    private static final class Bad extends Exception {
        /**
         * Suppression and stack traces are disabled because Bad only signals refusal and is never
         * logged.
         */
        Bad() { super(null, null, false, false); }
    }

    /** The @version to stamp: the hint when well-formed, else the engine copy's, else null. */
    private static String resolveVersion(JsonNode engineAlert, String hint) {
        // A well-formed hint wins over the engine copy's @version; a malformed hint is ignored,
        // not refused.
        if (hint != null && VERSION.matcher(hint).matches()) return hint;
        return engineAlert != null && VERSION.matcher(engineAlert.path("@version").asText("")).matches()
            ? engineAlert.path("@version").asText() : null;
    }

    // Null = usable; else the refusal reason.
    static String patternProblem(String regex) {
        if (regex.isEmpty()) return null;
        // The length and nested-repeat checks run before compiling, so an over-long or
        // nested-repeat pattern is never passed to Pattern.compile. A repeated group with no
        // repeat inside it, such as "(ab)+", is accepted.
        if (regex.length() > MAX_PATTERN || NESTED_REPEAT.matcher(regex).find()) return BAD_PATTERN;
        try { Pattern.compile(regex); return null; }
        catch (RuntimeException e) { return BAD_PATTERN; }
    }

    private static final ThreadLocal<String> STAMP = new ThreadLocal<>();

    private static void only(JsonNode n, String... keys) throws Bad {
        Set<String> allow = Set.of(keys);
        // Any key outside the allowed list makes the node malformed; keys that are missing are
        // left to the caller.
        Iterator<String> it = n.fieldNames(); while (it.hasNext()) if (!allow.contains(it.next())) throw new Bad();
    }

    /** An optional string: absent/JSON-null → null node; a string → validated text. */
    private static JsonNode opt(JsonNode n, int max) throws Bad {
        return (n == null || n.isNull()) ? F.nullNode() : F.textNode(text(n, max, true));
    }

    private static void version(JsonNode src, ObjectNode out) throws Bad {
        JsonNode v = src.get("@version");
        // An absent or null @version is accepted; a present one must be text shaped like "3.12.0".
        if (v != null && !v.isNull() && (!v.isTextual() || !VERSION.matcher(v.asText()).matches()))
            throw new Bad();
        // The output @version is always the stamp, whatever the input held.
        out.put("@version", STAMP.get());
    }

    private static String id(JsonNode n) throws Bad {
        if (n == null || !n.isTextual() || !ID.matcher(n.asText()).matches()) throw new Bad();
        return n.asText();
    }

    private static String text(JsonNode n, int max, boolean emptyOk) throws Bad {
        if (n == null || !n.isTextual() || n.asText().length() > max) throw new Bad();
        // emptyOk=false refuses whitespace-only text too, such as "  ".
        if (!emptyOk && n.asText().isBlank()) throw new Bad();
        return n.asText();
    }

    /**
     * A channel-id set as {"string":[…]} with bounded, id-shaped entries, or JSON null when
     * the set is absent, "" or empty.
     */
    private static JsonNode channelSet(JsonNode n) throws Bad {
        // "" is how an empty set can arrive, so it is treated like null.
        if (n == null || n.isNull() || (n.isTextual() && n.asText().isEmpty())) return F.nullNode();
        if (!n.isObject()) throw new Bad();
        only(n, "string");
        ArrayNode xs = F.arrayNode();
        for (JsonNode x : items(n.get("string"), MAX_CHANNELS)) xs.add(id(x));
        // An empty set is represented as null, never as an empty container.
        if (xs.isEmpty()) return F.nullNode();
        ObjectNode wrapper = F.objectNode(); wrapper.set("string", xs); return wrapper;
    }

    /** Normalise a repeating field: missing → none; single → list; array → capped list. */
    private static List<JsonNode> items(JsonNode n, int max) throws Bad {
        if (n == null || n.isNull()) return List.of();
        List<JsonNode> out = new ArrayList<>();
        // A single element not wrapped in an array counts as a one-item list, so {"string":"a"}
        // and {"string":["a"]} both give ["a"].
        if (n.isArray()) n.forEach(out::add); else out.add(n);
        // The cap is checked after collecting, so an oversized array is refused as a whole, never
        // truncated.
        if (out.size() > max) throw new Bad();
        return out;
    }
}
