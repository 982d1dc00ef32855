/*
 * Parses a Studio POST body into a filled-in StudioRequest through one of two entry points:
 * testRun for running a channel on a sample or stored message, and templateTests for running
 * call/expect pairs against a library. Both start with json, which checks size, strict UTF-8 and
 * an object root, then validate fields in turn and throw Invalid at the first bad one. Shared
 * helpers read flags, the timeout and destination responses. Once a test-run request is built,
 * rawFor turns its raw or base64 input into the form the channel's source reads.
 */
package com.evmelin.studio;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A Studio POST, read strictly: a duplicated JSON key is rejected (Jackson's
 * {@code STRICT_DUPLICATE_DETECTION}). Bodies are capped. Failures are an {@link Invalid} whose
 * message the Studio shows the user word-for-word.
 */
public final class StudioRequest {

    /**
     * Compared with the body's byte count, before any decoding.
     */
    public static final int MAX_BODY = 8 * 1024 * 1024;
    /**
     * Compared with String length (UTF-16 units) for raw text and code, but with the decoded byte
     * count for base64 input.
     */
    public static final int MAX_MESSAGE = 4 * 1024 * 1024;

    private static final ObjectMapper STRICT =
            new ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
    /**
     * One to 128 characters, and the first must be a letter or digit, so ".x" or "-x" is refused.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");
    /**
     * Admits both the standard and URL-safe alphabets plus whitespace, and also matches an empty
     * string. Whether the text really decodes is left to decode.
     */
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/=_\\-\\s]*");

    /** Parsed and validated: exactly one message source, the rest checked field by field. */
    public JsonNode channelJson;
    public String channelXml;
    public String raw;
    public String base64;
    public Long messageId;
    public TestRunner.ResponseInput response;
    /**
     * Keyed by destination number. A LinkedHashMap keeps the order the keys had in the JSON.
     */
    public final Map<Integer, TestRunner.ResponseInput> responses = new LinkedHashMap<Integer, TestRunner.ResponseInput>();
    public boolean allowExternal;
    public Integer timeoutMs;
    public boolean maskSecrets;

    // Template tests.
    public String libraryId;
    public String code;
    public String channelId;
    public final List<TemplateTests.Test> tests = new ArrayList<TemplateTests.Test>();

    // Live results for an editing session.
    public boolean live;
    public String session;

    /** Raised for a request that can't be used, with a message for the Studio. */
    public static final class Invalid extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * No cause, and suppression and stack-trace capture are off, so throwing it is cheap and
         * carries only the message.
         */
        public Invalid(String message) { super(message, null, false, false); }
    }

    static JsonNode json(byte[] body) throws Invalid {
        if (body == null || body.length == 0) {
            throw new Invalid("The request is empty: send a JSON object.");
        }
        if (body.length > MAX_BODY) {
            throw new Invalid("The request is larger than 8 MB.");
        }
        try {
            // The decoder from newDecoder() reports malformed input and throws. The String
            // constructor on the next line would silently replace bad bytes, so this check runs
            // first.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body));
            JsonNode root = STRICT.readTree(new String(body, StandardCharsets.UTF_8));
            if (root == null || !root.isObject()) {
                throw new Invalid("The request must be a JSON object.");
            }
            return root;
        } catch (Invalid invalid) {
            throw invalid;
        } catch (Exception failure) {
            throw new Invalid("The request isn't valid JSON (UTF-8, no repeated keys).");
        }
    }

    public static StudioRequest testRun(byte[] body) throws Invalid {
        JsonNode root = json(body);
        StudioRequest request = new StudioRequest();
        JsonNode channel = root.get("channel");
        if (channel == null || channel.isNull()) {
            throw new Invalid("\"channel\" is missing: send the channel definition (JSON as the engine gives it, or XML).");
        }
        if (channel.isObject()) {
            request.channelJson = channel;
        } else if (channel.isTextual() && channel.asText().trim().startsWith("<")) {
            request.channelXml = channel.asText();
        } else {
            throw new Invalid("\"channel\" must be the channel definition: a JSON object, or the XML as text.");
        }
        JsonNode input = root.get("input");
        if (input == null || !input.isObject()) {
            throw new Invalid("\"input\" is missing: send {\"raw\": \"...\"}, {\"base64\": \"...\"} or {\"messageId\": 123}.");
        }
        // has() counts a key even when its value is null, so {"raw": null} is one source and is
        // then refused as not text.
        int sources = (input.has("raw") ? 1 : 0) + (input.has("base64") ? 1 : 0)
                + (input.has("messageId") ? 1 : 0);
        if (sources != 1) {
            throw new Invalid("\"input\" needs exactly one of raw, base64 or messageId.");
        }
        if (input.has("raw")) {
            if (!input.get("raw").isTextual()) throw new Invalid("\"input.raw\" must be text.");
            request.raw = input.get("raw").asText();
            if (request.raw.length() > MAX_MESSAGE) throw new Invalid("The message is larger than 4 MB.");
        } else if (input.has("base64")) {
            JsonNode bytes = input.get("base64");
            if (!bytes.isTextual() || !BASE64.matcher(bytes.asText()).matches()) {
                throw new Invalid("\"input.base64\" must be base64 text.");
            }
            // Whitespace is removed before storing, so later decode and re-encode calls see
            // compact text.
            request.base64 = bytes.asText().replaceAll("\\s", "");
            try {
                if (decode(request.base64).length > MAX_MESSAGE) {
                    throw new Invalid("The message is larger than 4 MB.");
                }
            } catch (IllegalArgumentException failure) {
                throw new Invalid("\"input.base64\" isn't valid base64.");
            }
        } else {
            JsonNode id = input.get("messageId");
            // Takes a JSON integer or a string of 1 to 16 digits. Anything else becomes -1. For
            // example "42" gives 42, while "0" and 3.5 are both refused below.
            long value = id.isIntegralNumber() ? id.asLong()
                    : (id.isTextual() && id.asText().matches("[0-9]{1,16}") ? Long.parseLong(id.asText()) : -1);
            if (value < 1) throw new Invalid("\"input.messageId\" must be a stored message's number.");
            request.messageId = value;
        }
        if (root.has("response") && !root.get("response").isNull()) {
            request.response = response(root.get("response"), "response");
        }
        JsonNode responses = root.get("responses");
        if (responses != null && !responses.isNull()) {
            if (!responses.isObject()) {
                throw new Invalid("\"responses\" must map destination numbers to responses, e.g. "
                        + "{\"1\": {\"message\": \"...\"}}.");
            }
            Iterator<Map.Entry<String, JsonNode>> fields = responses.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // Nine digits at most keeps Integer.valueOf in range (999999999 is below 2^31-1).
                // "01" and "1" both become key 1, so the later one replaces the earlier.
                if (!field.getKey().matches("[0-9]{1,9}")) {
                    throw new Invalid("\"responses\" keys are destination numbers (metaDataId), not \""
                            + field.getKey() + "\".");
                }
                request.responses.put(Integer.valueOf(field.getKey()),
                        response(field.getValue(), "responses." + field.getKey()));
            }
        }
        request.allowExternal = flag(root, "allowExternal");
        request.maskSecrets = flag(root, "maskSecrets");
        request.timeoutMs = timeout(root);
        request.live = flag(root, "live");
        // session is checked only when live is true. Otherwise it is ignored.
        if (request.live) {
            JsonNode session = root.get("session");
            if (session == null || !session.isTextual()
                    || !session.asText().matches("[A-Za-z0-9-]{8,64}")) {
                throw new Invalid("\"session\" must identify the editing session "
                        + "(8-64 letters, digits or dashes).");
            }
            // messageId was set earlier in this method, so this check depends on the input block
            // running first.
            if (request.messageId != null) {
                throw new Invalid("Live results run on a sample, not a stored message.");
            }
            request.session = session.asText();
        }
        return request;
    }

    public static StudioRequest templateTests(byte[] body) throws Invalid {
        JsonNode root = json(body);
        StudioRequest request = new StudioRequest();
        // hasNonNull lets an explicit null act like an absent key. libraryId and code may both be
        // sent, and then both are stored.
        if (root.hasNonNull("libraryId")) {
            if (!root.get("libraryId").isTextual() || !ID.matcher(root.get("libraryId").asText()).matches()) {
                throw new Invalid("\"libraryId\" isn't a library id.");
            }
            request.libraryId = root.get("libraryId").asText();
        }
        if (root.hasNonNull("code")) {
            if (!root.get("code").isTextual()) throw new Invalid("\"code\" must be the library's code as text.");
            request.code = root.get("code").asText();
            if (request.code.length() > MAX_MESSAGE) throw new Invalid("The code is larger than 4 MB.");
        }
        if (request.libraryId == null && request.code == null) {
            throw new Invalid("Send \"libraryId\" (test the saved library) or \"code\" (test a draft).");
        }
        if (root.hasNonNull("channelId")) {
            if (!root.get("channelId").isTextual() || !ID.matcher(root.get("channelId").asText()).matches()) {
                throw new Invalid("\"channelId\" isn't a channel id.");
            }
            request.channelId = root.get("channelId").asText();
        }
        JsonNode tests = root.get("tests");
        // An empty array is refused the same way as a missing one.
        if (tests == null || !tests.isArray() || tests.size() == 0) {
            throw new Invalid("\"tests\" is missing: send a list like "
                    + "[{\"call\": \"normaliseUnit('ER')\", \"expect\": \"'EMERGENCY'\"}].");
        }
        if (tests.size() > TemplateTests.MAX_TESTS) {
            throw new Invalid("At most 200 tests at a time.");
        }
        for (JsonNode test : tests) {
            // path() returns a missing node rather than null, so a test without "call" fails
            // isTextual instead of throwing.
            if (!test.isObject() || !test.path("call").isTextual() || !test.path("expect").isTextual()) {
                throw new Invalid("Each test needs \"call\" and \"expect\", both as JavaScript text.");
            }
            String call = test.get("call").asText();
            String expect = test.get("expect").asText();
            // Whitespace-only text counts as empty. A test must write null or undefined
            // explicitly.
            if (call.isBlank() || expect.isBlank()) {
                throw new Invalid("A test's \"call\" or \"expect\" is empty (write null or undefined to expect those).");
            }
            if (call.length() > TemplateTests.MAX_EXPRESSION || expect.length() > TemplateTests.MAX_EXPRESSION) {
                throw new Invalid("A test's call or expected value is longer than 4000 characters.");
            }
            request.tests.add(new TemplateTests.Test(call, expect));
        }
        request.allowExternal = flag(root, "allowExternal");
        request.maskSecrets = flag(root, "maskSecrets");
        request.timeoutMs = timeout(root);
        return request;
    }

    /**
     * path is the JSON location used in messages, such as "response" or "responses.2".
     */
    private static TestRunner.ResponseInput response(JsonNode node, String path) throws Invalid {
        if (!node.isObject()) {
            throw new Invalid("\"" + path + "\" must be an object like {\"message\": \"MSA|AA|...\", \"status\": \"SENT\"}.");
        }
        TestRunner.ResponseInput response = new TestRunner.ResponseInput();
        if (node.has("message")) {
            if (!node.get("message").isTextual()) throw new Invalid("\"" + path + ".message\" must be text.");
            response.message = node.get("message").asText();
        }
        if (response.message.length() > MAX_MESSAGE) throw new Invalid("The response is larger than 4 MB.");
        if (node.has("status")) {
            // asText("") gives "" for a JSON null, which then fails the pattern. A number such as
            // 1 is also refused by the pattern.
            String status = node.get("status").asText("");
            // Case-insensitive and anchored by matches(). For example, "sent" is accepted and
            // stored as "SENT".
            if (!status.matches("(?i)SENT|QUEUED|ERROR|FILTERED|TRANSFORMED|RECEIVED|PENDING")) {
                throw new Invalid("\"" + path + ".status\" must be SENT, QUEUED, ERROR, FILTERED, TRANSFORMED, RECEIVED or PENDING.");
            }
            response.status = status.toUpperCase(Locale.ROOT);
        }
        if (node.hasNonNull("statusMessage")) response.statusMessage = node.get("statusMessage").asText();
        if (node.hasNonNull("error")) response.error = node.get("error").asText();
        return response;
    }

    private static boolean flag(JsonNode root, String name) throws Invalid {
        JsonNode node = root.get(name);
        // A missing or null flag is false. Only a JSON boolean is accepted, so the string "true"
        // is refused.
        if (node == null || node.isNull()) return false;
        if (!node.isBoolean()) throw new Invalid("\"" + name + "\" must be true or false.");
        return node.asBoolean();
    }

    private static Integer timeout(JsonNode root) throws Invalid {
        JsonNode node = root.get("timeoutMs");
        if (node == null || node.isNull()) return null;
        // Zero, negatives and fractions are refused. Values above TestRunner.MAX_TIMEOUT_MS are
        // clamped, not refused.
        if (!node.isIntegralNumber() || node.asLong() < 1) {
            throw new Invalid("\"timeoutMs\" must be a number of milliseconds (up to 30000).");
        }
        return (int) Math.min(node.asLong(), TestRunner.MAX_TIMEOUT_MS);
    }

    // ---- standard or URL-safe base64, whitespace allowed --------

    public static byte[] decode(String text) {
        // Whitespace is removed again here because callers may pass text that was not compacted.
        String compact = text.replaceAll("\\s", "");
        // The alphabet is chosen by character: any '-' or '_' selects the URL-safe decoder.
        // Invalid input makes either decoder throw IllegalArgumentException.
        boolean urlSafe = compact.indexOf('-') >= 0 || compact.indexOf('_') >= 0;
        return urlSafe ? Base64.getUrlDecoder().decode(compact) : Base64.getDecoder().decode(compact);
    }

    /**
     * The message as the channel's source sees it: a binary source reads base64, so base64
     * input stays base64 and text input is refused; a text source gets text, and a base64
     * sample can only stand in when its bytes are UTF-8 text.
     */
    public String rawFor(boolean binarySource) throws Invalid {
        // Exactly one of raw, base64 or messageId is set by testRun. The messageId case gets null
        // here.
        if (raw != null) {
            if (binarySource) {
                throw new Invalid("This channel's source reads a binary format: send the file as "
                        + "\"base64\", not as text.");
            }
            return raw;
        }
        if (base64 != null) {
            byte[] bytes = decode(base64);
            if (binarySource) {
                // Re-encoding with the standard encoder gives the source standard base64 even when
                // the sample arrived URL-safe or with whitespace.
                return Base64.getEncoder().encodeToString(bytes);
            }
            try {
                // This is the same strict UTF-8 check used in json, so bytes that are not valid
                // UTF-8 are refused instead of being turned into replacement characters.
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException notText) {
                throw new Invalid("The file isn't UTF-8 text, but this channel's source reads text. "
                        + "Send it as text, or pick a binary data type.");
            }
        }
        return null;
    }
}
