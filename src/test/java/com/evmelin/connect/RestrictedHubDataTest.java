/*
 * Tests the restricted mode, in which patient data must not leave the engine. Settings built with
 * restriction switched on yield an Allow. ConnectProtocol.refusal then checks a method and path
 * against that Allow and against the access level. RestrictedHubData.allowed decides whether a
 * route may pass at all. RestrictedHubData.filter reduces a JSON answer to ids, states and
 * numbers, and swaps error answers and non-JSON answers for harmless bodies.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RestrictedHubDataTest {

    /**
     * Switches on both restriction and backups, and then asserts that backups come out disabled:
     * restriction wins over the backup setting.
     */
    private static ConnectProtocol.Allow restricted(String access) {
        Properties props = new Properties();
        props.setProperty(ConnectSettings.ACCESS, access);
        props.setProperty(ConnectSettings.RESTRICT_PHI, "true");
        props.setProperty(ConnectSettings.BACKUP, "true");
        ConnectSettings settings = new ConnectSettings(props, null, null);
        assertFalse(settings.backupEnabled(), "no Hub backups while restricted");
        return settings.allow();
    }

    @Test
    void onlyMetricsAndChannelStateChangesPass() {
        ConnectProtocol.Allow manage = restricted(ConnectSettings.FULL);
        assertNull(ConnectProtocol.refusal("GET", "/channels/statuses?includeUndeployed=true", manage));
        assertNull(ConnectProtocol.refusal("GET", "/extensions/evmelin/channels/ch1/readiness", manage));
        for (String action : new String[] {"start", "stop", "pause", "resume"})
            assertNull(ConnectProtocol.refusal("POST", "/channels/ch1/_" + action + "?returnErrors=true", manage));
        // The same stop route passes the restriction filter but is refused under MONITOR access.
        // The refusal names the operations setting that is off.
        assertEquals("engine setting \"operations\" is off",
                ConnectProtocol.refusal("POST", "/channels/ch1/_stop?returnErrors=true", restricted(ConnectSettings.MONITOR)));
        // Channel definitions, stored messages, the server log, test runs and deploys are all shut
        // out, whatever the access level.
        for (String[] blocked : new String[][] {{"GET", "/channels/ch1"}, {"GET", "/channels/ch1/messages/1"},
                {"GET", "/extensions/serverlog?fetchSize=200"}, {"POST", "/extensions/evmelin/test-run"},
                {"POST", "/channels/ch1/_deploy?returnErrors=true"}})
            assertFalse(RestrictedHubData.allowed(blocked[0], blocked[1]), blocked[1]);
        // A null method and a null path are refused, not thrown on.
        assertFalse(RestrictedHubData.allowed(null, null));
    }

    @Test
    void answersKeepNumbersIdsAndStatesOnly() throws Exception {
        // The status list holds a channel name with a person in it, tags, an error carrying HL7
        // text, and a child status with a raw last message.
        String statuses = "{\"list\":{\"dashboardStatus\":[{\"channelId\":\"c-1\",\"name\":\"ADT for J Smith\",\"state\":\"STARTED\","
                + "\"statistics\":{\"RECEIVED\":4,\"ERROR\":1},\"queued\":0,\"tags\":[\"Ward7\"],\"error\":\"PID|1||123\","
                + "\"childStatuses\":[{\"metaDataId\":1,\"name\":\"To lab\",\"state\":\"STOPPED\",\"lastMessage\":\"MSH|^~\\\\&|\"}]}]}}";
        String filtered = new String(RestrictedHubData.filter(statuses.getBytes(StandardCharsets.UTF_8), 200), StandardCharsets.UTF_8);
        // Names, errors and lastMessage are dropped. The tags array stays, but empty. Ids, states,
        // statistics and queued counts are kept, including those in childStatuses.
        assertEquals("{\"list\":{\"dashboardStatus\":[{\"channelId\":\"c-1\",\"state\":\"STARTED\",\"statistics\":{\"RECEIVED\":4,"
                + "\"ERROR\":1},\"queued\":0,\"tags\":[],\"childStatuses\":[{\"metaDataId\":1,\"state\":\"STOPPED\"}]}]}}", filtered);
        // A 500 answer's own error text is replaced with a "withheld" notice, so the id inside it
        // never gets through.
        String refused = new String(RestrictedHubData.filter("{\"error\":\"patient 123 not found\"}".getBytes(StandardCharsets.UTF_8), 500),
                StandardCharsets.UTF_8);
        assertFalse(refused.contains("123"), refused);
        assertTrue(refused.contains("withheld"), refused);
        // A body that is not JSON, and a null body, both become an empty JSON object.
        assertEquals("{}", new String(RestrictedHubData.filter("MSH|^~\\&|".getBytes(StandardCharsets.UTF_8), 200), StandardCharsets.UTF_8));
        assertEquals("{}", new String(RestrictedHubData.filter(null, 200), StandardCharsets.UTF_8));
    }
}
