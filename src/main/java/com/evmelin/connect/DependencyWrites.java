package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns a change to one engine channel's dependencies into a FULL replacement PUT, and refuses
 * anything that'd corrupt the list. The merge is done here so a change naming one channel can't
 * wipe the dependencies of every other channel by replacing the whole list.
 *
 * <p>This refuses a malformed change, a {@code channelId} or list entry outside the accepted ids,
 * more than 500 entries in one list, a stale base, or a loop.</p>
 *
 * <p>Writes the changed channel's lists into the ENGINE's dependencies ({@code current}): the named
 * channel ends with exactly the lists the change wrote, and every other pair is kept untouched.</p>
 */
public final class DependencyWrites {

    /** The REST path a dependency PUT targets. */
    public static final String PATH = "/server/channelDependencies";

    /** The {@code reason} a malformed dependency change carries. */
    public static final String MALFORMED =
            "a dependency change names one channel and the channels it depends on and is needed by";
    /** The {@code reason} when the engine's dependencies couldn't be read. */
    public static final String UNREADABLE =
            "the engine's channel dependencies couldn't be read to check this change";
    /** The {@code reason} when the dependencies would loop on themselves. */
    public static final String LOOP =
            "these dependencies would make a loop (a channel would wait for itself)";
    /** The {@code reason} when the engine's dependencies changed since they were read. */
    public static final String CHANGED =
            "this channel's dependencies changed on the engine since the Hub read them";
    /** The {@code reason} when the write was attempted but its outcome wasn't confirmed. */
    public static final String UNCONFIRMED =
            "the engine may have changed the dependencies but didn't confirm it; check them";
    /** The {@code reason} when the write was sent but not kept (the engine refuses a loop). */
    public static final String NOT_KEPT =
            "the engine didn't keep these dependencies (it refuses a list with a loop)";

    /** The most ids one {@code dependsOn} or {@code neededBy} list may name. */
    static final int MAX_PER_CHANNEL = 500;
    /** A whole-server ceiling on the merged pairs; it bounds the work garbage brings. */
    static final int MAX_TOTAL = 20_000;

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");

    /**
     * A built write. Exactly one of {@code body} and {@code refusal} is non-null: a body means
     * "send this PUT to {@link #PATH}", a refusal means "don't; fail with this reason".
     */
    public static final class Built {
        /** The full PUT body to send, or {@code null} when the change is refused. */
        public final String body;
        /** Why the change is refused, or {@code null} when there's a body to send. */
        public final String refusal;
        Built(String body, String refusal) {
            this.body = body;
            this.refusal = refusal;
        }
    }

    /** One dependency pair; the dependent waits for the dependency. Value equality. */
    static final class Pair {
        final String dependent;
        final String dependency;
        Pair(String dependent, String dependency) {
            this.dependent = dependent;
            this.dependency = dependency;
        }
        @Override
        public boolean equals(Object o) {
            return o instanceof Pair p && p.dependent.equals(dependent) && p.dependency.equals(dependency);
        }
        @Override
        public int hashCode() { return dependent.hashCode() * 31 + dependency.hashCode(); }
    }

    /**
     * Every dependency the engine reports as
     * {@code {set:{channelDependency:[{dependentId,dependencyId}]}}}.
     * Returns {@code null} when {@code root} isn't that envelope, or holds a {@code dependentId} or
     * {@code dependencyId} that isn't a valid id. Skipping one would let the PUT wipe it: the
     * whole list is replaced, so a dropped pair is a deleted dependency.
     */
    static Set<Pair> pairs(JsonNode root) {
        // The envelope must be an object holding only "set"; any extra key makes the whole read
        // untrusted rather than partly read.
        if (root == null || !root.isObject() || root.size() != 1 || !root.has("set")) return null;
        JsonNode list = root.get("set");
        Set<Pair> out = new LinkedHashSet<>();
        // A null or empty-string "set" is how an engine with no dependencies reports; it reads as
        // an empty set, not as unreadable.
        if (list.isNull() || (list.isTextual() && list.asText().isEmpty())) return out;
        if (!list.isObject()) return null;
        if (list.size() == 0) return out;
        if (list.size() != 1 || !list.has("channelDependency")) return null;
        JsonNode deps = list.get("channelDependency");
        if (deps.isNull() || (deps.isTextual() && deps.asText().isEmpty())) return out;
        // A single dependency arrives as a lone object rather than a one-element array, so both
        // shapes are accepted.
        if (!deps.isArray() && !deps.isObject()) return null;
        for (JsonNode d : items(deps)) {
            String dependent = d.path("dependentId").asText("");
            String dependency = d.path("dependencyId").asText("");
            // One bad id fails the whole read instead of skipping the pair, since a skipped pair
            // would be deleted by the full replacement PUT.
            if (!ID.matcher(dependent).matches() || !ID.matcher(dependency).matches()) return null;
            out.add(new Pair(dependent, dependency));
        }
        return out;
    }

