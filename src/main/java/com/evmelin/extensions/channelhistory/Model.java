package com.evmelin.extensions.channelhistory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A saved object flattened for comparison: an ordered list of blocks, each holding named fields.
 * Filled by {@link Flattener} and compared by {@link Differ}.
 */
final class Model {

    /** The blocks in document order. */
    final List<Block> blocks = new ArrayList<>();

    /**
     * One section of the object: a settings block (the channel, a connector, a container's
     * settings), or an item in a list such as a filter rule or a transformer step.
     */
    static final class Block {
        /** The group the block belongs to, e.g. "channel", "source" or "dest:2". */
        final String groupKey;
        /** The group's title, e.g. "Destination: To lab". */
        final String group;
        /** The part of the group, e.g. "filter"; empty for the group's own settings. */
        final String part;
        final String title;
        /** Field key to field, in the order they were flattened. */
        final Map<String, Field> fields = new LinkedHashMap<>();
        /** The item's class; null for a settings block. */
        final String itemType;
        /** What one item is called in a summary, e.g. "rule". */
        final String itemNoun;
        /** The item's place in its list, counted from 0. */
        final int position;
        /**
         * The name is reachable only through identity().
         */
        private final String itemName;

        /** A settings block. */
        Block(String groupKey, String group, String part, String title) {
            // A null itemType makes this a settings block, and its position is -1.
            this(groupKey, group, part, title, null, null, null, -1);
        }

        /** An item block. */
        Block(String groupKey, String group, String part, String title, String itemType, String itemName,
                String itemNoun, int position) {
            this.groupKey = groupKey;
            this.group = group;
            this.part = part;
            this.title = title;
            this.itemType = itemType;
            this.itemName = itemName;
            this.itemNoun = itemNoun;
            this.position = position;
        }

        boolean isItem() {
            // Only itemType decides this, so an item block built with a null type counts as a
            // settings block.
            return itemType != null;
        }

        /** Where the block sits, as groupKey|part; items of one list share it. */
        String key() {
            // For example, "dest:2|filter" for a filter's items, and "dest:2|" for the group's own
            // settings.
            return groupKey + "|" + part;
        }

        /** Which item this is within its key: its type and name. */
        List<String> identity() {
            // String.valueOf keeps List.of free of nulls. As a result, a null name and the name
            // "null" give the same identity.
            return List.of(String.valueOf(itemType), String.valueOf(itemName));
        }

        boolean sameContent(Block other) {
            // Only the fields count here; title, position and name do not. LinkedHashMap equality
            // ignores order, so a moved item with equal fields has the same content.
            return fields.equals(other.fields);
        }
    }

    /** One flattened value with how it is named and whether it is a secret. */
    static final class Field {
        final String value;
        /** Lower-case name used in summaries. */
        final String label;
        /** Name shown in the comparison rows. */
        final String display;
        final boolean secret;

        Field(String value, String label, String display, boolean secret) {
            this.value = value;
            this.label = label;
            this.display = display;
            this.secret = secret;
        }

        @Override
        public boolean equals(Object o) {
            // The secret flag is part of equality, so a field that becomes secret counts as
            // changed even when its value is the same.
            return o instanceof Field f && secret == f.secret && Objects.equals(value, f.value)
                    && Objects.equals(label, f.label) && Objects.equals(display, f.display);
        }

        @Override
        public int hashCode() {
            // Uses the same four members as equals, so equal fields hash alike.
            return Objects.hash(value, label, display, secret);
        }
    }
}
