package com.evmelin.studio;

import com.fasterxml.jackson.databind.JsonNode;
import com.solvelix.connect.model.Rule;
import com.solvelix.connect.model.Step;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;

/**
 * The script the engine generates for one filter rule or transformer step, for the code editor:
 * what {@link TestRunner} runs for it and {@link ScriptPlan} composes into the connector's script.
 *
 * <p>The request body is one JSON object with a single field, {@code rule} or {@code step},
 * holding the element in the engine's XML, e.g. {@code {"step":"<...JavaScriptStep>...</...>"}}.
 */
public final class GeneratedScript {
    private GeneratedScript() {}

    /** Null when {@code body} is a request this can build from, else the reason it isn't. */
    public static String problem(JsonNode body) {
        // The && binds tighter than the ||, so this refuses a body with neither field. size() != 1
        // already refuses one with both, such as {"rule":…,"step":…}.
        if (body == null || !body.isObject() || body.size() != 1 || !body.has("rule") && !body.has("step"))
            return "Send one filter rule as \"rule\" or one transformer step as \"step\".";
        String kind = body.has("rule") ? "rule" : "step";
        // Only the first non-blank character is checked. Text that merely starts with "<" passes
        // here and can still fail to deserialize in build().
        return body.get(kind).isTextual() && body.get(kind).asText().trim().startsWith("<")
                ? null : "The " + kind + " must be given in the engine's XML.";
    }

    /**
     * The answer for {@code body}: {@code kind} ("rule" or "step"), the element's {@code type}
     * and its generated {@code script}.
     *
     * @throws IllegalArgumentException with words for people when the body has a {@link #problem}
     *         or its element can't be read or built
     */
    public static String build(JsonNode body) {
        String problem = problem(body);
        if (problem != null) throw new IllegalArgumentException(problem);
        boolean rule = body.has("rule");
        String kind = rule ? "rule" : "step";
        Object element;
        try {
            // Any RuntimeException from deserializing is folded into the same "couldn't be read"
            // answer as an element of the wrong class.
            element = ObjectXMLSerializer.getInstance().deserialize(body.get(kind).asText(), rule ? Rule.class : Step.class);
        } catch (RuntimeException e) {
            element = null;
        }
        if (!(rule ? element instanceof Rule : element instanceof Step))
            throw new IllegalArgumentException("The " + kind + " couldn't be read: send it as the engine writes it in a channel.");
        String script;
        try {
            script = rule ? ((Rule) element).getScript(true) : ((Step) element).getScript(true);
        } catch (Exception e) {
            throw new IllegalArgumentException("The engine couldn't build this " + kind + "'s script: " + e.getMessage(), e);
        }
        // The answer is a JSON object with kind, type and script, in that order.
        return TestRunner.JSON.createObjectNode().put("kind", kind)
                .put("type", rule ? ((Rule) element).getType() : ((Step) element).getType())
                .put("script", script).toString();
    }
}
