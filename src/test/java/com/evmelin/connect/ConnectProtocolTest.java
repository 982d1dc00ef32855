/*
 * Unit tests of ConnectProtocol's static checks: refusal against the Allow flags, bodyProblem on
 * encoded bodies, contentType for multipart group writes, and check on signed envelopes. Read from
 * the assertions, Allow's three flags are content, operations and administration, in that order. A
 * fourth flag set to true turns on the patient-data restriction. The signature test passes one
 * ReplayCache through every call, which shows that a refused envelope does not use up its nonce.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ConnectProtocolTest {

    private static final ConnectProtocol.Allow MONITOR = new ConnectProtocol.Allow(false, false, false);
    private static final ConnectProtocol.Allow MANAGE = new ConnectProtocol.Allow(false, true, true);
    private static final ConnectProtocol.Allow FULL = new ConnectProtocol.Allow(true, true, true);

    /**
     * Bodies travel as Base64URL-encoded UTF-8 text, so each test body is encoded this way first.
     */
    private static String b64(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theAllowListNamesTheSettingARouteNeeds() {
        // A status read needs none of the three flags.
        assertNull(ConnectProtocol.refusal("GET", "/channels/statuses", MONITOR));
        assertEquals("engine setting \"operations\" is off", ConnectProtocol.refusal("POST", "/channels/ch1/_start?returnErrors=true", MONITOR));
        assertEquals("engine setting \"administration\" is off", ConnectProtocol.refusal("GET", "/channels/ch1", MONITOR));
        assertEquals("engine setting \"content\" is off", ConnectProtocol.refusal("GET", "/channels/ch1/messages/7", MANAGE));
        // Both off: content is reported first.
        assertEquals("engine setting \"content\" is off",
                ConnectProtocol.refusal("POST", "/channels/ch1/messages/7/_reprocess?replace=false&filterDestinations=true", MONITOR));
        assertEquals("engine setting \"administration\" is off",
                ConnectProtocol.refusal("POST", "/extensions/evmelin/captures", new ConnectProtocol.Allow(true, true, false)));
        assertNull(ConnectProtocol.refusal("PUT", "/server/configurationMap", FULL));
        // A traversal segment or a query string the route doesn't list matches no entry, even with
        // full access.
        for (String path : new String[] {"/channels/../users", "/channels/statuses?x=1"})
            assertEquals("not on the allow-list", ConnectProtocol.refusal("GET", path, FULL), path);
        // The fourth flag refuses this read even though administration is allowed.
        assertEquals("Hub patient-data restriction blocks this operation",
                ConnectProtocol.refusal("GET", "/channels/ch1", new ConnectProtocol.Allow(false, true, true, true)));
        // A test run that reaches outside needs message access, whatever its route allows.
        assertEquals(ConnectProtocol.OUTSIDE_REFUSED, ConnectProtocol.refusal("POST", "/extensions/evmelin/template-tests",
                b64("{\"tests\":[],\"allowExternal\":\"false\"}"), MANAGE));
    }

    @Test
    void aBodyMustMeetItsRoutesContract() {
        // Even an empty encoded body is refused on a GET.
        assertEquals("malformed", ConnectProtocol.bodyProblem("GET", "/channels/statuses", b64("")));
        assertEquals("malformed", ConnectProtocol.bodyProblem("PUT", "/server/settings", null));
        // An array where an object is expected counts as malformed.
        assertEquals("malformed", ConnectProtocol.bodyProblem("PUT", "/server/settings", b64("[1]")));
        assertNull(ConnectProtocol.bodyProblem("PUT", "/server/settings", b64("{\"smtpHost\":\"mail\"}")));
        // The body's channel id must equal the one in the path. "a" does not match "ab", even as a
        // prefix.
        assertEquals("channel mismatch", ConnectProtocol.bodyProblem("PUT",
                "/channels/ab?override=false&startEdit=2024-01-01T00:00", b64("{\"channel\":{\"id\":\"a\"}}")));
        // Raw JSON holds braces and quotes, which are outside the Base64URL alphabet.
        assertEquals("malformed", ConnectProtocol.bodyProblem("POST", "/channels", "{\"channel\":{\"id\":\"a\"}}"), "not Base64URL");
        assertEquals("alert mismatch", ConnectProtocol.bodyProblem("PUT", "/alerts/a1", b64("{\"alertModel\":{\"id\":\"a2\"}}")));
        assertEquals("template mismatch", ConnectProtocol.bodyProblem("PUT", "/codeTemplates/t1?override=false",
                b64("{\"codeTemplate\":{\"id\":\"t2\"}}")));
        // A repeated key makes the body malformed rather than letting one value win.
        assertEquals("malformed", ConnectProtocol.bodyProblem("POST", "/extensions/evmelin/captures",
                b64("{\"channelId\":\"a\",\"channelId\":\"b\",\"reason\":\"r\"}")), "duplicate keys");
        // A group write needs removedChannelGroupIds as well as channelGroups.
        assertEquals("malformed", ConnectProtocol.bodyProblem("POST", "/extensions/evmelin/channel-groups",
                b64("{\"channelGroups\":{\"set\":null}}")));
        assertNull(ConnectProtocol.bodyProblem("POST", "/extensions/evmelin/channel-groups",
                b64("{\"channelGroups\":{\"set\":null},\"removedChannelGroupIds\":{\"set\":{\"string\":\"g1\"}}}")));
    }

    @Test
    void theGroupBodyIsSentUnderTheBoundaryItsContentTypeDeclares() throws Exception {
        String type = ConnectProtocol.contentType("POST", GroupWrites.ENGINE_PATH);
        String body = GroupWrites.build(ConnectProtocol.JSON.readTree(
                "{\"channelGroups\":{\"set\":null},\"removedChannelGroupIds\":{\"set\":{\"string\":\"g1\"}}}"));
        // The boundary is taken from the content type. The body must open with its delimiter line
        // and close with the final delimiter, each ending in CRLF.
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        assertTrue(body.startsWith("--" + boundary + "\r\n") && body.endsWith("--" + boundary + "--\r\n"), body);
        assertEquals("text/plain; charset=UTF-8",
                ConnectProtocol.contentType("POST", "/channels/c/messages?overwrite=false&imported=false&destinationMetaDataId=1"));
    }

    @Test
    void aSignedRequestIsCheckedBeforeItsRoute() throws Exception {
        KeyPair hub = ConnectProtocol.newKeyPair();
        KeyPair other = ConnectProtocol.newKeyPair();
        ConnectProtocol.ReplayCache replays = new ConnectProtocol.ReplayCache();
        long now = System.currentTimeMillis();
        // The signature covers the payload string exactly as written. The payload names the nonce,
        // the engine, the route, a validity window and the acting user.
        String payload = "{\"v\":1,\"id\":\"nonce-0001\",\"engineId\":\"eng_engine01\",\"method\":\"GET\",\"path\":\"/channels/statuses\","
                + "\"issuedAt\":" + now + ",\"expiresAt\":" + (now + 60_000) + ",\"actor\":{\"user\":\"ops\"}}";
        var envelope = ConnectProtocol.JSON.createObjectNode().put("payload", payload)
                .put("sig", ConnectProtocol.sign(hub.getPrivate(), payload));
        // The same payload signed with a key other than the hub's.
        var forged = envelope.deepCopy().put("sig", ConnectProtocol.sign(other.getPrivate(), payload));

        assertEquals("signature", ConnectProtocol.check(forged, hub.getPublic(), "eng_engine01", MONITOR, replays, now).refusal);
        assertEquals("wrong engine", ConnectProtocol.check(envelope, hub.getPublic(), "eng_engine02", MONITOR, replays, now).refusal);
        // At exactly expiresAt, the envelope already counts as expired.
        assertEquals("expired", ConnectProtocol.check(envelope, hub.getPublic(), "eng_engine01", MONITOR, replays, now + 60_000).refusal);
        // The earlier refusals did not record the nonce, so this first accepted check succeeds.
        // The repeat below is then refused as a replay.
        ConnectProtocol.Checked checked = ConnectProtocol.check(envelope, hub.getPublic(), "eng_engine01", MONITOR, replays, now);
        assertTrue(checked.ok());
        assertEquals("ops", checked.actor.get("user"));
        assertEquals("replayed", ConnectProtocol.check(envelope, hub.getPublic(), "eng_engine01", MONITOR, replays, now).refusal);
    }
}