    /**
     * Builds the merged, full replacement PUT for a change (channelId, dependsOn, neededBy, base).
     *
     * <p>The merge is done against the ENGINE's current dependencies ({@code current}), not the
     * change's own base; the base is used only to detect that the engine changed since it was
     * read. If it did, nothing is built. The named channel ends with exactly the dependencies the
     * change wrote, and every other pair is carried over untouched.</p>
     */
    public static Built build(JsonNode change, JsonNode current) {
        Set<Pair> engine = pairs(current);
        if (engine == null) return new Built(null, UNREADABLE);
        // Exactly four fields (channelId, dependsOn, neededBy, base); an extra or missing field is
        // refused rather than ignored.
        if (change == null || !change.isObject() || change.size() != 4) {
            return new Built(null, MALFORMED);
        }
        String channelId = change.path("channelId").asText("");
        List<String> asked = ids(change.get("dependsOn"));
        List<String> needed = ids(change.get("neededBy"));
        JsonNode base = change.get("base");
        // The base must be an object with exactly its two lists; anything else leaves baseAsked
        // null, which is reported as malformed below.
        List<String> baseAsked = base != null && base.isObject() && base.size() == 2
                ? ids(base.get("dependsOn")) : null;
        List<String> baseNeeded = baseAsked != null ? ids(base.get("neededBy")) : null;
        if (!ID.matcher(channelId).matches() || asked == null || needed == null
                || baseAsked == null || baseNeeded == null) return new Built(null, MALFORMED);

        // The engine is the truth. If it changed since it was read, writing now would act on a stale
        // picture; refuse.
        if (!new HashSet<>(baseAsked).equals(dependsOnOf(engine, channelId))
                || !new HashSet<>(baseNeeded).equals(neededByOf(engine, channelId))) {
            return new Built(null, CHANGED);
        }
        // A channel naming itself in either list is a one-step loop, caught here before the merge.
        if (asked.contains(channelId) || needed.contains(channelId)) return new Built(null, LOOP);

        // Merge into the ENGINE set: drop only this channel's own pairs, then add the wanted ones,
        // so every other endpoint's dependency (either direction) is carried over untouched.
        Set<Pair> merged = new LinkedHashSet<>();
        for (Pair p : engine) {
            // Pairs touching the channel in either direction are dropped, so a removed dependency
            // or dependent really disappears; a pair A->B where neither is the channel survives.
            if (!p.dependent.equals(channelId) && !p.dependency.equals(channelId)) merged.add(p);
        }
        for (String dep : asked) merged.add(new Pair(channelId, dep));
        // neededBy is stored reversed: the listed channel is the dependent and channelId the
        // dependency.
        for (String dep : needed) merged.add(new Pair(dep, channelId));
        // Checked after the merge because the engine's own pairs count too; 500 per list alone
        // doesn't bound the total.
        if (merged.size() > MAX_TOTAL) return new Built(null, MALFORMED);
        // The loop check runs on the merged set, since a new pair can close a cycle through pairs
        // carried over from other channels.
        if (cyclic(merged)) return new Built(null, LOOP);

        ObjectNode root = ConnectProtocol.JSON.createObjectNode();
        ArrayNode deps = root.putObject("set").putArray("channelDependency");
        for (Pair p : merged) {
            deps.addObject().put("dependentId", p.dependent).put("dependencyId", p.dependency);
        }
        try {
            // The body is the whole list, as the engine replaces every dependency with what it
            // receives.
            return new Built(ConnectProtocol.JSON.writeValueAsString(root), null);
        } catch (Exception ex) {
            return new Built(null, MALFORMED);
        }
    }

