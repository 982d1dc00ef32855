package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Shrinks an engine configuration backup before it's held: every {@code entry} whose
 * {@code string} names one of {@link #OWN} is removed at any depth, and the rest is gzipped.
 *
 * <p>Pure: no Hub state, so the stripping rule is testable on any tree.</p>
 */
public final class EngineBackup {

    /** The {@code string} values whose entries are stripped from a backup. */
    static final Set<String> OWN = Set.of("Evmelin Hub", "Evmelin Readiness");

    private EngineBackup() {}

    /** The bytes to retain for {@code rawJson}: the strippable entries removed, then gzipped. */
    public static byte[] prepare(byte[] rawJson) throws Exception {
        JsonNode tree = ConnectProtocol.JSON.readTree(rawJson);
        strip(tree);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            // The tree is written back after stripping; the original bytes are not what gets
            // compressed.
            gz.write(ConnectProtocol.JSON.writeValueAsBytes(tree));
        }
        // Read only after the try block has closed the gzip stream, which writes the trailer the
        // output needs to be complete.
        return out.toByteArray();
    }

    /** Drops every {@code entry} whose {@code string} is in {@link #OWN}, at any depth. */
    static void strip(JsonNode node) {
        if (node instanceof ObjectNode object) {
            JsonNode entry = object.get("entry");
            // A repeated element arrives as an array, a lone one as an object.
            if (entry instanceof ArrayNode array) {
                for (Iterator<JsonNode> it = array.iterator(); it.hasNext();) {
                    if (own(it.next())) it.remove();
                }
            } else if (entry != null && own(entry)) {
                // A lone matching entry removes the whole field, since there is nothing else in it
                // to keep.
                object.remove("entry");
            }
            // Recursion runs after filtering, so removed entries are never walked and their
            // contents go with them.
            for (Iterator<Map.Entry<String, JsonNode>> fields = object.fields(); fields.hasNext();) {
                strip(fields.next().getValue());
            }
        } else if (node instanceof ArrayNode array) {
            for (JsonNode child : array) strip(child);
        }
    }

    private static boolean own(JsonNode entry) {
        // A non-object entry, or one with no string, never matches, because the fallback is the
        // empty string.
        return entry.isObject() && OWN.contains(entry.path("string").asText(""));
    }

    /** The SHA-256 digest of {@code bytes}, as lowercase hex. */
    public static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
