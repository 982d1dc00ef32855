/*
 * Declares the JAX-RS contract for a history extension covering channels, code template libraries,
 * code templates and global scripts, plus a licence check. Each kind offers version listing, a
 * comparison, an XML export and a restore, and all but global scripts also have a list-all
 * endpoint. Every read endpoint requires a view permission and is marked non-auditable, while
 * export and restore require the stronger manage or edit permission and leave auditing at its
 * default. Responses are JSON unless an export method overrides the produced type.
 */
package com.evmelin.extensions.channelhistory;

import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.SolvelixOperation;
import com.solvelix.connect.client.core.api.Param;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The Channel History servlet contract. Comparisons are addressed by
 * `from`/`to` query parameters, and {@code @SolvelixOperation} declares the
 * permission each method requires.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Path("/extensions/evmelin-history")
@Produces(MediaType.APPLICATION_JSON)
public interface HistoryApi extends BaseServletInterface {

    /**
     * Interface fields are implicitly public static final, so these constants are shared with
     * every implementation and caller without an instance.
     */
    String PLUGIN_POINT = "Evmelin Channel History";

    /**
     * Key name paired with DEFAULT_RETENTION_DAYS below, so the value used when the key is absent
     * can be changed in one place.
     */
    String RETENTION_DAYS = "retentionDays";

    /**
     * Key name paired with DEFAULT_MIN_VERSIONS below.
     */
    String MIN_VERSIONS = "minVersions";

    /**
     * Fallback for RETENTION_DAYS, counted in days.
     */
    int DEFAULT_RETENTION_DAYS = 365;

    /**
     * Fallback for MIN_VERSIONS.
     */
    int DEFAULT_MIN_VERSIONS = 50;

    /**
     * Global scripts have no path identifier, unlike the other three kinds, so this fixed string
     * gives them an identifier of their own.
     */
    String GLOBAL_SCRIPTS_ID = "global";

    /** Operation name of the licence endpoint. */
    String OP_LICENCE = "evmelinHistoryLicence";

    /**
     * The annotation refers to OP_LICENCE rather than a literal, so the operation name is declared
     * once. Reading the licence needs only viewChannels.
     */
    @GET
    @Path("/licence")
    @SolvelixOperation(name = OP_LICENCE, display = "Read Evmelin Channel History licence status", permission = "viewChannels", auditable = false)
    Response licence();

    // ---- Channels ----

    @GET
    @Path("/channels")
    @SolvelixOperation(name = "evmelinHistoryChannels", display = "List channel histories", permission = "viewChannels", auditable = false)
    Response channels();

    @GET
    @Path("/channels/{channelId}/versions")
    @SolvelixOperation(name = "evmelinHistoryChannelVersions", display = "View channel history", permission = "viewChannels", auditable = false)
    Response channelVersions(@Param("channelId") @PathParam("channelId") String channelId);

    @GET
    @Path("/channels/{channelId}/compare")
    @SolvelixOperation(name = "evmelinHistoryChannelCompare", display = "Compare channel versions", permission = "viewChannels", auditable = false)
    Response compareChannel(@Param("channelId") @PathParam("channelId") String channelId,
            @Param("from") @QueryParam("from") String from,
            @Param("to") @QueryParam("to") String to,
            @Param("all") @QueryParam("all") @DefaultValue("false") boolean all);

    @GET
    @Path("/channels/{channelId}/versions/{version}/export")
    @Produces(MediaType.APPLICATION_XML)
    @SolvelixOperation(name = "evmelinHistoryChannelExport", display = "Export a channel version", permission = "manageChannels")
    Response exportChannel(@Param("channelId") @PathParam("channelId") String channelId,
            @Param("version") @PathParam("version") int version);

    /**
     * expectedRevision is a boxed Integer, so omitting it yields null rather than 0, which lets an
     * implementation tell "no revision given" apart from a real value. As a POST whose operation
     * is auditable by default, it differs from the view-only endpoints.
     */
    @POST
    @Path("/channels/{channelId}/versions/{version}/_restore")
    @SolvelixOperation(name = "evmelinHistoryChannelRestore", display = "Restore a channel version", permission = "manageChannels")
    Response restoreChannel(@Param("channelId") @PathParam("channelId") String channelId,
            @Param("version") @PathParam("version") int version,
            @Param("expectedRevision") @QueryParam("expectedRevision") Integer expectedRevision);

    // ---- Code Template Libraries ----

    @GET
    @Path("/codeTemplateLibraries")
    @SolvelixOperation(name = "evmelinHistoryLibraries", display = "List code template library histories", permission = "viewCodeTemplates", auditable = false)
    Response libraries();

    /**
     * Library endpoints mirror the channel ones but are gated by viewCodeTemplates.
     */
    @GET
    @Path("/codeTemplateLibraries/{libraryId}/versions")
    @SolvelixOperation(name = "evmelinHistoryLibraryVersions", display = "View code template library history", permission = "viewCodeTemplates", auditable = false)
    Response libraryVersions(@Param("libraryId") @PathParam("libraryId") String libraryId);

    /**
     * Same parameter handling as compareChannel, including all defaulting to false.
     */
    @GET
    @Path("/codeTemplateLibraries/{libraryId}/compare")
    @SolvelixOperation(name = "evmelinHistoryLibraryCompare", display = "Compare code template library versions", permission = "viewCodeTemplates", auditable = false)
    Response compareLibrary(@Param("libraryId") @PathParam("libraryId") String libraryId,
            @Param("from") @QueryParam("from") String from,
            @Param("to") @QueryParam("to") String to,
            @Param("all") @QueryParam("all") @DefaultValue("false") boolean all);

