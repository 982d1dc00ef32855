package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import static com.evmelin.connect.ConnectProtocol.JSON;

public final class TemplateWrites {
    public static final String TEMPLATE_ONLY_CODE = "only a code template's code can change through the Hub";
    public static final String LIBRARY_ONLY_DESCRIPTION = "only a code template library's description can change through the Hub";
    public static final String UNKNOWN_TEMPLATE = "that code template doesn't exist on this engine";
    public static final String UNREADABLE = "the engine's code templates couldn't be read to check this change";
    public static final String CHANGED = "the code template changed on the engine since the Hub read it";

    private TemplateWrites() {
    }

    public static Built build(String path, JsonNode request, JsonNode current) {
        return build(path, request, current, null, "4.6.0", System.currentTimeMillis());
    }

    /**
     * Merges only code into its current template, or only descriptions into unchanged libraries;
     * with the template list at hand, library writes go through {@link #buildLibraries}.
     */
    public static Built build(String path, JsonNode request, JsonNode current, JsonNode libsEnvelope,
                              String version, long nowMillis) {
        if (path.startsWith("/codeTemplateLibraries") && libsEnvelope != null)
            return buildLibraries(request, current, libsEnvelope, version, nowMillis);
        String problem = problem(path, request, current);
        if (problem != null) return new Built(null, problem);
        try {
            if (path.startsWith("/codeTemplates/")) {
                JsonNode currentTemplate = current.has("codeTemplate") ? current.get("codeTemplate") : current;
                JsonNode requestTemplate = request.has("codeTemplate") ? request.get("codeTemplate") : request;
                JsonNode code = requestTemplate.path("properties").path("code");
                if (!code.isTextual()
                        || !currentTemplate.path("properties").path("@class").asText("").endsWith("BasicCodeTemplateProperties"))
                    return new Built(null, TEMPLATE_ONLY_CODE);
                if (!currentTemplate.path("revision").asText("").equals(requestTemplate.path("revision").asText("")))
                    return new Built(null, "the code template changed on the engine since the Hub read it");
                ObjectNode merged = currentTemplate.deepCopy();
                JsonNode properties = merged.get("properties");
                if (!(properties instanceof ObjectNode)) return new Built(null, TEMPLATE_ONLY_CODE);
                ((ObjectNode) properties).put("code", code.asText());
                if (requestTemplate.path("lastModified").isObject())
                    merged.set("lastModified", requestTemplate.get("lastModified").deepCopy());
                ObjectNode envelope = JSON.createObjectNode();
                envelope.set("codeTemplate", merged);
                return new Built(JSON.writeValueAsString(envelope), null);
            }
            Map<String, JsonNode> requestedLibraries = new TreeMap<>();
            for (JsonNode library : items(rows(request))) requestedLibraries.put(library.path("id").asText(""), library);
            ArrayNode output = JSON.createArrayNode();
            for (JsonNode currentLibrary : items(rows(current))) {
                ObjectNode library = currentLibrary.deepCopy();
                JsonNode requestedLibrary = requestedLibraries.get(currentLibrary.path("id").asText(""));
                String currentDescription = currentLibrary.path("description").asText("");
                String requestedDescription = requestedLibrary == null ? currentDescription
                        : requestedLibrary.path("description").asText("");
                if (!requestedDescription.equals(currentDescription)) {
                    if (!currentLibrary.path("revision").asText("").equals(requestedLibrary.path("revision").asText("")))
                        return new Built(null, "the code template changed on the engine since the Hub read it");
                    library.put("description", requestedDescription);
                    if (requestedLibrary.path("lastModified").isObject())
                        library.set("lastModified", requestedLibrary.get("lastModified").deepCopy());
                }
                output.add(library);
            }
            ObjectNode envelope = JSON.createObjectNode();
            envelope.putObject("list").set("codeTemplateLibrary", output);
            return new Built(JSON.writeValueAsString(envelope), null);
        } catch (Exception e) {
            return new Built(null, UNREADABLE);
        }
    }

