package com.evmelin.studio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmelin.connect.ConnectProtocol;
import com.evmelin.connect.EventText;
import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.model.message.Message;
import com.solvelix.connect.donkey.model.message.MessageContent;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;
import com.solvelix.connect.model.converters.ObjectJSONSerializer;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.DataTypeServerPlugin;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.EventController;
import com.solvelix.connect.server.controllers.MessageController;
import com.solvelix.connect.util.CodeTemplateUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * Orchestration for the Channel Studio routes: parse the request, check the caller's permissions, run under the
 * concurrency guard and audit the outcome. Also owns RUNS, the engine-wide concurrency guard shared by the test runs
 * and the code template tests.
 */
public final class StudioService {

    private StudioService() {
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // THE SEAM – everything a route needs to know about ITS CALLER.
    // ════════════════════════════════════════════════════════════════════════════════

    /** What a route tells the service about its caller. */
    public interface Caller {
        boolean may(String operation);

        boolean channelHidden(String channelId);

        int userId();

        String ip();
    }

    /** An answer the routes serialize as-is: the status is data, not an exception path. */
    public static final class Answer {
        public final int status;
        public final String json;

        Answer(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // THE CONCURRENCY GUARD
    // ════════════════════════════════════════════════════════════════════════════════

    /**
     * At most two test runs at once per engine. Non-blocking: a run that can't acquire is refused with {@code 429}
     * instead of queuing. Static, so shared by every caller; per-engine, not per-user.
     */
    private static final Semaphore RUNS = new Semaphore(2);

    // ════════════════════════════════════════════════════════════════════════════════
    // LIVE RESULTS: the per-session bound and the one-event-per-session audit gate
    // ════════════════════════════════════════════════════════════════════════════════

    /**
     * Live results re-run the channel as the user edits, so the audit trail gets one event per (user, channel,
     * session). The session map is bounded; dropping the oldest session only means it logs once more.
     */
    static final int LIVE_TIMEOUT_MS = 2_000;
    /**
     * Access order (the third constructor argument) moves a session to the tail on every put, so
     * the entry evicted past 2000 is the one least recently run, not the one first seen. An active
     * session therefore keeps its slot; only an idle one can be dropped and log once more.
     */
    private static final Map<String, Boolean> LIVE_SESSIONS = Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > 2000;
                }
            });

