package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.javascriptrule.JavaScriptRule;

import org.junit.jupiter.api.Test;

/** The body rules of the generated-script endpoint; the servlet test builds a step's script. */
class GeneratedScriptTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void refusesABodyItCannotBuildFrom() {
        JavaScriptRule rule = new JavaScriptRule();
        rule.setScript("return true;");
        String xml = ObjectXMLSerializer.getInstance().serialize(rule);
        assertNull(GeneratedScript.problem(JSON.createObjectNode().put("rule", xml)));
        assertNotNull(GeneratedScript.problem(JSON.createObjectNode().put("rule", xml).put("step", xml)));
        // A rule sent as a step is not read as one.
        assertThrows(IllegalArgumentException.class, () -> GeneratedScript.build(JSON.createObjectNode().put("step", xml)));
    }
}
