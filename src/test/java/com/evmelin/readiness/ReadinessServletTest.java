/*
 * Tests the readiness API over HTTPS against a shared test engine. Each test covers one group of
 * routes. The helpers check each answer's status before parsing its JSON body. Channels are
 * created and deployed with a source script that upper-cases the patient's family name, so test
 * runs can be checked by their encoded output.
 */
package com.evmelin.readiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.plugins.javascriptstep.JavaScriptStep;

import java.security.SecureRandom;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import standin.TestChannels;
import standin.TestEngine;

/** ReadinessApi over HTTPS on the stand-in engine, one route group a test. */
class ReadinessServletTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String API = "/extensions/evmelin";
    /**
     * An HL7 v2 ADT message whose segments are separated by carriage returns. The source script
     * turns the family name "Doe" into "DOE".
     */
    private static final String ADT = "MSH|^~\\&|LAB|FAC|EHR|FAC|20240101||ADT^A01|42|P|2.5\rPID|1||123||Doe^John\r";

    private static TestEngine.Answer call(String method, String path, String body, String type) throws Exception {
        return TestEngine.get().call(method, path, body, type);
    }

    /** The answer's JSON, after checking its status. */
    private static JsonNode json(int status, TestEngine.Answer answer) throws Exception {
        assertEquals(status, answer.status(), answer.body());
        return JSON.readTree(answer.body());
    }

    private static JsonNode get(String path) throws Exception {
        return json(200, call("GET", API + path, null, null));
    }

    private static JsonNode post(int status, String path, String body) throws Exception {
        return json(status, call("POST", API + path, body, "application/json"));
    }

    /** An HL7 v2 channel, created and deployed, whose source renames the patient, with one destination. */
    private static Channel created(String id) throws Exception {
        return TestChannels.created(TestChannels.channel(id, "msg['PID']['PID.5']['PID.5.1'] = 'DOE';", ""), true);
    }

    @Test
    void connectStatusIsOneFlatObjectWithTheLicenceLine() throws Exception {
        JsonNode status = get("/connect/status");
        assertTrue(status.path("status").isTextual() && status.path("healthy").isBoolean(), status.toString());
        assertEquals("None", status.path("licence").asText());
        assertEquals("none", status.path("licenceState").asText());
        assertFalse(status.path("licenceNotice").asText().isEmpty());
        status.fields().forEachRemaining(field -> assertTrue(field.getValue().isValueNode(), field.getKey()));
    }

    @Test
    void aMalformedOrWronglySignedLicenceIsRefused() throws Exception {
        // A body far too short to be a licence is refused by its shape.
        JsonNode malformed = json(200, call("POST", API + "/connect/licence/check", "EVMELIN-LICENCE-1.short", "text/plain"));
        assertFalse(malformed.path("ok").asBoolean());
        assertTrue(malformed.path("problem").asText().startsWith("That isn't a Evmelin licence."), malformed.toString());

        // Correct format and correct signature length, but random signature bytes. The refusal
        // must come from the signature, not the format.
        byte[] signature = new byte[64];
        new SecureRandom().nextBytes(signature);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String wrong = "EVMELIN-LICENCE-1." + url.encodeToString(("{\"v\":1,\"engine\":\"eng_engine0001\",\"tier\":\"enterprise\","
                + "\"issued\":\"2030-01-01T00:00:00Z\"}").getBytes()) + "." + url.encodeToString(signature);
        JsonNode checked = json(200, call("POST", API + "/connect/licence/check", wrong, "text/plain"));
        assertFalse(checked.path("ok").asBoolean());
        // The default "That isn't" makes a missing problem field fail this assertion too.
        assertFalse(checked.path("problem").asText("That isn't").startsWith("That isn't"), checked.toString());
        // Applying the same licence fails with 400 and the very same problem, and the status still
        // shows no licence.
        JsonNode applied = json(400, call("POST", API + "/connect/licence", wrong, "text/plain"));
        assertEquals(checked.path("problem"), applied.path("problem"));
        assertEquals("None", get("/connect/status").path("licence").asText());
    }

    @Test
    void runtimeReportsHeapThreadsAndDisk() throws Exception {
        JsonNode runtime = get("/runtime");
        assertTrue(runtime.path("heapUsed").asLong() > 0, runtime.toString());
        assertEquals(0, runtime.path("deadlockedThreads").asInt());
        // The disk figure is a percentage, so it must fall between 0 and 100.
        assertTrue(runtime.path("diskPercent").asInt() >= 0 && runtime.path("diskPercent").asInt() <= 100);
        assertTrue(runtime.path("findings").isArray());
    }

    @Test
    void channelReadinessShowsDriftAfterASaveThatIsNotDeployed() throws Exception {
        Channel channel = created("readiness-drift");
        JsonNode ready = get("/channels/readiness-drift/readiness");
        // A channel just deployed is STARTED, with no drift, no changed templates and no findings.
        assertEquals("STARTED 0 false 0", ready.path("state").asText() + " " + ready.path("drift").asInt() + " "
                + ready.path("codeTemplatesChanged").asBoolean() + " " + ready.path("findings").size());

        channel.setDescription("saved, not deployed");
        // Saving without deploying leaves the deployed copy one change behind, and this shows up
        // as a drift of 1 with a DEPLOYMENT_DRIFT finding.
        assertEquals(200, call("PUT", "/channels/readiness-drift?override=false", TestChannels.xml(channel), "application/xml").status());
        JsonNode drifted = get("/channels/readiness-drift/readiness");
        assertEquals(1, drifted.path("drift").asInt(), drifted.toString());
        assertEquals("DEPLOYMENT_DRIFT", drifted.path("findings").path(0).path("code").asText());
        assertEquals(404, call("GET", API + "/channels/no-such-channel/readiness", null, null).status());
    }

    @Test
    void aTestRunAndACaptureStartedAndListed() throws Exception {
        Channel channel = created("readiness-studio");
        ObjectNode run = JSON.createObjectNode().put("channel", TestChannels.xml(channel));
        run.putObject("input").put("raw", ADT);
        JsonNode result = post(200, "/test-run", run.toString());
        assertEquals("transformed", result.path("source").path("status").asText(), result.toString());
        // The encoded output carries the source script's change: the family name is upper-cased
        // and the given name is unchanged.
        assertTrue(result.path("destinations").path(0).path("encoded").asText().contains("PID|1||123||DOE^John"));

        String id = post(200, "/captures", "{\"channelId\":\"readiness-studio\",\"messages\":1,\"reason\":\"servlet test\"}")
                .path("capture").path("id").asText();
        JsonNode listed = get("/captures?channelId=readiness-studio").path("captures");
        assertEquals(id + " running", listed.path(0).path("id").asText() + " " + listed.path(0).path("state").asText());
        // Asking for the snapshot named "first" of this capture is answered with 400.
        assertEquals(400, call("GET", API + "/captures/" + id + "/snapshots/first", null, null).status());
    }

    @Test
    void validateScriptReportsASyntaxErrorWithItsLine() throws Exception {
        // The error sits on the script's second line, so the reported line is 2. With no context
        // given, a valid script passes, and an unknown context is answered with 400.
        JsonNode checked = post(200, "/validate-script", "{\"script\":\"var a = 1;\\nvar b = ;\",\"context\":\"SOURCE_FILTER_TRANSFORMER\"}");
        assertFalse(checked.path("ok").asBoolean());
        assertEquals(2, checked.path("problems").path(0).path("line").asInt(), checked.toString());
        assertTrue(post(200, "/validate-script", "{\"script\":\"return true;\"}").path("ok").asBoolean());
        post(400, "/validate-script", "{\"script\":\"return true;\",\"context\":\"NO_SUCH_CONTEXT\"}");
    }

    @Test
    void generatedScriptOfAStep() throws Exception {
        JavaScriptStep step = new JavaScriptStep();
        step.setScript("logger.info('hello');");
        JsonNode built = post(200, "/generated-script", JSON.createObjectNode().put("step", TestChannels.xml(step)).toString());
        // A JavaScript step sent as XML comes back as kind, type and its script. Plain script text
        // where step XML is expected is answered with 400.
        assertEquals(JSON.createObjectNode().put("kind", "step").put("type", "JavaScript").put("script", "logger.info('hello');"), built);
        post(400, "/generated-script", "{\"step\":\"logger.info('hello');\"}");
    }

    @Test
    void aClassAndAPackageAreLookedUpAndAnUnknownOneRefused() throws Exception {
        JsonNode type = get("/script-reference/class?name=java.util.ArrayList");
        assertTrue(type.path("methods").findValuesAsText("name").contains("add"), type.toString());
        JsonNode pack = get("/script-reference/package?name=org.mozilla.javascript");
        assertTrue(pack.path("classes").toString().contains("\"Context\""), pack.toString());
        // An unknown class or package is answered with 404, not with an empty result.
        assertEquals(404, call("GET", API + "/script-reference/class?name=no.such.Type", null, null).status());
        assertEquals(404, call("GET", API + "/script-reference/package?name=no.such.pack", null, null).status());
    }
}