    /** True exactly once per live session: the caller records its audit event on {@code true}. */
    static boolean firstLiveRun(int userId, String channelId, String session) {
        // put returns the previous value, null only when the key is new, so the check and the
        // insert are one call under the synchronized map's lock. Two concurrent first runs of the
        // same session cannot both see null. Example key: user 7, channel "adt-in", session "s1"
        // gives "7|adt-in|s1".
        return LIVE_SESSIONS.put(userId + "|" + channelId + "|" + session, Boolean.TRUE) == null;
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // CHANNEL TEST RUN
    // ════════════════════════════════════════════════════════════════════════════════

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");

    /**
     * Runs the channel against the sample in the request, or against a stored message, and audits the outcome;
     * a refused run is recorded as FAILURE.
     *
     * <p>A definition that can't be read, or one with no id / source connector, is a 400.
     */
    public static Answer testRun(byte[] body, Caller caller) {
        long startedAt = System.nanoTime();
        StudioRequest request;
        try {
            request = StudioRequest.testRun(body);
        } catch (StudioRequest.Invalid invalid) {
            // The action didn't run: audited the same way a policy refusal below is.
            record(caller, false, "Channel test run refused: " + invalid.getMessage(), Map.of());
            return error(400, invalid.getMessage());
        }
        // Edit permission, not merely read. Audited like every other refusal here.
        if (!caller.may("updateChannel")) {
            record(caller, false, "Channel test run refused: no permission to edit channels", Map.of());
            return error(403, "Running a channel test needs permission to edit channels on this engine.");
        }
        Channel channel;
        try {
            channel = channel(request);
        } catch (Exception e) {
            return error(400, "The channel definition couldn't be read: "
                    + firstLine(e).replaceAll("[.\\s]+$", "")
                    + ". Send it as the engine gives it (GET /channels/{id}).");
        }
        // The id is checked against ID before it goes into audit detail, lookups or the
        // live-session key. ID allows 1 to 128 characters: an alphanumeric first, then
        // alphanumerics, '_', '.' or '-'.
        if (channel == null || channel.getId() == null || !ID.matcher(channel.getId()).matches()
                || channel.getSourceConnector() == null) {
            return error(400, "The channel definition has no id or no source connector.");
        }
        // Audit detail for this run.
        Map<String, String> detail = new HashMap<>();
        detail.put("channelId", channel.getId());
        detail.put("channelName", String.valueOf(channel.getName()));
        detail.put("input", request.messageId != null ? "stored message #" + request.messageId
                : request.base64 != null ? "file (base64)" : "pasted sample");
        detail.put("allowExternal", String.valueOf(request.allowExternal));
        if (request.live) {
            detail.put("mode", "live results");
        }
        // A hidden channel is refused like one that isn't on the engine.
        if (caller.channelHidden(channel.getId())) {
            record(caller, false, "Channel test run refused: channel not permitted for this user", detail);
            return error(403, "You can't see this channel on the engine.");
        }
        // The source bytes: the given sample, or — for a REPLAY — the stored original message.
        Message replayed = null;
        TestRunner.Request runRequest = new TestRunner.Request();
        runRequest.channel = channel;
        runRequest.allowExternal = request.allowExternal;
        runRequest.maskSecrets = request.maskSecrets;
        runRequest.timeoutMs = TestRunner.clampTimeout(request.timeoutMs);
        if (request.live) {
            // Live runs stop before anything external, send nothing and are capped at LIVE_TIMEOUT_MS.
            runRequest.live = true;
            runRequest.stopBeforeExternal = true;
            runRequest.allowExternal = false;
            runRequest.timeoutMs = Math.min(runRequest.timeoutMs, LIVE_TIMEOUT_MS);
        }
        runRequest.response = request.response;
        runRequest.responses = request.responses;
        try {
            // A REPLAY: push the stored original through the draft channel.
            if (request.messageId != null) {
                // Read permission is checked only for a replay; a pasted sample needs only edit
                // permission.
                if (!caller.may("getMessageContent")) {
                    record(caller, false, "Channel replay refused: no permission to read messages", detail);
                    return error(403, "Replaying a stored message needs permission to read messages on this engine.");
                }
                try {
                    replayed = MessageController.getInstance()
                            .getMessageContent(channel.getId(), request.messageId, null);
                } catch (Exception ignored) {
                    replayed = null;
                }
                ConnectorMessage stored = replayed == null ? null
                        : replayed.getConnectorMessages().get(Integer.valueOf(0));
                if (stored == null) {
                    return error(404, "There's no stored message #" + request.messageId
                            + " for this channel on this engine.");
                }
                if (stored.getRaw() == null || stored.getRaw().getContent() == null) {
                    return error(409, "Message #" + request.messageId
                            + " has no stored original content (the channel's storage settings don't keep it), so it can't be replayed.");
                }
                if (stored.getRaw().isEncrypted()) {
                    return error(409, "Message #" + request.messageId
                            + "'s content is still encrypted; the engine couldn't decrypt it.");
                }
                runRequest.raw = stored.getRaw().getContent();
                runRequest.inputKind = "messageId";
                runRequest.messageId = request.messageId;
                // The original run's source map, without destinationSet.
                if (stored.getSourceMap() != null) {
                    // The copy lets destinationSet be removed without changing the stored
                    // message's own map.
                    Map<String, Object> sourceMap = new HashMap<>(stored.getSourceMap());
                    sourceMap.remove("destinationSet");
                    runRequest.sourceMap = sourceMap;
                }
            } else {
                DataTypeServerPlugin dataType = new EngineEnv().dataType(
                        channel.getSourceConnector().getTransformer().getInboundDataType());
                // A binary inbound data type makes rawFor treat the input as binary. An unknown
                // data type (null) is treated as not binary.
                runRequest.raw = request.rawFor(dataType != null && dataType.isBinary());
                runRequest.inputKind = request.base64 != null ? "base64" : "raw";
            }
        } catch (StudioRequest.Invalid invalid) {
            return error(400, invalid.getMessage());
        }
        // Acquired only after every check that can return early, so the release in the finally
        // below pairs with exactly this acquire. Moving an early return between the two would leak
        // a permit, and after two leaks no test run or template test could start again.
        if (!RUNS.tryAcquire()) {
            return error(429, "Two test runs are already running on this engine. Try again in a moment.");
        }
        ObjectNode result;
        try {
            result = new TestRunner(new EngineEnv()).run(runRequest);
        } catch (RunWorkers.Busy busy) {
            // The run was refused: audited like other refusals, except for live runs.
            if (!request.live) {
                record(caller, false, "Channel test run refused: two test workers still running", detail);
            }
            return error(429, busy.getMessage());
        } catch (RuntimeException e) {
            // The run couldn't start.
            record(caller, false, "Channel test run failed: " + firstLine(e), detail);
            return error(500, "The test run couldn't start: " + firstLine(e));
        } finally {
            // Runs on success, on Busy, on RuntimeException and on any Error, so a permit is
            // always given back. The comparison and audit below run after the release, so they
            // don't hold a run slot.
            RUNS.release();
        }
        if (replayed != null) {
            // Put the stored production results next to the draft run.
            compare(result, replayed);
        }
        // Only a replay gets this note; raw is the stored original, so a placeholder in it means
        // the attachments were not restored.
        if (replayed != null && runRequest.raw.contains("${ATTACH:")) {
            // The replay ran on the attachment placeholders, as the engine stored them.
            result.put("note", "This stored message's attachments aren't put back for a replay: "
                    + "the steps see the attachment placeholders, as the engine stored them.");
        }
        detail.put("result", summary(result));
        detail.put("durationMs", String.valueOf((System.nanoTime() - startedAt) / 1_000_000));
        // A missing or non-boolean "ok" counts as false, so an unexpected result shape is audited
        // as a refusal rather than a success.
        boolean ok = result.path("ok").asBoolean(false);
        if (request.live) {
            // One audit event per live session.
            if (firstLiveRun(caller.userId(), channel.getId(), request.session)) {
                record(caller, true, "Channel Studio live results started (nothing sent; later runs in"
                        + " this session aren't logged)", detail);
            }
        } else {
            record(caller, ok, ok ? "Channel test run (nothing sent)"
                    : "Channel test run refused: steps reach outside the engine", detail);
        }
        return new Answer(200, result.toString());
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // CODE TEMPLATE TESTS
    // ════════════════════════════════════════════════════════════════════════════════

    /**
     * Runs the request's test cases against the pasted code, or against a library's saved code templates, and
     * audits the outcome. Needs permission to edit code templates.
     */
    public static Answer templateTests(byte[] body, Caller caller) {
        StudioRequest request;
        try {
            request = StudioRequest.templateTests(body);
        } catch (StudioRequest.Invalid invalid) {
            return error(400, invalid.getMessage());
        }
        Map<String, String> detail = new HashMap<>();
        detail.put("tests", String.valueOf(request.tests.size()));
        if (!caller.may("updateCodeTemplate")) {
            record(caller, false, "Code template tests refused: no permission to edit code templates", detail);
            return error(403, "Running code template tests needs permission to edit code templates on this engine.");
        }
        // A hidden channel is refused like one that isn't on the engine.
        if (request.channelId != null && caller.channelHidden(request.channelId)) {
            return error(403, "You can't see this channel on the engine.");
        }
        // The code to run: a library's saved code when a library was named and no code was given, else the pasted code.
        String libraryName = "draft";
        String code = request.code;
        if (request.libraryId != null) {
            CodeTemplateLibrary library;
            try {
                library = EngineEnv.library(request.libraryId);
            } catch (Exception e) {
                library = null;
            }
            if (library == null) {
                return error(404, "There's no code template library with that id on this engine.");
            }
            libraryName = library.getName();
            detail.put("library", libraryName);
            // Pasted code wins over the library's saved code; the library is still looked up, so
            // an unknown libraryId gives 404 even when code was given.
            if (code == null) {
                // The library's saved templates, documentation comments stripped.
                StringBuilder base = new StringBuilder();
                for (CodeTemplate sibling : library.getCodeTemplates()) {
                    // Templates with no code are skipped. Each template is followed by a newline,
                    // so one template's last line can't run into the next one's first line. An
                    // empty library gives empty code.
                    if (sibling.getCode() != null) {
                        base.append(CodeTemplateUtil.stripDocumentation(sibling.getCode())).append('\n');
                    }
                }
                code = base.toString();
            }
        }
        // Shares the test runs' concurrency bound.
        if (!RUNS.tryAcquire()) {
            return error(429, "Two test runs are already running on this engine. Try again in a moment.");
        }
        ObjectNode answer;
        try {
            answer = new TemplateTests(new EngineEnv()).masking(request.maskSecrets)
                    .run(libraryName, code, request.tests, request.channelId, request.allowExternal, request.timeoutMs);
        } catch (RunWorkers.Busy busy) {
            detail.put("result", "refused: busy");
            record(caller, false, "Code template tests", detail);
            return error(429, busy.getMessage());
        } finally {
            RUNS.release();
        }
        // A missing "passed" or "failed" reads as 0.
        detail.put("result", answer.path("ok").asBoolean()
                ? answer.path("passed").asInt() + " passed, " + answer.path("failed").asInt() + " failed"
                : "refused: " + answer.path("refused").asText());
        record(caller, answer.path("ok").asBoolean(), "Code template tests", detail);
        return new Answer(200, answer.toString());
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // LIVE CAPTURES
    // ════════════════════════════════════════════════════════════════════════════════

    /** The channel gate every capture route shares. Null = may proceed. */
    private static Answer captureGate(Caller caller, String channelId, String action, Map<String, String> detail) {
        if (channelId == null || !ID.matcher(channelId).matches()) {
            return error(400, "Name a channel by its id.");
        }
        // A hidden channel is refused before the permission check.
        if (caller.channelHidden(channelId)) {
            record(caller, false, action + " refused: channel not permitted for this user", detail);
            return error(403, "You can't see this channel on the engine.");
        }
        // Capturing needs both edit and message-read permission.
        if (!caller.may("updateChannel") || !caller.may("getMessageContent")) {
            record(caller, false, action + " refused: needs permission to edit channels and to read messages", detail);
            return error(403, "Capturing live messages needs permission to edit channels and to read messages"
                    + " on this engine.");
        }
        return null;
    }

    private static Captures captures() {
        return EngineCaptures.get();
    }

    private static Answer unavailable() {
        return error(503, "Captures aren't available on this engine right now"
                + " (the extension didn't start them; see the engine log).");
    }

    private static Answer refused(Captures.Refused refusal) {
        return error(refusal.status, refusal.getMessage());
    }

    /** Starts capturing the channel's messages. */
    public static Answer captureStart(byte[] body, Caller caller) {
        Captures captures = captures();
        if (captures == null) {
            return unavailable();
        }
        Captures.Start start;
        try {
            start = Captures.Start.parse(body);
        } catch (Captures.Refused refusal) {
            // A body that can't be parsed is refused and audited.
            record(caller, false, "Channel capture refused: " + refusal.getMessage(), Map.of());
            return refused(refusal);
        }
        Map<String, String> detail = new HashMap<>();
        detail.put("channelId", start.channelId);
        detail.put("reason", start.reason);
        Answer gated = captureGate(caller, start.channelId, "Channel capture", detail);
        if (gated != null) {
            return gated;
        }
        try {
            return new Answer(200, "{\"ok\":true,\"capture\":" + captures.start(start, caller.userId(), caller.ip()) + "}");
        } catch (Captures.Refused refusal) {
            // The capture store refused this start.
            detail.put("refused", refusal.getMessage());
            record(caller, false, "Channel capture refused", detail);
            return refused(refusal);
        }
    }

    /** The channel's captures, with the store's limits. */
    public static Answer captureList(String channelId, Caller caller) {
        Captures captures = captures();
        if (captures == null) {
            return unavailable();
        }
        Answer gated = captureGate(caller, channelId, "Channel capture list", Map.of("channelId", String.valueOf(channelId)));
        if (gated != null) {
            return gated;
        }
        ObjectNode answer = TestRunner.JSON.createObjectNode();
        // These limits are Captures' constants; they are not read from the capture store.
        answer.put("schemaVersion", 1).put("maxMessages", Captures.MAX_MESSAGES)
                .put("maxMinutes", Captures.MAX_MINUTES).put("maxActive", Captures.MAX_ACTIVE)
                .put("keepDays", Captures.KEEP_DAYS);
        answer.set("captures", captures.list(channelId));
        // Listing isn't audited.
        return new Answer(200, answer.toString());
    }

    /** Resolve a capture id from a path, with the gate every capture-by-id route shares. */
    private static Object captureFor(String captureId, Caller caller, String action) {
        Captures captures = captures();
        if (captures == null) {
            return unavailable();
        }
        // An id of the wrong shape is treated as unknown.
        Captures.Capture capture = captureId == null || !Captures.CAPTURE_ID.matcher(captureId).matches()
                ? null : captures.get(captureId);
        if (capture == null) {
            return error(404, "There's no such capture on this engine (it may have been deleted).");
        }
        Map<String, String> detail = new HashMap<>(capture.counts());
        Answer gated = captureGate(caller, capture.channelId(), action, detail);
        // Returns either an Answer to send back or the Capture itself; callers tell them apart
        // with instanceof.
        return gated != null ? gated : capture;
    }

    /** Stops a capture. */
    public static Answer captureStop(String captureId, Caller caller) {
        Object found = captureFor(captureId, caller, "Channel capture stop");
        if (found instanceof Answer) {
            return (Answer) found;
        }
        Captures.Capture capture = (Captures.Capture) found;
        try {
            // The state is read before stop, because after stop it no longer shows whether the
            // capture was running. Stopping an already stopped capture still answers 200 but is
            // not audited.
            boolean wasRunning = "running".equals(captures().view(capture).path("state").asText());
            ObjectNode summary = captures().stop(captureId);
            // Only a capture that was running is audited.
            if (wasRunning) {
                record(caller, true, "Channel capture stopped", capture.counts());
            }
            return new Answer(200, "{\"ok\":true,\"capture\":" + summary + "}");
        } catch (Captures.Refused refusal) {
            return refused(refusal);
        }
    }

    /** Deletes a capture with its snapshots. */
    public static Answer captureDelete(String captureId, Caller caller) {
        Object found = captureFor(captureId, caller, "Channel capture delete");
        if (found instanceof Answer) {
            return (Answer) found;
        }
        Captures.Capture capture = (Captures.Capture) found;
        try {
            // The counts are taken before delete so the audit event can still describe the removed
            // capture.
            Map<String, String> counts = capture.counts();
            captures().delete(captureId);
            record(caller, true, "Channel capture deleted (with its snapshots)", counts);
            return new Answer(200, "{\"ok\":true}");
        } catch (Captures.Refused refusal) {
            return refused(refusal);
        }
    }

    /** One stored snapshot, served as stored; the read is audited. */
    public static Answer captureSnapshot(String captureId, int seq, Caller caller) {
        Object found = captureFor(captureId, caller, "Channel capture snapshot");
        if (found instanceof Answer) {
            return (Answer) found;
        }
        Captures.Capture capture = (Captures.Capture) found;
        try {
            byte[] snapshot = captures().snapshot(captureId, seq);
            Map<String, String> detail = new HashMap<>();
            detail.put("channelId", capture.channelId());
            detail.put("channelName", String.valueOf(capture.channelName()));
            detail.put("capture", captureId);
            detail.put("snapshot", String.valueOf(seq));
            record(caller, true, "Channel capture snapshot read", detail);
            // The snapshot's bytes are decoded as UTF-8 and sent as the JSON body.
            return new Answer(200, new String(snapshot, StandardCharsets.UTF_8));
        } catch (Captures.Refused refusal) {
            return refused(refusal);
        }
    }

    /** Deletes one snapshot of a capture; the rest stay. The deletion is audited. */
    public static Answer captureSnapshotDelete(String captureId, int seq, Caller caller) {
        Object found = captureFor(captureId, caller, "Channel capture snapshot delete");
        if (found instanceof Answer) {
            return (Answer) found;
        }
        Captures.Capture capture = (Captures.Capture) found;
        try {
            captures().deleteSnapshot(captureId, seq);
            Map<String, String> detail = new HashMap<>();
            detail.put("channelId", capture.channelId());
            detail.put("capture", captureId);
            detail.put("snapshot", String.valueOf(seq));
            detail.put("reason", capture.reason());
            record(caller, true, "Channel capture snapshot deleted", detail);
            return new Answer(200, "{\"ok\":true}");
        } catch (Captures.Refused refusal) {
            return refused(refusal);
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // COMPOSITION
    // ════════════════════════════════════════════════════════════════════════════════

    /** The channel from the request, as XML or as JSON (wrapped in {@code {"channel":…}} when it isn't already). */
    private static Channel channel(StudioRequest request) {
        if (request.channelXml != null) {
            return ObjectXMLSerializer.getInstance().deserialize(request.channelXml, Channel.class);
        }
        JsonNode wanted = request.channelJson;
        // Only a body whose single key is "channel" is passed through as-is. Example:
        // {"channel":{…}} is kept; {"id":"a","name":"b"} becomes
        // {"channel":{"id":"a","name":"b"}}. An object with "channel" and other keys is wrapped as
        // well.
        String json = wanted.size() == 1 && wanted.has("channel") ? wanted.toString()
                : "{\"channel\":" + wanted + "}";
        return ObjectJSONSerializer.getInstance().deserialize(json, Channel.class);
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // PRODUCTION COMPARISON
    // ════════════════════════════════════════════════════════════════════════════════

    /**
     * Puts the stored production run next to the draft run, per connector, and compares the encoded content.
     *
     * <p>All shown content shares one size budget; encrypted content is never returned, it says it was omitted
     * and why.
     */
    static void compare(ObjectNode out, Message production) {
        ObjectNode productionNode = out.putObject("production");
        ArrayNode destinations = productionNode.putArray("destinations");
        ObjectNode summary = out.putObject("comparison");
        ArrayNode compared = summary.putArray("destinations");
        int budget = 1_000_000;
        // A TreeMap copy orders connectors by metaDataId, so the source (0) comes first and
        // destinations appear in ascending order whatever the stored map's order. This also
        // decides which content wins the shared budget: earlier connectors get shown first.
        for (Map.Entry<Integer, ConnectorMessage> entry
                : new TreeMap<>(production.getConnectorMessages()).entrySet()) {
            ConnectorMessage record = entry.getValue();
            // metaDataId 0 is the source connector; every other id is a destination.
            ObjectNode target = entry.getKey() == 0 ? productionNode.putObject("source") : destinations.addObject();
            target.put("metaDataId", entry.getKey());
            target.put("name", record.getConnectorName());
            target.put("status", record.getStatus() == null ? null : record.getStatus().name());
            // Transformed and encoded content share the remaining budget.
            budget -= put(target, "transformed", record.getTransformed(), budget);
            budget -= put(target, "encoded", record.getEncoded(), budget);
            if (record.getProcessingError() != null) {
                target.put("error", firstLine(record.getProcessingError()));
            }
            // The draft's run of the same connector.
            JsonNode ran = entry.getKey() == 0 ? out.path("source") : find(out.path("destinations"), entry.getKey());
            ObjectNode cell = entry.getKey() == 0 ? summary.putObject("source") : compared.addObject();
            cell.put("metaDataId", entry.getKey());
            cell.put("name", record.getConnectorName());
            cell.put("productionStatus", record.getStatus() == null ? null : record.getStatus().name());
            cell.put("draftStatus", ran.path("status").asText("notInDraft"));
            cell.put("encoded", same(ran.path("encoded"), record.getEncoded()));
        }
        // Draft destinations production never ran.
        Set<Integer> matched = new LinkedHashSet<>(production.getConnectorMessages().keySet());
        for (JsonNode ran : out.path("destinations")) {
            if (!matched.contains(ran.path("metaDataId").asInt())) {
                compared.addObject()
                        .put("metaDataId", ran.path("metaDataId").asInt())
                        .put("name", ran.path("name").asText())
                        .put("productionStatus", "notInProduction")
                        .put("draftStatus", ran.path("status").asText())
                        .put("encoded", ran.has("encoded") ? "notInProduction" : "neither");
            }
        }
    }

    private static JsonNode find(JsonNode destinations, int metaDataId) {
        for (JsonNode candidate : destinations) {
            if (candidate.path("metaDataId").asInt() == metaDataId) {
                return candidate;
            }
        }
        return MissingNode.getInstance();
    }

    /** "same" only when both sides hold readable content and it matches. */
    private static String same(JsonNode ran, MessageContent stored) {
        boolean hasStored = stored != null && stored.getContent() != null && !stored.isEncrypted();
        // A missing, null or non-text draft field counts as absent. Encrypted stored content
        // counts as absent too, so it is never reported as "same" or "different".
        if (!ran.isTextual()) {
            return hasStored ? "notInDraft" : "neither";
        }
        if (!hasStored) {
            return "notInProduction";
        }
        return ran.asText().equals(stored.getContent()) ? "same" : "different";
    }

    private static int put(ObjectNode target, String field, MessageContent content, int remaining) {
        if (content == null || content.getContent() == null) {
            return 0;
        }
        if (content.isEncrypted()) {
            target.put(field + "Omitted", "encrypted");
            return 0;
        }
        String text = content.getContent();
        // Two limits apply: 262,144 characters for any single field, and whatever is left of the
        // shared budget. Content that fails either is replaced by an "…Omitted" note with its
        // length, and it costs nothing.
        if (text.length() > TestRunner.MAX_TEXT || text.length() > remaining) {
            target.put(field + "Omitted", "too large to show (" + text.length() + " characters)");
            return 0;
        }
        target.put(field, text);
        return text.length();
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // SHARED
    // ════════════════════════════════════════════════════════════════════════════════

    /** A short result line for the audit: the source status, up to 20 destinations, and a timeout note. */
    private static String summary(ObjectNode result) {
        if (!result.path("ok").asBoolean()) {
            return "refused (" + result.path("refused").asText() + ")";
        }
        StringBuilder line = new StringBuilder("source " + result.path("source").path("status").asText("?"));
        int shown = 0;
        for (JsonNode destination : result.path("destinations")) {
            if (shown++ < 20) {
                line.append(", ").append(destination.path("name").asText()).append(' ')
                        .append(destination.path("status").asText());
            }
        }
        if (result.path("timedOut").asBoolean()) {
            line.append(" (timed out)");
        }
        return line.toString();
    }

    /**
     * The audit event: what ran and with what outcome. The description and attributes are cleaned by
     * {@link EventText} before they are dispatched.
     */
    static void record(Caller caller, boolean ok, String description, Map<String, String> context) {
        try {
            // The copy keeps the caller's map unchanged, and some callers pass an immutable
            // Map.of. LinkedHashMap keeps the attributes in insertion order with "source" added
            // last.
            Map<String, String> safe = new LinkedHashMap<>(context);
            safe.put("source", "Evmelin Hub \u00b7 Channel Studio");
            Map<String, String> attributes = EventText.attributes(safe);
            ServerEvent event = new ServerEvent(ConfigurationController.getInstance().getServerId(),
                    EventText.clean(description, 120), ServerEvent.Level.INFORMATION,
                    ok ? ServerEvent.Outcome.SUCCESS : ServerEvent.Outcome.FAILURE, attributes);
            event.setUserId(caller.userId());
            event.setIpAddress(caller.ip());
            EventController.getInstance().dispatchEvent(event);
        } catch (Exception ignored) {
            // an audit write never breaks a test run
        }
    }

    // The first line of an error or message, at most 300 characters.
    private static String firstLine(Object throwableOrMessage) {
        // The message of a Throwable may be null; String.valueOf turns it into "null" rather than
        // throwing.
        String text = throwableOrMessage instanceof Throwable
                ? String.valueOf(((Throwable) throwableOrMessage).getMessage()) : String.valueOf(throwableOrMessage);
        int end = text.indexOf('\n');
        String top = end < 0 ? text : text.substring(0, end);
        // Cut at the first newline, then at 300 characters. Example: a 500-character single line
        // keeps its first 300.
        return top.length() > 300 ? top.substring(0, 300) : top;
    }

    private static Answer error(int status, String message) {
        // The message goes through ConnectProtocol.quote before it is put into the JSON, so quotes
        // or newlines in exception text are escaped rather than breaking the body.
        return new Answer(status, "{\"ok\":false,\"error\":" + ConnectProtocol.quote(message) + "}");
    }
}
