package com.evmelin.studio;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.model.Channel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * Channel capture - replays the messages a deployed channel receives after the capture
 * starts through the deployed channel, with every step included, and keeps a snapshot of
 * each result. Up to 3 captures run at the same time on one engine, each keeps up to 100
 * snapshots, and finished captures are kept for 7 days.
 *
 * <p>Each round reads a message's status first and its content only when it is about to be
 * replayed. Nothing here writes to the engine's message tables.
 */
public final class Captures {

    // Bounds.
    public static final int  MAX_MESSAGES = 100;
    public static final int  DEFAULT_MESSAGES = 10;
    public static final int  MAX_MINUTES = 240;
    public static final int  DEFAULT_MINUTES = 30;
    public static final int  MAX_ACTIVE = 3;
    static final int         PER_TICK = 5;          // messages taken per capture per round
    static final int         MAX_PENDING = 20;      // a capture's queue; older ids drop off
    static final int         MAX_CONDITION = 1000;
    static final int         MAX_REASON = 300;
    static final int         KEEP_DAYS = 7;         // finished captures and their snapshots
    static final long        TICK_MS = 2000;
    // A message that is not processed yet is left queued until it is this old.
    static final long        READY_AFTER_MS = 30_000;
    static final long        SWEEP_MS = 10 * 60_000; // the background kept-day cleanup
    static final long        MAX_STORE_BYTES = 512L * 1024 * 1024;        // total stored snapshots
    static final double      BUSY_CPU = 0.85;       // at or above this load a message is skipped

    static final ObjectMapper JSON = TestRunner.JSON;
    private static final ObjectMapper STRICT = new ObjectMapper()
            .enable(new JsonParser.Feature[]{JsonParser.Feature.STRICT_DUPLICATE_DETECTION});

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");
    static final Pattern CAPTURE_ID = Pattern.compile("cap-[0-9a-f]{16}");

    /** What the engine gives a capture to read: the deployed channel, its messages, its load. */
    public interface Engine {
        Channel deployed(String channelId);
        /** Whether the channel is still deployed. */
        default boolean isDeployed(String channelId) { return deployed(channelId) != null; }
        /** null when the channel is writing content somewhere this app cannot read it back. */
        String storageProblem(Channel deployed);
        /** The highest message id of the channel. */
        long maxMessageId(String channelId);
        /** Read the stored message; null when it is missing. */
        Stored message(String channelId, long messageId);
        /** The message's status alone - the polling rounds need no content for this. */
        default Stored status(String channelId, long messageId) { return message(channelId, messageId); }
        /** This engine's CPU load 0..1. */
        double cpuLoad();
        /** Evaluate a condition against a copy of the message. Same contract as the
         *  replay: throws when no engine threads are free. */
        ObjectNode matches(Channel channel, Stored stored, String condition);
        /** Run one message with every step included. Throws <code>Busy</code> when no
         *  engine threads are free. */
        ObjectNode replay(Channel channel, Stored stored);

        /** null when the condition is usable; otherwise the problem in plain words. */
        String conditionProblem(Channel channel, String condition);
    }

    /** One stored message as this app reads it. */
    public static final class Stored {
        public final long id;
        public final boolean processed;
        public final long receivedAt;
        public final String raw;     // null when the message has no stored content
        public final Object engineMessage;
        public Stored(long id, boolean processed, long receivedAt, String raw, Object engineMessage) {
            this.id = id; this.processed = processed; this.receivedAt = receivedAt;
            this.raw = raw; this.engineMessage = engineMessage;
        }
    }

    /** Persistence for capture records and their snapshots. */
    public interface Store {
        void saveCapture(String captureId, byte[] json) throws Exception;
        void saveSnapshot(String captureId, int n, byte[] json) throws Exception;
        byte[] snapshot(String captureId, int n) throws Exception;
        void deleteSnapshot(String captureId, int n);
        void delete(String captureId);
        /** Every stored capture, keyed by capture id. */
        Map<String, byte[]> captures();
        long bytesUsed();
    }

    /** What a capture leaves in the engine's Event log. */
    public interface Events {
        void record(Capture capture, boolean ok, String outcome, Map<String, String> counts);
    }

