package com.evmelin.connect;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmelin.studio.GeneratedScript;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The signing protocol, the allow-list, and the engine-setting authority model of the
 * remote-control plane.
 *
 * <p>One Ed25519 key pair roots everything. An administrator signs a short-lived HTTP operation
 * with the private key; the engine verifies it with the public key it keeps.
 *
 * <p>The signature is over a payload that binds method, path, body, engine identity, issue and
 * expiry, so a request cannot be replayed against another engine, another operation, or after it
 * expires. Replay protection is the nonce cache; the clock window only bounds how long that
 * cache must remember.
 */
public final class ConnectProtocol {

    public static final int VERSION = 1;

    static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper STRICT = new ObjectMapper().enable(
            JsonParser.Feature.STRICT_DUPLICATE_DETECTION);

    private static final Pattern CHANNEL = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");
    static final int MAX_DEFINITION = 2_097_152;
    static final int MAX_SEARCH = 64 * 1024;
    static final int MAX_MESSAGE = 2_097_152;
    static final int MAX_TEST_RUN = 2_500_000;

    private static final String MESSAGE = "[0-9]{1,16}";
    private static final String ITEM = "[A-Za-z0-9][A-Za-z0-9_.-]{0,127}";
    private static final String CAPTURE = "cap-[0-9a-f]{16}";
    static final int MAX_CAPTURE_START = 16 * 1024;
    static final int MAX_ALERT = 1_048_576;
    static final int MAX_SCRIPT = 1_048_576;
    static final int MAX_SCRIPT_BODY = 2_105_344;

    private ConnectProtocol() {}

    /** What an actor is allowed to do. */
    public static final class Allow {
        public final boolean content;
        public final boolean operations;
        public final boolean administration;
        /** A Hub attachment: only operations {@code RestrictedHubData} allows pass. */
        public final boolean restricted;
        public Allow(boolean content, boolean operations, boolean administration) {
            this(content, operations, administration, false);
        }
        public Allow(boolean content, boolean operations, boolean administration, boolean restricted) {
            this.content = content;
            this.operations = operations;
            this.administration = administration;
            this.restricted = restricted;
        }
    }

