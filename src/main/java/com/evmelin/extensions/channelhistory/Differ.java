/*
 * Produces two kinds of comparison between a previous and a current model: a one-sentence summary
 * and a structured map of sections and field rows. Both start from align, which pairs old and new
 * blocks. Settings blocks are paired by key; items are paired per key by matchItems in three
 * passes. Leftover old blocks become removals. The result also records which item lists moved and
 * whether shared destinations changed order. summary groups the pairs by group key and builds one
 * sentence per group from setting and per-part item phrases. compare turns each pair into a
 * section of field rows, masks secret values and adds line diffs for changed multi-line values.
 */
package com.evmelin.extensions.channelhistory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Structural diff between two model versions: align blocks, then compare their fields by
 * label. Produces a one-sentence summary and a structured diff with line-by-line output
 * for multi-line fields.
 */
final class Differ {
    private Differ() {}

    /**
     * Caps how many changed settings of one block the summary names. Above it, settingsPhrases
     * reports only the count, so six changed labels give "6 settings changed".
     */
    static final int MAX_LABELS = 5;

    /** One aligned pair across versions; a missing side means added or removed. */
    static final class Pair {
        final Model.Block from, to;

        Pair(Model.Block from, Model.Block to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Prefers the newer block, so group, title, part and key for a changed or added pair come
         * from the current version.
         */
        Model.Block any() {
            return to != null ? to : from;
        }

        String status() {
            if (from == null) {
                return "added";
            }
            if (to == null) {
                return "removed";
            }
            // Items compare by content only, so a retitled item with identical content stays
            // "same". Settings blocks must also keep their title.
            return from.sameContent(to)
                    && (from.isItem() || Objects.equals(from.title, to.title))
                    ? "same" : "changed";
        }
    }

    /** Result of aligning two model versions. */
    static final class Alignment {
        final List<Pair> pairs = new ArrayList<>();

        /** groupKey|part whose items moved. */
        final Set<String> reordered = new LinkedHashSet<>();

        /** Destinations present in both versions appear in a different relative order. */
        boolean destinationsReordered;
    }

    /** Align two model versions (prev may be null for the first version). */
    static Alignment align(Model prev, Model curr) {
        Alignment out = new Alignment();
        // Settings blocks are indexed one per key; a later old block with a repeated key replaces
        // the earlier one here.
        Map<String, Model.Block> oldSettings = new LinkedHashMap<>();
        // Items can share a key, so each key keeps an ordered list that matchItems pairs as a
        // whole.
        Map<String, List<Model.Block>> oldItems = new LinkedHashMap<>();
        for (Model.Block b : prev == null ? List.<Model.Block>of() : prev.blocks) {
            if (b.isItem()) {
                oldItems.computeIfAbsent(b.key(), k -> new ArrayList<>()).add(b);
            } else {
                oldSettings.put(b.key(), b);
            }
        }
        Map<String, List<Model.Block>> currItems = new LinkedHashMap<>();
        for (Model.Block b : curr.blocks) {
            if (b.isItem()) {
                currItems.computeIfAbsent(b.key(), k -> new ArrayList<>()).add(b);
            }
        }

        Set<String> seenItemKeys = new LinkedHashSet<>();
        Set<String> seen = new LinkedHashSet<>();
        // Walks the current version in order, so pairs follow current block order and removed
        // blocks are appended after them.
        for (Model.Block b : curr.blocks) {
            seen.add(b.groupKey);
            if (!b.isItem()) {
                // remove consumes the old setting, so only unmatched old settings remain for the
                // removal loop below. A null result makes the pair an addition.
                Model.Block prevSetting = oldSettings.remove(b.key());
                out.pairs.add(new Pair(prevSetting, b));
            } else if (seenItemKeys.add(b.key())) {
                matchItems(out, b.key(), oldItems.remove(b.key()), currItems.get(b.key()));
            }
        }
        // Old items and settings blocks left without a counterpart were removed.
        for (var e : oldItems.entrySet()) {
            for (Model.Block b : e.getValue()) {
                out.pairs.add(new Pair(b, null));
            }
        }
        for (Model.Block b : oldSettings.values()) {
            out.pairs.add(new Pair(b, null));
        }
        // Compare the relative order of destinations common to both versions.
        if (prev != null) {
            // Both lists are filtered to the destinations they share, keeping each version's
            // order. For example, old [A,B,C] and new [B,A,D] give [A,B] versus [B,A], which
            // counts as reordered; additions and removals alone never do.
            List<String> oldDests = destinationOrder(prev), newDests = destinationOrder(curr);
            List<String> common = new ArrayList<>(oldDests);
            common.retainAll(newDests);
            List<String> keep = new ArrayList<>(newDests);
            keep.retainAll(oldDests);
            out.destinationsReordered = !common.equals(keep);
        }
        return out;
    }

