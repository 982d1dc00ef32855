package com.evmelin.extensions.channelhistory;

import com.evmelin.connect.Licence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Channel History's view of the Evmelin licence, for the feature {@value #FEATURE}. Without a
 * licence that covers it (or its first-use window), versions keep being recorded and read, but
 * restores and settings changes are refused.
 */
final class LicenceGate {

    /**
     * This key is passed to every Licence call here. Changing it changes which licence entry,
     * first-use window and state apply.
     */
    static final String FEATURE = "addon.channel-history";

    private LicenceGate() {}

    static boolean allowsChanges() {
        return Licence.allowsChanges(FEATURE);
    }

    /** One or two sentences on what the licence allows, for refusals and the banner. */
    static String explain() {
        return Licence.explain(FEATURE);
    }

    /** Records the first use, which starts the window the feature works in without a licence. */
    static void noteUse() {
        Licence.noteUse(FEATURE);
    }

    /**
     * What the client's licence banner reads: whether changes are allowed, and the notice to show,
     * empty while a licence covers the feature.
     */
    static String json() {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("allowsChanges", allowsChanges());
        // The banner is empty only for the exact state "active". Any other state, including null,
        // shows the explanation.
        card.put("banner", "active".equals(Licence.state(FEATURE)) ? "" : explain());
        return HistoryService.json(card);
    }
}
