package com.evmelin.extensions.channelhistory;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tells which flattened fields hold passwords or other secrets, so comparisons never show their
 * values.
 */
final class Secrets {

    /** Endings of field names that always hold a secret, compared without case or punctuation. */
    private static final List<String> NAMES = List.of("password", "passwd", "passphrase", "secret", "token",
            "apikey", "privatekey", "credential", "credentials");

    /** Secret fields whose names do not say so, by the simple name of the class that owns them. */
    private static final Map<String, Set<String>> BY_CLASS = Map.of(
            "DICOMDispatcherProperties", Set.of("keypw", "keystorepw", "truststorepw"),
            "DICOMReceiverProperties", Set.of("keypw", "keystorepw", "truststorepw"));

    /** What is shown in place of a secret value. */
    static final String MASK = "••••••••";

    private Secrets() {}

    /**
     * Whether the field at this path is a secret: any field name on the path names one, or the
     * owning class keeps a secret under that name.
     *
     * @param classAttr the class of the nearest enclosing object, or null or empty when unknown
     */
    static boolean isSecret(List<String> path, String classAttr) {
        String owner = classAttr == null ? "" : classAttr.substring(classAttr.lastIndexOf('.') + 1);
        Set<String> own = BY_CLASS.getOrDefault(owner, Set.of());
        for (String segment : path) {
            // "password[2]" and "Key Store Password" both come down to their plain name.
            int bracket = segment.indexOf('[');
            String name = (bracket < 0 ? segment : segment.substring(0, bracket))
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (own.contains(name) || NAMES.stream().anyMatch(name::endsWith)) return true;
        }
        return false;
    }

    /** The text shown in place of a secret: the same for every value, empty for an empty one. */
    static String mask(String value) {
        return value == null || value.isEmpty() ? "" : MASK;
    }
}
