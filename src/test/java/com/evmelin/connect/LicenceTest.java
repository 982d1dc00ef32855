/*
 * Tests the licence check through a Licence built on the production public key, a fixed clock, and
 * a map-backed store. Each helper call creates a new Licence over the same map, so anything one
 * check remembers carries to the next check only through that map. One test feeds badly formed,
 * unsigned, foreign-prefixed and blank licences to verify and compares the refusal texts. The
 * other test records a feature's first use and then moves the clock forward to find where its free
 * window ends.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Refusals and the first-use window only: no key or licence here is one the check accepts. */
class LicenceTest {

    private static final Instant START = Instant.parse("2030-01-10T12:00:00Z");

    /**
     * Builds a check that sees the clock `days` whole days after START. Both get and put go
     * straight to the caller's map, so a test can read what was stored, for example the first-use
     * date under FIRST_USE plus the feature name.
     */
    private static Licence licence(Map<String, String> stored, long days) {
        return new Licence(Licence.rawEd25519(Licence.PRODUCTION_KEY),
                Clock.fixed(START.plus(days, ChronoUnit.DAYS), ZoneOffset.UTC), new Licence.Store() {
                    @Override public String get(String key) { return stored.get(key); }
                    @Override public void put(Map<String, String> values) { stored.putAll(values); }
                });
    }

    @Test
    void aLicenceThatIsMalformedOrNotSignedByEvmelinIsRefused() {
        Licence check = licence(new HashMap<>(), 0);
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"v\":1,\"engine\":\"eng_engine01\",\"tier\":\"enterprise\",\"issued\":\"2030-01-01T00:00:00Z\"}".getBytes(StandardCharsets.UTF_8));
        // The signature part is 86 base64url characters without padding, which is 64 bytes. The
        // licence is therefore well formed, and the refusal that comes back is the signature
        // mismatch, not a format problem.
        String unsigned = Licence.PREFIX + payload + "." + "A".repeat(86);
        assertEquals("The licence signature doesn't match: it was changed or not issued by Evmelin.",
                check.verify(unsigned, "eng_engine01").problem);
        // Line breaks from a pasted file don't change the verdict.
        assertEquals(check.verify(unsigned, "eng_engine01").problem, check.verify(unsigned.replace(".", ".\n  "), "eng_engine01").problem);
        // The same payload and signature under a different prefix gets the "isn't a licence"
        // message instead of the signature one.
        assertTrue(check.verify("GLOBALESM-LICENCE-1." + payload + "." + "A".repeat(86), "eng_engine01").problem
                .startsWith("That isn't a Evmelin licence."));
        // Text that is only blank, with a null engine, counts as no licence at all.
        assertEquals("No licence.", check.verify(" ", null).problem);
    }

    @Test
    void withoutALicenceAFeatureWorksForSixtyDaysFromItsFirstUse() {
        Map<String, String> stored = new HashMap<>();
        // A stored value with the right prefix but no valid body still leaves the state as "none",
        // so the free window applies.
        stored.put(Licence.LICENCE, Licence.PREFIX + "bogus");
        licence(stored, 0).recordUse("addon.fhir");
        assertEquals("2030-01-10", stored.get(Licence.FIRST_USE + "addon.fhir"));
        assertEquals("none", licence(stored, 0).stateOf("addon.fhir"));
        // The first use is stamped on day 0. Day 60 is still inside the window and day 61 is the
        // first day it is closed.
        assertTrue(licence(stored, 60).allows("addon.fhir"));
        assertFalse(licence(stored, 61).allows("addon.fhir"));
        // Using it again later never moves the first use, so the window can't be reopened.
        licence(stored, 61).recordUse("addon.fhir");
        assertFalse(licence(stored, 61).allows("addon.fhir"));
        assertTrue(licence(stored, 61).allows("addon.secrets"), "another feature's window starts on its own first use");
    }
}
