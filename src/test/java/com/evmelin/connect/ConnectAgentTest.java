/*
 * Tests the agent end to end against a TestEngine and a ConnectHub. Before all tests, the class
 * pairs them by writing connect settings to the engine's properties endpoint and waiting for a
 * healthy session, and afterwards it unpairs them. Each test pushes requests into the hub's queue
 * through relay and polls for the engine's answer, often checking it against a direct call to the
 * engine. All tests share the settings and the session, so the access test puts full access back
 * in a finally block.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ConnectHub;
import standin.TestEngine;

/** The agent, as ReadinessPlugin runs it in the stand-in engine, paired with the stand-in hub. */
class ConnectAgentTest {

    /**
     * This is the plug-in's settings endpoint. settings reads it and writes it back as a JSON
     * object.
     */
    private static final String PROPERTIES = "/extensions/Evmelin%20Hub/properties";
    /**
     * A configuration map holding db.password then db.url. formatted fills them, as in
     * MAP.formatted("s3cret", "jdbc:one").
     */
    private static final String MAP = "{\"map\":{\"entry\":[{\"string\":\"db.password\",\"com.solvelix.connect.util.ConfigurationProperty\":"
            + "{\"value\":\"%s\",\"comment\":\"\"}},{\"string\":\"db.url\",\"com.solvelix.connect.util.ConfigurationProperty\":"
            + "{\"value\":\"%s\",\"comment\":\"\"}}]}}";
    private static TestEngine engine;
    private static ConnectHub hub;

    @BeforeAll
    static void pair() throws Exception {
        engine = TestEngine.get();
        hub = ConnectHub.start(0, Files.createTempDirectory("standin-hub"));
        // As the settings form connects: the hub's address and the pairing key it printed.
        settings(Map.of("connect.mode", "connect", "connect.hub", hub.url(), "connect.pairingKey", hub.pairingKey(),
                "connect.access", "full", "connect.backup", "false", "connect.restrictPhi", "false"));
    }

    @AfterAll
    static void disconnect() throws Exception {
        // With an engine user of its own, the plug-in keeps no user to retire: moving to another hub
        // must still store the dropped identity.
        settings(Map.of("connect.engineUser", engine.user(), "connect.engineUserPassword", engine.password(),
                "connect.engineUserManaged", "false"));
        // Leaving connect mode means settings does not wait for a session.
        settings(Map.of("connect.mode", "diagnostics", "connect.hub", "http://127.0.0.1:1"));
        hub.stop();
        // After disconnecting, the stored settings no longer hold an engine id.
        assertFalse(engine.call("GET", PROPERTIES, null, null).body().contains("connect.engineId"));
    }

    /** Saves settings as the Settings panel does (stored ones kept), then waits for a session under them. */
    private static void settings(Map<String, String> changes) throws Exception {
        // The stored map is read first and the changes are laid over it. The PUT sends the whole
        // map, so keys not named in changes keep their values.
        ObjectNode stored = (ObjectNode) ConnectProtocol.JSON.readTree(engine.call("GET", PROPERTIES, null, null).body());
        changes.forEach(stored::put);
        assertEquals(204, engine.call("PUT", PROPERTIES, stored.toString(), "application/json").status());
        // The wait uses the merged settings, so it covers a mode set by an earlier save as well.
        if ("connect".equals(stored.path("connect.mode").asText()))
            await("a session", () -> ConnectAgent.current().healthy());
    }

    private static <T> T await(String what, Supplier<T> check) throws InterruptedException {
        // 200 tries 100 ms apart give about 20 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            T value = check.get();
            // Any result other than null or Boolean.FALSE ends the wait. This serves both boolean
            // checks and lookups that return null until ready.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(100);
        }
        // The agent's status goes into the failure message to show why no session or answer came.
        throw new AssertionError("no " + what + "; agent: " + ConnectAgent.current().status());
    }

    private static JsonNode relay(String method, String path, String body) throws InterruptedException {
        String id = hub.enqueue(null, method, path, body);
        // enqueue gives the request's id, and the hub's answer for that id is polled until it
        // appears.
        return await("answer to " + method + " " + path, () -> hub.answer(id));
    }

    @Test
    void anEnginePairedWithTheHubAnswersARelayedRead() throws Exception {
        JsonNode answer = relay("GET", "/channels/statuses", null);
        assertEquals(200, answer.path("status").asInt());
        // The relayed body is JSON text, so both sides are parsed and compared as trees.
        // Formatting differences don't matter.
        assertEquals(ConnectProtocol.JSON.readTree(engine.call("GET", "/channels/statuses", null, null).body()),
                ConnectProtocol.JSON.readTree(answer.path("body").asText()));
        // Pairing stored the engine's private key with an "enc:" prefix, never in plain form.
        assertTrue(engine.call("GET", PROPERTIES, null, null).body().contains("\"connect.privateKey\":\"enc:"));
    }

    @Test
    void aWriteTheAccessSettingDoesNotAllowIsRefused() throws Exception {
        // With monitor access, a configuration-map write relayed through the hub must come back as
        // 403.
        settings(Map.of("connect.access", "monitor"));
        try {
            JsonNode answer = relay("PUT", "/server/configurationMap", MAP.formatted("x", "y"));
            assertEquals(403, answer.path("status").asInt());
            assertTrue(answer.path("body").asText().contains("administration is off"), answer.toString());
        } finally {
            settings(Map.of("connect.access", "full"));
        }
    }

    @Test
    void aSettingsWriteKeepsTheRealValueOfAMaskedSecret() throws Exception {
        // The real password is set directly on the engine. The relayed read must not show it.
        assertEquals(204, engine.call("PUT", "/server/configurationMap", MAP.formatted("s3cret", "jdbc:one"), "application/json").status());
        String shown = relay("GET", "/server/configurationMap", null).path("body").asText();
        assertFalse(shown.contains("s3cret"), shown);

        // The masked text is written back through the hub with only the url changed. The engine
        // must still hold the original password.
        JsonNode written = relay("PUT", "/server/configurationMap", shown.replace("jdbc:one", "jdbc:two"));
        assertEquals(204, written.path("status").asInt(), written.toString());
        assertEquals(ConnectProtocol.JSON.readTree(MAP.formatted("s3cret", "jdbc:two")),
                ConnectProtocol.JSON.readTree(engine.call("GET", "/server/configurationMap", null, null).body()));
    }

    @Test
    void theDailyBackupReachesTheHub() throws Exception {
        settings(Map.of("connect.backup", "true"));
        // The check yields null until the hub has received a backup, then the first one.
        ConnectHub.Backup backup = await("backup", () -> hub.backups().isEmpty() ? null : hub.backups().get(0));
        byte[] gzip = Files.readAllBytes(backup.file());
        // The recorded SHA-256 must match the gzip bytes as stored.
        assertEquals(backup.sha256(), EngineBackup.sha256(gzip));
        String configuration = new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes());
        assertNotNull(ConnectProtocol.JSON.readTree(configuration).get("serverConfiguration"));
        assertFalse(configuration.contains("connect.privateKey"), "the plug-in's own settings stay out of the backup");
    }
}
