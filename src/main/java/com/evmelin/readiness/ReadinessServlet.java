/*
 * Answers the settings tab, readiness, capability, Studio and code-editor routes of ReadinessApi
 * with JSON built from Jackson nodes or by hand, always sent through json, which adds no-store and
 * nosniff headers. Every refusal is thrown from fail as a WebApplicationException whose response
 * carries {"ok":false,"error":...} with its status. Routes that declare no parameters read the raw
 * body through body(), capped one byte past StudioRequest.MAX_BODY, and parse it with a mapper
 * that rejects repeated keys. Studio routes hand that body and a Caller, built from the request's
 * security context, to StudioService and return its answer unchanged. Apart from constants and the
 * shared mapper, no state is kept between calls.
 */
package com.evmelin.readiness;

import com.evmelin.connect.BuildInfo;
import com.evmelin.connect.ConnectAgent;
import com.evmelin.connect.Licence;
import com.evmelin.connect.SettingsWrites;
import com.evmelin.studio.EngineEnv;
import com.evmelin.studio.Env;
import com.evmelin.studio.GeneratedScript;
import com.evmelin.studio.ScriptCheck;
import com.evmelin.studio.StudioRequest;
import com.evmelin.studio.StudioService;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.model.codetemplates.ContextType;
import com.solvelix.connect.server.api.CheckAuthorizedChannelId;
import com.solvelix.connect.server.api.SolvelixServlet;
import com.solvelix.connect.server.controllers.MessageController;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.module.ResolvedModule;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.mozilla.javascript.ContextFactory;

// The REST API behind ReadinessApi: the settings tab's Hub status and licence
// calls, the engine's runtime and channel readiness, what this extension
// offers, and the Channel Studio routes, which are thin calls into
// StudioService, ScriptCheck and GeneratedScript.
public final class ReadinessServlet extends SolvelixServlet implements ReadinessApi {

    /**
     * With duplicate detection on, readTree throws on a body such as {"script":"a","script":"b"},
     * so tree() yields null and the caller refuses it rather than silently keeping the last value.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);

    // The engine's channel ids - the allow-list the other servlets use.
    private static final String ID = "[A-Za-z0-9][A-Za-z0-9_.-]{0,127}";

    // The feature the settings tab's licence line speaks for.
    private static final String STATUS_FEATURE = "hub.status";

    /**
     * The request and security context are injected per call and handed to the base class; the
     * methods below read them back as request and sc.
     */
    public ReadinessServlet(@Context HttpServletRequest request, @Context SecurityContext sc) {
        super(request, sc);
    }

    // -----------------------------------------------------------------------
    // Hub status and licence (the settings tab)
    // -----------------------------------------------------------------------

    @Override
    public Response connectStatus() {
        // No agent means the extension's background service never started, so the tab gets 503
        // instead of a misleading status.
        var agent = ConnectAgent.current();
        if (agent == null) {
            throw fail(503, "Evmelin Hub is not running. Check that the extension is enabled under Extensions "
                    + "and restart the engine.");
        }
        // Status and health are read first; the optional fields below are only added to this node.
        var body = JSON.createObjectNode().put("status", agent.status()).put("healthy", agent.healthy());
        // Left out before any contact, so the tab shows no "last contact".
        if (agent.lastContact() > 0) {
            // Integer division truncates and the max clamps a clock that moved backwards: a
            // contact 1,500 ms ago reports 1, one stamped 2 s in the future reports 0.
            body.put("secondsSinceContact", Math.max(0, (System.currentTimeMillis() - agent.lastContact()) / 1000));
        }
        var backup = agent.backupStatus();
        // When the agent has no backup status yet, the paused flag from its settings is sent in
        // its place.
        body.put("backup", backup != null ? backup : agent.settings().backupPaused());
        // Both the licence state and its explanation are for STATUS_FEATURE, the feature this
        // tab's licence line covers.
        body.put("licence", Licence.summary())
                .put("licenceState", Licence.state(STATUS_FEATURE))
                .put("licenceNotice", Licence.explain(STATUS_FEATURE));
        // Serialised once here, after all optional fields are in place.
        return json(200, body.toString());
    }

    /**
     * The check result is serialised by Jackson as it stands; a serialisation failure becomes a
     * 500 through write.
     */
    @Override
    public Response checkLicence(String licence) {
        // Only checks the pasted text; nothing is stored, unlike applyLicence.
        return json(200, write(Licence.check(licence)));
    }