    /** Contexts a new code template may be available in. */
    static final Set<String> CONTEXTS = Set.of("GLOBAL_DEPLOY", "GLOBAL_UNDEPLOY", "GLOBAL_PREPROCESSOR",
            "GLOBAL_POSTPROCESSOR", "CHANNEL_DEPLOY", "CHANNEL_UNDEPLOY", "CHANNEL_PREPROCESSOR",
            "CHANNEL_POSTPROCESSOR", "CHANNEL_ATTACHMENT", "CHANNEL_BATCH", "SOURCE_RECEIVER",
            "SOURCE_FILTER_TRANSFORMER", "DESTINATION_FILTER_TRANSFORMER", "DESTINATION_DISPATCHER",
            "DESTINATION_RESPONSE_TRANSFORMER");

    static final Set<String> TYPES = Set.of("FUNCTION", "DRAG_AND_DROP_CODE", "COMPILED_CODE");

    static final Pattern NEW_ID_PATTERN =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    static final Pattern DECLARES_FUNCTION = Pattern.compile("\\bfunction\\s+[A-Za-z_$][A-Za-z0-9_$]*\\s*\\(");
    static final int MAX_CODE = 1_048_576;

    /** Refusals for new code templates and libraries. */
    public static final String NEW_NAME =
            "a new code template needs a name of 1-200 visible characters, not used by another template";
    public static final String NEW_TYPE =
            "a new code template's type must be a function, a code block or compiled code";
    public static final String NEW_CONTEXTS = "a new code template needs at least one place it's available in";
    public static final String NEW_CODE = "a function template's code must declare a function";
    public static final String NEW_ID =
            "a new code template or library needs a new id";
    public static final String NEW_LIBRARY =
            "a new library needs a unique name (1-200 characters), a description of at most 10000 characters, and channel ids only";
    public static final String ONLY_NEW_TEMPLATES =
            "a library can only gain new templates (ones in no library yet) through the Hub";
    public static final String LIBRARY_CHANNELS =
            "a library's channels can change through the Hub for one channel at a time: moved between its enabled and disabled lists";

    public static final class Built {
        public final String body;
        public final String refusal;

        Built(String body, String refusal) {
            this.body = body;
            this.refusal = refusal;
        }
    }

    /**
     * Builds the body that creates a new code template, or the reason it is refused. The
     * existing template list is checked for an id or name the new template would share.
     */
    public static Built buildNew(JsonNode request, JsonNode existingList, String version, long nowMillis) {
        // accepted wrapped as {codeTemplate: {...}} or bare
        JsonNode ct = request == null ? null : request.has("codeTemplate") ? request.get("codeTemplate") : request;
        if (ct == null || !ct.isObject() || existingList == null) return new Built(null, UNREADABLE);
        String id = ct.path("id").asText("");
        String name = ct.path("name").asText("").trim();
        String type = ct.path("properties").path("type").asText("");
        if (!NEW_ID_PATTERN.matcher(id).matches())
            return new Built(null, NEW_ID);
        if (!TYPES.contains(type))
            return new Built(null, NEW_TYPE);
        if (name.isEmpty() || name.length() > 200 || !ct.path("name").isTextual() || invisible(name))
            return new Built(null, NEW_NAME);
        // neither the id nor the name may already be in use
        for (JsonNode existing : items(existingList.path("list").isMissingNode() ? existingList
                : existingList.path("list").path("codeTemplate"))) {
            if (id.equals(existing.path("id").asText(""))) return new Built(null, NEW_ID);
            if (nameKey(name).equals(nameKey(existing.path("name").asText(""))))
                return new Built(null, NEW_NAME);
        }
        TreeSet<String> contexts = sortedTexts(ct.path("contextSet").path("delegate").path("contextType"));
        if (contexts.isEmpty() || !CONTEXTS.containsAll(contexts)) return new Built(null, NEW_CONTEXTS);
        JsonNode code = ct.path("properties").path("code");
        if (!code.isTextual() || code.asText().length() > MAX_CODE) return new Built(null, NEW_CODE);
        if ("FUNCTION".equals(type) && !DECLARES_FUNCTION.matcher(code.asText()).find())
            return new Built(null, NEW_CODE);
        try {
            ObjectNode tree = JSON.createObjectNode();
            ObjectNode wire = tree.putObject("codeTemplate");
            wire.put("@version", version).put("id", id).put("name", name).put("revision", 1);
            wire.putObject("lastModified").put("time", nowMillis).put("timezone", "UTC");
            ArrayNode wireContexts = wire.putObject("contextSet").putObject("delegate").putArray("contextType");
            for (String c : contexts) wireContexts.add(c);
            wire.putObject("properties")
                    .put("@class", "com.solvelix.connect.model.codetemplates.BasicCodeTemplateProperties")
                    .put("type", type).put("code", code.asText());
            return new Built(JSON.writeValueAsString(tree), null);
        } catch (Exception e) {
            return new Built(null, UNREADABLE);
        }
    }

