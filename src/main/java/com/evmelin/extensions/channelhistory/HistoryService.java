/*
 * Keeps a sealed, numbered version history for each object, in a category named by its kind and
 * id. Each version's XML is stored under "v" plus its number, beside an "index" row that lists the
 * version metadata, the next number and the delete mark. saveIndex also rewrites a per-kind
 * catalogue row, which markGone and pruneAll walk without opening every index. record flattens and
 * aligns the new XML against the last stored version, stores only real changes, and then prunes
 * that object. Every method that reads or writes the store is synchronised on the instance, and
 * every stored string passes through the Sealer.
 */
package com.evmelin.extensions.channelhistory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/* Stores sealed versions of channels, code template libraries, code templates and the global scripts, with an index per object and a catalogue per kind */
public final class HistoryService {

    /**
     * Used both as the category that holds the per-kind catalogues and as the prefix of every
     * object category.
     */
    static final String CATALOG = "evmelin-history";
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86_400_000L;

    public enum Kind {
        CHANNEL("channel", "channel"),
        LIBRARY("codeTemplateLibrary", "code template library"),
        TEMPLATE("codeTemplate", "code template"),
        SCRIPTS("globalScripts", "global scripts");

        /**
         * Part of every stored category and catalogue key, so changing it leaves existing rows
         * under the old name.
         */
        final String key;
        /**
         * Used only in log and event text.
         */
        final String words;

        Kind(String key, String words) {
            this.key = key;
            this.words = words;
        }
    }

    /**
     * Where the sealed rows are kept.
     */
    public interface Store {
        String get(String category, String key) throws Exception;

        void put(String category, String key, String value) throws Exception;

        void remove(String category, String key) throws Exception;
    }

    public interface Sealer {
        String seal(String value) throws Exception;

        /**
         * sealedGet relies on open returning the string that seal was given.
         */
        String open(String sealed) throws Exception;
    }

    /**
     * One shared mapper; Jackson's ObjectMapper is usable from several threads once configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store store;
    private final Sealer sealer;
    private final LongSupplier clock;

    /**
     * Volatile, because setRetention runs on the caller's thread while prune runs on the plugin
     * thread.
     */
    private volatile int retentionDays = HistoryApi.DEFAULT_RETENTION_DAYS;
    private volatile int minVersions = HistoryApi.DEFAULT_MIN_VERSIONS;

    public HistoryService(Store store, Sealer sealer, LongSupplier clock) {
        this.store = store;
        this.sealer = sealer;
        this.clock = clock;
    }

    public void setRetention(int days, int min) {
        // Both values are checked before either is assigned, so a refused call changes nothing.
        if (days < 1 || min < 1) throw new IllegalArgumentException("Keep history for at least 1 day and at least 1 version.");
        this.retentionDays = days;
        this.minVersions = min;
    }

    public int retentionDays() {
        return retentionDays;
    }

    public int minVersions() {
        return minVersions;
    }

    public static final class Save {
        final Integer userId;
        final String user;
        /** The version this save restores from, if it is a restore */
        final Integer restoredFrom;
        /** Summary of a first version; otherwise put in front of the summary unless the save is a restore */
        final String note;

        public Save(Integer userId, String user, Integer restoredFrom, String note) {
            this.userId = userId;
            this.user = user;
            this.restoredFrom = restoredFrom;
            this.note = note;
        }
    }

