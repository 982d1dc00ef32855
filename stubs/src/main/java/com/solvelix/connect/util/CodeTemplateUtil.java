// Stand-in for the host's code template helper: a template's code without its leading
// documentation comment.
package com.solvelix.connect.util;

import java.util.regex.Pattern;

public final class CodeTemplateUtil {

    private static final Pattern DOCUMENTATION = Pattern.compile("\\A\\s*/\\*\\*.*?\\*/\\s*", Pattern.DOTALL);

    private CodeTemplateUtil() {
    }

    public static String stripDocumentation(String code) {
        return code == null ? null : DOCUMENTATION.matcher(code).replaceFirst("");
    }
}
