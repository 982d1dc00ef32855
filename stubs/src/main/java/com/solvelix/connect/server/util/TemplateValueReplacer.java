// Stand-in for the host's text templater that scripts see as "replacer": ${name} from a map.
package com.solvelix.connect.server.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateValueReplacer {

    private static final Pattern NAME = Pattern.compile("\\$\\{([^}]+)\\}");

    /** The template with each ${name} found in the map replaced by its value; others are kept. */
    public String replaceValues(String template, Map<String, Object> values) {
        if (template == null) return null;
        Matcher matcher = NAME.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Object value = values == null ? null : values.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : String.valueOf(value)));
        }
        return matcher.appendTail(out).toString();
    }
}