    /**
     * Unlike checkLicence, this route stores the licence and records who did it.
     */
    @Override
    public Response applyLicence(String licence) {
        // The admin name is null when the request has no principal; Licence.paste receives it
        // either way.
        var admin = sc.getUserPrincipal() == null ? null : sc.getUserPrincipal().getName();
        // A null result means the licence was accepted; any other value is the reason it was not.
        var problem = Licence.paste(licence, admin);
        var body = JSON.createObjectNode().put("ok", problem == null);
        if (problem != null) {
            body.put("problem", problem);
        }
        // A refused licence answers 400 with {"ok":false,"problem":...}; an accepted one 200 with
        // {"ok":true}.
        return json(problem == null ? 200 : 400, body.toString());
    }

    // -----------------------------------------------------------------------
    // Runtime, channel readiness and capabilities
    // -----------------------------------------------------------------------

    // Aggregates only: no thread dumps and no system properties.
    @Override
    public Response runtime() {
        var heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // The bean returns null rather than an empty array when no thread is deadlocked, hence the
        // zero.
        long[] deadlocked = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        long count = deadlocked == null ? 0 : deadlocked.length;
        // Disk figures are for the volume holding the engine's application data folder, not the
        // working directory.
        var data = new File(controllerFactory.createConfigurationController().getApplicationDataDir());
        long total = data.getTotalSpace(), free = data.getUsableSpace();
        // The findings are joined into the array as they are, so each string HealthReport returns
        // must already be a JSON value.
        var findings = new ArrayList<>(HealthReport.runtimeFindings(heap.getUsed(), heap.getMax(), count));
        findings.addAll(HealthReport.diskFindings(total, free));
        // Built by hand because every value here is a number or an already-encoded finding.
        return json(200, "{\"heapUsed\":" + heap.getUsed() + ",\"heapMax\":" + heap.getMax()
                + ",\"deadlockedThreads\":" + count + ",\"diskPercent\":" + HealthReport.diskPercent(total, free)
                + ",\"findings\":[" + String.join(",", findings) + "]}");
    }

    // Counters and drift only: no message content and no configuration.
    @Override
    @CheckAuthorizedChannelId(paramName = "channelId")
    public Response channel(String channelId) {
        // Checked before any lookup: "ch-1" passes, "-x" fails on its first character and an id
        // longer than 128 characters fails on length.
        if (channelId == null || !channelId.matches(ID)) {
            throw fail(400, "That is not a valid channel id.");
        }
        // Runs after the annotation's check, so a user allowed to call the route still cannot read
        // a channel hidden from them.
        if (isChannelRedacted(channelId)) {
            throw fail(403, "You are not allowed to see this channel.");
        }
        // A saved channel must exist; a deployed copy is optional and shapes the fields below.
        var channels = controllerFactory.createChannelController();
        var saved = channels.getChannelById(channelId);
        if (saved == null) {
            throw fail(404, "There is no such channel on this engine.");
        }
        var deployed = channels.getDeployedChannelById(channelId);
        // A channel with no deployed copy, or with no entry in the state map, reports UNDEPLOYED.
        String state = deployed == null ? "UNDEPLOYED" : channels.getChannelStates().getOrDefault(channelId, "UNDEPLOYED");
        // Nothing deployed has nothing to drift from.
        Integer drift = deployed == null ? null : saved.getRevision() - deployed.getRevision();
        // Revision drift is saved minus deployed, e.g. saved 7 and deployed 5 give 2; both drift
        // values stay null when nothing is deployed.
        Boolean codeDrift = deployed == null ? null : templatesChanged(channelId, channels.getDeployedDate(channelId));
        long queued;
        try {
            // Any failure reading the queues ends the call with 500 rather than reporting a
            // guessed count.
            queued = MessageController.getInstance().getQueuedCount(channelId);
        } catch (Exception e) {
            throw fail(500, "The channel's queues could not be read: " + e.getMessage());
        }
        // A null drift, code drift or deployed revision concatenates as the literal null, which is
        // valid JSON; only the string values go through HealthReport.quote.
        return json(200, "{\"channelId\":" + HealthReport.quote(channelId) + ",\"state\":" + HealthReport.quote(state)
                + ",\"revision\":" + saved.getRevision() + ",\"deployedRevision\":" + (deployed == null ? null : deployed.getRevision())
                + ",\"drift\":" + drift + ",\"codeTemplatesChanged\":" + codeDrift + ",\"queued\":" + queued
                + ",\"findings\":[" + String.join(",", HealthReport.channelFindings(state, drift, codeDrift, queued)) + "]}");
    }