    /**
     * Stores a new version when the content has changed, otherwise it only clears the delete mark. Returns the stored version or null when there was nothing to save.
     */
    public synchronized Map<String, Object> record(Kind kind, String id, String name, String xml, Integer revision,
                                                   Save save) throws Exception {
        // Flattening comes first, so XML that cannot be flattened throws before anything is
        // written.
        Model snapshot = Flattener.flatten(kind, xml);

        Map<String, Object> index = index(kind, id);
        List<Map<String, Object>> versions = versions(index);

        String summary;
        if (versions.isEmpty()) {
            summary = save.note != null ? save.note : "First recorded version";
        } else {
            int last = number(versions.get(versions.size() - 1));
            // If the last version's row is missing or unreadable, previous is null and the save
            // counts as a change.
            String previousXml = sealedGet(category(kind, id), "v" + last);
            Model previous = previousXml == null ? null : Flattener.flatten(kind, previousXml);

            // Unchanged means no destination reorder, no reordered items and every aligned pair
            // "same".
            if (previous != null && unchanged(Differ.align(previous, snapshot))) {
                // nothing changed: only clear a delete mark
                if (Boolean.TRUE.equals(index.get("deleted"))) {
                    index.put("deleted", false);
                    index.remove("deletedAt");
                    index.remove("deletedBy");
                    saveIndex(kind, id, index);
                }
                // Returns null without advancing "next", so an unchanged save uses no version
                // number.
                return null;
            }

            // Examples: a restore gives "Restored from version 3" and drops any note, while a
            // reconcile save gives "Changed while history was not recording: " followed by the
            // diff summary.
            summary = save.restoredFrom != null ? "Restored from version " + save.restoredFrom
                    : previous == null ? "Changed (the previous version could not be read)"
                    : Differ.summary(previous, snapshot);
            if (save.note != null && save.restoredFrom == null) summary = save.note + ": " + summary;
        }

        // Numbers come from "next", not from the list size, so they are never reused after
        // pruning; with versions 1 to 5 and 1 to 3 pruned, the next save is 6.
        int number = ((Number) index.getOrDefault("next", 1)).intValue();
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("version", number);
        version.put("revision", revision);
        version.put("savedAt", clock.getAsLong());
        version.put("userId", save.userId);
        version.put("user", save.user);
        // the name at save time
        version.put("name", name);
        version.put("summary", summary);
        if (save.restoredFrom != null) version.put("restoredFrom", save.restoredFrom);

        store.put(category(kind, id), "v" + number, sealer.seal(xml));
        versions.add(version);

        index.put("kind", kind.key);
        index.put("id", id);
        index.put("name", name);
        index.put("next", number + 1);
        index.put("deleted", false);
        index.remove("deletedAt");
        index.remove("deletedBy");
        index.put("versions", versions);

        // Pruned before saveIndex, so the index and catalogue already show the removals. The new
        // version is the last entry, and minVersions is at least 1, so it is always kept.
        prune(kind, id, index);
        saveIndex(kind, id, index);
        return version;
    }

    /**
     * Marks an object deleted. Objects with no recorded versions are left alone.
     */
    public synchronized void markDeleted(Kind kind, String id, String user) throws Exception {
        Map<String, Object> index = index(kind, id);
        // An object with no versions gets no index and no catalogue row.
        if (versions(index).isEmpty()) return;
        index.put("deleted", true);
        index.put("deletedAt", clock.getAsLong());
        index.put("deletedBy", user);
        saveIndex(kind, id, index);
    }

    public synchronized Map<String, Map<String, Object>> catalog(Kind kind) throws Exception {
        String sealed = sealedGet(CATALOG, kind.key);
        // No catalogue yet gives an empty, modifiable map.
        return sealed == null ? new LinkedHashMap<>()
                : JSON.readValue(sealed, new TypeReference<LinkedHashMap<String, Map<String, Object>>>() {
        });
    }

    public synchronized Map<String, Object> index(Kind kind, String id) throws Exception {
        String sealed = sealedGet(category(kind, id), "index");
        // No index yet gives an empty map, for which versions() is empty and latestVersion is
        // null.
        return sealed == null ? new LinkedHashMap<>()
                : JSON.readValue(sealed, new TypeReference<LinkedHashMap<String, Object>>() {
        });
    }

    public synchronized String versionXml(Kind kind, String id, int version) throws Exception {
        return sealedGet(category(kind, id), "v" + version);
    }

    public synchronized Integer latestVersion(Kind kind, String id) throws Exception {
        List<Map<String, Object>> versions = versions(index(kind, id));
        // Callers treat null as "no history yet".
        return versions.isEmpty() ? null : number(versions.get(versions.size() - 1));
    }

    /**
     * Not synchronised, because it reads no stored rows; a null before is passed to Differ.compare
     * as null.
     */
    public Map<String, Object> compare(Kind kind, String before, String after, boolean showIdentical) {
        Model b = before == null ? null : Flattener.flatten(kind, before);
        return Differ.compare(b, Flattener.flatten(kind, after), showIdentical);
    }

