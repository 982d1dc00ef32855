/*
 * Drives the Channel Studio service against a running engine as a caller allowed everything. Each
 * test builds a channel from TestChannels, adds a source filter that keeps ADT messages, and sends
 * a JSON body as UTF-8 bytes. It then reads the JSON reply after checking for status 200. testRun
 * reports each rule, step, map change and destination, or refuses the channel when a step reaches
 * outside. The capture test also deploys its channel and imports messages through the engine's
 * HTTP route, then polls the service until a snapshot exists.
 */
package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.Transformer;
import com.solvelix.connect.plugins.javascriptrule.JavaScriptRule;
import com.solvelix.connect.plugins.javascriptstep.JavaScriptStep;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestChannels;
import standin.TestEngine;

/** The Channel Studio jobs on the stand-in engine: a test run, template tests, a capture, a refused run. */
class StudioJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Segments end with \r. MSH.9 is ADT^A01, and PID.5 holds Doe as the family name, which RENAME
     * reads.
     */
    private static final String ADT = "MSH|^~\\&|LAB|FAC|EHR|FAC|20240101||ADT^A01|42|P|2.5\rPID|1||123||Doe^John\r";
    /**
     * Copies the family name into channelMap under "family" before renaming it, so the change log
     * records the old value and the output carries DOE.
     */
    private static final String RENAME = "channelMap.put('family', msg['PID']['PID.5']['PID.5.1'].toString());\n"
            + "msg['PID']['PID.5']['PID.5.1'] = 'DOE';";
    /**
     * Allowed every operation, hidden from no channel, with user id 1 at the loopback address.
     */
    private static final StudioService.Caller ADMIN = new StudioService.Caller() {
        @Override public boolean may(String operation) { return true; }
        @Override public boolean channelHidden(String channelId) { return false; }
        @Override public int userId() { return 1; }
        @Override public String ip() { return "127.0.0.1"; }
    };

    @BeforeAll
    static void engine() {
        // Gets the engine once before any test, so every service call below has one to run on.
        TestEngine.get();
    }

    /** An HL7 v2 channel whose source keeps ADT messages and runs the step; one destination passes it on. */
    private static Channel channel(String id, String step) {
        Channel channel = TestChannels.channel(id, step, "");
        JavaScriptRule rule = new JavaScriptRule();
        rule.setName("ADT only");
        // An ORU message makes this rule false, so such a message stops at the source filter.
        rule.setScript("return msg['MSH']['MSH.9']['MSH.9.1'].toString() == 'ADT';");
        channel.getSourceConnector().getFilter().getElements().add(rule);
        return channel;
    }

    private static byte[] run(Channel channel, String raw) {
        // The body is {"channel": <channel XML>, "input": {"raw": raw}}.
        ObjectNode body = JSON.createObjectNode().put("channel", TestChannels.xml(channel));
        body.putObject("input").put("raw", raw);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Imports a message into the deployed channel through the engine's message route; its id. */
    private static long imported(String channelId, String raw) throws Exception {
        // A 200 reply's body is the new message id; any other status fails with the body as the
        // message.
        TestEngine.Answer answer = TestEngine.get().call("POST", "/channels/" + channelId + "/messages", raw, "text/plain; charset=UTF-8");
        assertEquals(200, answer.status(), answer.body());
        return Long.parseLong(answer.body());
    }

    private static JsonNode answer(StudioService.Answer answer) throws Exception {
        // Fails with the reply's JSON as the message, so a refusal or error shows up in the
        // report.
        assertEquals(200, answer.status, answer.json);
        return JSON.readTree(answer.json);
    }

    @Test
    void testRunReportsRulesStepsAndMaps() throws Exception {
        JsonNode run = answer(StudioService.testRun(run(channel("studio-run", RENAME), ADT), ADMIN));
        JsonNode source = run.path("source");
        assertEquals("transformed", source.path("status").asText());
        assertEquals("pass", source.path("filter").path("rules").path(0).path("status").asText());
        JsonNode step = source.path("transformer").path("steps").path(0);
        assertEquals("ok", step.path("status").asText());
        assertTrue(step.path("msgChanged").asBoolean());
        // The single change reads channelMap, family, added, Doe: the value was put before the
        // step renamed the field.
        assertEquals("channelMap family added Doe", step.path("changes").path(0).path("map").asText() + " "
                + step.path("changes").path(0).path("key").asText() + " " + step.path("changes").path(0).path("change").asText()
                + " " + step.path("changes").path(0).path("after").asText());
        JsonNode archive = run.path("destinations").path(0);
        assertEquals("transformed", archive.path("status").asText());
        assertTrue(archive.path("encoded").asText().contains("\rPID|1||123||DOE^John\r"), archive.path("encoded").asText());

        // With ORU^R01 the rule fails, the source reports filtered, and the destination is never
        // reached.
        JsonNode other = answer(StudioService.testRun(run(channel("studio-run", RENAME), ADT.replace("ADT^A01", "ORU^R01")), ADMIN));
        assertEquals("filtered", other.path("source").path("status").asText());
        assertEquals("fail", other.path("source").path("filter").path("rules").path(0).path("status").asText());
        assertEquals("notReached", other.path("destinations").path(0).path("status").asText());
    }

    @Test
    void liveRunStopsBeforeAResponseStepThatReachesOutside() throws Exception {
        // If the response step ran, it would write the ACK here; the file's absence shows that it
        // did not.
        Path written = Files.createTempDirectory("studio-response").resolve("ack.txt");
        Channel channel = channel("studio-response", RENAME);
        Transformer response = new Transformer();
        response.setInboundDataType("RAW");
        response.setOutboundDataType("RAW");
        JavaScriptStep keep = new JavaScriptStep();
        keep.setName("Keep the ACK");
        keep.setScript("var out = new java.io.FileWriter('" + written + "');\nout.write(msg.toString());\nout.close();");
        response.getElements().add(keep);
        channel.getDestinationConnectors().get(0).setResponseTransformer(response);
        ObjectNode body = (ObjectNode) JSON.readTree(run(channel, ADT));
        // A live run in a named session with a given response runs the destination's response
        // transformer on that response.
        body.put("live", true).put("session", "studio-response");
        body.putObject("response").put("message", "MSA|AA|42");
        JsonNode run = answer(StudioService.testRun(body.toString().getBytes(StandardCharsets.UTF_8), ADMIN));
        JsonNode given = run.path("destinations").path(0).path("response");
        // A step that writes a file is stopped before it runs, rather than refusing the whole run.
        assertEquals("stopped", given.path("status").asText(), given.toString());
        assertFalse(Files.exists(written));
    }

    @Test
    void templateTestsPassAndFail() throws Exception {
        ObjectNode body = JSON.createObjectNode().put("code", "function fullName(family, given) { return given + ' ' + family; }");
        // Both tests make the same call; the second expects the names in the wrong order, so
        // exactly one fails.
        body.putArray("tests").add(JSON.createObjectNode().put("call", "fullName('Doe', 'John')").put("expect", "'John Doe'"))
                .add(JSON.createObjectNode().put("call", "fullName('Doe', 'John')").put("expect", "'Doe John'"));
        JsonNode report = answer(StudioService.templateTests(body.toString().getBytes(StandardCharsets.UTF_8), ADMIN));
        assertEquals(1, report.path("passed").asInt(), report.toString());
        assertEquals(1, report.path("failed").asInt());
        assertEquals("fail", report.path("tests").path(1).path("status").asText());
        // got holds the value as a quoted literal, in the same form as expect.
        assertEquals("'John Doe'", report.path("tests").path(1).path("got").asText());
    }

    @Test
    void captureReplaysAMatchingMessageImportedAfterItStarted() throws Exception {
        // The channel is created on the engine before messages are imported into it.
        Channel channel = TestChannels.created(channel("studio-capture", RENAME), true);
        // This message arrives before the capture starts, so it must not be the one captured.
        long before = imported(channel.getId(), ADT);
        // Captures one message whose PID.5.1 is Doe; after that one the capture ends.
        ObjectNode start = JSON.createObjectNode().put("channelId", channel.getId()).put("messages", 1).put("reason", "studio test")
                .put("condition", "msg['PID']['PID.5']['PID.5.1'].toString() == 'Doe'");
        String captureId = answer(StudioService.captureStart(start.toString().getBytes(StandardCharsets.UTF_8), ADMIN))
                .path("capture").path("id").asText();

        JsonNode capture = null;
        // A message is skipped as busy when the process's CPU load since the last look is high, as it is
        // right after another message's condition ran: the two are imported rounds apart, and again now and then.
        for (int second = 0; second < 60 && (capture == null || capture.path("snapshots").isEmpty()); second++) {
            // At second 0 a non-matching Roe message arrives first. With ids rising one by one, it
            // takes the id after before, so the first Doe match is at least before + 2, which the
            // check on messageId uses.
            if (second % 10 == 0) imported(channel.getId(), ADT.replace("Doe^John", "Roe^Jane"));
            if (second % 10 == 5) imported(channel.getId(), ADT);
            Thread.sleep(1000);
            // Stops once the first listed capture holds a snapshot, or after about 60 seconds.
            capture = answer(StudioService.captureList(channel.getId(), ADMIN)).path("captures").path(0);
        }
        assertEquals("done", capture.path("endReason").asText(), capture.toString());
        // Fetches the first snapshot by the number n that the list gave it.
        JsonNode snapshot = answer(StudioService.captureSnapshot(captureId, capture.path("snapshots").path(0).path("n").asInt(), ADMIN));
        assertTrue(snapshot.path("capture").path("messageId").asLong() > before + 1);
        assertEquals("Doe", snapshot.path("source").path("maps").path("channelMap").path("family").asText());
        // Replaying the captured message gives the same destination output the engine produced.
        assertEquals("same", snapshot.path("comparison").path("destinations").path(0).path("encoded").asText(), snapshot.toString());
    }

    @Test
    void runIsRefusedWhenAStepReachesOutside() throws Exception {
        JsonNode run = answer(StudioService.testRun(run(channel("studio-outside",
                "var out = new java.io.FileWriter('export.hl7');\nout.write(msg.toString());"), ADT), ADMIN));
        assertFalse(run.path("ok").asBoolean(true));
        assertEquals("external", run.path("refused").asText());
        JsonNode found = run.path("external").path("found").path(0);
        assertEquals("files", found.path("kind").asText());
        // where names the connector, the stage, the step number and the step's name.
        assertEquals("Source transformer step 1 · Rename", found.path("where").asText());
        // A refused run holds no source result, since nothing ran.
        assertFalse(run.has("source"));
    }
}
