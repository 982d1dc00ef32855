/*
 * Tests a settings form for pairing an engine with a hub. Each test fills or loads the form, then
 * reads the result through problem, collect, connecting or disconnected, and checks the returned
 * Properties. The form shares one counter with the tests through its change callback. show must
 * come before collect for a stored engine, and tests that call show twice reuse the same form, so
 * the second show replaces what the first loaded. The last test covers the panel's parser for a
 * status reply, whose output show takes as its second argument.
 */
package com.evmelin.readiness.client;

import static com.evmelin.readiness.client.ConnectSettingsForm.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectSettingsFormTest {

    /**
     * Builds a key in the accepted shape: the gcp_pair_ prefix, 35 characters drawn from letters,
     * digits, '_' and '-', then a dot and 16 lowercase hex digits. The pairing test shows that
     * uppercase hex digits after the dot are refused.
     */
    private static final String KEY = "gcp_pair_" + "Ab1_-".repeat(7) + ".0123456789abcdef";

    /**
     * Counts calls to the change callback given to the form, so a test can tell whether loading or
     * an edit reported a change.
     */
    private int changes;
    private final ConnectSettingsForm form = new ConnectSettingsForm(Color.WHITE, () -> changes++);

    /**
     * Reads the arguments as key, value, key, value; an odd count runs past the end of the array
     * and throws.
     */
    private static Properties props(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        return p;
    }

    @Test
    void showsAPairedEngineAndCollectsAnAccessChange() {
        Properties saved = props(ENGINE_ID, "e-1", ENGINE_NAME, "Lab", ACCESS, "monitor", USER, "hub",
                USER_MANAGED, "true", PASSWORD, "secret", "other.key", "kept");
        // A paired engine comes from a stored ENGINE_ID; the status fields come from a parsed
        // reply.
        form.show(saved, ConnectSettingsPanel.fields("{\"healthy\":true,\"status\":\"Connected\",\"secondsSinceContact\":12}"));
        assertTrue(form.paired());
        assertEquals(0, changes, "loading reports no change");
        assertFalse(form.backup.isEnabled(), "monitor access allows no backup");

        // Clicking manage then backup turns monitor into full access and ticks the backup box,
        // which was disabled under monitor.
        form.manage.doClick();
        form.backup.doClick();
        assertTrue(changes > 0, "an edit once paired enables Save");
        assertNull(form.problem(false));
        // collect starts from the saved properties, so a key the form does not edit, such as
        // other.key, is carried over.
        Properties collected = form.collect(saved);
        assertEquals("full", collected.getProperty(ACCESS));
        assertEquals("true", collected.getProperty(BACKUP));
        assertEquals("false", collected.getProperty(RESTRICT_PHI));
        assertEquals("hub", collected.getProperty(USER), "a managed user is not edited here, so it stays");
        assertEquals("secret", collected.getProperty(PASSWORD));
        assertEquals("true", collected.getProperty(USER_MANAGED));
        assertEquals("kept", collected.getProperty("other.key"));
        assertEquals("monitor", saved.getProperty(ACCESS), "the stored properties are not changed");
    }

    @Test
    void problemChecksThePairingKeyOnlyForANewConnection() {
        assertEquals("That isn't a pairing key. Copy it again from ONE: it starts with gcp_pair_.", form.problem(true));
        // Only the case of the hex digits after the dot differs from KEY, and that alone makes the
        // key invalid.
        form.pairingKey.setText(KEY.replace("abcdef", "ABCDEF"));
        assertEquals("That isn't a pairing key. Copy it again from ONE: it starts with gcp_pair_.", form.problem(true));
        // Without a new connection the pairing key is not checked at all, even while it is
        // invalid.
        assertNull(form.problem(false));
        // Spaces around the key are trimmed before the check.
        form.pairingKey.setText("  " + KEY + " ");
        assertNull(form.problem(true));
    }

    @Test
    void problemAcceptsOnlyUsableHubAddresses() {
        // An empty hub is accepted, and so are an https address with a port and a plain http
        // address on the loopback address.
        for (String ok : new String[] { "", "https://hub.example:8443", "http://127.0.0.1:8090" }) {
            form.hub.setText(ok);
            assertNull(form.problem(false), ok);
        }
        // Refused in turn: http to a host that is not loopback, an address with a user part, one
        // with a query, and one with no host.
        for (String bad : new String[] { "http://hub.example", "https://me@hub.example", "https://hub.example/?a=1", "https://" }) {
            form.hub.setText(bad);
            assertEquals("The Hub address must be an https:// address.", form.problem(false), bad);
        }
        assertEquals("https://hub.connect-vendor.example", ConnectSettingsForm.hubUrl(new Properties()),
                "with no hub set, the form opens the hub the engine connects to (ConnectSettings.DEFAULT_HUB)");
    }

    @Test
    void aNewEngineUserNeedsItsPasswordAndReplacesTheStoredOne() {
        Properties saved = props(ENGINE_ID, "e-1", USER, "hub", PASSWORD, "old", USER_MANAGED, "false");
        form.show(saved, Map.of());
        // Since the user is still the stored one, the stored password stands and no new one is
        // asked for.
        assertNull(form.problem(false), "the stored user needs no password again");
        assertEquals("old", form.collect(saved).getProperty(PASSWORD));

        // A changed user makes the password required again, and collect then replaces the stored
        // user and password and drops USER_MANAGED.
        form.user.setText("ops");
        assertEquals("Enter the password for engine user ops.", form.problem(false));
        form.password.setText("new");
        assertNull(form.problem(false));
        Properties collected = form.collect(saved);
        assertEquals("ops", collected.getProperty(USER));
        assertEquals("new", collected.getProperty(PASSWORD));
        assertFalse(collected.containsKey(USER_MANAGED));
    }

    @Test
    void backupIsCollectedOnlyWhileAccessAllowsIt() {
        Properties saved = props(ENGINE_ID, "e-1", ACCESS, "full", RESTRICT_PHI, "false", BACKUP, "true");
        form.show(saved, Map.of());
        assertTrue(form.backup.isSelected());
        // Turning on the PHI restriction forces backup to false in the collected result, although
        // the box was ticked when loaded.
        form.restrictPhi.doClick();
        Properties collected = form.collect(saved);
        assertEquals("false", collected.getProperty(BACKUP));
        assertEquals("true", collected.getProperty(RESTRICT_PHI));

        // A stored legacy "manage" is kept until an access choice is clicked.
        form.show(props(ENGINE_ID, "e-1", ACCESS, "manage"), Map.of());
        assertEquals("manage", form.collect(saved).getProperty(ACCESS));
        // Under the legacy value the backup box stays disabled, as it does under monitor.
        assertFalse(form.backup.isEnabled());
        form.manage.doClick();
        assertEquals("full", form.collect(saved).getProperty(ACCESS));
    }

    @Test
    void connectingSendsThePairingKeyOnlyWhileUnpaired() {
        form.pairingKey.setText(" " + KEY);
        // With no ENGINE_ID the result is a connect request that carries the trimmed pairing key.
        Properties unpaired = form.connecting(props(HUB, "http://127.0.0.1:8090"));
        assertEquals("connect", unpaired.getProperty(MODE));
        assertEquals(KEY, unpaired.getProperty(PAIRING_KEY));

        // Once an ENGINE_ID is present, no pairing key is sent.
        assertFalse(form.connecting(props(ENGINE_ID, "e-1")).containsKey(PAIRING_KEY));
    }

    @Test
    void disconnectedDropsIdentityAndKeepsTheRest() {
        Properties stored = props(ENGINE_ID, "e-1", ENGINE_NAME, "Lab", PRIVATE_KEY, "k", HUB_PUBLIC_KEY, "h",
                PAIRING_KEY, KEY, MODE, "connect", HUB, "https://hub.example", PROXY, "proxy:3128", USER, "hub",
                ACCESS, "full");
        // Removes the engine's identity, its keys and the pairing key, and sets the mode to
        // diagnostics; the hub, proxy, user and access are kept.
        Properties left = ConnectSettingsForm.disconnected(stored);
        assertEquals(props(MODE, "diagnostics", HUB, "https://hub.example", PROXY, "proxy:3128", USER, "hub",
                ACCESS, "full"), left);
        assertEquals("e-1", stored.getProperty(ENGINE_ID), "the stored properties are not changed");
    }

    @Test
    void fieldsReadsStringsBooleansAndWholeNumbersOfAStatusReply() {
        // Escaped quotes and backslashes in a string are unescaped, booleans and numbers become
        // their text, and a null value is left out of the map.
        Map<String, String> fields = ConnectSettingsPanel.fields(
                "{\"healthy\": false, \"status\":\"Hub said \\\"no\\\" \\\\ retry\", \"secondsSinceContact\":-1,"
                        + " \"licence\":null}");
        assertEquals(Map.of("healthy", "false", "status", "Hub said \"no\" \\ retry", "secondsSinceContact", "-1"),
                fields);
        assertTrue(ConnectSettingsPanel.fields(null).isEmpty());
    }
}