    /**
     * Builds the body for new libraries and additive updates to existing ones: a new description,
     * templates that are in no library yet, and one channel moved between the enabled and
     * disabled lists.
     */
    static Built buildLibraries(JsonNode request, JsonNode current, JsonNode libsEnvelope,
                                String version, long nowMillis) {
        try {
            JsonNode currentRows = rows(current), requestRows = rows(request);
            if (currentRows == null || requestRows == null) return new Built(null, UNREADABLE);
            Map<String, JsonNode> wanted = new TreeMap<>();
            for (JsonNode library : items(requestRows)) {
                String id = library.path("id").asText("");
                if (id.isEmpty() || wanted.containsKey(id)) return new Built(null, LIBRARY_ONLY_DESCRIPTION);
                wanted.put(id, library);
            }
            Set<String> knownIds = new HashSet<>();
            // the templates come wrapped in a list or bare
            for (JsonNode template : items(libsEnvelope.path("list").isMissingNode() ? libsEnvelope
                    : libsEnvelope.path("list").path("codeTemplate")))
                knownIds.add(template.path("id").asText(""));
            // templates already in some library, and the names libraries already use
            Set<String> usedIds = new HashSet<>(), usedNames = new HashSet<>();
            for (JsonNode library : items(currentRows)) {
                usedNames.add(nameKey(library.path("name").asText("")));
                for (JsonNode ref : items(library.path("codeTemplates").path("codeTemplate")))
                    usedIds.add(ref.path("id").asText(""));
            }
            Set<String> batchNewRefs = new HashSet<>();
            String[] crossingId = { null };
            ArrayNode output = JSON.createArrayNode();
            for (JsonNode currentLibrary : items(currentRows)) {
                String id = currentLibrary.path("id").asText("");
                JsonNode requestedLibrary = wanted.remove(id);
                if (requestedLibrary == null) return new Built(null, LIBRARY_ONLY_DESCRIPTION);
                ObjectNode library = currentLibrary.deepCopy();
                if (!sameIdentity(currentLibrary, requestedLibrary))
                    return new Built(null, LIBRARY_ONLY_DESCRIPTION);
                String crossed = channelMove(currentLibrary, requestedLibrary, crossingId);
                if (crossed == null) return new Built(null, LIBRARY_CHANNELS);
                boolean moved = !crossed.isEmpty();
                if (moved && !currentLibrary.path("revision").asText("")
                        .equals(requestedLibrary.path("revision").asText("")))
                    return new Built(null, "the code template changed on the engine since the Hub read it");
                if (moved) {
                    TreeSet<String> enabled = sortedTexts(requestedLibrary.path("enabledChannelIds").path("string"));
                    TreeSet<String> disabled = sortedTexts(requestedLibrary.path("disabledChannelIds").path("string"));
                    if (enabled.isEmpty()) library.putNull("enabledChannelIds");
                    else enabled.forEach(library.putObject("enabledChannelIds").putArray("string")::add);
                    if (disabled.isEmpty()) library.putNull("disabledChannelIds");
                    else disabled.forEach(library.putObject("disabledChannelIds").putArray("string")::add);
                }
                TreeSet<String> currentRefs = new TreeSet<>();
                TreeSet<String> requestedRefs = new TreeSet<>();
                for (JsonNode ref : items(currentLibrary.path("codeTemplates").path("codeTemplate")))
                    currentRefs.add(ref.path("id").asText(""));
                for (JsonNode ref : items(requestedLibrary.path("codeTemplates").path("codeTemplate")))
                    requestedRefs.add(ref.path("id").asText(""));
                if (!requestedRefs.containsAll(currentRefs)) return new Built(null, ONLY_NEW_TEMPLATES);
                TreeSet<String> added = new TreeSet<>(requestedRefs);
                added.removeAll(currentRefs);
                String currentDescription = currentLibrary.path("description").asText("");
                String requestedDescription = requestedLibrary.path("description").asText("");
                if ((!requestedDescription.equals(currentDescription) || !added.isEmpty())
                        && !currentLibrary.path("revision").asText("")
                        .equals(requestedLibrary.path("revision").asText("")))
                    return new Built(null, "the code template changed on the engine since the Hub read it");
                if (!requestedDescription.equals(currentDescription)) {
                    if (requestedDescription.length() > 10_000) return new Built(null, NEW_LIBRARY);
                    library.put("description", requestedDescription);
                }
                for (String ref : added) {
                    if (!knownIds.contains(ref) || usedIds.contains(ref) || !batchNewRefs.add(ref))
                        return new Built(null, ONLY_NEW_TEMPLATES);
                    templateRefs(library).addObject().put("@version", version).put("id", ref);
                }
                if (!requestedDescription.equals(currentDescription) || !added.isEmpty() || moved)
                    library.putObject("lastModified").put("time", nowMillis).put("timezone", "UTC");
                output.add(library);
            }
            for (JsonNode created : wanted.values()) {
                String id = created.path("id").asText("");
                String name = created.path("name").asText("").trim();
                String description = created.path("description").asText("");
                if (!NEW_ID_PATTERN.matcher(id).matches()) return new Built(null, NEW_ID);
                if (name.isEmpty() || name.length() > 200
                        || !created.path("name").isTextual() || invisible(name) || !usedNames.add(nameKey(name))
                        || description.length() > 10_000) return new Built(null, NEW_LIBRARY);
                ObjectNode library = JSON.createObjectNode();
                library.put("@version", version).put("id", id).put("name", name).put("revision", 1);
                library.putObject("lastModified").put("time", nowMillis).put("timezone", "UTC");
                library.put("description", description)
                    .put("includeNewChannels", created.path("includeNewChannels").asBoolean(false));
                ArrayNode enabled = JSON.createArrayNode();
                for (String channel : sortedTexts(created.path("enabledChannelIds").path("string"))) {
                    if (!channel.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}")) return new Built(null, NEW_LIBRARY);
                    enabled.add(channel);
                }
                if (enabled.size() > 0) library.putObject("enabledChannelIds").set("string", enabled);
                else library.putNull("enabledChannelIds");
                if (!sortedTexts(created.path("disabledChannelIds").path("string")).isEmpty())
                    return new Built(null, NEW_LIBRARY);
                library.putNull("disabledChannelIds");
                ArrayNode refs = library.putObject("codeTemplates").putArray("codeTemplate");
                for (String ref : sortedTexts(idsOf(created.path("codeTemplates").path("codeTemplate")))) {
                    if (!knownIds.contains(ref) || usedIds.contains(ref) || !batchNewRefs.add(ref))
                        return new Built(null, ONLY_NEW_TEMPLATES);
                    refs.addObject().put("@version", version).put("id", ref);
                }
                output.add(library);
            }
            ObjectNode envelope = JSON.createObjectNode();
            envelope.putObject("list").set("codeTemplateLibrary", output);
            return new Built(JSON.writeValueAsString(envelope), null);
        } catch (Exception e) {
            return new Built(null, UNREADABLE);
        }
    }

