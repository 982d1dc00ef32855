/*
 * Tests channel history end to end against a shared test engine. Channels and global scripts are
 * saved through the engine's own routes. The history plug-in records a version for each save that
 * changes something. The history API lists, compares, exports and restores those versions, and
 * restores check a revision the caller expects. Plug-in settings are written through the extension
 * properties route. The pruning test and the licence test each put their global change back in a
 * finally block.
 */
package com.evmelin.extensions.channelhistory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.Connector;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.server.controllers.ConfigurationController;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.TestEngine;

/** Channel History on the stand-in engine: saves reach the plug-in, the servlet reads and restores. */
class ChannelHistoryTest {

    /**
     * One engine serves all the tests, so each test uses a fresh UUID as its channel or template
     * id to keep its history apart.
     */
    private static final TestEngine ENGINE = TestEngine.get();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String API = "/extensions/evmelin-history";
    /**
     * The extension's name in this path is URL-encoded, with %20 for each space.
     */
    private static final String SETTINGS = "/extensions/Evmelin%20Channel%20History/properties";

    /** Saves a channel through the host route, as the administrator's Save does. */
    private static void save(String id, int revision, String port, String password, String script) throws Exception {
        Connector source = new Connector();
        source.setMetaDataId(0);
        source.setName("sourceConnector");
        source.setTransportName("TCP Listener");
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("port", port);
        properties.put("password", password);
        source.setProperties(properties);
        Channel channel = new Channel();
        channel.setId(id);
        // Takes the first eight characters of the id for the name, so the id must be at least that
        // long. A UUID always is.
        channel.setName("History " + id.substring(0, 8));
        channel.setRevision(revision);
        channel.setSourceConnector(source);
        channel.setPreprocessingScript(script);
        String xml = ObjectXMLSerializer.getInstance().serialize(channel);
        // Revision 0 means the channel doesn't exist yet, so it is created with POST. Any later
        // save is a PUT carrying the current revision.
        TestEngine.Answer answer = revision == 0 ? ENGINE.call("POST", "/channels", xml, "application/xml")
                : ENGINE.call("PUT", "/channels/" + id, xml, "application/xml");
        // The engine answers a save with a body containing "true". Anything else fails the test
        // and shows the body.
        assertTrue(answer.body().contains("true"), answer.body());
    }

    private static JsonNode get(String path) throws Exception {
        TestEngine.Answer answer = ENGINE.call("GET", path, null, null);
        assertEquals(200, answer.status(), answer.body());
        return JSON.readTree(answer.body());
    }

    /** A channel saved at revision 1 (port 6661) and 2 (port 6662, another secret and script line). */
    private static String twoVersions() throws Exception {
        String id = UUID.randomUUID().toString();
        // The first save creates the channel as revision 1, so history versions 1 and 2 line up
        // with revisions 1 and 2.
        save(id, 0, "6661", "first-secret", "var a = 1;\nreturn message;");
        save(id, 1, "6662", "second-secret", "var a = 2;\nreturn message;");
        return id;
    }

    @Test
    void recordsAChangedSaveAsANewVersionAndAnUnchangedOneNot() throws Exception {
        String id = UUID.randomUUID().toString();
        save(id, 0, "6661", "secret", "return message;");
        // This save is identical to the one before, so it must not add a version. The third save
        // changes the port and becomes the second version, at revision 3.
        save(id, 1, "6661", "secret", "return message;");
        save(id, 2, "6662", "secret", "return message;");
        JsonNode versions = get(API + "/channels/" + id + "/versions").get("versions");
        assertEquals(2, versions.size());
        assertEquals("Created", versions.get(0).get("summary").asText());
        assertEquals(3, versions.get(1).get("revision").asInt());
        assertTrue(versions.get(1).get("summary").asText().startsWith("Source: "), versions.toString());
    }

    @Test
    void comparesTwoVersionsWithSecretsMaskedAndScriptsSideBySide() throws Exception {
        String id = twoVersions();
        TestEngine.Answer answer = ENGINE.call("GET", API + "/channels/" + id + "/compare?from=1&to=2", null, null);
        assertFalse(answer.body().contains("first-secret") || answer.body().contains("second-secret"), answer.body());
        // Rows from every section are collected into one map by field name, in order.
        Map<String, JsonNode> rows = new LinkedHashMap<>();
        for (JsonNode section : JSON.readTree(answer.body()).get("sections")) {
            section.get("rows").forEach(row -> rows.put(row.get("field").asText(), row));
        }
        // Comparing two single-entry maps checks the from value and the to value in one assertion.
        assertEquals(Map.of("6661", "6662"), Map.of(rows.get("Port").get("from").asText(), rows.get("Port").get("to").asText()));
        assertTrue(rows.get("Password").get("secret").asBoolean());
        // The password row is marked secret, and its values show the mask, never either stored
        // password.
        assertEquals(Secrets.MASK, rows.get("Password").get("to").asText());
        JsonNode lines = rows.get("Preprocessor script").get("lines");
        assertEquals(List.of("var a = 1;", "return message;"), List.of(lines.get("from").get(0).get("text").asText(),
                lines.get("from").get(1).get("text").asText()));
        // Scripts are compared line by line: the first line differs between versions, the second
        // doesn't.
        assertTrue(lines.get("to").get(0).get("changed").asBoolean());
        assertFalse(lines.get("to").get(1).get("changed").asBoolean());
    }

    @Test
    void exportsAVersion() throws Exception {
        String id = twoVersions();
        TestEngine.Answer answer = ENGINE.call("GET", API + "/channels/" + id + "/versions/1/export", null, null, "application/xml");
        assertEquals(200, answer.status(), answer.body());
        Channel exported = ObjectXMLSerializer.getInstance().deserialize(answer.body(), Channel.class);
        assertEquals(id, exported.getId());
        assertEquals(1, exported.getRevision());
    }