    /** Match old and new items sharing a key in three passes, tolerating reordering. */
    private static void matchItems(
            Alignment out, String key, List<Model.Block> oldList, List<Model.Block> currList) {
        // With no old items under this key, every current item stays unmatched and becomes an
        // addition.
        List<Model.Block> olds = oldList == null ? List.of() : oldList;
        Model.Block[] matchedOld = new Model.Block[currList.size()];
        boolean[] taken = new boolean[olds.size()];
        // Passes run strictest first, so an old item is used for a looser match only if no
        // stricter match claimed it. Within a pass, each current item takes the earliest free old
        // item.
        for (int pass = 1; pass <= 3; pass++) {
            for (int ci = 0; ci < currList.size(); ci++) {
                if (matchedOld[ci] != null) {
                    continue;
                }
                for (int oi = 0; oi < olds.size(); oi++) {
                    if (taken[oi]) {
                        continue;
                    }
                    Model.Block o = olds.get(oi), c = currList.get(ci);
                    boolean hit = switch (pass) {
                        case 1 -> o.identity().equals(c.identity()) && o.sameContent(c); // exact
                        case 2 -> o.identity().equals(c.identity()); // same identity
                        default -> o.itemType.equals(c.itemType); // same kind
                    };
                    if (hit) {
                        matchedOld[ci] = o;
                        taken[oi] = true;
                        break;
                    }
                }
            }
        }
        // Reordering is detected when the old positions of matched items, read in current order,
        // ever decrease. For example, positions 0, 2, 1 mark the key, while 0, 2, 5 do not.
        // Unmatched items are skipped.
        int lastPos = -1;
        for (int ci = 0; ci < currList.size(); ci++) {
            out.pairs.add(new Pair(matchedOld[ci], currList.get(ci)));
            if (matchedOld[ci] != null) {
                if (matchedOld[ci].position < lastPos) {
                    out.reordered.add(key); // this item was moved
                }
                lastPos = matchedOld[ci].position;
            }
        }
        // Old items that no pass claimed are reported as removed, after the current items of this
        // key.
        for (int oi = 0; oi < olds.size(); oi++) {
            if (!taken[oi]) {
                out.pairs.add(new Pair(olds.get(oi), null));
            }
        }
    }

    private static List<String> destinationOrder(Model model) {
        List<String> keys = new ArrayList<>();
        for (Model.Block b : model.blocks) {
            // Only each destination's top-level settings block counts, so every destination
            // contributes its key once.
            if (b.groupKey.startsWith("dest:") && !b.isItem() && b.part.isEmpty()) {
                keys.add(b.groupKey);
            }
        }
        return keys;
    }

    // --- One-sentence summary ---

    static String summary(Model prev, Model curr) {
        Alignment a = align(prev, curr);
        Map<String, List<Pair>> byGroup = new LinkedHashMap<>();
        for (Pair p : a.pairs) {
            // Groups keep the order in which align emitted their first pair, so sentences follow
            // current block order.
            byGroup.computeIfAbsent(p.any().groupKey, k -> new ArrayList<>()).add(p);
        }
        List<String> parts = new ArrayList<>();
        for (var e : byGroup.entrySet()) {
            String s = groupSentence(e.getKey(), e.getValue(), a);
            if (s != null) {
                parts.add(s);
            }
        }
        if (a.destinationsReordered) {
            parts.add("Destinations reordered");
        }
        // Group sentences are joined with ". ", for example "Source: enabled. Destinations
        // reordered".
        return parts.isEmpty() ? "No changes" : String.join(". ", parts);
    }

