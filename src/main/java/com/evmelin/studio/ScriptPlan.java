package com.evmelin.studio;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The composed text of a channel's filter and transformer script and where each rule or
 * step sits inside it, so a line reported by Rhino can be credited back to its part.
 */
public final class ScriptPlan {

    /** One credited piece of the composed text: a {@code rule}, a {@code step} or a
     *  {@code script}, with its name and index. */
    public static final class Part {
        public final String kind;
        public final String name;
        public final String type;   // the element's type, e.g. "JavaScript" or "Mapper"
        public final int index;     // 1-based
        /**
         * Counted from the first line of body, so a part that starts at the very top has bodyLine
         * 1.
         */
        final int bodyLine;         // 1-based line within body where the part starts
        final int lines;            // the part's own line count
        final String code;          // the part's source
        Part(String kind, int index, String name, String type, int bodyLine, String code) {
            this.kind = kind; this.index = index; this.name = name; this.type = type;
            this.bodyLine = bodyLine; this.code = code;
            // The limit -1 keeps trailing empty strings, so "a\n" counts as 2 lines, matching how
            // Builder advances line.
            this.lines = code.split("\n", -1).length;
        }
    }

    /** A rule or step as the checker needs it. */
    public static final class Element {
        final String name, type, code, operator;
        public Element(String name, String type, String code, String operator) {
            this.name = name; this.type = type; this.code = code == null ? "" : code; this.operator = operator;
        }
    }

    public final String body;
    public final List<Part> parts;
    /** {@link #body} with a wrapper around it; {@code null} until {@link #wrapWith} is called. */
    private String wrapped;
    /** 1-based line of the wrapper's {@link #MARK} in {@link #wrapped}. */
    private int bodyStart = 1;
    /** Converts {@code msg} and {@code tmp} back to strings after the transformer steps. */
    private static final String NORMALISE = "if ('xml' === typeof msg) {\n    if (msg.hasSimpleContent()) {\n        msg = msg.toXMLString();\n    }\n} else if ('undefined' !== typeof msg && msg !== null) {\n    var toStringResult = Object.prototype.toString.call(msg);\n    if (toStringResult == '[object Object]' || toStringResult == '[object Array]') {\n        msg = JSON.stringify(msg);\n    }\n}\nif ('xml' === typeof tmp) {\n    if (tmp.hasSimpleContent()) {\n        tmp = tmp.toXMLString();\n    }\n} else if ('undefined' !== typeof tmp && tmp !== null) {\n    var toStringResult = Object.prototype.toString.call(tmp);\n    if (toStringResult == '[object Object]' || toStringResult == '[object Array]') {\n        tmp = JSON.stringify(tmp);\n    }\n}\n";

    /** The 1-based line in {@link #wrapped} on which {@link #body} begins. */
    public int bodyStart() { return bodyStart; }

    private ScriptPlan(String body, List<Part> parts) { this.body = body; this.parts = parts; }

    /**
     * The deserializer lines that set {@code msg} from the connector message (or the
     * response) and, when a template type is given, {@code tmp} from the template.
     */
    public static String header(String dataType, String templateType, boolean response) {
        StringBuilder h = new StringBuilder();
        String data = response ? "connectorMessage.getResponseTransformedData()" : "connectorMessage.getTransformedData()";
        switch (dataType) {
            case "JSON":
                h.append("msg = JSON.parse(").append(data).append(");\n");
                break;
            case "XML":
                h.append("msg = new XML(").append(data).append(");\n");
                h.append("if (msg.namespace('') != undefined) { default xml namespace = msg.namespace(''); } else { default xml namespace = ''; }\n");
                break;
            default:
                if (response) h.append("msg = new String(response.getMessage()) \n");
                else h.append("if (connectorMessage.getProcessedRawData() != null) { msg = new String(connectorMessage.getProcessedRawData()); } else { msg = new String(connectorMessage.getRawData()); } \n");
                break;
        }
        if (templateType != null) {
            switch (templateType) {
                case "JSON": h.append("tmp = JSON.parse(template);\n"); break;
                case "XML":  h.append("tmp = new XML(template);\n"); break;
                default:     h.append("tmp = template;\n"); break;
            }
        }
        return h.toString();
    }