    static boolean invisible(String name) {
        // control, format and unassigned code points
        return name.codePoints().anyMatch(c -> {
            int type = Character.getType(c);
            return type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.UNASSIGNED;
        });
    }

    // names that differ only in case or compatibility form share this key
    static String nameKey(String name) {
        return Normalizer.normalize(name.trim(), Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
    }

    private static boolean sameIdentity(JsonNode currentLibrary, JsonNode requestedLibrary) {
        return currentLibrary.path("name").asText("").equals(requestedLibrary.path("name").asText(""))
                && currentLibrary.path("includeNewChannels").asText("false")
                .equals(requestedLibrary.path("includeNewChannels").asText("false"));
    }

    /**
     * Returns "" when neither channel list changed, the id of the one channel that ends up in
     * exactly one of the requested lists (the same channel for every library of the batch), or
     * null for any other change.
     */
    static String channelMove(JsonNode currentLibrary, JsonNode requestedLibrary, String[] movedId) {
        TreeSet<String> currentEnabled = sortedTexts(currentLibrary.path("enabledChannelIds").path("string"));
        TreeSet<String> currentDisabled = sortedTexts(currentLibrary.path("disabledChannelIds").path("string"));
        TreeSet<String> requestedEnabled = sortedTexts(requestedLibrary.path("enabledChannelIds").path("string"));
        TreeSet<String> requestedDisabled = sortedTexts(requestedLibrary.path("disabledChannelIds").path("string"));
        if (currentEnabled.equals(requestedEnabled) && currentDisabled.equals(requestedDisabled)) return "";
        TreeSet<String> union = new TreeSet<>();
        for (TreeSet<String>[] pair : List.of(new TreeSet[] { currentEnabled, requestedEnabled },
                new TreeSet[] { currentDisabled, requestedDisabled })) {
            TreeSet<String> added = new TreeSet<>(pair[0]);
            added.removeAll(pair[1]);
            union.addAll(added);
            added = new TreeSet<>(pair[1]);
            added.removeAll(pair[0]);
            union.addAll(added);
        }
        if (union.size() != 1) return null;
        String id = union.first();
        if (!id.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}")
                || movedId[0] != null && !movedId[0].equals(id)) return null;
        boolean enabled = requestedEnabled.contains(id);
        if (enabled == requestedDisabled.contains(id)) return null;
        TreeSet<String> expectedEnabled = new TreeSet<>(currentEnabled);
        TreeSet<String> expectedDisabled = new TreeSet<>(currentDisabled);
        expectedEnabled.remove(id);
        expectedDisabled.remove(id);
        (enabled ? expectedEnabled : expectedDisabled).add(id);
        if (expectedEnabled.equals(requestedEnabled) && expectedDisabled.equals(requestedDisabled)) {
            movedId[0] = id;
            return id;
        }
        return null;
    }