    private static final class Rule {
        final String method;
        final Pattern path;
        /** null, "content", "operations", "administration", "content+operations", or "administration+content". */
        final String needs;
        final Body body;
        Rule(String method, String path, String needs) { this(method, path, needs, Body.NONE); }
        Rule(String method, String path, String needs, Body body) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.needs = needs;
            this.body = body;
        }
    }

    /** The body contract a route's request body must meet; {@link #bodyProblem} enforces it. */
    enum Body { NONE, CHANNEL_UPDATE, CHANNEL_CREATE, MESSAGE_SEARCH, MESSAGE_TEXT, TEST_RUN, TEMPLATE_TESTS, TEMPLATE_UPDATE, LIBRARIES_UPDATE, CAPTURE_START, DEPENDENCIES, ALERT, VALIDATE_SCRIPT, GENERATED_SCRIPT, SETTINGS, GROUPS }

    /**
     * The entire outside surface. A request either matches one of these patterns or it is
     * refused; the first matching rule decides.
     */
    private static final List<Rule> RULES = List.of(
            // State, observation, and bounded channel reads.
            new Rule("GET", "/channels/statuses\\?includeUndeployed=true", null),
            new Rule("GET", "/channels/statuses", null),
            new Rule("GET", "/extensions/evmelin/runtime", null),
            new Rule("GET", "/extensions/evmelin/channels/" + CHANNEL.pattern() + "/readiness", null),
            new Rule("GET", "/extensions/serverlog\\?fetchSize=200", "content"),
            new Rule("POST", "/channels/" + CHANNEL.pattern() + "/_(start|stop|pause|resume)\\?returnErrors=true", "operations"),
            new Rule("POST", "/channels/" + CHANNEL.pattern() + "/connector/[0-9]{1,9}/_(start|stop)\\?returnErrors=true", "operations"),
            new Rule("GET", "/channels/" + CHANNEL.pattern(), "administration"),
            new Rule("GET", "/channels", "administration"),
            new Rule("GET", "/channels\\?channelId=" + CHANNEL.pattern() + "(&channelId=" + CHANNEL.pattern() + "){0,9}", "administration"),
            new Rule("PUT", "/channels/" + CHANNEL.pattern() + "\\?override=false&startEdit=[0-9A-Za-z%:.+-]{10,60}", "administration", Body.CHANNEL_UPDATE),
            new Rule("POST", "/channels", "administration", Body.CHANNEL_CREATE),
            new Rule("DELETE", "/channels/" + CHANNEL.pattern(), "administration"),
            new Rule("POST", "/channels/" + CHANNEL.pattern() + "/_(deploy|undeploy)\\?returnErrors=true", "administration"),
            // Message reads need message access.
            new Rule("GET", "/channels/" + CHANNEL.pattern() + "/messages/maxMessageId", "content"),
            new Rule("POST", "/channels/" + CHANNEL.pattern() + "/messages/_search\\?includeContent=false&offset=[0-9]{1,5}&limit=26", "content", Body.MESSAGE_SEARCH),
            new Rule("GET", "/channels/" + CHANNEL.pattern() + "/messages/" + MESSAGE, "content"),
            // The attachment-ID list and each attachment.
            new Rule("GET", "/channels/" + CHANNEL.pattern() + "/messages/" + MESSAGE + "/attachments\\?includeContent=false", "content"),
            new Rule("GET", "/channels/" + CHANNEL.pattern() + "/messages/" + MESSAGE + "/attachments/" + CHANNEL.pattern(), "content"),
            // Sending and reprocessing messages need message access and operations.
            new Rule("POST", "/channels/" + CHANNEL.pattern() + "/messages\\?overwrite=false&imported=false(&destinationMetaDataId=[0-9]{1,9}){1,100}", "content+operations", Body.MESSAGE_TEXT),
            new Rule("POST", "/channels/" + CHANNEL.pattern() + "/messages/" + MESSAGE + "/_reprocess\\?replace=false&filterDestinations=(true|false)(&metaDataId=[0-9]{1,9}){0,100}", "content+operations"),
            // Carries source text to compile and run; administration only.
            new Rule("POST", "/extensions/evmelin/test-run", "administration", Body.TEST_RUN),
            // Shares the test run's body checks.
            new Rule("POST", "/extensions/evmelin/template-tests", "administration", Body.TEMPLATE_TESTS),
            // Code templates, read and written under administration.
            new Rule("GET", "/codeTemplateLibraries\\?includeCodeTemplates=true", "administration"),
            new Rule("PUT", "/codeTemplates/" + ITEM + "\\?override=false", "administration", Body.TEMPLATE_UPDATE),
            new Rule("PUT", "/codeTemplateLibraries\\?override=false", "administration", Body.LIBRARIES_UPDATE),
            new Rule("GET", "/codeTemplates/" + ITEM, "administration"),
            new Rule("GET", "/server/channelDependencies", "administration"),
            new Rule("PUT", "/server/channelDependencies", "administration", Body.DEPENDENCIES),
            // Manual captures need administration and message access.
            new Rule("POST", "/extensions/evmelin/captures", "administration+content", Body.CAPTURE_START),
            new Rule("GET", "/extensions/evmelin/captures\\?channelId=" + CHANNEL.pattern(), "administration+content"),
            new Rule("POST", "/extensions/evmelin/captures/" + CAPTURE + "/_stop", "administration+content"),
            new Rule("DELETE", "/extensions/evmelin/captures/" + CAPTURE, "administration+content"),
            new Rule("GET", "/extensions/evmelin/captures/" + CAPTURE + "/snapshots/[0-9]{1,4}", "administration+content"),
            new Rule("DELETE", "/extensions/evmelin/captures/" + CAPTURE + "/snapshots/[0-9]{1,4}", "administration+content"),
            // Alerts are monitoring configuration.
            new Rule("GET", "/alerts", "administration"),
            new Rule("POST", "/alerts", "administration", Body.ALERT),
            new Rule("PUT", "/alerts/" + ITEM, "administration", Body.ALERT),
            // The in-studio authoring toolchain: script reference and script checks, under administration.
            new Rule("GET", "/extensions/evmelin/script-reference", "administration"),
            new Rule("GET", "/extensions/evmelin/script-reference/class\\?name=[A-Za-z_$][A-Za-z0-9_$.]{0,299}", "administration"),
            new Rule("GET", "/extensions/evmelin/script-reference/package\\?name=[A-Za-z_][A-Za-z0-9_.]{0,199}", "administration"),
            new Rule("GET", "/extensions/evmelin/script-reference/names", "administration"),
            new Rule("POST", "/extensions/evmelin/validate-script", "administration", Body.VALIDATE_SCRIPT),
            new Rule("POST", "/extensions/evmelin/generated-script", "administration", Body.GENERATED_SCRIPT),
            // Settings panels, read and written as JSON objects.
            new Rule("GET", "/server/globalScripts", "administration"),
            new Rule("PUT", "/server/globalScripts", "administration", Body.SETTINGS),
            new Rule("GET", "/server/settings", "administration"),
            new Rule("PUT", "/server/settings", "administration", Body.SETTINGS),
            new Rule("GET", "/server/channelTags", "administration"),
            new Rule("PUT", "/server/channelTags", "administration", Body.SETTINGS),
            new Rule("GET", "/server/resources", "administration"),
            new Rule("PUT", "/server/resources", "administration", Body.SETTINGS),
            new Rule("GET", "/extensions/Data%20Pruner/properties", "administration"),
            new Rule("PUT", "/extensions/Data%20Pruner/properties", "administration", Body.SETTINGS),
            new Rule("GET", "/server/configurationMap", "administration"),
            new Rule("PUT", "/server/configurationMap", "administration", Body.SETTINGS),
            // Channel groups: read freely, written through GroupWrites.
            new Rule("GET", "/channelgroups", null),
            new Rule("POST", "/extensions/evmelin/channel-groups", "administration", Body.GROUPS)
    );

    /**
     * Whether a body under this route must be rebuilt by its builder (SettingsWrites, AlertWrites
     * or GroupWrites) before it may reach the engine: settings, alert and group writes do.
     */
    public static boolean mustRebuild(String method, String path) {
        Rule rule = rule(method, path);
        // An unmatched route never needs a rebuild.
        return rule != null && (rule.body == Body.SETTINGS || rule.body == Body.ALERT || rule.body == Body.GROUPS);
    }

    private static Rule rule(String method, String path) {
        // Rules are tried in list order and the first match wins, so the query-string form of
        // channel statuses must stay ahead of the bare one, and ordering matters for any two
        // patterns that can both match.
        for (Rule candidate : RULES) if (candidate.method.equals(method) && candidate.path.matcher(path).matches()) return candidate;
        return null;
    }

    /**
     * The body contract, enforced before anything dispatches. A channel-writing route must carry
     * a bounded JSON body whose {@code channel.id} is a valid channel id, and an update's id must
     * equal the channel its path names. A settings route carries a bounded JSON object.
     */
    static String bodyProblem(String method, String path, String encodedBody) {
        Rule rule = rule(method, path);
        // Returning null here is not acceptance: refusal() still turns an unmatched route into
        // "not on the allow-list".
        if (rule == null) return null;         // unmatched routes are refused by refusal()
        // A route with no body contract must arrive with no body at all; any body, even an empty
        // encoded string, is malformed.
        if (rule.body == Body.NONE) return encodedBody == null ? null : "malformed";
        if (encodedBody == null) return "malformed";
        try {
            // The body is Base64URL; an invalid encoding throws and lands in the catch as
            // "malformed", as does any JSON parse error below.
            byte[] body = Base64.getUrlDecoder().decode(encodedBody);
            if (rule.body == Body.MESSAGE_TEXT)
                return body.length <= MAX_MESSAGE && utf8(body) ? null : "malformed";
            if (rule.body == Body.CAPTURE_START) {
                if (body.length > MAX_CAPTURE_START || !utf8(body)) return "malformed";
                // STRICT rejects duplicate keys, so a body cannot carry two channelId values where
                // the check here and a later reader could take different ones.
                JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
                if (!node.isObject() || !CHANNEL.matcher(node.path("channelId").asText("")).matches()) return "malformed";
                if (!node.path("reason").isTextual()) return "malformed";
                for (Iterator<String> fields = node.fieldNames(); fields.hasNext();)
                    if (!List.of("channelId", "messages", "minutes", "condition", "reason", "by").contains(fields.next())) return "malformed";
                return null;
            }
            if (rule.body == Body.TEST_RUN || rule.body == Body.TEMPLATE_TESTS) {
                if (body.length > MAX_TEST_RUN || !utf8(body)) return "malformed";
                JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
                if (!node.isObject()) return "malformed";
                if (rule.body == Body.TEMPLATE_TESTS)
                    // Template tests need only a tests array.
                    return node.path("tests").isArray() ? null : "malformed";
                // Exactly one input source, and a channel given either as an object with a valid
                // id or as XML text.
                JsonNode input = node.path("input");
                // has() on a missing node is false, so a non-object input gives zero sources and
                // is refused on the next check.
                int sources = (input.has("raw") ? 1 : 0) + (input.has("base64") ? 1 : 0) + (input.has("messageId") ? 1 : 0);
                JsonNode channel = node.path("channel");
                if (!input.isObject() || sources != 1) return "malformed";
                if (channel.isObject()) {
                    // The channel may be wrapped as {"channel":{...}} or given bare; either way
                    // its id must be a valid channel id.
                    JsonNode inner = channel.has("channel") ? channel.get("channel") : channel;
                    return CHANNEL.matcher(inner.path("id").asText("")).matches() ? null : "malformed";
                }
                // Non-object channels must be text whose first non-blank character is "<", taken
                // as XML.
                return channel.isTextual() && channel.asText().trim().startsWith("<") ? null : "malformed";
            }
            if (rule.body == Body.MESSAGE_SEARCH) {
                if (body.length > MAX_SEARCH || !utf8(body)) return "malformed";
                JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
                // The search body must be an object whose only field is an object messageFilter.
                return node.isObject() && node.size() == 1 && node.path("messageFilter").isObject()
                        ? null : "malformed";
            }
            if (rule.body == Body.DEPENDENCIES) {
                if (body.length > MAX_SEARCH || !utf8(body)) return "malformed";
                JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
                return node.isObject() && node.size() == 4
                        && node.path("channelId").isTextual()
                        && node.path("dependsOn").isArray()
                        && node.path("neededBy").isArray()
                        && node.path("base").isObject()
                        ? null : "malformed";
            }
            if (rule.body == Body.ALERT) {
                if (body.length > MAX_ALERT || !utf8(body)) return "malformed";
                JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
                if (!node.isObject() || node.size() != 1 || !node.path("alertModel").isObject()) return "malformed";
                String id = node.get("alertModel").path("id").asText("");
                if (!CHANNEL.matcher(id).matches()) return "malformed";
                // A PUT must name the same alert in path and body; a POST only needs a valid id.
                return "PUT".equals(method) && !path.equals("/alerts/" + id) ? "alert mismatch" : null;
            }
            if (rule.body == Body.GROUPS) {
                // The group body limit is 4 MiB, larger than the other JSON bodies; its shape is
                // judged entirely by GroupWrites.build returning non-null.
                if (body.length > GroupWrites.MAX_BODY || !utf8(body)) return "malformed";
                return GroupWrites.build(STRICT.readTree(new String(body, StandardCharsets.UTF_8))) != null ? null : "malformed";
            }
            if (rule.body == Body.SETTINGS) {
                // Settings bodies may be up to three times MAX_DEFINITION, 6 MiB, and only need to
                // be a JSON object.
                if (body.length > MAX_DEFINITION * 3 || !utf8(body)) return "malformed";
                return STRICT.readTree(new String(body, StandardCharsets.UTF_8)).isObject() ? null : "malformed";
            }
            if (rule.body == Body.GENERATED_SCRIPT) {
                // 2,101,248 is 2 MiB plus 4 KiB; an oversized body reports "too large" before the
                // UTF-8 check.
                if (body.length > 2_101_248) return "too large";
                if (!utf8(body)) return "malformed";
                return GeneratedScript.problem(STRICT.readTree(new String(body, StandardCharsets.UTF_8))) == null
                        ? null : "malformed";
            }
            if (rule.body == Body.VALIDATE_SCRIPT) {
                if (body.length > MAX_SCRIPT_BODY) return "too large";
                if (!utf8(body)) return "malformed";
                JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
                if (!node.isObject() || !node.path("script").isTextual()) return "malformed";
                // The script text itself is capped at 1 MiB of UTF-8 separately from the whole
                // body, which may be up to MAX_SCRIPT_BODY, 2 MiB plus 8 KiB.
                if (node.path("script").asText().getBytes(StandardCharsets.UTF_8).length > MAX_SCRIPT) return "too large";
                for (Iterator<String> fields = node.fieldNames(); fields.hasNext();)
                    if (!List.of("script", "context").contains(fields.next())) return "malformed";
                // context is optional; when present it must be 1 to 40 upper-case letters or
                // underscores.
                return !node.has("context") || node.get("context").isTextual() && node.get("context").asText().matches("[A-Z_]{1,40}") ? null : "malformed";
            }
            if (rule.body == Body.TEMPLATE_UPDATE || rule.body == Body.LIBRARIES_UPDATE) {
                // Bounded and JSON with an exact shape.
                if (body.length > MAX_DEFINITION || !utf8(body)) return "malformed";
                JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
                if (rule.body == Body.TEMPLATE_UPDATE) {
                    JsonNode template = node.path("codeTemplate");
                    if (!node.isObject() || node.size() != 1 || !template.isObject()) return "malformed";
                    String id = template.path("id").asText("");
                    // The body's id must be the template the path names.
                    return CHANNEL.matcher(id).matches() && path.equals("/codeTemplates/" + id + "?override=false")
                            ? null : "template mismatch";
                }
                return node.isObject() && node.size() == 1 && node.has("list") ? null : "malformed";
            }
            // Channel bodies: a NUL in either of the first two bytes marks UTF-16 or binary text
            // rather than UTF-8 JSON, so it is refused.
            if (body.length > MAX_DEFINITION) return "malformed";
            // This branch has no full UTF-8 check; only the NUL test in the first two bytes guards
            // against UTF-16 input, and other invalid bytes are replaced when decoded.
            if (body.length >= 2 && (body[0] == 0 || body[1] == 0)) return "malformed";
            JsonNode node = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
            if (!node.isObject()) return "malformed";
            String id = (node.has("channel") ? node.get("channel") : node).path("id").asText("");
            if (!CHANNEL.matcher(id).matches()) return "malformed";
            // The update path must begin with "/channels/<id>?"; the trailing "?" keeps an id from
            // matching a longer channel id that starts with it.
            return rule.body == Body.CHANNEL_UPDATE && !path.startsWith("/channels/" + id + "?") ? "channel mismatch" : null;
        } catch (Exception notJson) {
            return "malformed";
        }
    }

    private static boolean utf8(byte[] bytes) {
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException notText) {
            return false;
        }
    }

    /** The content type a request body is forwarded with. */
    public static String contentType(String method, String path) {
        Rule rule = rule(method, path);
        // This group bulk-update path is not on RULES; it is matched literally and given a fixed
        // multipart boundary.
        if ("POST".equals(method) && "/channelgroups/_bulkUpdate?override=false".equals(path))
            return "multipart/form-data; boundary=EvmelinHubChannelGroups7c1f";
        // Message imports carry raw text, not JSON.
        return rule != null && rule.body == Body.MESSAGE_TEXT ? "text/plain; charset=UTF-8" : "application/json";
    }

    /** What a test-plane body needs when it asks for outside calls. */
    static final String OUTSIDE = "content (outside calls)";
    /** The refusal for a run that asks for outside calls while message access is off. */
    public static final String OUTSIDE_REFUSED = "engine setting \"content\" is off: a run that reaches "
            + "outside the engine (databases, files, the network, other channels, Java classes) can read "
            + "stored messages, so the engine only allows it when message access is on";

    /**
     * The route refusal, then the settings the request body asks for; null when the request is
     * allowed.
     */
    public static String refusal(String method, String path, String encodedBody, Allow allow) {
        String base = refusal(method, path, allow);
        if (base != null) return base;
        String needs = bodyNeeds(method, path, encodedBody);
        // The body-borne need is only enforced for content; with content on, any need is
        // satisfied.
        if (needs == null || allow.content) return null;
        return OUTSIDE.equals(needs) ? OUTSIDE_REFUSED : "engine setting \"content\" is off";
    }

    /**
     * For a test-plane request whose JSON body is an object, sets {@code maskSecrets} to the
     * opposite of {@code showSecrets}; any other body is returned unchanged.
     */
    public static String studioBody(String method, String path, String body, boolean showSecrets) {
        Rule rule = rule(method, path);
        // Only test-plane routes are rewritten; the body here is plain JSON text, not the
        // Base64URL form bodyProblem reads.
        if (rule == null || (rule.body != Body.TEST_RUN && rule.body != Body.TEMPLATE_TESTS) || body == null) return body;
        try {
            JsonNode node = STRICT.readTree(body);
            if (!node.isObject()) return body;
            ((ObjectNode) node).put("maskSecrets", !showSecrets);
            return JSON.writeValueAsString(node);
        } catch (Exception notReached) {
            return body;
        }
    }

    /** The body-borne setting a matched operation needs, or null. Only test-plane bodies ask
     *  for one; an unreadable body needs content. */
    static String bodyNeeds(String method, String path, String encodedBody) {
        Rule rule = rule(method, path);
        // Only test-run and template-test bodies can ask for a setting; every other route returns
        // null here.
        if (rule == null || (rule.body != Body.TEST_RUN && rule.body != Body.TEMPLATE_TESTS) || encodedBody == null) return null;
        try {
            // Parse failures return "content", so an unreadable test body is treated as needing
            // message access rather than as needing nothing.
            JsonNode node = STRICT.readTree(new String(Base64.getUrlDecoder().decode(encodedBody), StandardCharsets.UTF_8));
            // A test run against a stored message needs message access.
            if (rule.body == Body.TEST_RUN && node.path("input").has("messageId")) return "content";
            // Absent, null or false asks for nothing; any other value, including a string,
            // asks for outside calls.
            JsonNode allowExternal = node.path("allowExternal");
            // Only missing, null or false mean no outside calls; true, a number or the string
            // "false" all ask for them.
            return allowExternal.isMissingNode() || allowExternal.isNull()
                    || allowExternal.isBoolean() && !allowExternal.asBoolean() ? null : OUTSIDE;
        } catch (Exception notReached) { return "content"; }
    }

    /** The operator-visible reason to refuse an operation, or null when it is allowed. */
    public static String refusal(String method, String path, Allow allow) {
        // The Hub patient-data restriction runs before every other gate.
        if (allow.restricted && !RestrictedHubData.allowed(method, path))
            return "Hub patient-data restriction blocks this operation";
        // Paths over 512 characters or containing ".." or "//" are refused before any pattern is
        // tried, independent of what the patterns themselves would accept.
        if (path == null || path.length() > 512 || path.contains("..") || path.contains("//"))
            return "not on the allow-list";
        for (Rule rule : RULES) {
            if (!rule.method.equals(method) || !rule.path.matcher(path).matches()) continue;
            // "content+operations" needs both settings; content is checked first, so with both off
            // the operator sees the content message.
            if (("content".equals(rule.needs) || "content+operations".equals(rule.needs)) && !allow.content)
                return "engine setting \"content\" is off";
            if ("content+operations".equals(rule.needs) && !allow.operations)
                return "engine setting \"operations\" is off";
            if ("operations".equals(rule.needs) && !allow.operations)
                return "engine setting \"operations\" is off";
            if ("administration".equals(rule.needs) && !allow.administration)
                return "engine setting \"administration\" is off";
            // "administration+content" reports administration first when both are off.
            if ("administration+content".equals(rule.needs) && !allow.administration)
                return "engine setting \"administration\" is off";
            if ("administration+content".equals(rule.needs) && !allow.content)
                return "engine setting \"content\" is off";
            return null;
        }
        return "not on the allow-list";
    }

    /**
     * Canonical JSON text for a string, quotes included, produced by Jackson; null becomes an
     * empty string.
     */
    public static String quote(String value) {
        try {
            // Null is serialised as "" with its quotes, the same as an empty string.
            return JSON.writeValueAsString(value == null ? "" : value);
        }
        catch (Exception impossible) { return "\"\""; }     // a String always serialises
    }

    // ============================================================ signing ==

    public static String sessionMessage(String engineId, String challenge) {
        // The fields are joined with newlines, so the signed text for an engine id and challenge
        // differs from any other pair only if neither contains a newline.
        return "evmelin-connect/v1/session\n" + engineId + "\n" + challenge;
    }

    /** Fresh Ed25519 key pair; the JDK calls the algorithm {@code Ed25519}. */
    public static KeyPair newKeyPair() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    public static String publicKeyBase64(PublicKey key) { return Base64.getEncoder().encodeToString(key.getEncoded()); }
    public static String privateKeyBase64(PrivateKey key) { return Base64.getEncoder().encodeToString(key.getEncoded()); }

    public static PrivateKey privateKey(String b64) throws Exception {
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    public static PublicKey publicKey(String b64) throws Exception {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    /** Signs a UTF-8 payload and returns the signature base64-encoded. */
    public static String sign(PrivateKey key, String payload) throws Exception {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    static boolean verify(PublicKey key, String payload, String signatureB64) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(key);
            signature.update(payload.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signatureB64));
        } catch (Exception notAValidSignature) {
            return false;
        }
    }

    // ===================================================== request check ==

    /** Remembers accepted nonces until they can no longer be replayed. */
    public static final class ReplayCache {
        private final Map<String, Long> seen = new LinkedHashMap<>();
        synchronized boolean firstUse(String id, long expiresAt, long now) {
            // Entries are dropped once their expiry is before now, which is safe because check()
            // already refuses any request whose window has run out, so a dropped nonce can never
            // be accepted again.
            seen.entrySet().removeIf(entry -> entry.getValue() < now);
            // At 10,000 live entries every new nonce is refused until older ones expire; with
            // windows capped near 90 seconds the cache drains within that time.
            if (seen.containsKey(id) || seen.size() >= 10_000) return false;
            seen.put(id, expiresAt);
            return true;
        }
    }

    /** The outcome of checking one signed request. {@code refusal} is null when it may be forwarded. */
    public static final class Checked {
        public final String id;
        public final String method;
        public final String path;
        public final String body;       // Base64URL-encoded raw bytes; null when absent
        /** A small, value-capped actor context from the signed payload — never the signature. */
        public final Map<String, String> actor;
        public final String refusal;
        Checked(String id, String method, String path, String body, Map<String, String> actor, String refusal) {
            this.id = id; this.method = method; this.path = path; this.body = body;
            this.actor = actor; this.refusal = refusal;
        }
        public boolean ok() { return refusal == null; }
    }

    /**
     * Verifies a signed request: the signature under the enrolled key, this engine as the named
     * target, a window of no more than a minute long and not yet run out, a fresh nonce, the body
     * contract, and the allow-list.
     */
    public static Checked check(JsonNode envelope, PublicKey key, String engineId, Allow allow,
                                ReplayCache replays, long now) {
        String payload = envelope.path("payload").asText(null);
        String signature = envelope.path("sig").asText(null);
        // Signature is checked before the payload is parsed at all, so nothing unsigned reaches
        // the JSON reader or the nonce cache; every failure here and a signed non-JSON payload
        // both report "signature" with the id "invalid".
        if (payload == null || signature == null || payload.length() > 3_500_000 || !verify(key, payload, signature)) {
            return new Checked("invalid", null, null, null, Map.of(), "signature");
        }
        JsonNode claim;
        try { claim = JSON.readTree(payload); }
        catch (Exception notJson) { return new Checked("invalid", null, null, null, Map.of(), "signature"); }

        String nonce = claim.path("id").asText("");
        Map<String, String> actor = new LinkedHashMap<>();
        // At most eight actor fields are kept, each cut to 200 characters, and the context is
        // built before the nonce check so even a malformed refusal carries it.
        claim.path("actor").fields().forEachRemaining(field -> {
            if (actor.size() < 8) actor.put(field.getKey(), field.getValue().asText("").substring(0, Math.min(200, field.getValue().asText("").length())));
        });
        // The nonce must be 8 to 64 URL-safe characters; anything else, including absent, is
        // refused before it reaches the replay cache.
        if (!nonce.matches("[A-Za-z0-9_-]{8,64}")) return new Checked("invalid", null, null, null, actor, "malformed");
        String method = claim.path("method").asText("");
        String path = claim.path("path").asText("");
        String body = claim.path("body").isTextual() ? claim.path("body").asText() : null;

        // A missing or non-numeric version reads as 0 and a missing engine id as an empty string,
        // so both fall through to "wrong engine".
        if (claim.path("v").asInt() != VERSION || !engineId.equals(claim.path("engineId").asText()))
            return new Checked(nonce, method, path, body, actor, "wrong engine");
        long expiresAt = claim.path("expiresAt").asLong(0);
        long issuedAt = claim.path("issuedAt").asLong(0);
        // The window rules: not yet expired, issued no more than a minute ahead, at most a minute
        // long, and ending at most 90 seconds out. For example, issuedAt = now and expiresAt = now
        // + 60000 passes; expiresAt = now + 61000 with issuedAt = now fails on the length test.
        // These bounds keep a nonce's lifetime in the replay cache short.
        if (expiresAt <= now || issuedAt > now + 60_000 || expiresAt - issuedAt > 60_000 || expiresAt > now + 90_000)
            return new Checked(nonce, method, path, body, actor, "expired");
        // The nonce is recorded only after signature, engine and window pass, so a request refused
        // earlier does not consume its nonce; one refused later for body or allow-list does, and
        // cannot be retried with the same id.
        if (!replays.firstUse(nonce, expiresAt, now)) return new Checked(nonce, method, path, body, actor, "replayed");
        // Body contract first, then the allow-list: a body the route cannot carry is reported as
        // such even when the actor's settings would also refuse it.
        String wrongBody = bodyProblem(method, path, body);
        if (wrongBody != null) return new Checked(nonce, method, path, body, actor, wrongBody);
        return new Checked(nonce, method, path, body, actor, refusal(method, path, body, allow));
    }
}