    /** Collects the composed text and the line each part starts on. */
    private static final class Builder {
        final StringBuilder text = new StringBuilder();
        /**
         * Moves forward by one for each newline added, so it always names the line where the next
         * text begins.
         */
        int line = 1;            // 1-based line the next appended text starts on
        final List<Part> parts = new ArrayList<>();
        Builder add(String s) {
            text.append(s);
            for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') line++;
            return this;
        }
        Builder part(String kind, int index, Element e) {
            // Records the current line before appending, so bodyLine is where the element's first
            // line starts.
            parts.add(new Part(kind, index, e.name, e.type, line, e.code));
            return add(e.code);
        }
    }

    /** Composes a filter and transformer: each rule becomes a function {@code filterRuleN},
     *  joined in {@code doFilter} by its operator, followed by {@code doTransform}. */
    public static ScriptPlan filterTransformer(String prelude, List<Element> rules, List<Element> steps) {
        Builder b = new Builder().add(prelude);
        if (rules.isEmpty()) {
            b.add("function doFilter() { phase[0] = 'filter'; return true; }");
        } else {
            for (int i = 1; i <= rules.size(); i++)
                b.add("function filterRule" + i + "() {\n").part("rule", i, rules.get(i - 1)).add("\n}");
            StringBuilder expr = new StringBuilder();
            for (int i = 1; i <= rules.size(); i++) {
                String op = rules.get(i - 1).operator;
                // no joining operator before the first rule, nor for a rule with neither AND nor OR
                expr.append(i == 1 ? "" : "AND".equals(op) ? " && " : "OR".equals(op) ? " || " : "");
                // The comma operator calls ruleStart first, then evaluates to the result of
                // ruleEnd, which receives the rule's boolean result.
                expr.append("(__gesm.ruleStart(").append(i).append("), __gesm.ruleEnd(").append(i)
                    .append(", filterRule").append(i).append("() == true))");
            }
            b.add("function doFilter() { phase[0] = 'filter'; return (" + expr + "); }\n");
        }
        transform(b, steps, false);
        b.add("if (doFilter() == true) { doTransform(); return true; } else { return false; }");
        return new ScriptPlan(b.text.toString(), b.parts);
    }

    /** A response transformer: no filter, only {@code doTransform}. */
    public static ScriptPlan responseTransformer(String prelude, List<Element> steps) {
        Builder b = new Builder().add(prelude);
        transform(b, steps, true);
        b.add("doTransform();");
        return new ScriptPlan(b.text.toString(), b.parts);
    }

    /** A single JavaScript snippet as one {@code script} part. */
    public static ScriptPlan plain(String name, String text) {
        Builder b = new Builder();
        b.part("script", 1, new Element(name, "JavaScript", text, null));
        return new ScriptPlan(b.text.toString(), b.parts);
    }

    /** Appends {@code doTransform}: the steps, each between {@code stepStart} and
     *  {@code stepEnd}, then the conversion of {@code msg} and {@code tmp} to strings. */
    private static void transform(Builder b, List<Element> steps, boolean response) {
        b.add("function doTransform() {");
        // Only the filter and transformer set the phase and logger.
        if (!response) b.add(" phase[0] = 'transformer'; logger = __gesm.logger('transformer');");
        b.add(" var __gesmL = " + localsFunction(steps) + ";");
        // Three line breaks (two blank lines) separate the function header from the first step.
        b.add("\n\n\n");
        for (int i = 1; i <= steps.size(); i++) {
            b.add("__gesm.stepStart(" + i + ");\n").part("step", i, steps.get(i - 1))
             .add("\n__gesm.stepEnd(" + i + ", __gesmL);\n");
        }
        b.add(NORMALISE);
        b.add("}\n");
    }