    @Test
    void restoresWithTheExpectedRevisionAndRefusesAStaleOne() throws Exception {
        String id = twoVersions();
        String restore = API + "/channels/" + id + "/versions/1/_restore?expectedRevision=";
        // The channel is now at revision 2, so expecting revision 1 is stale and gets 409.
        assertEquals(409, ENGINE.call("POST", restore + 1, null, null).status());
        TestEngine.Answer answer = ENGINE.call("POST", restore + 2, null, null);
        assertEquals(200, answer.status(), answer.body());
        // A restore is recorded as a new version, the third one, and it puts port 6661 back on the
        // engine's channel.
        assertEquals(3, JSON.readTree(answer.body()).get("version").asInt());
        assertTrue(ENGINE.call("GET", "/channels/" + id, null, null, "application/xml").body().contains("6661"));
        assertEquals("Restored from version 1", get(API + "/channels/" + id + "/versions").get("versions").get(2).get("summary").asText());
    }

    @Test
    void recordsAndRestoresTheGlobalScripts() throws Exception {
        // The hash of a random UUID makes this script text different on every run, so the final
        // check can't match a leftover from an earlier run.
        String first = "return " + UUID.randomUUID().hashCode() + ";";
        for (String deploy : new String[] {first, "return 2;"}) {
            ENGINE.call("PUT", "/server/globalScripts", ObjectXMLSerializer.getInstance().serialize(
                    new LinkedHashMap<>(Map.of("Deploy", deploy, "Undeploy", "return;"))), "application/xml");
            get(API + "/globalScripts/versions");
        }
        JsonNode versions = get(API + "/globalScripts/versions").get("versions");
        // The last two versions are taken to be the two saves above. Restoring the older one while
        // expecting the newest yields version latest+1, with the first script back in place.
        int latest = versions.get(versions.size() - 1).get("version").asInt();
        String restore = API + "/globalScripts/versions/" + (latest - 1) + "/_restore?expectedVersion=" + latest;
        TestEngine.Answer answer = ENGINE.call("POST", restore, null, null);
        assertEquals(200, answer.status(), answer.body());
        assertEquals(latest + 1, JSON.readTree(answer.body()).get("version").asInt());
        assertTrue(ENGINE.call("GET", "/server/globalScripts", null, null, "application/xml").body().contains(first));
    }

    @Test
    void pruningKeepsTheNewestMinVersions() throws Exception {
        // Four versions saved two years ago, through a service on the plug-in's store.
        HistoryService plugin = HistoryServerPlugin.current().service();
        // A second service on a new config store and sealer, whose clock runs 730 days behind,
        // writes versions that look two years old.
        HistoryService past = new HistoryService(new Engine.ConfigStore(), new Engine.KeySealer(),
                () -> System.currentTimeMillis() - 730 * HistoryService.DAY);
        String id = UUID.randomUUID().toString();
        // The records are written while holding the plug-in service's monitor.
        synchronized (plugin) {
            for (int i = 1; i <= 4; i++) {
                past.record(HistoryService.Kind.TEMPLATE, id, "Old", "<codeTemplate><name>Old</name><code>" + i
                        + "</code></codeTemplate>", i, new HistoryService.Save(null, "System", null, null));
            }
        }
        // The current settings are kept here so the finally block can put them back for the other
        // tests.
        String before = get(SETTINGS).toString();
        try {
            // With 30 days of retention and a minimum of 2, all four versions are old enough to
            // prune, but the newest two, 3 and 4, must remain.
            ENGINE.call("PUT", SETTINGS, "{\"retentionDays\": \"30\", \"minVersions\": \"2\"}", "application/json");
            JsonNode versions = null;
            // The settings PUT doesn't wait for pruning, so the list is polled up to 50 times, 100
            // ms apart, until it holds exactly two versions.
            for (int wait = 0; wait < 50 && (versions == null || versions.size() != 2); wait++, Thread.sleep(100)) {
                versions = get(API + "/codeTemplates/" + id + "/versions").get("versions");
            }
            assertEquals(List.of(3, 4), List.of(versions.get(0).get("version").asInt(), versions.get(1).get("version").asInt()));
        } finally {
            ENGINE.call("PUT", SETTINGS, before, "application/json");
        }
    }

    @Test
    void refusesASettingsChangeOnceTheFirstUseWindowHasClosed() throws Exception {
        // The engine's own first-use stamp, set back past the window; no licence is made.
        ConfigurationController configuration = ConfigurationController.getInstance();
        // Sets the feature's first-use stamp 70 days back in the engine's "Evmelin Licence"
        // properties, and no licence is saved alongside it.
        configuration.saveProperty("Evmelin Licence", LicenceGate.FEATURE + ".firstUse", LocalDate.now().minusDays(70).toString());
        try {
            assertFalse(get(API + "/licence").get("allowsChanges").asBoolean());
            JsonNode before = get(SETTINGS);
            // The PUT's status is ignored. What matters is that the stored settings, and the
            // retention the running service uses, are both unchanged.
            ENGINE.call("PUT", SETTINGS, "{\"retentionDays\": \"7\", \"minVersions\": \"3\"}", "application/json");
            assertEquals(before, get(SETTINGS));
            assertEquals(before.get("retentionDays").asInt(), HistoryServerPlugin.current().service().retentionDays());
        } finally {
            // Removing the stamp lets later tests start from no first use.
            configuration.removeProperty("Evmelin Licence", LicenceGate.FEATURE + ".firstUse");
        }
    }
}
