package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Settings panels written through the Hub (global scripts, server settings, channel tags,
 * resources, Data Pruner, configuration map), and the masking of stored passwords and secrets in
 * every answer the Hub reads. A secret the Hub never saw comes back as {@link #MASK}; the write is
 * built with the engine's real value in its place, so a save from the Hub never overwrites one.
 */
public final class SettingsWrites {

    /** What a masked secret reads as; the same fixed text Channel Studio shows. */
    public static final String MASK = "••••••••";

    public static final String UNREADABLE = "the engine's current settings couldn't be read to check this change";
    public static final String MALFORMED = "a settings change is one JSON object, as the Hub read it";
    public static final String UNKNOWN_SECRET =
            "a masked secret in this change has no value on the engine to keep; type the new value instead";

    /** The settings routes this class builds, by the path of their PUT. */
    private static final Map<String, String> KINDS = Map.of(
            "/server/globalScripts", "globalScripts",
            "/server/settings", "settings",
            "/server/channelTags", "channelTags",
            "/server/resources", "resources",
            "/extensions/Data%20Pruner/properties", "dataPruner",
            "/server/configurationMap", "configurationMap");

    /** Fields that name the entry they sit in: a map entry's key, a property's name. */
    private static final List<String> KEY_FIELDS = List.of("string", "@name", "key");
    /** Fields that hold the value of the entry they sit in. */
    private static final Set<String> VALUE_FIELDS = Set.of("value", "$", "string");

    /**
     * Matched against the key with its separators removed, so "api_key" and "Private-Key" match as
     * a run anywhere in the key.
     */
    private static final Pattern SECRET_WORD = Pattern.compile(
            "password|passwd|passphrase|secret|apikey|privatekey|accesskey|credential");
    /**
     * Matched only as whole words, so "db.pass" counts but "bypass" and "passenger" do not.
     */
    private static final Set<String> SECRET_TOKENS = Set.of("pass", "pwd", "token", "authorization");
    /**
     * Case-insensitive and word-bounded: "Password for SMTP" matches.
     */
    private static final Pattern SECRET_COMMENT = Pattern.compile(
            "(?i)\\b(password|passphrase|secret|token|api[ _-]?key|private key|credentials?)\\b");
    /** A private key, credentials in a URL, or a password parameter. */
    private static final Pattern SECRET_VALUE = Pattern.compile(
            "PRIVATE KEY-----|://[^/\\s:@]+:[^/\\s@]+@|(?i)\\b(password|pwd)=");

    private SettingsWrites() {}

    /** A built settings write: {@code refusal} is null when {@code body} may be sent. */
    public static final class Built {
        public final String body;
        public final String refusal;

        Built(String body, String refusal) {
            this.body = body;
            this.refusal = refusal;
        }
    }

    /** The settings kind a route writes, or null for every route this class doesn't build. */
    public static String kind(String method, String path) {
        // The path is matched exactly, so a query string or any method but PUT gives null.
        return "PUT".equals(method) && path != null ? KINDS.get(path) : null;
    }

    /**
     * The desired settings with every {@link #MASK} at a secret the engine holds replaced by the
     * engine's real value. A mask where the engine holds no secret is refused, so the mask text is
     * never stored as a password. {@code engineVersion} is not needed: settings carry the engine's
     * own shape as read.
     */
    public static Built build(String kind, JsonNode desired, JsonNode current, String engineVersion) {
        // The engine's settings are checked first, so an unreadable engine is reported even when
        // the change is malformed too.
        if (current == null || !current.isObject()) return new Built(null, UNREADABLE);
        if (desired == null || !desired.isObject()) return new Built(null, MALFORMED);
        boolean values = "configurationMap".equals(kind);
        Map<String, String> real = new HashMap<>();
        // Every secret the engine holds, keyed by where it sits, so a mask in the change finds its
        // real value even after a list was reordered.
        walk(current, "", "", values, (where, node, field, value) -> real.put(where, value));
        // Only the copy is filled in; the caller's tree stays as given.
        ObjectNode built = desired.deepCopy();
        boolean[] unknown = {false};
        walk(built, "", "", values, (where, node, field, value) -> {
            // A value the Hub typed, anything but the mask, goes through as written.
            if (!MASK.equals(value)) return;
            String kept = real.get(where);
            // Every mask is visited first; a single one with no real value refuses the whole
            // write.
            if (kept == null) unknown[0] = true;
            else put(node, field, kept);
        });
        // A mask with no secret in its place on the engine (a renamed key, a new entry) is refused.
        if (unknown[0]) return new Built(null, UNKNOWN_SECRET);
        try {
            return new Built(ConnectProtocol.JSON.writeValueAsString(built), null);
        } catch (Exception e) {
            return new Built(null, MALFORMED);
        }
    }

    /**
     * A GET answer as the Hub may see it: every stored password and secret masked. A body that
     * isn't JSON is returned unchanged; JSON that can't be read throws.
     */
    public static byte[] maskAnswer(String path, byte[] body) throws Exception {
        if (body == null || body.length == 0) return body;
        int first = 0;
        while (first < body.length && Character.isWhitespace(body[first])) first++;
        // Only a body whose first non-blank byte is "{" or "[" is parsed; plain text or XML comes
        // back as is.
        if (first == body.length || body[first] != '{' && body[first] != '[') return body;
        JsonNode tree = ConnectProtocol.JSON.readTree(body);
        boolean[] masked = {false};
        // Values are judged by their content only on the configuration map.
        walk(tree, "", "", "/server/configurationMap".equals(path), (where, node, field, value) -> {
            put(node, field, MASK);
            masked[0] = true;
        });
        // When nothing was masked the original bytes go back untouched.
        return masked[0] ? ConnectProtocol.JSON.writeValueAsBytes(tree) : body;
    }

    /**
     * Whether a configuration map entry is a secret: a non-empty value whose key or comment names
     * a password, secret, token or key, or whose value holds a private key or credentials.
     */
    public static boolean secret(String key, String comment, String value) {
        // An empty value is never a secret, so an unset password reads empty rather than masked.
        if (value == null || value.isEmpty()) return false;
        return secretName(key) || comment != null && SECRET_COMMENT.matcher(comment).find()
                || SECRET_VALUE.matcher(value).find();
    }

    /** A key naming a secret, however it's written: dbPassword, db.pass, API_KEY, smtp-pwd. */
    static boolean secretName(String key) {
        if (key == null) return false;
        // Camel case is split before lowercasing: "dbPassword" becomes "db password", "API_KEY"
        // becomes "api_key".
        String words = key.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
        if (SECRET_WORD.matcher(words.replaceAll("[^a-z0-9]", "")).find()) return true;
        for (String word : words.split("[^a-z0-9]+"))
            if (SECRET_TOKENS.contains(word)) return true;
        return false;
    }

    /** Sees each secret value: where it is, the node and field holding it, and the value. */
    private interface Secrets {
        /**
         * field is the String field name when holder is an object and the Integer index when it is
         * an array; put relies on that.
         */
        void found(String where, JsonNode holder, Object field, String value);
    }

    /**
     * Walks a settings tree and reports every secret, and every masked value. {@code where} names
     * a value by the keys of the entries around it rather than by position, so a reordered list
     * still lines up. {@code values} also judges values (the configuration map); elsewhere the
     * names and comments alone decide.
     */
    private static void walk(JsonNode node, String where, String context, boolean values, Secrets secrets) {
        if (node instanceof ObjectNode object) {
            String keyField = keyField(object);
            // An entry's name comes from its key field; otherwise the name handed down from the
            // parent stands in.
            String name = keyField == null ? context : object.get(keyField).asText();
            String at = keyField == null ? where : where + "[" + name + "]";
            String comment = object.path("comment").isTextual() ? object.get("comment").asText() : null;
            JsonNode pair = object.get("string");
            // A map entry of two strings: the key, then its value.
            if (object.size() == 1 && pair instanceof ArrayNode strings && strings.size() == 2
                    && strings.get(0).isTextual() && strings.get(1).isTextual()) {
                // The value is judged by its key and reported at "...[key]", so it lines up by
                // key, not position.
                if (hidden(strings.get(0).asText(), null, strings.get(1).asText(), values))
                    secrets.found(at + "[" + strings.get(0).asText() + "]", strings, 1, strings.get(1).asText());
                // The pair holds nothing else to walk.
                return;
            }
            for (Iterator<Map.Entry<String, JsonNode>> fields = object.fields(); fields.hasNext();) {
                Map.Entry<String, JsonNode> field = fields.next();
                // The naming field is skipped, so an entry's key is never masked.
                if (field.getKey().equals(keyField)) continue;
                JsonNode child = field.getValue();
                if (child.isTextual()) {
                    // A value field ("value", "$", "string") is judged by its entry's name and
                    // comment, e.g. {"@name":"smtpPassword","$":"x"}; any other text field by its
                    // own field name.
                    boolean ofEntry = VALUE_FIELDS.contains(field.getKey());
                    if (hidden(ofEntry ? name : field.getKey(), ofEntry ? comment : null, child.asText(), values))
                        secrets.found(at + "/" + field.getKey(), object, field.getKey(), child.asText());
                } else {
                    // Children inherit the entry name when this object is an entry, else the field
                    // name, so text in a "passwords" list is judged as a password.
                    walk(child, at + "/" + field.getKey(), keyField != null ? name : field.getKey(), values, secrets);
                }
            }
        } else if (node instanceof ArrayNode array) {
            for (int i = 0; i < array.size(); i++) {
                JsonNode child = array.get(i);
                if (child.isTextual()) {
                    // Text in a list is judged by the name of the field or entry around it and
                    // located by its index.
                    if (hidden(context, null, child.asText(), values))
                        secrets.found(where + "/" + i, array, i, child.asText());
                } else {
                    // An entry is found by its key; anything else by its place in the list.
                    walk(child, child instanceof ObjectNode item && keyField(item) != null ? where : where + "/" + i,
                            context, values, secrets);
                }
            }
        }
    }

    /** The field naming an entry, when the object holds more than its name. */
    private static String keyField(ObjectNode object) {
        // A one-field object holds only its name, so it is never taken as a named entry.
        if (object.size() < 2) return null;
        // The first textual candidate wins, in the order "string", "@name", "key".
        for (String candidate : KEY_FIELDS)
            if (object.path(candidate).isTextual()) return candidate;
        return null;
    }

    /**
     * Outside the configuration map only names and comments decide, and an empty value is never
     * reported.
     */
    private static boolean hidden(String name, String comment, String value, boolean values) {
        // A masked value is reported wherever it is, so build can put the real one back or refuse.
        if (MASK.equals(value)) return true;
        if (values) return secret(name, comment, value);
        return !value.isEmpty() && (secretName(name) || comment != null && SECRET_COMMENT.matcher(comment).find());
    }

    private static void put(JsonNode holder, Object field, String value) {
        // The casts hold because walk reports a String field for an object and an Integer index
        // for an array.
        if (holder instanceof ObjectNode object) object.put((String) field, value);
        else ((ArrayNode) holder).set((Integer) field, TextNode.valueOf(value));
    }
}
