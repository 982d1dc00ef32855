package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.javascriptrule.JavaScriptRule;
import com.solvelix.connect.plugins.javascriptstep.JavaScriptStep;

import org.junit.jupiter.api.Test;

class GeneratedScriptTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void buildsTheScriptOfAStepGivenInTheEnginesXml() throws Exception {
        JavaScriptStep step = new JavaScriptStep();
        step.setScript("channelMap.put('id', msg['PID']['PID.3'].toString());");
        String answer = GeneratedScript.build(JSON.createObjectNode().put("step", ObjectXMLSerializer.getInstance().serialize(step)));
        assertEquals(JSON.createObjectNode().put("kind", "step").put("type", "JavaScript")
                .put("script", "channelMap.put('id', msg['PID']['PID.3'].toString());"), JSON.readTree(answer));
    }

    @Test
    void refusesABodyItCannotBuildFrom() throws Exception {
        JavaScriptRule rule = new JavaScriptRule();
        rule.setScript("return true;");
        String xml = ObjectXMLSerializer.getInstance().serialize(rule);
        assertNull(GeneratedScript.problem(JSON.createObjectNode().put("rule", xml)));
        assertNotNull(GeneratedScript.problem(JSON.createObjectNode().put("rule", xml).put("step", xml)));
        assertNotNull(GeneratedScript.problem(JSON.createObjectNode().put("script", xml)));
        assertNotNull(GeneratedScript.problem(JSON.createObjectNode().put("step", "return true;")));
        assertNotNull(GeneratedScript.problem(JSON.readTree("[]")));
        // A rule sent as a step is not read as one.
        assertThrows(IllegalArgumentException.class, () -> GeneratedScript.build(JSON.createObjectNode().put("step", xml)));
    }
}
