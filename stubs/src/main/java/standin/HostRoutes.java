/*
 * Stand-in for the engine host's own REST routes under /api (the host is not available here), each
 * backed by the stand-in controllers, so a change made here reaches the plug-ins as an engine change
 * would: channels and their deployment, code templates and libraries, global scripts, the
 * configuration map, the whole configuration, channel groups, and the plug-ins' properties. Bodies
 * are the host's XML form, or its JSON form where the body is JSON; answers are JSON when the caller
 * accepts application/json, else XML.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.model.ServerEventContext;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;
import com.solvelix.connect.model.converters.ObjectJSONSerializer;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.server.api.SolvelixServlet;
import com.solvelix.connect.server.controllers.ChannelController;
import com.solvelix.connect.server.controllers.CodeTemplateController;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.EventController;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;

public final class HostRoutes {

    private static final ObjectMapper JSON = new ObjectMapper();

    private HostRoutes() {
    }

    /** What every route needs: the caller, the body's form and the answer's form. */
    abstract static class Route {

        @Context
        HttpHeaders headers;

        @Context
        HttpServletRequest request;

        final ControllerFactory controllers = ControllerFactory.getFactory();

        /** The signed-in user's id, set by the engine's sign-in. */
        Integer userId() {
            return (Integer) request.getAttribute(SolvelixServlet.USER_ID_ATTRIBUTE);
        }

        ServerEventContext context() {
            return new ServerEventContext(userId());
        }

        /** Whether the caller asked for JSON. */
        boolean json() {
            for (MediaType type : headers.getAcceptableMediaTypes()) {
                if (type.isCompatible(MediaType.APPLICATION_JSON_TYPE) && !type.isWildcardType()) {
                    return true;
                }
            }
            return false;
        }

        /** The object in the host's JSON form when asked for, else its XML form. */
        Response answer(Object value) {
            return json() ? Response.ok(ObjectJSONSerializer.getInstance().serialize(value), MediaType.APPLICATION_JSON_TYPE).build()
                    : Response.ok(ObjectXMLSerializer.getInstance().serialize(value), MediaType.APPLICATION_XML_TYPE).build();
        }

        /** The body read from the host's JSON form when it is JSON, else from its XML form; 400 when unreadable. */
        static <T> T read(String body, Class<T> type) {
            try {
                return body.trim().startsWith("{") ? ObjectJSONSerializer.getInstance().deserialize(body, type)
                        : ObjectXMLSerializer.getInstance().deserialize(body, type);
            } catch (RuntimeException e) {
                throw new javax.ws.rs.BadRequestException(Response.status(400).type(MediaType.TEXT_PLAIN_TYPE)
                        .entity("Not a readable " + type.getSimpleName() + ": " + e.getMessage()).build());
            }
        }

        /** A 404 with a body, so the document store does not take the call over. */
        static Response missing(String what) {
            return Response.status(404).type(MediaType.TEXT_PLAIN_TYPE).entity("No " + what).build();
        }

        static Set<String> ids(List<String> ids) {
            return ids == null || ids.isEmpty() ? null : new HashSet<>(ids);
        }
    }

    // MARK: - Channels

    @Path("/channels")
    public static final class Channels extends Route {

        private ChannelController channels() {
            return controllers.createChannelController();
        }

        @GET
        public Response list(@QueryParam("channelId") List<String> channelIds) {
            return answer(channels().getChannels(ids(channelIds)));
        }

        /** Creates the channel; 409 when one with its id exists. */
        @POST
        public Response create(String body) {
            Channel channel = channel(body);
            synchronized (channels()) {
                if (channels().getChannelById(channel.getId()) != null) {
                    return Response.status(409).type(MediaType.TEXT_PLAIN_TYPE)
                            .entity("A channel with id " + channel.getId() + " exists").build();
                }
                return answer(channels().updateChannel(channel, context(), false, Calendar.getInstance()));
            }
        }

        @GET
        @Path("/{channelId}")
        public Response get(@PathParam("channelId") String channelId) {
            Channel channel = channels().getChannelById(channelId);
            return channel == null ? missing("channel " + channelId) : answer(channel);
        }

        /** Saves the channel: answers whether it was saved (false when its revision is not the saved one). */
        @PUT
        @Path("/{channelId}")
        public Response update(@PathParam("channelId") String channelId, @QueryParam("override") boolean override,
                String body) {
            Channel channel = channel(body);
            if (!channelId.equals(channel.getId())) {
                return Response.status(400).type(MediaType.TEXT_PLAIN_TYPE).entity("The channel's id is not " + channelId).build();
            }
            return answer(channels().updateChannel(channel, context(), override, Calendar.getInstance()));
        }

        @DELETE
        @Path("/{channelId}")
        public Response remove(@PathParam("channelId") String channelId) {
            return channels().removeChannel(channelId, context()) ? Response.noContent().build() : missing("channel " + channelId);
        }

        @POST
        @Path("/{channelId}/_deploy")
        public Response deploy(@PathParam("channelId") String channelId) {
            return done(channelId, channels().deployChannel(channelId, context()));
        }

        @POST
        @Path("/{channelId}/_undeploy")
        public Response undeploy(@PathParam("channelId") String channelId) {
            return done(channelId, channels().undeployChannel(channelId, context()));
        }

        @POST
        @Path("/{channelId}/_start")
        public Response start(@PathParam("channelId") String channelId) {
            return done(channelId, channels().startChannel(channelId));
        }

        @POST
        @Path("/{channelId}/_stop")
        public Response stop(@PathParam("channelId") String channelId) {
            return done(channelId, channels().stopChannel(channelId));
        }

        @POST
        @Path("/{channelId}/_pause")
        public Response pause(@PathParam("channelId") String channelId) {
            return done(channelId, channels().pauseChannel(channelId));
        }

        @POST
        @Path("/{channelId}/_resume")
        public Response resume(@PathParam("channelId") String channelId) {
            return done(channelId, channels().resumeChannel(channelId));
        }

        /** Each deployed channel (each saved one too when asked) with its name, state and revisions. */
        @GET
        @Path("/statuses")
        public Response statuses(@QueryParam("includeUndeployed") boolean includeUndeployed) {
            Map<String, String> states = channels().getChannelStates();
            ArrayNode list = JSON.createArrayNode();
            StringBuilder xml = new StringBuilder("<list>");
            for (Channel channel : channels().getChannels(null)) {
                String state = states.get(channel.getId());
                if (state == null && !includeUndeployed) {
                    continue;
                }
                Channel deployed = channels().getDeployedChannelById(channel.getId());
                ObjectNode status = list.addObject();
                status.put("channelId", channel.getId());
                status.put("name", channel.getName());
                status.put("state", state == null ? "UNDEPLOYED" : state);
                status.put("revision", channel.getRevision());
                status.put("deployedRevision", deployed == null ? null : deployed.getRevision());
                xml.append("<dashboardStatus>");
                status.fields().forEachRemaining(field -> xml.append('<').append(field.getKey()).append('>')
                        .append(field.getValue().isNull() ? "" : escape(field.getValue().asText()))
                        .append("</").append(field.getKey()).append('>'));
                xml.append("</dashboardStatus>");
            }
            if (json()) {
                ObjectNode root = JSON.createObjectNode();
                root.putObject("list").set("dashboardStatus", list);
                return Response.ok(root.toString(), MediaType.APPLICATION_JSON_TYPE).build();
            }
            return Response.ok(xml.append("</list>").toString(), MediaType.APPLICATION_XML_TYPE).build();
        }

        /** 204 when done; 404 for a channel the engine does not have, 409 when it is not in a state for it. */
        private Response done(String channelId, boolean done) {
            if (done) {
                return Response.noContent().build();
            }
            return channels().getChannelById(channelId) == null ? missing("channel " + channelId)
                    : Response.status(409).type(MediaType.TEXT_PLAIN_TYPE).entity("The channel is not in a state for this").build();
        }

        /** The channel in the body; a JSON body may also be the channel's fields without the root. */
        private static Channel channel(String body) {
            if (body.trim().startsWith("{")) {
                try {
                    JsonNode tree = JSON.readTree(body);
                    if (tree.isObject() && !tree.has("channel")) {
                        body = JSON.createObjectNode().set("channel", tree).toString();
                    }
                } catch (Exception unreadable) {
                    // read() reports it
                }
            }
            return read(body, Channel.class);
        }
    }

    // MARK: - Code templates

    @Path("/codeTemplateLibraries")
    public static final class CodeTemplateLibraries extends Route {

        @GET
        public Response list(@QueryParam("libraryId") List<String> libraryIds,
                @QueryParam("includeCodeTemplates") boolean includeCodeTemplates) {
            return answer(controllers.createCodeTemplateController().getLibraries(ids(libraryIds), includeCodeTemplates));
        }

        /** Replaces the whole list of libraries; answers whether it was saved. */
        @PUT
        @SuppressWarnings("unchecked")
        public Response update(@QueryParam("override") boolean override, String body) {
            List<CodeTemplateLibrary> libraries = read(body, List.class);
            return answer(controllers.createCodeTemplateController().updateLibraries(libraries, context(), override));
        }
    }

    @Path("/codeTemplates")
    public static final class CodeTemplates extends Route {

        private CodeTemplateController templates() {
            return controllers.createCodeTemplateController();
        }

        @GET
        public Response list(@QueryParam("codeTemplateId") List<String> codeTemplateIds) {
            return answer(templates().getCodeTemplates(ids(codeTemplateIds)));
        }

        @GET
        @Path("/{codeTemplateId}")
        public Response get(@PathParam("codeTemplateId") String codeTemplateId) {
            CodeTemplate template = templates().getCodeTemplateById(codeTemplateId);
            return template == null ? missing("code template " + codeTemplateId) : answer(template);
        }

        /** Saves the template; answers whether it was saved (false when its revision is not the saved one). */
        @PUT
        @Path("/{codeTemplateId}")
        public Response update(@PathParam("codeTemplateId") String codeTemplateId,
                @QueryParam("override") boolean override, String body) {
            CodeTemplate template = read(body, CodeTemplate.class);
            if (!codeTemplateId.equals(template.getId())) {
                return Response.status(400).type(MediaType.TEXT_PLAIN_TYPE).entity("The code template's id is not " + codeTemplateId).build();
            }
            return answer(templates().updateCodeTemplate(template, context(), override));
        }
    }

    // MARK: - Server

    @Path("/server")
    public static final class Server extends Route {

        @GET
        @Path("/globalScripts")
        public Response globalScripts() {
            return answer(controllers.createScriptController().getGlobalScripts());
        }

        /** Replaces the global scripts and tells the listeners who did. */
        @PUT
        @Path("/globalScripts")
        @SuppressWarnings("unchecked")
        public Response setGlobalScripts(String body) {
            controllers.createScriptController().setGlobalScripts(read(body, Map.class));
            ServerEvent event = new ServerEvent(controllers.createConfigurationController().getServerId(), "Set global scripts");
            event.setUserId(userId());
            event.setIpAddress(request.getRemoteAddr());
            EventController.getInstance().dispatchEvent(event);
            return Response.noContent().build();
        }

        @GET
        @Path("/configurationMap")
        public Response configurationMap() {
            return answer(controllers.createConfigurationController().getConfigurationProperties());
        }

        @PUT
        @Path("/configurationMap")
        @SuppressWarnings("unchecked")
        public Response setConfigurationMap(String body) {
            controllers.createConfigurationController().setConfigurationProperties(read(body, Map.class));
            return Response.noContent().build();
        }

        /**
         * The engine's configuration as one JSON document: {"serverConfiguration": {...}} with each
         * part in the host's JSON form.
         */
        @GET
        @Path("/configuration")
        public Response configuration() throws Exception {
            ConfigurationController configuration = controllers.createConfigurationController();
            Map<String, Object> parts = new LinkedHashMap<>();
            parts.put("serverId", configuration.getServerId());
            parts.put("version", configuration.getServerVersion());
            parts.put("date", Calendar.getInstance());
            parts.put("channels", controllers.createChannelController().getChannels(null));
            parts.put("channelTags", new java.util.ArrayList<>(configuration.getChannelTags()));
            parts.put("codeTemplateLibraries", controllers.createCodeTemplateController().getLibraries(null, true));
            parts.put("globalScripts", controllers.createScriptController().getGlobalScripts());
            parts.put("configurationMap", configuration.getConfigurationProperties());
            parts.put("pluginProperties", ExtensionController.getInstance().getAllPluginProperties());
            ObjectNode document = JSON.createObjectNode();
            ObjectNode fields = document.putObject("serverConfiguration");
            for (Map.Entry<String, Object> part : parts.entrySet()) {
                // The part's JSON form without its root name, as a field of the document.
                Iterator<JsonNode> value = JSON.readTree(ObjectJSONSerializer.getInstance().serialize(part.getValue())).elements();
                fields.set(part.getKey(), value.next());
            }
            return Response.ok(document.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    // MARK: - Channel groups

    /**
     * The channel groups, each in the JSON form a bulk update sends, kept in the application data
     * dir as store/channelGroups.json; answers are JSON.
     */
    @Path("/channelgroups")
    public static final class ChannelGroups extends Route {

        private static final Object LOCK = new Object();

        private java.nio.file.Path file() {
            return java.nio.file.Path.of(controllers.createConfigurationController().getApplicationDataDir(),
                    "store", "channelGroups.json");
        }

        private ArrayNode stored() throws IOException {
            java.nio.file.Path file = file();
            return Files.exists(file) ? (ArrayNode) JSON.readTree(file.toFile()) : JSON.createArrayNode();
        }

        /** {"list": {"channelGroup": [...]}}, or {"list": null} when there are none. */
        @GET
        public Response list() throws IOException {
            ObjectNode root = JSON.createObjectNode();
            synchronized (LOCK) {
                ArrayNode groups = stored();
                if (groups.isEmpty()) {
                    root.putNull("list");
                } else {
                    root.putObject("list").set("channelGroup", groups);
                }
            }
            return Response.ok(root.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        }

        /**
         * Saves the sent groups, each stored revision one up, and drops the removed ids; without
         * override keeps nothing when a sent group's revision is not the stored one. Answers
         * {"boolean": true} when kept, else {"boolean": false}.
         */
        @POST
        @Path("/_bulkUpdate")
        @Consumes(MediaType.MULTIPART_FORM_DATA)
        public Response bulkUpdate(@QueryParam("override") boolean override,
                @FormDataParam("channelGroups") String channelGroups,
                @FormDataParam("removedChannelGroupIds") String removedChannelGroupIds) throws IOException {
            List<JsonNode> sent, removed;
            try {
                sent = items(JSON.readTree(channelGroups).path("set").path("channelGroup"));
                removed = items(JSON.readTree(removedChannelGroupIds).path("set").path("string"));
            } catch (IOException | IllegalArgumentException e) {
                return Response.status(400).type(MediaType.TEXT_PLAIN_TYPE).entity("Not readable channel groups").build();
            }
            ObjectNode answer = JSON.createObjectNode();
            synchronized (LOCK) {
                Map<String, JsonNode> groups = new LinkedHashMap<>();
                stored().forEach(group -> groups.put(group.path("id").asText(), group));
                // Nothing is written until every sent group has passed, so a refusal keeps nothing.
                for (JsonNode group : sent) {
                    JsonNode old = groups.get(group.path("id").asText());
                    if (!override && old != null && old.path("revision").asInt() != group.path("revision").asInt()) {
                        return Response.ok(answer.put("boolean", false).toString(), MediaType.APPLICATION_JSON_TYPE).build();
                    }
                    ObjectNode saved = group.deepCopy();
                    saved.put("revision", (old == null ? group : old).path("revision").asInt() + 1);
                    groups.put(saved.path("id").asText(), saved);
                }
                removed.forEach(id -> groups.remove(id.asText()));
                java.nio.file.Path file = file(), written = file.resolveSibling(file.getFileName() + ".tmp");
                Files.createDirectories(file.getParent());
                JSON.writeValue(written.toFile(), JSON.createArrayNode().addAll(groups.values()));
                Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            return Response.ok(answer.put("boolean", true).toString(), MediaType.APPLICATION_JSON_TYPE).build();
        }

        /** A single item, a list of them, or nothing, as a list. */
        private static List<JsonNode> items(JsonNode node) {
            List<JsonNode> items = new java.util.ArrayList<>();
            if (node.isArray()) {
                node.forEach(items::add);
            } else if (!node.isMissingNode() && !node.isNull()) {
                items.add(node);
            }
            return items;
        }
    }

    // MARK: - Plug-in properties

    @Path("/extensions")
    public static final class Extensions extends Route {

        /** The stored properties (none stored: empty): a flat JSON object when asked for, else the XML form of a map. */
        @GET
        @Path("/{pluginName}/properties")
        public Response properties(@PathParam("pluginName") String pluginName) {
            Properties stored = ExtensionController.getInstance().getPluginProperties(pluginName);
            Properties properties = stored == null ? new Properties() : stored;
            Map<String, String> sorted = new LinkedHashMap<>();
            new java.util.TreeSet<>(properties.stringPropertyNames()).forEach(key -> sorted.put(key, properties.getProperty(key)));
            return json() ? Response.ok(JSON.valueToTree(sorted).toString(), MediaType.APPLICATION_JSON_TYPE).build()
                    : answer(sorted);
        }

        /**
         * Stores the properties (a flat JSON object, or the XML form of a map) and calls that
         * plug-in's update; 404, storing nothing, for a plug-in that isn't loaded.
         */
        @PUT
        @Path("/{pluginName}/properties")
        public Response setProperties(@PathParam("pluginName") String pluginName, String body) {
            ExtensionController extensions = ExtensionController.getInstance();
            ServicePlugin plugin = extensions.getServicePlugins().get(pluginName);
            if (plugin == null) {
                return missing("plug-in " + pluginName);
            }
            Properties properties = new Properties();
            if (body.trim().startsWith("{")) {
                try {
                    JSON.readTree(body).fields().forEachRemaining(field -> properties.setProperty(field.getKey(), field.getValue().asText()));
                } catch (Exception e) {
                    return Response.status(400).type(MediaType.TEXT_PLAIN_TYPE).entity("Not readable JSON: " + e.getMessage()).build();
                }
            } else {
                properties.putAll(read(body, Map.class));
            }
            extensions.setPluginProperties(pluginName, properties);
            plugin.update(properties);
            return Response.noContent().build();
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
