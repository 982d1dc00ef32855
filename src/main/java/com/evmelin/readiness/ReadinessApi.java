/*
 * Declares the extension's REST surface as a JAX-RS interface: each method binds an HTTP verb and
 * a path under /extensions/evmelin, and the class-level annotations make JSON the default for
 * request and response bodies. Every operation also carries a SolvelixOperation annotation giving
 * an operation name, a display label, one of the permission constants declared here and an
 * auditable flag. Methods return a raw Response and declare ClientException, so the implementing
 * class chooses status and body. The endpoints cover runtime and channel health, licence handling,
 * channel tests and captures, and code-editor support.
 */
package com.evmelin.readiness;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.SolvelixOperation;
import com.solvelix.connect.client.core.api.Param;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Root for every method path; for example, captureStop resolves to
 * /extensions/evmelin/captures/{captureId}/_stop.
 */
@Path("/extensions/evmelin")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ReadinessApi extends BaseServletInterface {

    public static final String POINT = "Evmelin Hub";
    public static final String LEGACY_POINT = "Evmelin Readiness";
    /**
     * Permission names used by the operations below: runtime and Hub status need
     * RUNTIME_PERMISSION, capabilities and channel readiness need CHANNEL_PERMISSION, both licence
     * calls need LICENCE_PERMISSION, and every test, capture and code-editor endpoint needs
     * STUDIO_PERMISSION.
     */
    public static final String RUNTIME_PERMISSION = "View Evmelin Runtime";
    public static final String CHANNEL_PERMISSION = "View Evmelin Channel Health";
    public static final String LICENCE_PERMISSION = "Manage Evmelin Licence";
    public static final String STUDIO_PERMISSION = "Run Evmelin channel tests";

    @GET
    @Path("/capabilities")
    @SolvelixOperation(name = "evmelinCapabilities", display = "Read Evmelin capabilities", permission = CHANNEL_PERMISSION, auditable = false)
    Response capabilities() throws ClientException;

    @GET
    @Path("/runtime")
    @SolvelixOperation(name = "evmelinRuntime", display = "Read Evmelin runtime health", permission = RUNTIME_PERMISSION, auditable = false)
    Response runtime() throws ClientException;

    @GET
    @Path("/channels/{channelId}/readiness")
    @SolvelixOperation(name = "evmelinChannelReadiness", display = "Read Evmelin channel readiness", permission = CHANNEL_PERMISSION, auditable = false)
    Response channel(@Param("channelId") @PathParam("channelId") String channelId) throws ClientException;

    @GET
    @Path("/connect/status")
    @SolvelixOperation(name = "evmelinConnectStatus", display = "Read Evmelin Hub status", permission = RUNTIME_PERMISSION, auditable = false)
    Response connectStatus() throws ClientException;

    /**
     * The method-level Consumes overrides the class-wide JSON default, so the licence arrives as
     * the plain-text request body; excludeFromAudit flags that value for leaving out of audit
     * records.
     */
    @POST
    @Path("/connect/licence/check")
    @Consumes(MediaType.TEXT_PLAIN)
    @SolvelixOperation(name = "evmelinLicenceCheck", display = "Check a Evmelin licence", permission = LICENCE_PERMISSION, auditable = false)
    Response checkLicence(@Param(value = "licence", excludeFromAudit = true) String licence) throws ClientException;

    /**
     * Uses the same text/plain override and audit exclusion as checkLicence, but is bound to a
     * different path, so the two calls cannot be confused by verb alone.
     */
    @POST
    @Path("/connect/licence")
    @Consumes(MediaType.TEXT_PLAIN)
    @SolvelixOperation(name = "evmelinLicenceApply", display = "Apply a Evmelin licence", permission = LICENCE_PERMISSION, auditable = false)
    Response applyLicence(@Param(value = "licence", excludeFromAudit = true) String licence) throws ClientException;

    /**
     * auditable is true for both test runs and for every capture operation except captureList,
     * while the licence and code-editor operations are marked false.
     */
    @POST
    @Path("/test-run")
    @SolvelixOperation(name = "evmelinTestRun", display = "Run a channel test (nothing is sent)", permission = STUDIO_PERMISSION, auditable = true)
    Response testRun() throws ClientException;

    @POST
    @Path("/template-tests")
    @SolvelixOperation(name = "evmelinTemplateTests", display = "Run code template tests", permission = STUDIO_PERMISSION, auditable = true)
    Response templateTests() throws ClientException;

    @POST
    @Path("/captures")
    @SolvelixOperation(name = "evmelinCaptureStart", display = "Start a channel capture (live messages, nothing is sent)", permission = STUDIO_PERMISSION, auditable = true)
    Response captureStart() throws ClientException;

    /**
     * Shares /captures with captureStart, and the HTTP verb selects between them. If the channelId
     * query parameter is omitted, JAX-RS passes null, so the implementation receives no filter
     * value.
     */
    @GET
    @Path("/captures")
    @SolvelixOperation(name = "evmelinCaptureList", display = "List channel captures", permission = STUDIO_PERMISSION, auditable = false)
    Response captureList(@Param("channelId") @QueryParam("channelId") String channelId) throws ClientException;

    /**
     * The literal _stop segment makes this POST an action on an existing capture rather than a new
     * resource nested under it.
     */
    @POST
    @Path("/captures/{captureId}/_stop")
    @SolvelixOperation(name = "evmelinCaptureStop", display = "Stop a channel capture", permission = STUDIO_PERMISSION, auditable = true)
    Response captureStop(@Param("captureId") @PathParam("captureId") String captureId) throws ClientException;

    @DELETE
    @Path("/captures/{captureId}")
    @SolvelixOperation(name = "evmelinCaptureDelete", display = "Delete a channel capture and its snapshots", permission = STUDIO_PERMISSION, auditable = true)
    Response captureDelete(@Param("captureId") @PathParam("captureId") String captureId) throws ClientException;

    /**
     * The {n} segment binds to a String named snapshot with no numeric conversion here, so a
     * segment such as abc still reaches the implementation. This shares its path with the DELETE
     * below, and it is audited because the label marks the content as patient data.
     */
    @GET
    @Path("/captures/{captureId}/snapshots/{n}")
    @SolvelixOperation(name = "evmelinCaptureSnapshot", display = "Read a channel capture snapshot (patient data)", permission = STUDIO_PERMISSION, auditable = true)
    Response captureSnapshot(@Param("captureId") @PathParam("captureId") String captureId, @Param("n") @PathParam("n") String snapshot) throws ClientException;

    @DELETE
    @Path("/captures/{captureId}/snapshots/{n}")
    @SolvelixOperation(name = "evmelinCaptureSnapshotDelete", display = "Delete a channel capture snapshot", permission = STUDIO_PERMISSION, auditable = true)
    Response captureSnapshotDelete(@Param("captureId") @PathParam("captureId") String captureId, @Param("n") @PathParam("n") String snapshot) throws ClientException;

    @GET
    @Path("/script-reference")
    @SolvelixOperation(name = "evmelinScriptReference", display = "Read the script reference (code editor)", permission = STUDIO_PERMISSION, auditable = false)
    Response scriptReference() throws ClientException;

    /**
     * The class name comes from the query string. If it is absent, name is null.
     */
    @GET
    @Path("/script-reference/class")
    @SolvelixOperation(name = "evmelinScriptClass", display = "Read a class's public members (code editor)", permission = STUDIO_PERMISSION, auditable = false)
    Response scriptClass(@Param("name") @QueryParam("name") String name) throws ClientException;

    /**
     * Like scriptClass, this takes the package name from a query parameter that is null when
     * omitted.
     */
    @GET
    @Path("/script-reference/package")
    @SolvelixOperation(name = "evmelinScriptPackage", display = "List a Java package (code editor)", permission = STUDIO_PERMISSION, auditable = false)
    Response scriptPackage(@Param("name") @QueryParam("name") String name) throws ClientException;

    @GET
    @Path("/script-reference/names")
    @SolvelixOperation(name = "evmelinScriptNames", display = "Read configuration and secret names (code editor)", permission = STUDIO_PERMISSION, auditable = false)
    Response scriptNames() throws ClientException;

    @POST
    @Path("/generated-script")
    @SolvelixOperation(name = "evmelinGeneratedScript", display = "Build a step's generated script (code editor)", permission = STUDIO_PERMISSION, auditable = false)
    Response generatedScript() throws ClientException;

    /**
     * The label limits this operation to compilation, and it is not audited, like the other
     * code-editor calls.
     */
    @POST
    @Path("/validate-script")
    @SolvelixOperation(name = "evmelinValidateScript", display = "Validate a script (compile only)", permission = STUDIO_PERMISSION, auditable = false)
    Response validateScript() throws ClientException;
}