    private static ArrayNode templateRefs(ObjectNode library) {
        JsonNode holder = library.path("codeTemplates");
        ObjectNode links = holder.isObject() ? (ObjectNode) holder : library.putObject("codeTemplates");
        JsonNode existing = links.get("codeTemplate");
        if (existing instanceof ArrayNode array) return array;
        ArrayNode array = links.putArray("codeTemplate");
        if (existing != null && existing.isObject()) array.add(existing);
        return array;
    }

    private static JsonNode[] idsOf(JsonNode refs) {
        List<JsonNode> ids = new ArrayList<>();
        for (JsonNode ref : items(refs)) ids.add(ref.path("id"));
        return ids.toArray(JsonNode[]::new);
    }

    private static JsonNode rows(JsonNode envelope) {
        JsonNode rows = envelope.isArray() ? envelope : envelope.path("list");
        if (rows.isNull() || rows.isTextual() && rows.asText().isEmpty())
            return JSON.createArrayNode();
        return rows.isArray() ? rows : rows.isObject() ? rows.path("codeTemplateLibrary") : null;
    }

    /** The fresh GET for a PUT target this connector understands, or null. */
    public static String currentPath(String method, String path) {
        if (!"PUT".equals(method) || path == null) return null;
        if (path.equals("/codeTemplateLibraries?override=false"))
            return "/codeTemplateLibraries?includeCodeTemplates=false";
        if (path.startsWith("/codeTemplates/") && path.endsWith("?override=false"))
            return "/codeTemplates/" + path.substring("/codeTemplates/".length(),
                    path.length() - "?override=false".length());
        return null;
    }

