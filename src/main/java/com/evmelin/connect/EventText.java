package com.evmelin.connect;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded, console-safe text for engine events. Channel names, error text and user-chosen properties
 * can contain line breaks, tabs, control characters, invisible format characters or megabytes of
 * content; dispatching those as event attributes would turn a Evmelin-enabled console into a noisy,
 * untrustworthy audit view.
 */
public final class EventText {
    public static final int MAX_VALUE = 300;
    public static final int MAX_KEY = 64;
    public static final int MAX_ATTRIBUTES = 24;

    private EventText() {
    }

    public static String clean(String value, int limit) {
        if (value == null) {
            return "";
        }
        // Runs of control, format and line or paragraph separator characters become one space, and
        // then runs of whitespace collapse, so "a\r\n\tb" becomes "a b".
        String text = value.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]+", " ")
                .replaceAll("\\s{2,}", " ").trim();
        if (text.length() <= limit) {
            return text;
        }
        // One character is reserved for the ellipsis, so the result is at most limit long. With
        // limit 300, 298 or 299 characters are kept.
        int end = limit - 1;
        // This avoids cutting a surrogate pair in half at the truncation point.
        if (Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end) + '\u2026';
    }

    public static Map<String, String> attributes(Map<String, String> values) {
        Map<String, String> out = new LinkedHashMap<>();
        if (values == null) {
            return out;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // The count checks distinct keys. A later entry that maps to an existing key
            // overwrites it without adding to the count.
            if (out.size() >= MAX_ATTRIBUTES) {
                break;
            }
            // Disallowed characters become underscores, so "a b" and "a/b" both map to "a_b" and
            // the later entry wins. A null key ends up empty and is skipped.
            String key = entry.getKey() == null ? "" : entry.getKey().replaceAll("[^A-Za-z0-9._-]", "_");
            if (key.isEmpty()) {
                continue;
            }
            out.put(key.length() > MAX_KEY ? key.substring(0, MAX_KEY) : key,
                    clean(entry.getValue(), MAX_VALUE));
        }
        return out;
    }
}
