package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * "Restrict patient data sent to Hub": the Hub receives approved metrics and aliases. Messages,
 * logs, code/configuration access, remote tests and Hub backups are blocked; with Manage, channels
 * can still be started, stopped, paused and resumed.
 */
public final class RestrictedHubData {

    /**
     * A channel id is 1-128 letters, digits, "_", "." or "-", starting with a letter or digit, so
     * it never holds a "/" and can't be "..".
     */
    private static final String CHANNEL = "[A-Za-z0-9][A-Za-z0-9_.-]{0,127}";

    /** The only operations that pass while patient data is restricted. */
    private static final List<Pattern> ALLOWED = List.of(
            Pattern.compile("GET /channels/statuses(\\?includeUndeployed=true)?"),
            Pattern.compile("GET /extensions/evmelin/runtime"),
            Pattern.compile("GET /extensions/evmelin/channels/" + CHANNEL + "/readiness"),
            Pattern.compile("POST /channels/" + CHANNEL + "/_(start|stop|pause|resume)\\?returnErrors=true"));

    /** Text that passes: an id, a state, a code or a number, never free text. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_.:-]{1,128}");
    /** Fields whose text may name or describe something, so their text never passes. */
    private static final Pattern NAMING = Pattern.compile(
            "(?i).*(name|description|message|error|text|content|comment|subject|host|path|url|address|user|tag).*");

    private RestrictedHubData() {}

    /** Whether an operation may pass while patient data is restricted. Never throws. */
    public static boolean allowed(String method, String path) {
        // The whole "METHOD path" must match, query included: "GET
        // /channels/statuses?includeUndeployed=false" or any extra parameter doesn't pass.
        String operation = method + " " + path;
        for (Pattern pattern : ALLOWED)
            if (pattern.matcher(operation).matches()) return true;
        return false;
    }

    /**
     * The answer the Hub may receive: from a successful JSON answer, its numbers, flags, ids and
     * states (the approved metrics, and the ids that stand in for names); from anything else, only
     * that it was withheld.
     */
    public static byte[] filter(byte[] body, int status) throws Exception {
        // Any status outside 2xx passes only its number, never the engine's body.
        if (status < 200 || status > 299)
            return ("{\"error\":\"withheld: patient data sent to the Hub is restricted\",\"status\":" + status + "}")
                    .getBytes(StandardCharsets.UTF_8);
        JsonNode tree;
        try {
            tree = body == null || body.length == 0 ? null : ConnectProtocol.JSON.readTree(body);
        } catch (Exception notJson) {
            tree = null;
        }
        // An empty, unparsable or bare scalar answer becomes "{}".
        if (tree == null || !tree.isContainerNode()) return "{}".getBytes(StandardCharsets.UTF_8);
        return ConnectProtocol.JSON.writeValueAsBytes(keep(tree, ""));
    }

    /** A copy holding numbers, booleans, nulls, and token text outside naming fields. */
    private static JsonNode keep(JsonNode node, String field) {
        if (node instanceof ObjectNode object) {
            ObjectNode out = ConnectProtocol.JSON.createObjectNode();
            for (Iterator<Map.Entry<String, JsonNode>> fields = object.fields(); fields.hasNext();) {
                Map.Entry<String, JsonNode> entry = fields.next();
                // Field names always pass; each value is judged by the field it sits under.
                JsonNode kept = keep(entry.getValue(), entry.getKey());
                if (kept != null) out.set(entry.getKey(), kept);
            }
            return out;
        }
        if (node instanceof ArrayNode array) {
            ArrayNode out = ConnectProtocol.JSON.createArrayNode();
            for (JsonNode item : array) {
                // Array items are judged by the field holding the array, so every text in a "tags"
                // list is dropped.
                JsonNode kept = keep(item, field);
                if (kept != null) out.add(kept);
            }
            return out;
        }
        if (node.isTextual())
            return TOKEN.matcher(node.asText()).matches() && !NAMING.matcher(field).matches() ? node : null;
        // Numbers, booleans and nulls pass unchanged.
        return node;
    }
}