    /**
     * Exports as XML and requires manageCodeTemplates, while viewing library history needs only
     * viewCodeTemplates.
     */
    @GET
    @Path("/codeTemplateLibraries/{libraryId}/versions/{version}/export")
    @Produces(MediaType.APPLICATION_XML)
    @SolvelixOperation(name = "evmelinHistoryLibraryExport", display = "Export a code template library version", permission = "manageCodeTemplates")
    Response exportLibrary(@Param("libraryId") @PathParam("libraryId") String libraryId,
            @Param("version") @PathParam("version") int version);

    /**
     * The nullable expectedRevision works as it does for restoreChannel.
     */
    @POST
    @Path("/codeTemplateLibraries/{libraryId}/versions/{version}/_restore")
    @SolvelixOperation(name = "evmelinHistoryLibraryRestore", display = "Restore a code template library version", permission = "manageCodeTemplates")
    Response restoreLibrary(@Param("libraryId") @PathParam("libraryId") String libraryId,
            @Param("version") @PathParam("version") int version,
            @Param("expectedRevision") @QueryParam("expectedRevision") Integer expectedRevision);

    // ---- Code Templates ----

    @GET
    @Path("/codeTemplates")
    @SolvelixOperation(name = "evmelinHistoryCodeTemplates", display = "List code template histories", permission = "viewCodeTemplates", auditable = false)
    Response codeTemplates();

    /**
     * Individual templates share the code template permissions with libraries, so one grant covers
     * both.
     */
    @GET
    @Path("/codeTemplates/{codeTemplateId}/versions")
    @SolvelixOperation(name = "evmelinHistoryCodeTemplateVersions", display = "View code template history", permission = "viewCodeTemplates", auditable = false)
    Response codeTemplateVersions(@Param("codeTemplateId") @PathParam("codeTemplateId") String codeTemplateId);

    /**
     * Same from/to/all handling as the other compare endpoints.
     */
    @GET
    @Path("/codeTemplates/{codeTemplateId}/compare")
    @SolvelixOperation(name = "evmelinHistoryCodeTemplateCompare", display = "Compare code template versions", permission = "viewCodeTemplates", auditable = false)
    Response compareCodeTemplate(@Param("codeTemplateId") @PathParam("codeTemplateId") String codeTemplateId,
            @Param("from") @QueryParam("from") String from,
            @Param("to") @QueryParam("to") String to,
            @Param("all") @QueryParam("all") @DefaultValue("false") boolean all);

    /**
     * Exports one template version as XML under manageCodeTemplates.
     */
    @GET
    @Path("/codeTemplates/{codeTemplateId}/versions/{version}/export")
    @Produces(MediaType.APPLICATION_XML)
    @SolvelixOperation(name = "evmelinHistoryCodeTemplateExport", display = "Export a code template version", permission = "manageCodeTemplates")
    Response exportCodeTemplate(@Param("codeTemplateId") @PathParam("codeTemplateId") String codeTemplateId,
            @Param("version") @PathParam("version") int version);

    /**
     * A restore with an optional expectedRevision, as for channels and libraries.
     */
    @POST
    @Path("/codeTemplates/{codeTemplateId}/versions/{version}/_restore")
    @SolvelixOperation(name = "evmelinHistoryCodeTemplateRestore", display = "Restore a code template version", permission = "manageCodeTemplates")
    Response restoreCodeTemplate(@Param("codeTemplateId") @PathParam("codeTemplateId") String codeTemplateId,
            @Param("version") @PathParam("version") int version,
            @Param("expectedRevision") @QueryParam("expectedRevision") Integer expectedRevision);

    // ---- Global Scripts ----

    @GET
    @Path("/globalScripts/versions")
    @SolvelixOperation(name = "evmelinHistoryGlobalScriptsVersions", display = "View global scripts history", permission = "viewGlobalScripts", auditable = false)
    Response globalScriptsVersions();

    /**
     * There is no id parameter because there is only one set of global scripts, and its paths have
     * no identifier segment.
     */
    @GET
    @Path("/globalScripts/compare")
    @SolvelixOperation(name = "evmelinHistoryGlobalScriptsCompare", display = "Compare global scripts versions", permission = "viewGlobalScripts", auditable = false)
    Response compareGlobalScripts(@Param("from") @QueryParam("from") String from,
            @Param("to") @QueryParam("to") String to,
            @Param("all") @QueryParam("all") @DefaultValue("false") boolean all);

    /**
     * Export and restore for global scripts use editGlobalScripts, not a manage permission.
     */
    @GET
    @Path("/globalScripts/versions/{version}/export")
    @Produces(MediaType.APPLICATION_XML)
    @SolvelixOperation(name = "evmelinHistoryGlobalScriptsExport", display = "Export a global scripts version", permission = "editGlobalScripts")
    Response exportGlobalScripts(@Param("version") @PathParam("version") int version);

    /**
     * The optional guard is named expectedVersion here rather than expectedRevision, so clients
     * must send that query name for global scripts. It is still a nullable Integer.
     */
    @POST
    @Path("/globalScripts/versions/{version}/_restore")
    @SolvelixOperation(name = "evmelinHistoryGlobalScriptsRestore", display = "Restore a global scripts version", permission = "editGlobalScripts")
    Response restoreGlobalScripts(@Param("version") @PathParam("version") int version,
            @Param("expectedVersion") @QueryParam("expectedVersion") Integer expectedVersion);
}
