/*
 * Builds JSON fragments for readiness output. quote() escapes a string into a JSON string literal,
 * and finding() uses it to assemble one object with code, severity and message. The channel, disk
 * and runtime checks each return a new list of such objects, one for every threshold crossed; an
 * empty list means nothing was flagged. diskPercent computes the used share that diskFindings
 * compares against 85%, but it rounds the value. No state is shared, and every method is static.
 */
package com.evmelin.readiness;

import java.util.ArrayList;
import java.util.List;

/** Pure, dependency-free formatting for readiness payloads and local findings. */
public final class HealthReport {
    private HealthReport() {
    }

    public static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder().append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':
                    b.append("\\\"");
                    break;
                case '\\':
                    b.append("\\\\");
                    break;
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                case '\t':
                    b.append("\\t");
                    break;
                default:
                    if (c < 0x20 || Character.isSurrogate(c)) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    /**
     * Field order is fixed as code, severity, message, and a null argument becomes JSON null
     * through quote.
     */
    public static String finding(String code, String severity, String message) {
        return "{\"code\":" + quote(code)
                + ",\"severity\":" + quote(severity)
                + ",\"message\":" + quote(message) + '}';
    }

    /**
     * Checks are independent and appended in a fixed order. A stopped channel with nonzero drift
     * and 150 queued messages yields three findings: DEPLOYMENT_DRIFT, QUEUE_BACKLOG,
     * CHANNEL_NOT_STARTED. A null drift or codeDrift counts as no drift, and a null state adds
     * nothing.
     */
    public static List<String> channelFindings(String state, Integer drift,
                                               Boolean codeDrift, long queued) {
        List<String> out = new ArrayList<>();
        // Any nonzero value counts, negative ones included.
        if (drift != null && drift != 0) {
            out.add(finding("DEPLOYMENT_DRIFT", "warning",
                    "Saved channel configuration differs from the deployed revision. "
                            + "Review before the next deployment."));
        }
        if (Boolean.TRUE.equals(codeDrift)) {
            out.add(finding("TEMPLATE_DRIFT", "warning",
                    "Code templates changed since deployment. Review dependent channels "
                            + "before redeploying."));
        }
        // The threshold is inclusive: exactly 100 queued messages triggers it.
        if (queued >= 100) {
            out.add(finding("QUEUE_BACKLOG", "warning",
                    "At least 100 messages are queued. Check downstream availability "
                            + "and configured queue policy."));
        }
        // State names are compared case-sensitively.
        if ("STOPPED".equals(state) || "PAUSED".equals(state) || "UNDEPLOYED".equals(state)) {
            out.add(finding("CHANNEL_NOT_STARTED", "warning",
                    "Channel is not started. Confirm whether this is planned maintenance."));
        }
        return out;
    }

    /** Percentage of the capacity used, rounded; {@code -1} when it cannot be measured. */
    public static long diskPercent(long total, long free) {
        // Inconsistent sizes, such as free above total, give -1 rather than a negative or over-100
        // percentage.
        if (total <= 0 || free < 0 || free > total) {
            return -1;
        }
        // Example: total 200 and free 30 give 170 * 100 / 200 = 85.
        return Math.round((total - free) * 100.0 / total);
    }

    /** With a disk as full as this, the engine stops being able to store messages. */
    public static List<String> diskFindings(long total, long free) {
        List<String> out = new ArrayList<>();
        // This uses the same validity guard as diskPercent but tests the unrounded share, so 84.6%
        // used shows as 85 there yet adds no finding here.
        if (total > 0 && free >= 0 && free <= total && (total - free) * 100.0 / total >= 85.0) {
            out.add(finding("DISK_PRESSURE", "warning",
                    "The engine's application data volume is at least 85% full. "
                            + "Message storage stops when it fills: prune or add space."));
        }
        return out;
    }

    public static List<String> runtimeFindings(long used, long max, long deadlocked) {
        List<String> out = new ArrayList<>();
        // Dividing as double avoids integer truncation, and a max of 0 or less skips the check.
        // Example: used 870 and max 1000 give 0.87, which adds a finding.
        if (max > 0 && used / (double) max >= 0.85) {
            out.add(finding("HEAP_PRESSURE", "warning",
                    "Heap utilization is at least 85%. Review sustained memory pressure "
                            + "before increasing traffic."));
        }
        if (deadlocked > 0) {
            // This is the only critical severity these checks produce, and any positive count
            // triggers it.
            out.add(finding("JVM_DEADLOCK", "critical",
                    "The JVM reports deadlocked threads. Escalate to an engine administrator."));
        }
        return out;
    }
}
