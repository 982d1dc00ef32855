/*
 * Tests a scanner that finds, in step script text, calls that reach outside the script, each
 * reported with its line, kind and matched text. Findings come in text order. Text inside comments
 * and strings is not read, apart from the expression inside a template literal's ${ }.
 */
package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExternalCheckTest {

    /**
     * Turns each finding into "line kind match" so a whole scan compares as one list.
     */
    private static List<String> found(String code) {
        return ExternalCheck.scan("step", code).stream()
                .map(f -> f.line + " " + f.kind + " " + f.match).collect(Collectors.toList());
    }

    @Test
    void findsWhatReachesOutsideInTextOrderWithItsLine() {
        String code = "var msg2 = new java.lang.String('x'); java.util.Collections.emptyList();\n"
                + "var db = DatabaseConnectionFactory.createDatabaseConnection(d, u, p, w);\n"
                + "ChannelUtil.getChannelName(id); ChannelUtil.stopChannel(id);\n"
                + "new java.io.File(path); eval(code); Packages.com.acme.Tool.run();\n"
                + "Thread.sleep(10); java . lang . Thread . sleep(10);";
        assertEquals(List.of("2 database DatabaseConnectionFactory.createDatabaseConnection",
                "3 channel control ChannelUtil.stopChannel",
                "4 files java.io.File", "4 dynamic code eval", "4 Java class Packages.com.acme.Tool.run",
                "5 Java class java.lang.Thread.sleep", "5 Java class java.lang.Thread.sleep"), found(code));
        assertEquals(List.of(), ExternalCheck.scan("step", null));
    }

    @Test
    void readsNeitherCommentsNorStrings() {
        String code = "// java.io.File\nvar url = 'http://a/*'; /* eval(x)\n java.net.URL */ var s = \"FileUtil.read(\\\"f\\\")\";\n"
                + "var t = `${ java.net.URL }`;";
        // The only finding is the URL inside the template literal's ${ }; the file, eval and
        // FileUtil text sit in comments or strings.
        assertEquals(List.of("4 network java.net.URL"), found(code));

        String stripped = ExternalCheck.stripComments(code);
        String blanked = ExternalCheck.blankStrings(code);
        // Both passes keep the text's length and every newline, so a finding's line and offset
        // match the unaltered code.
        assertEquals(code.length(), stripped.length());
        assertEquals(code.length(), blanked.length());
        assertEquals(code.replaceAll("[^\n]", ""), stripped.replaceAll("[^\n]", ""));
        assertEquals(code.replaceAll("[^\n]", ""), blanked.replaceAll("[^\n]", ""));
        assertEquals("var url = 'http://a/*';", stripped.split("\n")[1].substring(0, 23));
        // Blanking replaces the string's ten characters with spaces but keeps its quotes, and it
        // leaves the comment that follows untouched.
        assertEquals("var url = '          '; /* eval(x)", blanked.split("\n")[1]);
    }
}
