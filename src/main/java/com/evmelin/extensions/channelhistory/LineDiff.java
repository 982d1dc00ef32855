package com.evmelin.extensions.channelhistory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Line-by-line comparison of two multi-line values, laid out side by side so both columns stay
 * level.
 */
final class LineDiff {

    private LineDiff() {}

    /**
     * Aligns the lines of two texts on their longest common subsequence. Both lists have the same
     * length: a removed line faces an added one or a blank, and both are marked changed.
     *
     * @return {"from": [{"text", "changed"}], "to": [...]}
     */
    static Map<String, Object> sideBySide(String from, String to) {
        // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""] and a final newline
        // counts as a line. An empty text is one empty line.
        String[] a = from.split("\n", -1), b = to.split("\n", -1);
        // The unchanged head and tail are taken out before the table, which keeps it small for
        // the usual edit of a few lines in a long script.
        int head = 0;
        while (head < a.length && head < b.length && a[head].equals(b[head])) head++;
        int tail = 0;
        // The tail is capped by what the head left, so the two never overlap. For example, "a\na"
        // against "a" gives head 1 and tail 0.
        while (tail < a.length - head && tail < b.length - head
                && a[a.length - 1 - tail].equals(b[b.length - 1 - tail])) tail++;
        int n = a.length - head - tail, m = b.length - head - tail;
        // lcs[i][j]: longest common run of lines from a[head+i] and b[head+j] on.
        int[][] lcs = new int[n + 1][m + 1];
        // The table is filled from the end. Row n and column m stay 0, which ends every run.
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                lcs[i][j] = a[head + i].equals(b[head + j]) ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);

        List<Map<String, Object>> left = new ArrayList<>(), right = new ArrayList<>();
        for (int k = 0; k < head; k++) same(left, right, a[k]);
        List<String> removed = new ArrayList<>(), added = new ArrayList<>();
        int i = 0, j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && a[head + i].equals(b[head + j])) {
                // A common line closes the pending run, so removed and added lines pair up only
                // between the same two matches.
                flush(left, right, removed, added);
                same(left, right, a[head + i]);
                i++;
                j++;
            } else if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
                removed.add(a[head + i++]);
            } else {
                added.add(b[head + j++]);
            }
        }
        flush(left, right, removed, added);
        // The tail lines are equal on both sides, so reading them from a is enough.
        for (int k = a.length - tail; k < a.length; k++) same(left, right, a[k]);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from", left);
        out.put("to", right);
        return out;
    }

    private static void same(List<Map<String, Object>> left, List<Map<String, Object>> right, String text) {
        left.add(line(text, false));
        right.add(line(text, false));
    }

    /** Puts a run of removed and added lines level with each other, padding the shorter side. */
    private static void flush(List<Map<String, Object>> left, List<Map<String, Object>> right,
            List<String> removed, List<String> added) {
        for (int k = 0; k < Math.max(removed.size(), added.size()); k++) {
            // For example, three removed and one added give three rows; the right column holds one
            // changed line and two pads. A pad is empty text marked unchanged.
            left.add(k < removed.size() ? line(removed.get(k), true) : line("", false));
            right.add(k < added.size() ? line(added.get(k), true) : line("", false));
        }
        removed.clear();
        added.clear();
    }

    private static Map<String, Object> line(String text, boolean changed) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("text", text);
        line.put("changed", changed);
        return line;
    }
}