    /** Matches a {@code var}, {@code let} or {@code const} declaration and captures its name. */
    private static final Pattern DECLARED = Pattern.compile(
            "(?<![\\w$.])(?:var|let|const)\\s+([A-Za-z_$][\\w$]*)");
    /** The marker a wrapper holds where the body goes. */
    public static final String MARK = "__GESM_BODY__";

    /** The names the elements' code declares, in text order, at most 100. */
    static Set<String> declared(List<Element> steps) {
        Set<String> out = new LinkedHashSet<>();
        for (Element e : steps) {
            // Comments are stripped first so a declaration inside a comment isn't collected.
            Matcher m = DECLARED.matcher(ExternalCheck.stripComments(e.code));
            // The cap is checked before each further match, so at most 100 names are collected
            // across all steps.
            while (m.find() && out.size() < 100) {
                String name = m.group(1);
                // Names that begin with __gesm are left out so the helper's own variables are
                // never reported as locals.
                if (name.startsWith("__gesm")) continue;
                // A Mapper step's own mapping variable is left out; other steps that declare
                // mapping keep it.
                if ("mapping".equals(name) && "Mapper".equals(e.type)) continue;
                out.add(name);
            }
        }
        return out;
    }

    /**
     * Builds a function that returns the steps' declared locals by name; a name that isn't
     * defined is skipped by its try/catch.
     */
    private static String localsFunction(List<Element> steps) {
        StringBuilder fn = new StringBuilder("function() { var __gesmO = {};");
        for (String name : declared(steps))
            fn.append(" try { __gesmO['").append(name).append("'] = ").append(name).append("; } catch (__gesmE) { }");
        return fn.append(" return __gesmO; }").toString();
    }

    /**
     * Substitutes the body for the wrapper's {@link #MARK}, recording the line it lands on
     * as {@link #bodyStart()}.
     */
    public void wrapWith(String wrapper) {
        int at = wrapper.indexOf(MARK);
        if (at < 0) throw new IllegalStateException("The engine's script wrapper didn't keep the script body");
        int line = 1;
        // Count the newlines before the marker: a wrapper with two newlines ahead of MARK puts the
        // body on line 3.
        for (int i = 0; i < at; i++) if (wrapper.charAt(i) == '\n') line++;
        bodyStart = line;
        // Only the first MARK is replaced; the rest of the wrapper is kept unchanged.
        this.wrapped = wrapper.substring(0, at) + body + wrapper.substring(at + MARK.length());
    }

    public String wrapped() { return wrapped == null ? body : wrapped; }

    /** The part whose lines contain {@code line} (a 1-based line of {@link #wrapped()}),
     *  or {@code null} for the framing around them. */
    public Part partAt(int line) {
        // Converts to a 1-based body line: with bodyStart 3, wrapped line 5 is body line 3.
        int lineInBody = line - bodyStart + 1;
        // A part covers the lines from bodyLine to bodyLine + lines - 1, so one that starts at 4
        // and has 2 lines covers lines 4 and 5.
        for (Part p : parts) if (lineInBody >= p.bodyLine && lineInBody < p.bodyLine + p.lines) return p;
        return null;
    }

    /** The 1-based line of {@code line} within its {@code part}. */
    public int lineInPart(Part part, int line) {
        // Assumes line falls inside part; a line outside it gives a value below 1 or beyond its
        // last line.
        int at = line - bodyStart + 1;      // 1-based, counted from the body's first line
        return at - part.bodyLine + 1;      // 1-based within the part
    }

    /** The part of {@code kind} and {@code index}, or {@code null}. */
    public Part part(String kind, int index) {
        for (Part p : parts) if (p.kind.equals(kind) && p.index == index) return p;
        return null;
    }
}
