/*
 * Tests guardIdentity, which compares the stored settings with those a save submits and edits the
 * submitted ones in place. Read from the cases, the three IdentityGuard flags mark a refused
 * identity change, a cleared identity and a moved hub. An echoed identity passes untouched. A
 * swapped or planted key is put back or removed. Changing the hub drops the engine id.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class EngineBindingTest {

    /**
     * A paired engine's settings: hub, engine id, encrypted private key, the hub's public key and
     * the engine name.
     */
    private static Properties paired() {
        Properties p = new Properties();
        p.setProperty("connect.hub", "https://hub.example");
        p.setProperty("connect.engineId", "eng_ours0001");
        p.setProperty("connect.privateKey", "enc:ours");
        p.setProperty("connect.hubPublicKey", "hubkey");
        p.setProperty("connect.engineName", "Lab engine");
        return p;
    }

    @Test
    void aSettingsSaveCannotSetTheHubIdentityButMayClearIt() {
        Properties echoed = paired();
        assertEquals(new EngineBinding.IdentityGuard(false, false, false), EngineBinding.guardIdentity(paired(), echoed));
        assertEquals(paired(), echoed);

        Properties swapped = paired();
        swapped.setProperty("connect.engineId", "eng_theirs01");
        swapped.setProperty("connect.hubPublicKey", "theirkey");
        assertEquals(new EngineBinding.IdentityGuard(true, false, false), EngineBinding.guardIdentity(paired(), swapped));
        // The swapped engine id and hub key are both reverted to the stored ones.
        assertEquals(paired(), swapped, "the engine keeps its own identity");

        Properties unpaired = new Properties();
        Properties planted = new Properties();
        planted.setProperty("connect.hubPublicKey", "theirkey");
        assertEquals(new EngineBinding.IdentityGuard(true, false, false), EngineBinding.guardIdentity(unpaired, planted));
        // With nothing stored, a submitted hub key is removed rather than accepted.
        assertNull(planted.getProperty("connect.hubPublicKey"));

        // Clearing one key, even while another is refused, drops the whole identity and the name.
        Properties cleared = paired();
        cleared.setProperty("connect.privateKey", "");
        cleared.setProperty("connect.engineId", "eng_theirs01");
        assertEquals(new EngineBinding.IdentityGuard(true, true, false), EngineBinding.guardIdentity(paired(), cleared));
        assertEquals("https://hub.example", cleared.getProperty("connect.hub"));
        // Only connect.hub is left: the engine id, both keys and the engine name are all gone.
        assertEquals(1, cleared.size());

        Properties moved = paired();
        moved.setProperty("connect.hub", "https://other.example");
        assertEquals(new EngineBinding.IdentityGuard(false, false, true), EngineBinding.guardIdentity(paired(), moved));
        // With a new hub, the old engine id is removed from the submitted settings.
        assertNull(moved.getProperty("connect.engineId"));
    }
}