    /** Applies the retention to every object of every kind and returns the number of versions removed. */
    public synchronized int pruneAll() throws Exception {
        int removed = 0;
        for (Kind kind : Kind.values()) {
            // The keys are copied before the loop runs over them, and only objects listed in a
            // catalogue are pruned.
            for (String id : new ArrayList<>(catalog(kind).keySet())) {
                Map<String, Object> index = index(kind, id);
                int dropped = prune(kind, id, index);
                // The index is rewritten only when something was dropped.
                if (dropped > 0) saveIndex(kind, id, index);
                removed += dropped;
            }
        }
        return removed;
    }

    // removes versions older than the retention, except the newest minVersions
    private int prune(Kind kind, String id, Map<String, Object> index) throws Exception {
        List<Map<String, Object>> versions = versions(index);
        // retentionDays is promoted to long before multiplying, so 30 days gives 2,592,000,000 ms
        // with no int overflow.
        long cutoff = clock.getAsLong() - retentionDays * DAY;
        List<Map<String, Object>> kept = new ArrayList<>();
        int removed = 0;
        for (int i = 0; i < versions.size(); i++) {
            Map<String, Object> version = versions.get(i);
            boolean recent = ((Number) version.get("savedAt")).longValue() >= cutoff;
            // Versions are appended in save order, so the last minVersions entries are the newest;
            // with 5 versions and a minimum of 2, the entries at positions 3 and 4 are always
            // kept.
            boolean newest = i >= versions.size() - minVersions;
            if (recent || newest) {
                kept.add(version);
            } else {
                store.remove(category(kind, id), "v" + number(version));
                removed++;
            }
        }
        index.put("versions", kept);
        return removed;
    }

    private void saveIndex(Kind kind, String id, Map<String, Object> index) throws Exception {
        // The whole per-kind catalogue is read, changed and rewritten; every caller is
        // synchronised, so two saves cannot overwrite each other's rows.
        store.put(category(kind, id), "index", sealer.seal(JSON.writeValueAsString(index)));

        // the catalogue lists every object of the kind without reading every index
        Map<String, Map<String, Object>> catalog = catalog(kind);
        List<Map<String, Object>> versions = versions(index);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", index.get("name"));
        row.put("deleted", Boolean.TRUE.equals(index.get("deleted")));
        row.put("versions", versions.size());
        row.put("latestVersion", versions.isEmpty() ? null : number(versions.get(versions.size() - 1)));
        row.put("lastSavedAt", versions.isEmpty() ? null : versions.get(versions.size() - 1).get("savedAt"));
        // deletedAt is copied only while the object is marked deleted.
        if (index.get("deletedAt") != null) row.put("deletedAt", index.get("deletedAt"));
        catalog.put(id, row);
        store.put(CATALOG, kind.key, sealer.seal(JSON.writeValueAsString(catalog)));
    }

    private String sealedGet(String category, String key) throws Exception {
        String sealed = store.get(category, key);
        // A missing row gives null without calling open.
        return sealed == null ? null : sealer.open(sealed);
    }

    private static boolean unchanged(Differ.Alignment a) {
        return !a.destinationsReordered && a.reordered.isEmpty()
                && a.pairs.stream().allMatch(pair -> pair.status().equals("same"));
    }

    static List<Map<String, Object>> versions(Map<String, Object> index) {
        Object o = index.get("versions");
        // A copy, so changes reach the index only when the list is put back; the raw cast accepts
        // the list that Jackson read.
        return o == null ? new ArrayList<>() : new ArrayList<Map<String, Object>>((List) o);
    }

    static int number(Map<String, Object> version) {
        // Read as Number because a version number may come back from JSON as Integer or Long.
        return ((Number) version.get("version")).intValue();
    }

    static String category(Kind kind, String id) {
        // For example, kind CHANNEL with id abc gives "evmelin-history:channel:abc".
        return CATALOG + ":" + kind.key + ":" + id;
    }

    static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception e) {
            // Turns Jackson's checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
