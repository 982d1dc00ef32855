/*
 * Tests the checks that protect settings, channel, alert, template, dependency and group writes
 * before they reach the engine. SettingsWrites.maskAnswer hides secrets in engine answers.
 * SettingsWrites.build turns a masked desired body back into the real one by taking each secret
 * from the engine's current copy. The other build methods compare the desired state with the
 * engine's state, and sometimes with the client's starting point, and return a refusal constant
 * when a change reaches too far.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WritesTest {

    /**
     * Turns every single quote into a double quote, so that test JSON can be written inside Java
     * strings without escapes. A value containing an apostrophe therefore can't be written this
     * way.
     */
    private static JsonNode json(String text) throws Exception {
        return ConnectProtocol.JSON.readTree(text.replace('\'', '"'));
    }

    /**
     * Three entries. db.password is secret by its name and lab.key by its comment. db.url is an
     * ordinary value and stays visible.
     */
    private static final String MAP = "{'map':{'entry':[{'string':'db.password','property':{'value':'s3cret','comment':''}},"
            + "{'string':'db.url','property':{'value':'jdbc:x://h/db','comment':''}},"
            + "{'string':'lab.key','property':{'value':'k-42','comment':'API token for the lab'}}]}}";

    @Test
    void settingsKeepTheEnginesSecretsBehindTheMask() throws Exception {
        byte[] masked = SettingsWrites.maskAnswer("/server/configurationMap", json(MAP).toString().getBytes(StandardCharsets.UTF_8));
        String shown = new String(masked, StandardCharsets.UTF_8);
        assertFalse(shown.contains("s3cret") || shown.contains("k-42"), shown);
        assertTrue(shown.contains("jdbc:x://h/db"), shown);

        // The Hub sends the masked list back, reordered, with a changed URL: the real secrets return.
        String desired = "{'map':{'entry':[{'string':'lab.key','property':{'value':'" + SettingsWrites.MASK + "','comment':'API token for the lab'}},"
                + "{'string':'db.password','property':{'value':'" + SettingsWrites.MASK + "','comment':''}},"
                + "{'string':'db.url','property':{'value':'jdbc:x://h/db2','comment':''}}]}}";
        // The desired list puts lab.key first and changes db.url. Masks are matched to the
        // engine's entries by key, not by position.
        SettingsWrites.Built built = SettingsWrites.build("configurationMap", json(desired), json(MAP), "4.6.0");
        assertNull(built.refusal);
        // lab.key comes first in the desired text, so the first mask becomes k-42 and the second
        // becomes s3cret.
        assertEquals(json(desired.replaceFirst(SettingsWrites.MASK, "k-42").replaceFirst(SettingsWrites.MASK, "s3cret")), json(built.body));

        // A mask where the engine holds no secret is refused rather than stored as the password.
        assertEquals(SettingsWrites.UNKNOWN_SECRET, SettingsWrites.build("configurationMap",
                json(desired.replace("'db.password'", "'db.password2'")), json(MAP), "4.6.0").refusal);
        // The engine's smtpPassword is empty, which is not a secret, so a mask sent for it has
        // nothing to stand for.
        assertEquals(SettingsWrites.UNKNOWN_SECRET, SettingsWrites.build("settings",
                json("{'smtpHost':'mail','smtpPassword':'" + SettingsWrites.MASK + "'}"), json("{'smtpHost':'mail','smtpPassword':''}"), null).refusal);
    }

    @Test
    void onlySettingsRoutesAreSettingsWritesAndAnswersAreMaskedByName() throws Exception {
        // Only PUTs to settings routes get a kind. The URL-encoded extension name maps to the
        // camel-case kind "dataPruner".
        assertEquals("configurationMap", SettingsWrites.kind("PUT", "/server/configurationMap"));
        assertEquals("dataPruner", SettingsWrites.kind("PUT", "/extensions/Data%20Pruner/properties"));
        for (String[] route : new String[][] {{"GET", "/server/settings"}, {"PUT", "/server/channelDependencies"}})
            assertNull(SettingsWrites.kind(route[0], route[1]), route[1]);

        // Password-like properties and an Authorization header value must be hidden. A username,
        // and a channel name or script that only mention "password", must stay.
        String channel = "{'channel':{'name':'password reset feed','sourceConnector':{'properties':{'username':'sa','password':'pw1',"
                + "'keyStorePassword':'pw2','script':'var password = 1;','headers':{'entry':{'string':['Authorization','Bearer t']}}}}}}";
        String shown = new String(SettingsWrites.maskAnswer("/channels/c1", json(channel).toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertFalse(shown.contains("pw1") || shown.contains("pw2") || shown.contains("Bearer t"), shown);
        assertTrue(shown.contains("password reset feed") && shown.contains("var password = 1;") && shown.contains("\"sa\""), shown);
        byte[] text = "MSH|^~\\&|password=x".getBytes(StandardCharsets.UTF_8);
        // A stored message under a channel route comes back byte for byte, even though its text
        // contains "password=".
        assertArrayEquals(text, SettingsWrites.maskAnswer("/channels/c1/messages/1", text));
        // The three arguments are name, comment and value. A secret can be shown by a "Pass" name,
        // by a user:password URL value, or by a comment that mentions an API key.
        assertTrue(SettingsWrites.secret("smtpPass", null, "x") && SettingsWrites.secret("remote", null, "https://u:p@host/")
                && SettingsWrites.secret("lab", "the lab's API key", "x"));
        // "bypass" and "passthrough" contain "pass" but do not count. An empty value is never a
        // secret, whatever its name.
        assertFalse(SettingsWrites.secret("bypass.mode", "passthrough", "on") || SettingsWrites.secret("db.password", null, ""));
    }

    @Test
    void alertTemplateDependencyAndGroupChangesAreRefusedWhenTheyReachTooFar() throws Exception {
        // The alert's regex is filled in through %s, so the same alert can be tried with different
        // patterns.
        String alert = "{'alertModel':{'id':'a1','name':'Errors','enabled':true,'trigger':{'@class':'defaultTrigger',"
                + "'alertChannels':{'newChannelSource':true,'newChannelDestination':false},'errorEventTypes':{'errorEventType':'ANY'},"
                + "'regex':'%s'},'actionGroups':{'alertActionGroup':{'actions':{'alertAction':{'protocol':'Email','recipient':'ops@x'}}}}}}";
        assertNull(AlertWrites.build("POST", "/alerts", json(alert.formatted("")), null, "4.6.0").refusal);
        // A POST while the engine already holds the alert is refused as EXISTS.
        assertEquals(AlertWrites.EXISTS, AlertWrites.build("POST", "/alerts", json(alert.formatted("")), json(alert.formatted("")), "4.6.0").refusal);
        // Nested repeats are refused, both bare and wrapped in an extra group.
        assertEquals(AlertWrites.BAD_PATTERN, AlertWrites.build("POST", "/alerts", json(alert.formatted("(a+)+")), null, "4.6.0").refusal);
        assertEquals(AlertWrites.BAD_PATTERN, AlertWrites.build("POST", "/alerts", json(alert.formatted("((a+))+")), null, "4.6.0").refusal);
        // The path names a2 but the body carries id a1. This case is refused as MALFORMED.
        assertEquals(AlertWrites.MALFORMED, AlertWrites.build("PUT", "/alerts/a2", json(alert.formatted("")), json(alert.formatted("")), "4.6.0").refusal);

        String template = "{'codeTemplate':{'id':'t1','name':'%s','revision':3,'properties':{'@class':'x.BasicCodeTemplateProperties',"
                + "'type':'FUNCTION','code':'function f() {}'}}}";
        // The name differs from the engine's copy, and a template write may change only the code.
        assertEquals(TemplateWrites.TEMPLATE_ONLY_CODE, TemplateWrites.build("/codeTemplates/t1?override=false",
                json(template.formatted("renamed")), json(template.formatted("f"))).refusal);
        // The revision drops from 3 to 2 against the engine's 3, so the engine changed after the
        // client read it. This text holds no other "3" for replace to touch.
        assertEquals(TemplateWrites.CHANGED, TemplateWrites.build("/codeTemplates/t1?override=false",
                json(template.formatted("f").replace("3", "2")), json(template.formatted("f"))).refusal);

        // In the engine, channel b depends on a.
        String engine = "{'set':{'channelDependency':{'dependentId':'b','dependencyId':'a'}}}";
        // Making a depend on b while b still needs a closes a cycle.
        assertEquals(DependencyWrites.LOOP, DependencyWrites.build(json("{'channelId':'a','dependsOn':['b'],'neededBy':['b'],"
                + "'base':{'dependsOn':[],'neededBy':['b']}}"), json(engine)).refusal);
        // The client's base says a had no links, but the engine has b depending on a, so the write
        // is refused as CHANGED.
        assertEquals(DependencyWrites.CHANGED, DependencyWrites.build(json("{'channelId':'a','dependsOn':[],'neededBy':[],"
                + "'base':{'dependsOn':[],'neededBy':[]}}"), json(engine)).refusal);

        // A group that is both listed and removed in one request passes. So does a channel placed
        // in two groups, in the second case below. Both the single-object form and the array form
        // of channelGroup are read.
        assertNull(GroupWrites.build(json("{'channelGroups':{'set':{'channelGroup':{'id':'g1','name':'Lab','revision':1}}},"
                + "'removedChannelGroupIds':{'set':{'string':'g1'}}}")), "kept and removed");
        assertNull(GroupWrites.build(json("{'channelGroups':{'set':{'channelGroup':[{'id':'g1','name':'Lab','revision':1,"
                + "'channels':{'channel':{'id':'c'}}},{'id':'g2','name':'Other','revision':1,'channels':{'channel':{'id':'c'}}}]}},"
                + "'removedChannelGroupIds':{'set':null}}")), "one channel in two groups");
    }
}