    /** A request the user must fix - status plus a plain-English reason, nothing else. */
    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;
        public Refused(int status, String reason) { super(reason, null, false, false); this.status = status; }
    }

    /** A validated request to start capturing. */
    public static final class Start {
        public String channelId;
        public String condition;   // null when there is none
        public int messages = DEFAULT_MESSAGES;
        public int minutes = DEFAULT_MINUTES;
        public String reason;
        public String by;

        /** Strict parsing: duplicate keys, unknown keys and wrong types are refused. */
        public static Start parse(byte[] body) throws Refused {
            JsonNode root;
            try {
                if (body == null || body.length == 0 || body.length > 64 * 1024)
                    throw new Refused(400, "Send the capture as a JSON object (at most 64 KB).");
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body));
                root = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
            } catch (Refused fail) {
                throw fail;
            } catch (Exception e) {
                throw new Refused(400, "The request isn't valid JSON (UTF-8, no repeated keys).");
            }
            if (root == null || !root.isObject()) throw new Refused(400, "The request must be a JSON object.");
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                String field = it.next();
                if (!List.of("channelId", "messages", "minutes", "condition", "reason", "by").contains(field))
                    throw new Refused(400, "Unknown field \"" + field + "\".");
            }
            Start s = new Start();
            s.channelId = root.path("channelId").asText("");
            if (!ID.matcher(s.channelId).matches())
                throw new Refused(400, "\"channelId\" must be a channel id.");
            if (root.has("messages")) {
                if (!root.get("messages").canConvertToInt() || !root.get("messages").isIntegralNumber())
                    throw new Refused(400, "\"messages\" must be a whole number.");
                s.messages = root.get("messages").asInt();
                if (s.messages < 1 || s.messages > MAX_MESSAGES)
                    throw new Refused(400, "Capture between 1 and " + MAX_MESSAGES + " messages.");
            }
            if (root.has("minutes")) {
                if (!root.get("minutes").isIntegralNumber())
                    throw new Refused(400, "\"minutes\" must be a whole number.");
                s.minutes = root.get("minutes").asInt();
                if (s.minutes < 1 || s.minutes > MAX_MINUTES)
                    throw new Refused(400, "A capture stops after 1 to " + MAX_MINUTES + " minutes.");
            }
            JsonNode condition = root.get("condition");
            if (condition != null && !condition.isNull()) {
                if (!condition.isTextual())
                    throw new Refused(400, "\"condition\" must be text: a JavaScript expression on msg.");
                String text = condition.asText().trim();
                if (text.length() > MAX_CONDITION)
                    throw new Refused(400, "The condition is longer than " + MAX_CONDITION + " characters.");
                if (!text.isEmpty()) s.condition = text;
            }
            JsonNode reason = root.get("reason");
            if (reason == null || !reason.isTextual() || reason.asText().trim().isEmpty())
                throw new Refused(400, "Give a reason for the capture: it is recorded in the engine's Event log.");
            s.reason = clean(reason.asText(), MAX_REASON);
            s.by = root.hasNonNull("by") ? clean(root.path("by").asText(""), 100) : "";
            return s;
        }
    }

    /** One capture: its limits, its counters, and its kept snapshots. */
    public static final class Capture {
        String id, channelId, channelName, condition, reason, by;
        String state = "running";       // running | ended
        String endReason;               // done | limit | stopped | undeployed | storage | restart | deleted
        int wanted, minutes, userId;
        long startedAt, endsAt, endedAt;
        int seen, matched, skippedBusy, skippedNoContent, conditionErrors;
        final List<ObjectNode> snapshots = new ArrayList<>();   // kept, newest last

        // Kept in storage only, not in the public view.
        String ip;
        long lastSeen;                  // highest message id this capture has looked past
        int nextSnapshot = 1;
        final TreeSet<Long> pending = new TreeSet<>();   // new ids found, not yet considered

        public String id() { return id; }
        public String channelId() { return channelId; }
        public String channelName() { return channelName; }
        public int userId() { return userId; }
        public String ip() { return ip; }
        public String reason() { return reason; }
        boolean running() { return "running".equals(state); }
        int captured() { return snapshots.size(); }

        /** The counter set every lifecycle event carries - identities, outcomes and counts,
         *  never message content. */
        Map<String, String> counts() {
            Map<String, String> c = new LinkedHashMap<>();
            c.put("channelId", channelId);
            c.put("channelName", String.valueOf(channelName));
            c.put("capture", id);
            c.put("captured", captured() + " of " + wanted);
            c.put("looked at", String.valueOf(seen));
            c.put("skipped (engine busy)", String.valueOf(skippedBusy));
            c.put("skipped (no stored content)", String.valueOf(skippedNoContent));
            if (condition != null) c.put("condition errors", String.valueOf(conditionErrors));
            c.put("reason", reason);
            return c;
        }

        /** The capture as JSON; includePrivate adds the fields kept only in storage. */
        ObjectNode toJson(boolean includePrivate) {
            ObjectNode o = JSON.createObjectNode();
            o.put("id", id).put("channelId", channelId).put("channelName", channelName).put("state", state);
            if (endReason != null) o.put("endReason", endReason);
            o.put("messages", wanted).put("minutes", minutes).put("captured", captured());
            o.put("startedAt", startedAt).put("endsAt", endsAt);
            if (endedAt > 0) o.put("endedAt", endedAt).put("deleteAfter", endedAt + KEEP_DAYS * 86_400_000L);
            o.put("condition", condition).put("reason", reason).put("by", by);
            ObjectNode counts = o.putObject("counts");
            counts.put("lookedAt", seen).put("matched", matched).put("skippedBusy", skippedBusy)
                    .put("skippedNoContent", skippedNoContent).put("conditionErrors", conditionErrors);
            ArrayNode ss = o.putArray("snapshots");
            for (ObjectNode s : snapshots) ss.add(s.deepCopy());
            if (includePrivate) {
                o.put("userId", userId).put("ip", ip).put("lastSeen", lastSeen).put("nextSnapshot", nextSnapshot);
                ArrayNode pe = o.putArray("pending");
                for (long id : pending) pe.add(id);
            }
            return o;
        }

        static Capture fromJson(JsonNode o) {
            Capture c = new Capture();
            c.id = o.path("id").asText(); c.channelId = o.path("channelId").asText(); c.channelName = o.path("channelName").asText();
            c.state = o.path("state").asText("ended");
            c.endReason = o.hasNonNull("endReason") ? o.path("endReason").asText() : null;
            c.wanted = o.path("messages").asInt(); c.minutes = o.path("minutes").asInt();
            c.startedAt = o.path("startedAt").asLong(); c.endsAt = o.path("endsAt").asLong();
            c.endedAt = o.path("endedAt").asLong(0);
            c.condition = o.hasNonNull("condition") ? o.path("condition").asText() : null;
            c.reason = o.path("reason").asText(""); c.by = o.path("by").asText("");
            JsonNode counts = o.path("counts");
            c.seen = counts.path("lookedAt").asInt(); c.matched = counts.path("matched").asInt();
            c.skippedBusy = counts.path("skippedBusy").asInt(); c.skippedNoContent = counts.path("skippedNoContent").asInt();
            c.conditionErrors = counts.path("conditionErrors").asInt();
            for (JsonNode s : o.path("snapshots")) if (s.isObject()) c.snapshots.add((ObjectNode) s);
            c.userId = o.path("userId").asInt(); c.ip = o.path("ip").asText("");
            c.lastSeen = o.path("lastSeen").asLong();
            c.nextSnapshot = Math.max(o.path("nextSnapshot").asInt(1), c.snapshots.size() + 1);
            for (JsonNode p : o.path("pending")) c.pending.add(p.asLong());
            return c;
        }
    }

    /** Control characters to spaces, outer whitespace trimmed, cut to max characters. */
    static String clean(String value, int max) {
        String s = String.valueOf(value).replaceAll("[\\u0000-\\u001f\\u007f]+", " ").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    private final Engine engine;
    private final Store store;
    private final Events events;
    private final LongSupplier clock;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Capture> captures = new LinkedHashMap<>();   // all, incl. finished
    private long lastSweep;

    public Captures(Engine engine, Store store, Events events, LongSupplier clock) {
        this.engine = engine;
        this.store = store;
        this.events = events;
        this.clock = clock;
    }

    /** Load the stored captures and settle the ones that were running when the engine
     *  stopped: ended, restart, logged. */
    public synchronized void load() {
        captures.clear();
        for (Map.Entry<String, byte[]> e : store.captures().entrySet()) {
            try {
                Capture c = Capture.fromJson(JSON.readTree(e.getValue()));
                if (!CAPTURE_ID.matcher(c.id).matches() || !c.id.equals(e.getKey())) continue;
                captures.put(c.id, c);
                if (c.running()) end(c, "restart", "Channel capture ended: the engine restarted");
            } catch (Exception ignored) { /* one unreadable capture must not block the rest */ }
        }
        // Stored captures that could not be loaded are removed.
        for (String captureId : store.captures().keySet())
            if (!captures.containsKey(captureId)) store.delete(captureId);
        sweep(clock.getAsLong());
    }

    // ----- lifecycle ----------------------------------------------------------------------

    /** Start a capture. Every refusal is in plain words and leaves nothing behind. */
    public ObjectNode start(Start request, int userId, String ip) throws Refused {
        long now = clock.getAsLong();
        Channel channel = engine.deployed(request.channelId);
        if (channel == null)
            throw new Refused(409, "This channel isn't deployed on the engine. "
                    + "A capture replays what the deployed channel receives: deploy it first.");
        String storageProblem = engine.storageProblem(channel);
        if (storageProblem != null) throw new Refused(409, storageProblem);

        // Condition: no reaching outside the engine, and it must actually run. Checked
        // before any capture record exists, so a rejected request leaves no trace.
        if (request.condition != null) {
            List<ExternalCheck.Finding> reach = ExternalCheck.scan("Condition", request.condition);
            if (!reach.isEmpty())
                throw new Refused(400, "The condition reaches outside the engine ("
                        + reach.get(0).kind + "). A capture condition runs on a copy of the message "
                        + "and may not reach outside the engine.");
            String problem = engine.conditionProblem(channel, request.condition);
            if (problem != null) throw new Refused(400, problem);
        }

        Capture capture;
        synchronized (this) {
            int live = 0;
            for (Capture c : captures.values())
                if (c.running()) {
                    if (c.channelId.equals(request.channelId))
                        throw new Refused(409, "This channel already has a capture running. "
                                + "Stop it first, or wait for it to finish.");
                    live++;
                }
            if (live >= MAX_ACTIVE)
                throw new Refused(429, "This engine already runs " + MAX_ACTIVE
                        + " captures, its limit. Stop one, or wait for one to finish.");
            if (store.bytesUsed() > MAX_STORE_BYTES)
                throw new Refused(507, "Kept snapshots on this engine use their space limit. "
                        + "Delete older captures first.");
            capture = new Capture();
            byte[] r = new byte[8];
            random.nextBytes(r);
            StringBuilder hex = new StringBuilder("cap-");
            for (byte b : r) hex.append(String.format("%02x", b));
            capture.id = hex.toString();
            capture.channelId = request.channelId;
            capture.channelName = channel.getName();
            capture.wanted = request.messages;
            capture.minutes = request.minutes;
            capture.condition = request.condition;
            capture.reason = request.reason;
            capture.by = request.by;
            capture.userId = userId;
            capture.ip = ip;
            capture.startedAt = now;
            capture.endsAt = now + request.minutes * 60_000L;
            // Start at the newest message: a capture sees what the channel receives AFTER it
            // starts.
            capture.lastSeen = engine.maxMessageId(request.channelId);
            captures.put(capture.id, capture);
            save(capture);
        }
        Map<String, String> details = capture.counts();
        details.put("messages", String.valueOf(capture.wanted));
        details.put("minutes", String.valueOf(capture.minutes));
        details.put("condition", capture.condition == null ? "none"
                : "yes (" + capture.condition.length() + " characters)");
        if (!capture.by.isEmpty()) details.put("started by", capture.by);
        events.record(capture, true, "Channel capture started", details);
        return view(capture);
    }

    /** The captures of one channel, newest first, with their kept snapshots. */
    public synchronized ArrayNode list(String channelId) {
        sweep(clock.getAsLong());
        ArrayNode out = JSON.createArrayNode();
        List<Capture> ordered = new ArrayList<>(captures.values());
        ordered.sort((a, b) -> Long.compare(b.startedAt, a.startedAt));
        for (Capture c : ordered) if (c.channelId.equals(channelId)) out.add(view(c));
        return out;
    }

    /** The capture with this id, or null. */
    public synchronized Capture get(String captureId) {
        return captureId == null ? null : captures.get(captureId);
    }

    /** Stop a capture, keeping what it already collected. */
    public ObjectNode stop(String captureId) throws Refused {
        Capture capture;
        synchronized (this) {
            capture = captures.get(captureId);
            if (capture == null)
                throw new Refused(404, "There's no such capture on this engine (it may have been deleted).");
            if (capture.running()) end(capture, "stopped", null);
        }
        return view(capture);
    }

    /** Remove a capture and every snapshot it kept, whatever its state. */
    public void delete(String captureId) throws Refused {
        synchronized (this) {
            Capture capture = captures.remove(captureId);
            if (capture == null)
                throw new Refused(404, "There's no such capture on this engine (it may have been deleted).");
            if (capture.running()) { capture.state = "ended"; capture.endReason = "deleted"; capture.endedAt = clock.getAsLong(); }
        }
        store.delete(captureId);   // store call stays outside the lock
    }

    /** One kept snapshot, as the store returns it. */
    public byte[] snapshot(String captureId, int n) throws Refused {
        synchronized (this) {
            Capture capture = captures.get(captureId);
            if (capture == null)
                throw new Refused(404, "There's no such capture on this engine (it may have been deleted).");
            if (findSnapshot(capture, n) == null)
                throw new Refused(404, "That snapshot is no longer kept (deleted, or older than "
                        + KEEP_DAYS + " days).");
        }
        try {
            byte[] bytes = store.snapshot(captureId, n);
            if (bytes == null) throw new Refused(404, "That snapshot is no longer kept.");
            return bytes;
        } catch (Refused fail) {
            throw fail;
        } catch (Exception e) {
            throw new Refused(500, "The snapshot couldn't be read on the engine.");
        }
    }

    /** Delete one kept snapshot. The 7-day sweep covers the rest. */
    public void deleteSnapshot(String captureId, int n) throws Refused {
        synchronized (this) {
            Capture capture = captures.get(captureId);
            ObjectNode snapshot = capture == null ? null : findSnapshot(capture, n);
            if (snapshot == null) throw new Refused(404, "That snapshot is no longer kept.");
            capture.snapshots.remove(snapshot);
            save(capture);
        }
        store.deleteSnapshot(captureId, n);   // store call stays outside the lock
    }

    private static ObjectNode findSnapshot(Capture capture, int n) {
        for (ObjectNode s : capture.snapshots) if (s.path("n").asInt() == n) return s;
        return null;
    }

    ObjectNode view(Capture capture) {
        synchronized (this) { return capture.toJson(false); }
    }

    // ----- the round ------------------------------------------------------------------------

    /**
     * One pass over the running captures - called every few seconds. Each capture queues
     * the new message ids (bounded: a burst keeps the newest ids), reads their status, and
     * takes up to PER_TICK of them: skipped when the engine is busy, otherwise read and
     * replayed (after the condition, if there is one).
     */
    public void tick() {
        long now = clock.getAsLong();
        List<Capture> running = new ArrayList<>();
        synchronized (this) {
            if (now - lastSweep > SWEEP_MS) sweep(now);
            for (Capture c : captures.values()) if (c.running()) running.add(c);
        }
        for (Capture capture : running) {
            try { round(capture, now); }
            catch (RuntimeException e) {
                // Name only: an exception message may carry message text.
                System.err.println("Evmelin Hub: capture " + capture.id + " round failed: " + e.getClass().getSimpleName());
            }
        }
    }

    private void round(Capture capture, long now) {
        synchronized (this) {
            if (!capture.running()) return;
            if (now >= capture.endsAt) { end(capture, "limit", "Channel capture ended: time limit"); return; }
        }
        // Is the channel still deployed? Checked before topping up the queue, so a queue
        // built for a channel that was just undeployed is never drained further.
        boolean deployed = engine.isDeployed(capture.channelId);
        long max = deployed ? engine.maxMessageId(capture.channelId) : 0;
        synchronized (this) {
            if (!capture.running()) return;
            if (!deployed) { end(capture, "undeployed", "Channel capture ended: the channel was undeployed"); return; }
            if (max > capture.lastSeen) {
                long firstNew = capture.lastSeen + 1, end = max;
                int room = MAX_PENDING - capture.pending.size();
                if (end - firstNew + 1 > room) {
                    // The newest ids survive; the older tail is counted as skipped.
                    long skipped = end - firstNew + 1 - room;
                    capture.skippedBusy += (int) Math.min(Integer.MAX_VALUE, skipped);
                    firstNew += skipped;
                }
                for (long id = firstNew; id <= end; id++) capture.pending.add(id);
                capture.lastSeen = max;
            }
        }
        // The deployed channel is fetched only when there is something queued.
        synchronized (this) { if (capture.pending.isEmpty()) return; }
        Channel channel = engine.deployed(capture.channelId);
        if (channel == null) {   // undeployed between polling and consuming
            synchronized (this) { if (capture.running()) end(capture, "undeployed", "Channel capture ended: the channel was undeployed"); }
            return;
        }
        // PER_TICK bounds the messages a round takes off the queue, replayed or skipped
        // as busy; messages not ready yet stay queued and do not count.
        int replaysStarted = 0;
        for (Long id : new ArrayList<>(capture.pending)) {
            if (replaysStarted >= PER_TICK) break;
            Stored status = engine.status(capture.channelId, id);   // status only, no content
            synchronized (this) {
                if (!capture.running()) return;
                if (status == null) { capture.pending.remove(id); continue; }     // gone
                // Not processed yet and still recent: left queued for a later round.
                if (!status.processed
                        && now - status.receivedAt < READY_AFTER_MS) continue;
                if (engine.cpuLoad() >= BUSY_CPU) {   // engine busy: the message is skipped, the capture stays alive
                    capture.pending.remove(id);
                    replaysStarted++;
                    capture.skippedBusy++;
                    continue;
                }
            }
            Stored stored = engine.message(capture.channelId, id);   // content read just before replay
            synchronized (this) {
                if (!capture.running()) return;
                if (stored == null) { capture.pending.remove(id); continue; }    // gone in between
                capture.pending.remove(id);
                replaysStarted++;
                // No stored content: counted, not replayed.
                if (stored.raw == null) { capture.skippedNoContent++; continue; }
                capture.seen++;
            }   // the monitor lock covers store reads and the busy probe, never the replay itself
            if (capture.condition != null) {
                ObjectNode verdict;
                try {
                    verdict = engine.matches(channel, stored, capture.condition);
                } catch (RunWorkers.Busy busy) {
                    // No engine threads free: the message is re-queued for the next round.
                    synchronized (this) { if (capture.running()) { capture.pending.add(id); capture.seen--; } }
                    return;
                }
                synchronized (this) {
                    if (!capture.running()) return;
                    if (verdict.has("error")) capture.conditionErrors++;
                    if (!verdict.path("matched").asBoolean(false)) { save(capture); continue; }
                }
            }
            synchronized (this) { if (!capture.running()) return; capture.matched++; }
            ObjectNode result;
            try {
                result = engine.replay(channel, stored);
            } catch (RunWorkers.Busy busy) {
                synchronized (this) {
                    if (capture.running()) { capture.pending.add(id); capture.seen--; capture.matched--; }
                }
                return;
            }
            boolean done;
            synchronized (this) {
                if (!capture.running()) return;
                int k = capture.nextSnapshot++;
                long capturedAt = clock.getAsLong();
                result.putObject("capture").put("id", capture.id).put("n", k).put("messageId", stored.id)
                        .put("receivedAt", stored.receivedAt).put("capturedAt", capturedAt)
                        .put("channelRevision", channel.getRevision() == null ? 0 : channel.getRevision().intValue());
                try {
                    store.saveSnapshot(capture.id, k, result.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    end(capture, "storage", "Channel capture ended: the snapshot couldn't be stored");
                    return;
                }
                ObjectNode summary = summary(result);
                summary.put("n", k).put("messageId", stored.id).put("receivedAt", stored.receivedAt)
                        .put("capturedAt", capturedAt);
                capture.snapshots.add(summary);
                done = capture.captured() >= capture.wanted;
                if (done) {
                    end(capture, "done", "Channel capture finished");
                } else {
                    // The stored-snapshot limit is checked after a replay is stored: reaching
                    // it ends the capture with storage as the reason.
                    if (store.bytesUsed() > MAX_STORE_BYTES) {
                        end(capture, "storage", "Channel capture ended: kept snapshots reached the engine's space limit");
                        return;
                    }
                    save(capture);
                }
            }
            if (done) return;
        }
        synchronized (this) { if (capture.running()) save(capture); }   // counters moved
    }

    private void end(Capture capture, String reason, String eventMessage) {
        capture.state = "ended";
        capture.endReason = reason;
        capture.endedAt = clock.getAsLong();
        capture.pending.clear();
        save(capture);
        if (eventMessage != null) events.record(capture, true, eventMessage, capture.counts());
    }

    /** Remove finished captures and their snapshots after {@link #KEEP_DAYS} days, and log
     *  each removal. */
    private void sweep(long now) {
        lastSweep = now;
        for (Iterator<Capture> it = captures.values().iterator(); it.hasNext();) {
            Capture c = it.next();
            if (!c.running() && c.endedAt > 0 && now - c.endedAt > KEEP_DAYS * 86_400_000L) {
                it.remove();
                store.delete(c.id);
                events.record(c, true, "Channel capture deleted after " + KEEP_DAYS + " days", c.counts());
            }
        }
    }

    private void save(Capture capture) {
        try { store.saveCapture(capture.id, capture.toJson(true).toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { System.err.println("Evmelin Hub: capture " + capture.id + " couldn't be saved: " + e.getClass().getSimpleName()); }
    }

    /**
     * The snapshot's summary card: step and destination counts, and the first problem
     * found walking the steps in order.
     */
    static ObjectNode summary(JsonNode result) {
        ObjectNode s = JSON.createObjectNode();
        int stepsRan = 0, destinations = 0, wouldSend = 0;
        String problem = null, severity = "ok";
        List<JsonNode> sections = new ArrayList<>();
        sections.add(result.path("source"));
        for (JsonNode d : result.path("destinations")) sections.add(d);
        for (JsonNode section : sections) {
            for (JsonNode r : section.path("filter").path("rules")) if (ran(r)) stepsRan++;
            for (JsonNode t : section.path("transformer").path("steps")) if (ran(t)) stepsRan++;
        }
        for (JsonNode d : result.path("destinations")) {
            destinations++;
            if ("transformed".equals(d.path("status").asText())) wouldSend++;
        }
        for (String hook : new String[]{"globalPreprocessor", "preprocessor"}) {
            JsonNode h = result.path(hook);
            if (problem == null && "error".equals(h.path("status").asText())) {
                problem = "error in the " + ("preprocessor".equals(hook) ? "preprocessor" : "global preprocessor");
                severity = "error";
            }
        }
        // First failure found walking the steps in order: an error row is named; a row that
        // ran to its limit (status stopped WITHOUT a reached external) is named "stopped at
        // the time limit". Rows stopped before an external are not failures - they are
        // reported below.
        if (problem == null) {
            for (JsonNode section : sections) {
                String sectionName = section == result.path("source") ? "Source" : section.path("name").asText("destination");
                for (String kind : new String[]{"filter", "transformer"}) {
                    for (JsonNode row : ("filter".equals(kind) ? section.path("filter").path("rules")
                            : section.path("transformer").path("steps"))) {
                        if ("error".equals(row.path("status").asText())
                                || ("stopped".equals(row.path("status").asText()) && !row.has("external"))) {
                            problem = ("stopped".equals(row.path("status").asText()) ? "stopped at the time limit at " : "error at ")
                                    + sectionName + ("filter".equals(kind) ? " rule " : " step ")
                                    + row.path("index").asInt();
                            severity = "error";
                            break;
                        }
                    }
                    if (problem != null) break;
                }
                if (problem == null && "error".equals(section.path("status").asText())) {
                    problem = "error at " + sectionName;
                    severity = "error";
                }
                if (problem != null) break;
            }
        }
        JsonNode stopped = result.path("stoppedBeforeExternal").path(0);
        if (problem == null && stopped.isObject()) {
            boolean proxy = stopped.has("in") && !"script".equals(stopped.path("in").asText());
            problem = "stopped before " + stopped.path("where").asText()
                    + (proxy ? " " + stopped.path("in").asText() + " " + stopped.path("index").asInt() : "")
                    + ": " + TestRunner.externalPhrase(stopped.path("kind").asText());
            severity = "stopped";
        }
        if (problem == null && "filtered".equals(result.path("source").path("status").asText())) {
            problem = "filtered at the source";
            severity = "filtered";
        }
        if (problem == null && result.path("timedOut").asBoolean()) {
            problem = "stopped at the time limit";
            severity = "error";
        }
        s.put("steps", stepsRan).put("destinations", destinations).put("wouldSend", wouldSend).put("kind", severity);
        if (problem != null) s.put("problem", problem);
        if (result.path("ok").asBoolean(true) && result.path("durationMs").isNumber())
            s.put("durationMs", result.path("durationMs").asLong());
        return s;
    }

    private static boolean ran(JsonNode row) {
        String status = row.path("status").asText();
        return "ok".equals(status) || "pass".equals(status) || "fail".equals(status) || "error".equals(status);
    }
}
