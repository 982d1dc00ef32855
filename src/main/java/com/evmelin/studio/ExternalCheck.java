package com.evmelin.studio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JavaScript text, without running it, for what reaches outside the engine: databases,
 * files, the network, other channels, channel control, stored attachments, the operating system,
 * code that can't be checked, script libraries and Java classes. Comments and the inside of
 * strings are not read.
 */
public final class ExternalCheck {
    private ExternalCheck() {}

    /** One place in a script that reaches outside the engine. */
    public static final class Finding {
        public final String where;
        /** 1-based line in the scanned code. */
        public final int line;
        /** What it reaches, as {@link TestRunner#externalPhrase} names it. */
        public final String kind;
        /** The text that reaches out, e.g. {@code java.lang.Thread.sleep}. */
        public final String match;

        Finding(String where, int line, String kind, String match) {
            this.where = where; this.line = line; this.kind = kind; this.match = match;
        }
    }

    /** The kind given to a Java class that no other kind names. */
    private static final String JAVA = "Java class";
    private static final String SLEEP = "java.lang.Thread.sleep";
    /** A dotted name such as {@code java.io.File} or {@code channelMap.put}; dots may have
     *  spaces around them. */
    private static final Pattern NAME = Pattern.compile(
            "(?<![\\w$.])[A-Za-z_$][\\w$]*+(?:\\s*+\\.\\s*+[A-Za-z_$][\\w$]*+)*+");

    /** Names that start with one of {@code names}, under {@code Packages} or not. */
    private static String starts(String names) {
        // The lookahead keeps a listed name from matching a longer one, so java.sql matches
        // java.sql.Connection but not java.sqlx. The trailing .* takes members and any appended (
        // or [.
        return "(?:Packages\\.)?(?:" + names + ")(?![\\w$]).*";
    }

    /** Names that hold one of {@code names} anywhere, e.g. bare or fully qualified. */
    private static String holds(String names) {
        // A listed name must open the key or follow a dot: FileUtil matches com.x.FileUtil.read
        // but not MyFileUtil.
        return "(?:.*\\.)?(?:" + names + ")(?![\\w$]).*";
    }

    /**
     * Kind and pattern, tried in this order on a name without spaces, followed by the {@code (}
     * or {@code [} that comes right after it; a null kind is a name that stays inside the engine.
     */
    private static final String[][] RULES = {
        { JAVA, starts("java\\.lang\\.Thread\\.sleep|Thread\\.sleep") },
        { "database", starts("javax?\\.sql") + "|" + holds("DatabaseConnectionFactory|DatabaseConnection|DriverManager") },
        { "files", starts("java\\.io\\.(?:File\\w*|RandomAccessFile)|java\\.nio\\.(?:file|channels)") + "|" + holds("FileUtil") },
        { "network", starts("javax?\\.net|javax\\.mail|org\\.apache\\.http") + "|" + holds("SMTPConnectionFactory|SMTPConnection|XMLHttpRequest") },
        { "other channels", holds("VMRouter") },
        { "channel control", holds("ChannelUtil\\.(?:start|stop|pause|resume|halt|deploy|undeploy|redeploy)\\w*") },
        { "stored attachments", holds("AttachmentUtil\\.(?:add|update|create|reAttach)\\w*") },
        { "operating system", starts("java\\.lang\\.(?:Runtime|Process|ProcessBuilder|ProcessHandle)"
            + "|java\\.lang\\.System\\.(?:exit|getenv|setProperty|clearProperty|load|loadLibrary|setIn|setOut|setErr)")
            + "|" + holds("Runtime\\.getRuntime|ProcessBuilder") },
        { "dynamic code", starts("java\\.lang\\.(?:reflect|invoke|Class|ClassLoader)|javax\\.script|org\\.mozilla\\.javascript")
            + "|(?:eval|Function)\\(|(?:.*\\.)?(?:getClass|getClassLoader|forName)\\(|(?:Packages|java|javax|org|com|net|edu)\\[" },
        { "script libraries", "contextFactory\\..*" },
        { null, starts("java\\.lang\\.(?:String|StringBuilder|StringBuffer|Integer|Long|Short|Byte|Double|Float|Boolean|Character|Math|Number|Object)"
            + "|java\\.lang\\.System\\.(?:currentTimeMillis|nanoTime|lineSeparator)|java\\.(?:text|math|time)|java\\.nio\\.charset"
            + "|java\\.util(?!\\.(?:prefs|logging|jar|concurrent|Timer|ServiceLoader)(?![\\w$]))|org\\.apache\\.commons\\.(?:lang3|codec)") },
        { JAVA, "(?:Packages\\.)?(?:java|javax|org|com|net|edu)\\..*|Packages(?![\\w$]).*" },
    };
    private static final Pattern KIND;
    static {
        StringBuilder any = new StringBuilder();
        // Each rule gets its own capturing group, so group i + 1 is rule i. Rule patterns must use
        // only non-capturing groups or the numbering shifts.
        for (String[] rule : RULES) any.append(any.length() == 0 ? "(" : "|(").append(rule[1]).append(')');
        KIND = Pattern.compile(any.toString());
    }