    private static String groupSentence(String key, List<Pair> pairs, Alignment a) {
        // The group's root is its first non-item block with an empty part; groups without one
        // report only part lines.
        Pair root = pairs.stream()
                .filter(p -> !p.any().isItem() && p.any().part.isEmpty())
                .findFirst().orElse(null);
        String name = summaryName(pairs.get(0).any().group);
        boolean structural = key.equals("source") || key.startsWith("dest:");
        // For source and destination groups, adding or removing the root block summarizes the
        // whole group as one word, hiding any part changes.
        if (root != null && root.from == null && structural) {
            return name + " added";
        }
        if (root != null && root.to == null && structural) {
            return name + " removed";
        }

        // Rename phrases are allowed only for source, destination and channel roots; elsewhere a
        // changed name is listed as an ordinary changed label.
        List<String> settings = root == null
                ? new ArrayList<>() : settingsPhrases(root, structural || key.equals("channel"));
        List<String> partLines = new ArrayList<>();
        Map<String, List<Pair>> byPart = new LinkedHashMap<>();
        for (Pair p : pairs) {
            if (!p.any().part.isEmpty()) {
                byPart.computeIfAbsent(p.any().part, k -> new ArrayList<>()).add(p);
            }
        }
        for (var pe : byPart.entrySet()) {
            List<String> phrases = new ArrayList<>();
            int added = 0, removed = 0, modified = 0;
            String noun = "item";
            for (Pair p : pe.getValue()) {
                if (p.any().isItem()) {
                    // The noun is taken from the last item pair of the part, so one part is
                    // assumed to hold one kind of item.
                    noun = p.any().itemNoun;
                    switch (p.status()) {
                        case "added" -> added++;
                        case "removed" -> removed++;
                        case "changed" -> modified++;
                        default -> {
                        }
                    }
                } else if (!"same".equals(p.status())) {
                    phrases.addAll(settingsPhrases(p, false));
                }
            }
            if (modified > 0) phrases.add(count(modified, noun) + " edited");
            if (added > 0) phrases.add(count(added, noun) + " added");
            if (removed > 0) phrases.add(count(removed, noun) + " removed");
            // The lookup joins the group key and part with "|", matching the form recorded in
            // Alignment.reordered.
            if (a.reordered.contains(key + "|" + pe.getKey())) {
                phrases.add(noun + "s reordered");
            }
            if (!phrases.isEmpty()) {
                partLines.add(pe.getKey() + ": " + String.join(", ", phrases));
            }
        }

        // Null tells summary to drop a group with nothing to report.
        if (settings.isEmpty() && partLines.isEmpty()) {
            return null;
        }
        // A single part line is appended after a space, as in name plus "Rules: 1 item added".
        // Otherwise the parts are listed after a colon, separated by "; ".
        if (settings.isEmpty() && partLines.size() == 1) {
            return name + " " + partLines.get(0);
        }
        List<String> bits = new ArrayList<>(settings);
        bits.addAll(partLines);
        return name + ": " + String.join("; ", bits);
    }

    private static List<String> settingsPhrases(Pair root, boolean nameAllowed) {
        Map<String, Model.Field> fromFields = root.from == null ? Map.of() : root.from.fields;
        Map<String, Model.Field> toFields = root.to == null ? Map.of() : root.to.fields;
        // Labels of the current block come first, then labels that exist only in the old block.
        Set<String> all = new LinkedHashSet<>(toFields.keySet());
        all.addAll(fromFields.keySet());
        List<String> phrases = new ArrayList<>();
        Set<String> changed = new LinkedHashSet<>();
        for (String label : all) {
            Model.Field from = fromFields.get(label), to = toFields.get(label);
            // Equal fields, or a label missing on both sides, produce no phrase; Model.Field
            // equality decides.
            if (Objects.equals(from, to)) {
                continue;
            }
            if (nameAllowed && label.equals("name") && from != null && to != null) {
                phrases.add("renamed from \"" + from.value + "\"");
            } else if (label.equals("transportName") && to != null) {
                phrases.add("connector type changed to " + to.value);
            } else if (label.equals("enabled") && to != null
                    && !root.any().isItem() && root.any().part.isEmpty()) {
                phrases.add("true".equals(to.value) ? "enabled" : "disabled");
            } else {
                // The field's own label is collected, not the map key, and the set drops
                // duplicates.
                changed.add((from != null ? from : to).label);
            }
        }
        List<String> out = new ArrayList<>(phrases);
        if (changed.size() > MAX_LABELS) {
            out.add(changed.size() + " settings changed");
        } else {
            for (String l : changed) {
                out.add(l + " changed");
            }
        }
        return out;
    }