    /** The refusal for a supported PUT, or null when the change may proceed. */
    public static String problem(String path, JsonNode request, JsonNode current) {
        if (current == null || request == null) return UNREADABLE;
        return path.startsWith("/codeTemplates/") ? templateProblem(request, current) : librariesProblem(request, current);
    }

    static String templateProblem(JsonNode request, JsonNode current) {
        JsonNode currentTemplate = current.has("codeTemplate") ? current.get("codeTemplate") : current;
        JsonNode requestTemplate = request.has("codeTemplate") ? request.get("codeTemplate") : request;
        if (!currentTemplate.isObject() || currentTemplate.path("id").asText("").isEmpty())
            return UNKNOWN_TEMPLATE;
        if (!requestTemplate.isObject()) return TEMPLATE_ONLY_CODE;
        return templateKey(currentTemplate).equals(templateKey(requestTemplate)) ? null : TEMPLATE_ONLY_CODE;
    }

    /** Everything of a template except its code, for telling whether anything else changed. */
    private static String templateKey(JsonNode template) {
        JsonNode properties = template.path("properties");
        return String.join("\u0000", template.path("id").asText(""), template.path("name").asText(""),
                String.join(",", sortedTexts(template.path("contextSet").path("delegate").path("contextType"),
                        template.path("contextSet").path("contextType"))),
                properties.path("@class").asText(""), properties.path("type").asText(""),
                properties.path("description").asText(""));
    }

    static String librariesProblem(JsonNode request, JsonNode current) {
        Map<String, String> currentLibraries = libraries(current);
        Map<String, String> requestedLibraries = libraries(request);
        if (currentLibraries == null) return UNREADABLE;
        return requestedLibraries != null && currentLibraries.equals(requestedLibraries)
                ? null : LIBRARY_ONLY_DESCRIPTION;
    }

    /**
     * Each library's id mapped to everything of it but its description; null when the list is
     * missing or an id is empty or repeated.
     */
    private static Map<String, String> libraries(JsonNode envelope) {
        JsonNode rows = envelope.path("list");
        if (envelope.isArray()) rows = envelope;
        else if (rows.isMissingNode()) return null;
        rows = rows.isArray() ? rows
                : rows.isObject() ? rows.path("codeTemplateLibrary")
                : rows.isNull() || rows.asText("").isEmpty() ? null : rows;
        Map<String, String> snapshot = new TreeMap<>();
        if (rows == null || rows.isMissingNode() || rows.isNull()) return snapshot;
        for (JsonNode library : items(rows)) {
            String id = library.path("id").asText("");
            if (id.isEmpty() || snapshot.containsKey(id)) return null;
            List<String> templateIds = new ArrayList<>();
            for (JsonNode reference : items(library.path("codeTemplates").path("codeTemplate")))
                templateIds.add(reference.path("id").asText(""));
            templateIds.sort(null);
            snapshot.put(id, String.join("\u0000", library.path("name").asText(""),
                    library.path("includeNewChannels").asText("false"),
                    String.join(",", sortedTexts(library.path("enabledChannelIds").path("string"))),
                    String.join(",", sortedTexts(library.path("disabledChannelIds").path("string"))),
                    String.join(",", templateIds)));
        }
        return snapshot;
    }

    private static List<JsonNode> items(JsonNode node) {
        List<JsonNode> rows = new ArrayList<>();
        if (node == null || node.isMissingNode() || node.isNull()) return rows;
        if (node.isArray()) node.elements().forEachRemaining(rows::add);
        else if (!(node.isTextual() && node.asText().isEmpty())) rows.add(node);
        return rows;
    }

    private static TreeSet<String> sortedTexts(JsonNode... sources) {
        TreeSet<String> values = new TreeSet<>();
        for (JsonNode source : sources)
            for (JsonNode value : items(source)) if (value.isValueNode()) values.add(value.asText());
        return values;
    }
}