    /** What {@code code} reaches outside the engine, in text order; none for a null code. */
    public static List<Finding> scan(String where, String code) {
        List<Finding> found = new ArrayList<>();
        if (code == null) return found;
        // Both passes keep length and line breaks, so offsets in text are offsets in code and line
        // numbers stay true.
        String text = blankStrings(stripComments(code));
        Matcher name = NAME.matcher(text);
        int line = 1, counted = 0;
        while (name.find()) {
            int after = name.end();
            while (after < text.length() && Character.isWhitespace(text.charAt(after))) after++;
            // Example: java . io . File ( gives the key java.io.File(, letting rules test for a
            // call or an index.
            String key = name.group().replaceAll("\\s+", "")
                    + (after < text.length() && (text.charAt(after) == '(' || text.charAt(after) == '[') ? text.charAt(after) : "");
            Matcher kind = KIND.matcher(key);
            if (!kind.matches()) continue;
            int rule = 0;
            while (kind.group(rule + 1) == null) rule++;
            if (RULES[rule][0] == null) continue;
            for (; counted < name.start(); counted++) if (text.charAt(counted) == '\n') line++;
            // The first rule reports the fixed SLEEP text, so every spelling of the sleep call
            // shows the same match. Other rules report the name as written, spaces included.
            found.add(new Finding(where, line, RULES[rule][0], rule == 0 ? SLEEP : name.group()));
        }
        return found;
    }

    /** {@code code} with its comments blanked: same length, line breaks kept; comment markers
     *  inside strings are not comments. */
    public static String stripComments(String code) {
        return blank(code, false);
    }

    /** {@code code} with the inside of its string literals blanked: same length, line breaks
     *  kept; the code inside a template literal's {@code ${}} stays. */
    public static String blankStrings(String code) {
        return blank(code, true);
    }

    /** Blanks either the strings or the comments, reading both to know where each is. */
    private static String blank(String code, boolean strings) {
        StringBuilder out = new StringBuilder(code);
        Deque<Integer> templates = new ArrayDeque<>();   // brace depth at each open ${
        int depth = 0;
        char quote = 0;                                   // the open string's quote, 0 in code
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i), next = i + 1 < code.length() ? code.charAt(i + 1) : 0;
            if (quote != 0) {
                // Inside a template literal, ${ returns to code and records the current brace
                // depth.
                if (quote == '`' && c == '$' && next == '{') { templates.push(depth); quote = 0; i++; continue; }
                // A line break ends an unclosed single- or double-quoted string, while a template
                // runs across lines. The quote characters themselves are never blanked.
                if (c == quote || c == '\n' && quote != '`') { quote = 0; continue; }
                if (strings) blankAt(out, i);
                // A backslash escapes the next character, a quote or a line break included.
                if (c == '\\' && next != 0) { i++; if (strings) blankAt(out, i); }
            } else if (c == '"' || c == '\'' || c == '`') {
                quote = c;
            } else if (c == '/' && (next == '/' || next == '*')) {
                // With no end marker, indexOf gives -1, or 1 after the +2; the next line catches
                // both.
                int end = next == '/' ? code.indexOf('\n', i) : code.indexOf("*/", i + 2) + 2;
                if (end <= i + 1) end = code.length();           // unclosed: to the end
                if (!strings) for (int k = i; k < end; k++) blankAt(out, k);
                i = end - 1;
            } else if (c == '\\') {
                // A backslash outside strings skips the next character, so an escaped quote in a
                // regex literal does not open a string.
                i++;                                              // an escape in a regex literal
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                // Example: in the template text a${ {x:1} }b the inner } only lowers depth. The
                // next } meets the recorded depth and resumes the template.
                if (!templates.isEmpty() && templates.peek() == depth) { templates.pop(); quote = '`'; }
                else depth--;
            }
        }
        return out.toString();
    }

    private static void blankAt(StringBuilder out, int i) {
        char c = out.charAt(i);
        if (c != '\n' && c != '\r') out.setCharAt(i, ' ');
    }
}