    // Whether a code template library enabled for the channel, or one of its
    // templates, was saved after the channel was deployed; null when unknown.
    private Boolean templatesChanged(String channelId, Calendar deployedAt) {
        // Without a deploy date nothing can be compared, so the answer is unknown.
        if (deployedAt == null) {
            return null;
        }
        try {
            for (var library : controllerFactory.createCodeTemplateController().getLibraries(null, true)) {
                // Because && binds tighter than ||, a library counts when it names the channel, or
                // when it does not exclude the channel and includes new channels.
                boolean enabled = library.getEnabledChannelIds().contains(channelId)
                        || !library.getDisabledChannelIds().contains(channelId) && library.isIncludeNewChannels();
                if (!enabled) {
                    continue;
                }
                // A library saved after the deploy is enough on its own; its templates need not be
                // read.
                if (after(library.getLastModified(), deployedAt)) {
                    return true;
                }
                for (var template : library.getCodeTemplates()) {
                    if (after(template.getLastModified(), deployedAt)) {
                        return true;
                    }
                }
            }
            // Reached only when every enabled library and each of its templates predates the
            // deploy or has no date.
            return false;
        } catch (Exception e) {
            // Any failure reading the libraries reports unknown, so the channel route still
            // answers.
            return null;
        }
    }

    /**
     * A missing date never counts as later, and a date equal to the deploy time does not count
     * either.
     */
    private static boolean after(Calendar modified, Calendar deployedAt) {
        return modified != null && modified.after(deployedAt);
    }

    @Override
    public Response capabilities() {
        // Lists each feature Licence knows with its licence state, next to the extension version
        // and family.
        var body = JSON.createObjectNode().put("extensionVersion", ConnectAgent.EXTENSION_VERSION)
                .put("family", BuildInfo.FAMILY);
        var features = body.putObject("features");
        for (String feature : Licence.features()) {
            features.put(feature, Licence.state(feature));
        }
        return json(200, body.toString());
    }

    // -----------------------------------------------------------------------
    // Channel Studio: test runs, template tests and captures
    // -----------------------------------------------------------------------

    @Override
    public Response testRun() { return answer(StudioService.testRun(body(), caller())); }

    /**
     * Like testRun, each Studio route passes its input and the caller to StudioService and returns
     * the status and JSON it decides.
     */
    @Override
    public Response templateTests() { return answer(StudioService.templateTests(body(), caller())); }

    @Override
    public Response captureStart() { return answer(StudioService.captureStart(body(), caller())); }

    /**
     * Takes no body; the channel id comes from the path.
     */
    @Override
    public Response captureList(String channelId) { return answer(StudioService.captureList(channelId, caller())); }

    @Override
    public Response captureStop(String captureId) { return answer(StudioService.captureStop(captureId, caller())); }

    @Override
    public Response captureDelete(String captureId) { return answer(StudioService.captureDelete(captureId, caller())); }

    @Override
    public Response captureSnapshot(String captureId, String snapshot) {
        // The snapshot number is parsed first, so a malformed one is refused with 400 before
        // StudioService is called.
        return answer(StudioService.captureSnapshot(captureId, snapshot(snapshot), caller()));
    }

    @Override
    public Response captureSnapshotDelete(String captureId, String snapshot) {
        return answer(StudioService.captureSnapshotDelete(captureId, snapshot(snapshot), caller()));
    }

    // The snapshot number from the path; at most nine digits, so it always fits an int.
    private static int snapshot(String n) {
        // Nine digits top out at 999,999,999, below Integer.MAX_VALUE; leading zeros are allowed,
        // so "007" names snapshot 7.
        if (n == null || !n.matches("\\d{1,9}")) {
            throw fail(400, "A snapshot is named by its number.");
        }
        return Integer.parseInt(n);
    }

