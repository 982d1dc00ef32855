package com.evmelin.extensions.channelhistory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvelix.connect.client.ui.PlatformUI;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Where a history view gets what it shows: the saved versions of one resource, comparisons between them,
 * an exported copy and restores. {@link Remote} asks the engine's Channel History servlet.
 */
public interface HistorySource {

    /** The engine's licence status, as the raw JSON the licence banner reads. */
    String licence() throws Exception;

    /** The resource's history: its versions oldest first, with what the engine adds for the kind. */
    Map<String, Object> versions() throws Exception;

    /**
     * Compares two specs (a version number, "current" or, for channels, "deployed"); a null from means
     * the version before to.
     */
    Map<String, Object> compare(String from, String to, boolean all) throws Exception;

    /** The stored XML of one version. */
    String export(int version) throws Exception;

    /**
     * Saves a version as the newest one. expected is the revision (for the global scripts, the version)
     * the caller is looking at, so the engine refuses when someone saved in the meantime.
     */
    Map<String, Object> restore(int version, int expected) throws Exception;

    /** What a history belongs to. */
    enum Kind {
        /**
         * The words appear in view messages such as "This code template library was deleted";
         * deployable also decides whether the view offers Compare with deployed.
         */
        CHANNEL("channel", true),
        LIBRARY("code template library", false),
        TEMPLATE("code template", false),
        SCRIPTS("global scripts", false);

        /** How messages name the kind; the same words as the server's HistoryService.Kind. */
        final String words;
        /** Only channels are deployed, so only they can be compared with a deployed copy. */
        final boolean deployable;

        Kind(String words, boolean deployable) {
            this.words = words;
            this.deployable = deployable;
        }
    }

    /** Reads one resource's history from the engine the client is signed in to. */
    final class Remote implements HistorySource {

        // Whole numbers come back as Integer when they fit (versions, revisions), so the view can compare
        // them with Objects.equals; only larger ones such as timestamps become Long.
        private static final ObjectMapper JSON = new ObjectMapper();

        private final Kind kind;
        private final String id;

        /** The id is ignored for the global scripts, which have one history. */
        public Remote(Kind kind, String id) {
            this.kind = kind;
            this.id = id;
        }

        @Override
        public String licence() throws Exception {
            return text(api().licence());
        }

        @Override
        public Map<String, Object> versions() throws Exception {
            HistoryApi api = api();
            // The switch has no default, so a new Kind will not compile until every method here
            // maps it to a servlet call.
            return map(switch (kind) {
                case CHANNEL -> api.channelVersions(id);
                case LIBRARY -> api.libraryVersions(id);
                case TEMPLATE -> api.codeTemplateVersions(id);
                case SCRIPTS -> api.globalScriptsVersions();
            });
        }

        @Override
        public Map<String, Object> compare(String from, String to, boolean all) throws Exception {
            HistoryApi api = api();
            return map(switch (kind) {
                case CHANNEL -> api.compareChannel(id, from, to, all);
                case LIBRARY -> api.compareLibrary(id, from, to, all);
                case TEMPLATE -> api.compareCodeTemplate(id, from, to, all);
                // The global scripts have a single history, so no id is sent.
                case SCRIPTS -> api.compareGlobalScripts(from, to, all);
            });
        }

        @Override
        public String export(int version) throws Exception {
            HistoryApi api = api();
            return text(switch (kind) {
                case CHANNEL -> api.exportChannel(id, version);
                case LIBRARY -> api.exportLibrary(id, version);
                case TEMPLATE -> api.exportCodeTemplate(id, version);
                case SCRIPTS -> api.exportGlobalScripts(version);
            });
        }

        @Override
        public Map<String, Object> restore(int version, int expected) throws Exception {
            HistoryApi api = api();
            // The global scripts have no revision: their restore takes the expected version instead.
            return map(switch (kind) {
                case CHANNEL -> api.restoreChannel(id, version, expected);
                case LIBRARY -> api.restoreLibrary(id, version, expected);
                case TEMPLATE -> api.restoreCodeTemplate(id, version, expected);
                case SCRIPTS -> api.restoreGlobalScripts(version, expected);
            });
        }

        /**
         * Looked up on every call from the client of the signed-in frame; a Remote keeps no
         * connection of its own.
         */
        private static HistoryApi api() {
            return PlatformUI.SOLVELIX_FRAME.solvelixClient.getServlet(HistoryApi.class);
        }

        private static Map<String, Object> map(Response response) throws IOException {
            // A 2xx body that is empty or is not a JSON object fails here with Jackson's
            // IOException rather than giving an empty map.
            return JSON.readValue(text(response), new TypeReference<Map<String, Object>>() { });
        }

        /** The body of a 2xx answer; any other answer throws with the engine's error text. */
        private static String text(Response response) throws IOException {
            try {
                // The body is read before the status is checked, so a failed answer can still
                // supply the engine's error text; an answer with no entity reads as "".
                String body = response.hasEntity() ? response.readEntity(String.class) : "";
                if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                    return body;
                }
                String error = null;
                try {
                    // textValue is null when "error" is missing or is not a string, which falls
                    // back to the status line, e.g. "The engine answered 409 Conflict."
                    error = JSON.readTree(body).path("error").textValue();
                } catch (IOException notJson) {
                    // Falls through to the status line below.
                }
                throw new IOException(error != null ? error
                        : "The engine answered " + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase() + ".");
            } finally {
                // Closed on every path, the throw above included, so no response is left open.
                response.close();
            }
        }
    }
}