    /** The dependencies {@code channelId} waits on. */
    private static Set<String> dependsOnOf(Set<Pair> deps, String channelId) {
        Set<String> out = new HashSet<>();
        for (Pair p : deps) if (p.dependent.equals(channelId)) out.add(p.dependency);
        return out;
    }

    /** The channels that wait on {@code channelId}. */
    private static Set<String> neededByOf(Set<Pair> deps, String channelId) {
        Set<String> out = new HashSet<>();
        for (Pair p : deps) if (p.dependency.equals(channelId)) out.add(p.dependent);
        return out;
    }

    /**
     * {@code true} when {@code current} holds exactly the lists {@code change} wrote for its
     * channel. Only that channel is compared, so differences on other dependents never decide it.
     */
    public static boolean kept(JsonNode change, JsonNode current) {
        Set<Pair> engine = pairs(current);
        if (engine == null) return false;
        // Unlike build, the change isn't validated here; an invalid list makes this false rather
        // than throwing.
        String channelId = change.path("channelId").asText("");
        List<String> asked = ids(change.get("dependsOn"));
        List<String> needed = ids(change.get("neededBy"));
        // Sets are compared, so order and duplicates in the change don't matter.
        return asked != null && needed != null
                && new HashSet<>(asked).equals(dependsOnOf(engine, channelId))
                && new HashSet<>(needed).equals(neededByOf(engine, channelId));
    }

    /** A JSON array as a list of distinct valid ids, or {@code null} on anything else. */
    private static List<String> ids(JsonNode node) {
        // A list over 500 entries, a non-array or a missing node gives null, which callers treat
        // as malformed.
        if (node == null || !node.isArray() || node.size() > MAX_PER_CHANNEL) return null;
        // Duplicates collapse while first-seen order is kept; ["a","b","a"] becomes ["a","b"].
        Set<String> seen = new LinkedHashSet<>();
        for (JsonNode id : node) {
            if (!id.isTextual() || !ID.matcher(id.asText()).matches()) return null;
            seen.add(id.asText());
        }
        return new ArrayList<>(seen);
    }

    /** {@code true} if the dependencies would make a channel wait for itself (directly or not). */
    static boolean cyclic(Set<Pair> deps) {
        Map<String, List<String>> edges = new HashMap<>();
        // Only dependents get an entry; a channel that depends on nothing is reached through
        // getOrDefault.
        for (Pair p : deps) edges.computeIfAbsent(p.dependent, k -> new ArrayList<>()).add(p.dependency);
        Set<String> clear = new HashSet<>();
        Set<String> onPath = new HashSet<>();
        for (String node : edges.keySet()) if (visits(node, edges, clear, onPath)) return true;
        return false;
    }

    private static boolean visits(String node, Map<String, List<String>> edges,
                                  Set<String> clear, Set<String> onPath) {
        // Meeting a node already on the current path means the walk came back to it: a cycle.
        if (onPath.contains(node)) return true;
        // A node finished earlier without a cycle is never walked again, keeping the check linear
        // in pairs.
        if (!clear.add(node)) return false;
        onPath.add(node);
        for (String next : edges.getOrDefault(node, List.of())) {
            if (visits(next, edges, clear, onPath)) return true;
        }
        // Removed on the way back so a node reached again by another path isn't mistaken for a
        // loop.
        onPath.remove(node);
        return false;
    }

    /** A JSON array's elements, or a lone object, as a uniform list. */
    private static List<JsonNode> items(JsonNode node) {
        List<JsonNode> out = new ArrayList<>();
        if (node.isArray()) node.elements().forEachRemaining(out::add);
        else if (node.isObject()) out.add(node);
        return out;
    }

    private DependencyWrites() {}
}