    // The signed-in user as the Studio sees them: what the engine grants them,
    // the channels they may see, their id and address.
    private StudioService.Caller caller() {
        // A new Caller per call; its methods read the security context and request when
        // StudioService asks.
        return new StudioService.Caller() {
            @Override
            public boolean may(String operation) {
                // Each operation name is checked as a role of the signed-in user.
                return sc.isUserInRole(operation);
            }

            @Override
            public boolean channelHidden(String channelId) {
                return isChannelRedacted(channelId);
            }

            @Override
            public int userId() {
                // A request with no current user id reports 0.
                Integer id = getCurrentUserId();
                return id == null ? 0 : id;
            }

            @Override
            public String ip() {
                // The address the servlet container sees, which is the nearest hop's address.
                return request.getRemoteAddr();
            }
        };
    }

    // -----------------------------------------------------------------------
    // Code editor: script checks, generated scripts and the script reference
    // -----------------------------------------------------------------------

    @Override
    public Response validateScript() {
        // A body that is not JSON, or repeats a key, comes back null and is refused below.
        JsonNode body = tree(body());
        // The body must be an object whose script is a string: {"script": 5} and a bare string are
        // both refused.
        if (body == null || !body.isObject() || !body.path("script").isTextual()) {
            throw fail(400, "Send {\"script\": \"...\"}, with the script's context when it has one.");
        }
        // Stays null when no context is given, and ScriptCheck.check receives it that way.
        ContextFactory factory = null;
        // An explicit "context": null counts as no context.
        if (body.hasNonNull("context")) {
            ContextType context;
            try {
                // valueOf needs the exact constant name, case included.
                context = ContextType.valueOf(body.path("context").asText());
            } catch (IllegalArgumentException e) {
                throw fail(400, "\"context\" is not a script context of this engine.");
            }
            factory = factory(context);
        }
        // ScriptCheck.check's result is already the JSON text and is sent as it is.
        return json(200, ScriptCheck.check(factory, body.get("script").asText()));
    }

    // The engine's factory for a context: the global scripts' for the global
    // contexts, else a channel's, here with no library resources.
    private static ContextFactory factory(ContextType context) {
        // A fresh EngineEnv is made per call; scriptReference calls this once per context.
        try {
            var env = new EngineEnv();
            // Contexts whose names start with GLOBAL_ use the global scripts' factory; the rest
            // get a channel factory with an empty resource set.
            return context.name().startsWith("GLOBAL_") ? env.globalScriptContextFactory() : env.contextFactory(Set.of());
        } catch (Exception e) {
            // Any failure becomes 503, which in scriptReference ends the whole answer rather than
            // one context.
            throw fail(503, "The engine's script runtime isn't available: " + e.getMessage());
        }
    }

    @Override
    public Response generatedScript() {
        // build refuses a body with a GeneratedScript.problem, with that problem.
        try {
            // tree gives build null for a body that is not JSON; build's IllegalArgumentException
            // is turned into a 400 carrying its message.
            return json(200, GeneratedScript.build(tree(body())));
        } catch (IllegalArgumentException e) {
            throw fail(400, e.getMessage());
        }
    }

    // Per context, the names the test runs bind for a script there (with the
    // engine's own scope objects), and the code templates loaded in it.
    @Override
    public Response scriptReference() {
        // The template list is fetched once and filtered per context below.
        var env = new EngineEnv();
        var templates = env.templates(null);
        var body = JSON.createObjectNode();
        var contexts = body.putObject("contexts");
        for (ContextType context : ContextType.values()) {
            var entry = contexts.putObject(context.name());
            // Every context starts with these names; the TreeSet keeps them sorted and drops
            // repeats added from the scope objects.
            var names = new TreeSet<>(List.of("router", "configurationMap", "globalMap", "logger", "alerts"));
            names.addAll(env.scopeObjects(factory(context)).keySet());
            String name = context.name();
            // Context kind is read from the name's suffix: SOURCE_FILTER_TRANSFORMER counts as a
            // message context, gets msg and tmp for ending in TRANSFORMER, and also gets
            // destinationSet.
            boolean message = name.endsWith("PREPROCESSOR") || name.endsWith("FILTER_TRANSFORMER")
                    || name.endsWith("RESPONSE_TRANSFORMER");
            if (message) {
                names.addAll(List.of("connectorMessage", "sourceMap", "connectorMap", "channelMap", "responseMap", "connector"));
            }
            // Channel names go to every non-global context, and also to a global one when it is a
            // message context.
            if (message || !name.startsWith("GLOBAL_")) {
                names.addAll(List.of("channelId", "channelName", "globalChannelMap"));
            }
            // PREPROCESSOR is tested first, so a preprocessor context gets message and never msg
            // or tmp.
            if (name.endsWith("PREPROCESSOR")) {
                names.add("message");
            } else if (name.endsWith("TRANSFORMER")) {
                names.addAll(List.of("msg", "tmp"));
            }
            if (context == ContextType.SOURCE_FILTER_TRANSFORMER) {
                names.add("destinationSet");
            } else if (context == ContextType.DESTINATION_RESPONSE_TRANSFORMER) {
                names.addAll(List.of("response", "responseStatus", "responseErrorMessage", "responseStatusMessage"));
            }
            // Written in the set's sorted order.
            names.forEach(entry.putArray("names")::add);
            ArrayNode loaded = entry.putArray("codeTemplates");
            for (Env.Template template : templates) {
                // Each template says for itself whether it is loaded in the context; only library
                // and name are sent.
                if (template.loadedIn(context)) {
                    loaded.addObject().put("library", template.library).put("name", template.name);
                }
            }
        }
        return json(200, body.toString());
    }