    static String summaryName(String group) {
        if (group.startsWith("Destination: ")) {
            return "Destination \"" + group.substring("Destination: ".length()) + "\"";
        }
        return group;
    }

    private static String count(int n, String noun) {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    // --- Structured diff ---

    static Map<String, Object> compare(Model prev, Model curr, boolean full) {
        Alignment a = align(prev, curr);
        List<Map<String, Object>> sections = new ArrayList<>();
        boolean identical = true;
        for (Pair p : a.pairs) {
            // Every pair's status is checked before filtering, so identical reflects all pairs
            // even when unchanged sections are omitted.
            String status = p.status();
            if (!status.equals("same")) {
                identical = false;
            }
            if (status.equals("same") && !full) {
                continue;
            }
            Map<String, Object> sec = new LinkedHashMap<>();
            sec.put("group", p.any().group);
            sec.put("title", p.any().title);
            if (p.from != null && p.to != null && !p.from.title.equals(p.to.title)) {
                sec.put("fromTitle", p.from.title);
            }
            sec.put("status", status);
            // Changed sections list only differing rows unless full is set. Added, removed and
            // full-mode sections list every row.
            sec.put("rows", rows(p, full || !status.equals("changed")));
            sections.add(sec);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("identical", identical);
        // Without a previous version there is nothing to summarize. Every pair is then an
        // addition, so identical is false unless the current model has no blocks.
        out.put("summary", prev == null ? "First version" : summary(prev, curr));
        out.put("sections", sections);
        return out;
    }

    private static List<Map<String, Object>> rows(Pair p, boolean includeSame) {
        Map<String, Model.Field> fromFields = p.from == null ? Map.of() : p.from.fields;
        Map<String, Model.Field> toFields = p.to == null ? Map.of() : p.to.fields;
        Set<String> all = new LinkedHashSet<>(toFields.keySet());
        all.addAll(fromFields.keySet());
        List<Map<String, Object>> out = new ArrayList<>();
        for (String label : all) {
            Model.Field from = fromFields.get(label), to = toFields.get(label);
            // A row is added or removed when its label exists on only one side; otherwise
            // Model.Field equality decides between same and changed.
            String status = from == null ? "added" : to == null ? "removed" : from.equals(to) ? "same" : "changed";
            if (status.equals("same") && !includeSame) {
                continue;
            }
            Model.Field any = to != null ? to : from;
            // If either side is secret, both sides are masked and no line diff is built, so
            // neither value appears unmasked.
            boolean secret = (from != null && from.secret) || (to != null && to.secret);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("field", any.display);
            row.put("status", status);
            row.put("secret", secret);
            if (secret) {
                row.put("from", from == null ? null : Secrets.mask(from.value));
                row.put("to", to == null ? null : Secrets.mask(to.value));
            } else {
                row.put("from", from == null ? null : from.value);
                row.put("to", to == null ? null : to.value);
                // One side containing a newline is enough to request the side-by-side line diff.
                boolean multiline = (from != null && from.value.contains("\n"))
                        || (to != null && to.value.contains("\n"));
                // The line diff is only built for changed rows, where both sides exist, so from and
                // to are non-null here.
                if (multiline && status.equals("changed")) {
                    row.put("lines", LineDiff.sideBySide(from.value, to.value));
                }
            }
            out.add(row);
        }
        return out;
    }
}
