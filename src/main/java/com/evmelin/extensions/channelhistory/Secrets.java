package com.evmelin.extensions.channelhistory;

import java.util.List;
import java.util.Locale;

/**
 * Tells which flattened fields hold passwords or other secrets, so comparisons never show their
 * values.
 */
final class Secrets {

    /** Endings of field names that always hold a secret, compared without case or punctuation. */
    private static final List<String> NAMES = List.of("password", "passwd", "passphrase", "secret", "token",
            "apikey", "privatekey", "credential", "credentials");

    /** What is shown in place of a secret value. */
    static final String MASK = "••••••••";

    private Secrets() {}

    /**
     * Whether the field at this path is a secret: any field name on the path names one.
     *
     * @param classAttr the class of the nearest enclosing object, or null or empty when unknown; no
     *        class is known to keep a secret under a name that does not say so
     */
    static boolean isSecret(List<String> path, String classAttr) {
        for (String segment : path) {
            // "password[2]" and "Key Store Password" both come down to their plain name.
            int bracket = segment.indexOf('[');
            // For example, "Key Store Password[1]" becomes "keystorepassword", which ends with
            // "password".
            String name = (bracket < 0 ? segment : segment.substring(0, bracket))
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            // The match is on the ending, so "dbPassword" matches and "passwordHint" does not. A
            // match on any segment marks the field, so everything under "credentials" counts as
            // secret.
            if (NAMES.stream().anyMatch(name::endsWith)) return true;
        }
        return false;
    }

    /** The text shown in place of a secret: the same for every value, empty for an empty one. */
    static String mask(String value) {
        // Every non-empty secret shows the same mask, so its length is not revealed. Null and
        // empty both give "".
        return value == null || value.isEmpty() ? "" : MASK;
    }
}