    // A public class's public constructors, methods and fields; the class is
    // looked up without being initialised.
    @Override
    public Response scriptClass(String name) {
        // Checked before any lookup: up to 300 characters, starting with a letter, underscore or
        // dollar sign.
        if (name == null || !name.matches("[A-Za-z_$][A-Za-z0-9_$.]{0,299}")) {
            throw fail(400, "Name a class by its full name, e.g. java.util.ArrayList.");
        }
        Class<?> type;
        try {
            // Passing false looks the class up without running its static initialisers, through
            // the same loader that loaded this servlet.
            type = Class.forName(name, false, ReadinessServlet.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            type = null;
        }
        // A class that exists but is not public gets the same 404 as one that does not exist.
        if (type == null || !Modifier.isPublic(type.getModifiers())) {
            throw fail(404, "There is no public class " + name + " on the engine's class path.");
        }
        // Interface is tested before enum, so an annotation type reports interface; an interface's
        // superclass is null.
        var body = JSON.createObjectNode().put("name", type.getName())
                .put("kind", type.isInterface() ? "interface" : type.isEnum() ? "enum" : "class")
                .put("superclass", type.getSuperclass() == null ? null : type.getSuperclass().getName());
        var constructors = body.putArray("constructors");
        // Only public constructors are listed, each by its parameter types.
        for (var constructor : type.getConstructors()) {
            types(constructors.addObject().putArray("parameters"), constructor.getParameterTypes());
        }
        var methods = body.putArray("methods");
        // getMethods includes inherited public methods, so overloads and methods from supertypes
        // each get an entry; array types read like java.lang.String[].
        for (var method : type.getMethods()) {
            types(methods.addObject().put("name", method.getName()).put("static", Modifier.isStatic(method.getModifiers()))
                    .put("returns", method.getReturnType().getTypeName()).putArray("parameters"), method.getParameterTypes());
        }
        var fields = body.putArray("fields");
        // Public fields, inherited ones included.
        for (var field : type.getFields()) {
            fields.addObject().put("name", field.getName()).put("static", Modifier.isStatic(field.getModifiers()))
                    .put("type", field.getType().getTypeName());
        }
        return json(200, body.toString());
    }

    private static void types(ArrayNode out, Class<?>[] types) {
        for (Class<?> type : types) {
            out.add(type.getTypeName());
        }
    }

    // The top-level classes of a package, from the JDK's modules and from the
    // folders and jars on the engine's class path.
    @Override
    public Response scriptPackage(String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_.]{0,199}")) {
            throw fail(400, "Name a package by its full name, e.g. java.util.");
        }
        // A package such as java.util becomes the resource prefix java/util/.
        String path = name.replace('.', '/') + '/';
        var classes = new TreeSet<String>();
        try {
            // Modules in the boot layer that declare the package have their resources listed and
            // filtered through add.
            for (ResolvedModule module : ModuleLayer.boot().configuration().modules()) {
                if (module.reference().descriptor().packages().contains(name)) {
                    // Both the reader and the resource stream are closed when the module's listing
                    // ends.
                    try (var reader = module.reference().open(); Stream<String> resources = reader.list()) {
                        resources.forEach(resource -> add(classes, path, resource));
                    }
                }
            }
            // Each class path entry holding the package's folder yields one URL, a folder or a jar
            // entry.
            for (var url : Collections.list(ReadinessServlet.class.getClassLoader().getResources(path))) {
                if ("file".equals(url.getProtocol())) {
                    // Folder entries hold bare file names, so the package prefix is put back
                    // before filtering.
                    try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                        files.forEach(file -> add(classes, path, path + file.getFileName()));
                    }
                } else if (url.openConnection() instanceof JarURLConnection jar) {
                    try (var file = new JarFile(new File(jar.getJarFileURL().toURI()))) {
                        file.stream().forEach(entry -> add(classes, path, entry.getName()));
                    }
                }
            }
        } catch (Exception e) {
            throw fail(500, "The engine's class path could not be read: " + e.getMessage());
        }
        // A package with no top-level classes, only nested ones for instance, gets the same 404 as
        // one that does not exist.
        if (classes.isEmpty()) {
            throw fail(404, "There is no package " + name + " on the engine's class path.");
        }
        var body = JSON.createObjectNode().put("name", name);
        classes.forEach(body.putArray("classes")::add);
        return json(200, body.toString());
    }

    // Keeps a class file directly in the package; nested classes and the
    // module and package descriptors are left out.
    private static void add(Set<String> classes, String path, String resource) {
        // With prefix java/util/: java/util/ArrayList.class gives ArrayList,
        // java/util/Map$Entry.class is dropped for its $, java/util/concurrent/X.class for the
        // later slash, and package-info.class for its hyphen.
        if (resource.startsWith(path) && resource.endsWith(".class") && resource.indexOf('/', path.length()) < 0
                && resource.indexOf('$') < 0 && resource.indexOf('-') < 0) {
            classes.add(resource.substring(path.length(), resource.length() - ".class".length()));
        }
    }

    // The configuration map's keys, each flagged when it holds a secret; never
    // a value.
    @Override
    public Response scriptNames() {
        var body = JSON.createObjectNode();
        var names = body.putArray("configurationMap");
        // Copied into a TreeMap so the keys come out sorted.
        for (var entry : new TreeMap<>(controllerFactory.createConfigurationController().getConfigurationProperties()).entrySet()) {
            var property = entry.getValue();
            // A null property is never flagged; otherwise SettingsWrites.secret decides from the
            // key, comment and value, and only the flag is sent.
            names.addObject().put("name", entry.getKey()).put("secret", property != null
                    && SettingsWrites.secret(entry.getKey(), property.getComment(), property.getValue()));
        }
        return json(200, body.toString());
    }

    // -----------------------------------------------------------------------
    // Small helpers
    // -----------------------------------------------------------------------

    // The raw request body: the routes that declare none read it here, at
    // most one byte past what the Studio accepts so an oversized one is refused.
    private byte[] body() {
        try {
            // Reads at most MAX_BODY + 1 bytes, so receiving that many shows the body was too
            // large without reading the rest.
            return request.getInputStream().readNBytes(StudioRequest.MAX_BODY + 1);
        } catch (Exception e) {
            // A body that cannot be read is refused with 400.
            throw fail(400, "The request body could not be read.");
        }
    }

    // The body as JSON (no repeated keys), or null when it is not.
    private static JsonNode tree(byte[] body) {
        try {
            // Any parse failure, including a repeated key, yields null rather than an exception.
            return JSON.readTree(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static String write(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception e) {
            // A value Jackson cannot serialise becomes a 500 with Jackson's message.
            throw fail(500, e.getMessage());
        }
    }

    private static Response answer(StudioService.Answer answer) {
        // StudioService picks the status; its JSON is passed through unchanged.
        return json(answer.status, answer.json);
    }

    // A WebApplicationException carrying a JSON error body, so its status is
    // honoured on the way out.
    private static WebApplicationException fail(int status, String message) {
        // Every error has this shape, e.g. {"ok":false,"error":"That is not a valid channel id."}.
        ObjectNode body = JSON.createObjectNode().put("ok", false).put("error", message);
        // The response is built in full here, so the JAX-RS runtime sends it as it is.
        return new WebApplicationException(json(status, body.toString()));
    }

    private static Response json(int status, String json) {
        // Every answer, errors included, is marked not to be cached or content-sniffed.
        return Response.status(status).entity(json).type(MediaType.APPLICATION_JSON_TYPE)
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .header("X-Content-Type-Options", "nosniff")
                .build();
    }
}
