package com.evmelin.extensions.channelhistory;

import com.solvelix.connect.model.ChannelExportData;
import com.solvelix.connect.model.ChannelMetadata;
import com.solvelix.connect.model.ChannelTag;
import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.server.api.CheckAuthorizedChannelId;
import com.solvelix.connect.server.api.SolvelixServlet;
import com.solvelix.connect.server.controllers.ChannelController;
import com.solvelix.connect.server.controllers.CodeTemplateController;
import com.solvelix.connect.server.controllers.ScriptController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

// The REST API behind Channel History: lists, compares, exports and restores
// stored versions of channels, code template libraries, code templates and
// the global scripts.
//
// Restores write through the engine's normal update controllers, so the
// engine's own revision check applies, and the restored version is saved
// but NOT deployed. HistoryServerPlugin.RESTORING marks the save made by a
// restore.
public final class HistoryServlet extends SolvelixServlet implements HistoryApi {

    // The engine's object ids (UUIDs; "global" for global scripts) - a strict
    // allow-list with a bounded length.
    private static final String ID = "[A-Za-z0-9][A-Za-z0-9_.-]{0,127}";

    public HistoryServlet(@Context HttpServletRequest request, @Context SecurityContext sc) {
        super(request, sc);
    }

    // -----------------------------------------------------------------------
    // Channels
    // -----------------------------------------------------------------------

    @Override
    public Response channels() {
        // Channels the user is not allowed to see are left out of the list.
        var catalog = catalog(HistoryService.Kind.CHANNEL);
        // Filtering happens before lookups, so a channel the user cannot see is never looked up or
        // listed, not even as "exists".
        catalog.keySet().removeIf(this::isChannelRedacted);
        return list(catalog, id -> controllers().channel.getChannelById(id));
    }

    @Override
    @CheckAuthorizedChannelId(paramName = "channelId")
    public Response channelVersions(String channelId) {
        channel(channelId);
        var result = versions(HistoryService.Kind.CHANNEL, channelId);
        var ctl = controllers();
        var current = ctl.channel.getChannelById(channelId);
        var deployed = ctl.channel.getDeployedChannelById(channelId);
        result.put("currentRevision", current == null ? null : current.getRevision());
        result.put("deployedRevision", deployed == null ? null : deployed.getRevision());
        // Which stored version is actually running, found by its revision.
        Integer deployedVersion = null;
        if (deployed != null) {
            for (var v : HistoryService.versions(result)) {
                // A stored version with no revision defaults to -1, which never equals a real
                // deployed revision. If several stored versions share the deployed revision, the
                // last in the list wins.
                if (deployed.getRevision() == ((Number) v.getOrDefault("revision", -1)).intValue()) {
                    deployedVersion = HistoryService.number(v);
                }
            }
        }
        result.put("deployedVersion", deployedVersion);
        return json(result);
    }

    @Override
    @CheckAuthorizedChannelId(paramName = "channelId")
    public Response compareChannel(String channelId, String from, String to, boolean all) {
        channel(channelId);
        return compare(HistoryService.Kind.CHANNEL, channelId, from, to, all);
    }

    @Override
    @CheckAuthorizedChannelId(paramName = "channelId")
    public Response exportChannel(String channelId, int version) { channel(channelId); return export(HistoryService.Kind.CHANNEL, channelId, version); }

    @Override
    @CheckAuthorizedChannelId(paramName = "channelId")
    public Response restoreChannel(String channelId, int version, Integer expectedRevision) {
        channel(channelId);
        requireLicence(HistoryService.Kind.CHANNEL, channelId, version);
        var xml = stored(HistoryService.Kind.CHANNEL, channelId, version);
        // The licence check and the stored-version lookup run first, so a refused or missing
        // version is reported before a missing expectedRevision.
        requireExpected(expectedRevision, "expectedRevision");
        var channel = ObjectXMLSerializer.getInstance()
                .deserialize(xml, com.solvelix.connect.model.Channel.class);
        var channels = controllers().channel;
        return restore(HistoryService.Kind.CHANNEL, channelId, channel.getName(), version, () -> {
            synchronized (channels) {   // check then write without another save slipping between
                var live = channels.getChannelById(channelId);
                // A channel missing from the engine counts as revision 0, so a restore of a
                // deleted channel only goes ahead when the caller also sent 0.
                int now = live == null ? 0 : live.getRevision();
                // expectedRevision has been checked for null, so auto-unboxing here cannot throw.
                if (now != expectedRevision) {
                    throw changedSince("channel", now);
                }
                // The restored channel takes the live revision so the engine's own revision check
                // in updateChannel accepts it; a stale stored revision would be refused.
                channel.setRevision(now);
                // Carry the channel's current export data (metadata and tags)
                // into the restored channel so they are kept.
                channel.setExportData(exportData(channelId));
                // The false argument keeps the engine's own revision check, so a save that lands
                // after the read above is not overwritten; a false result is a concurrent change.
                if (!channels.updateChannel(channel, context, false, java.util.Calendar.getInstance())) {
                    throw fail(409, "The channel was changed by someone else while restoring. "
                            + "Refresh the history and try again.");
                }
            }
        });
    }

    // The channel's current export data (metadata + tags). The metadata is
    // copied and re-stamped - the live object is never the one handed back.
    private ChannelExportData exportData(String channelId) {
        var data = new ChannelExportData();
        var configuration = controllerFactory.createConfigurationController();
        var metadata = configuration.getChannelMetadata().get(channelId);
        // A channel without metadata gets a fresh ChannelMetadata so the restored export data is
        // never null. The clone keeps setLastModified and setUserId from touching the engine's
        // cached copy.
        metadata = metadata == null ? new ChannelMetadata()
                : org.apache.commons.lang3.SerializationUtils.clone(metadata);
        metadata.setLastModified(java.util.Calendar.getInstance());
        metadata.setUserId(getCurrentUserId());
        data.setMetadata(metadata);

        var tags = new java.util.ArrayList<ChannelTag>();
        for (var tag : configuration.getChannelTags()) {
            // Only tags that already list this channel are carried over, so a restore never adds
            // or drops tag membership.
            if (tag.getChannelIds().contains(channelId)) {
                tags.add(tag);
            }
        }
        data.setChannelTags(tags);
        return data;
    }

    // Refuses malformed ids and channels the user is not allowed to see;
    // shared by all channel endpoints.
    private void channel(String id) {
        id(id);
        if (isChannelRedacted(id)) {
            throw fail(403, "You are not allowed to see this channel.");
        }
    }

    // -----------------------------------------------------------------------
    // Code template libraries
    // -----------------------------------------------------------------------

    @Override
    public Response libraries() { return list(catalog(HistoryService.Kind.LIBRARY), id -> quietly(() -> controllers().templates.getLibraryById(id))); }

    @Override
    public Response libraryVersions(String id) {
        id(id);
        var versions = versions(HistoryService.Kind.LIBRARY, id);
        var current = quietly(() -> controllers().templates.getLibraryById(id));
        versions.put("currentRevision", current == null ? null : current.getRevision());
        return json(versions);
    }

    @Override
    public Response compareLibrary(String id, String from, String to, boolean all) {
        id(id); return compare(HistoryService.Kind.LIBRARY, id, from, to, all);
    }

    @Override
    public Response exportLibrary(String id, int version) { id(id); return export(HistoryService.Kind.LIBRARY, id, version); }

    @Override
    public Response restoreLibrary(String id, int version, Integer expectedRevision) {
        id(id);
        requireLicence(HistoryService.Kind.LIBRARY, id, version);
        var xml = stored(HistoryService.Kind.LIBRARY, id, version);
        requireExpected(expectedRevision, "expectedRevision");
        var library = ObjectXMLSerializer.getInstance()
                .deserialize(xml, com.solvelix.connect.model.codetemplates.CodeTemplateLibrary.class);
        var libraryController = controllers().templates;
        return restore(HistoryService.Kind.LIBRARY, id, library.getName(), version, () -> {
            synchronized (libraryController) {   // libraries are saved as a whole list
                // Libraries are saved as one complete list, so the whole live list is read, one
                // entry is swapped out, and the list is written back; writing a single library
                // would drop the others.
                var live = libraryController.getLibraries(null, false);
                var current = live.stream().filter(l -> l.getId().equals(id)).findFirst().orElse(null);
                if (current == null) {
                    throw fail(409, "This code template library was deleted. Export the version and "
                            + "import it under Channels > Edit Code Templates.");
                }
                // A null live revision is treated as a mismatch, so a restore never goes ahead
                // without a revision it can compare.
                if (current.getRevision() == null || current.getRevision().intValue() != expectedRevision.intValue()) {
                    throw changedSince("code template library", current.getRevision());
                }
                // Only the library's own settings are restored; its member templates stay as they
                // are now, since templates keep their own history.
                library.setCodeTemplates(current.getCodeTemplates());   // keeps the library's current code templates
                library.setRevision(current.getRevision());
                // The replaced entry keeps its place in the list, so the order of libraries is not
                // changed by a restore.
                live.replaceAll(l -> l.getId().equals(id) ? library : l);
                if (!libraryController.updateLibraries(live, context, false)) {
                    throw fail(409, "The code templates were changed by someone else while restoring. "
                            + "Refresh the history and try again.");
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Code templates
    // -----------------------------------------------------------------------

    @Override
    public Response codeTemplates() { return list(catalog(HistoryService.Kind.TEMPLATE), id -> quietly(() -> controllers().templates.getCodeTemplateById(id))); }

    @Override
    public Response codeTemplateVersions(String id) {
        id(id);
        var versions = versions(HistoryService.Kind.TEMPLATE, id);
        var current = quietly(() -> controllers().templates.getCodeTemplateById(id));
        versions.put("currentRevision", current == null ? null : current.getRevision());
        return json(versions);
    }

    @Override
    public Response compareCodeTemplate(String id, String from, String to, boolean all) {
        id(id); return compare(HistoryService.Kind.TEMPLATE, id, from, to, all);
    }

    @Override
    public Response exportCodeTemplate(String id, int version) { id(id); return export(HistoryService.Kind.TEMPLATE, id, version); }

    @Override
    public Response restoreCodeTemplate(String id, int version, Integer expectedRevision) {
        id(id);
        requireLicence(HistoryService.Kind.TEMPLATE, id, version);
        var xml = stored(HistoryService.Kind.TEMPLATE, id, version);
        requireExpected(expectedRevision, "expectedRevision");
        var template = ObjectXMLSerializer.getInstance()
                .deserialize(xml, com.solvelix.connect.model.codetemplates.CodeTemplate.class);
        var templateController = controllers().templates;
        return restore(HistoryService.Kind.TEMPLATE, id, template.getName(), version, () -> {
            // This lock only orders restores made through this servlet that use the same
            // controller instance; the engine's own revision check in updateCodeTemplate still
            // covers other editors.
            synchronized (templateController) {
                var current = templateController.getCodeTemplateById(id);
                if (current == null) {
                    throw fail(409, "This code template was deleted. Export the version and import it into a "
                            + "library under Channels > Edit Code Templates.");
                }
                if (current.getRevision() == null || current.getRevision().intValue() != expectedRevision.intValue()) {
                    throw changedSince("code template", current.getRevision());
                }
                template.setRevision(current.getRevision());
                if (!templateController.updateCodeTemplate(template, context, false)) {
                    throw fail(409, "The code template was changed by someone else while restoring. "
                            + "Refresh the history and try again.");
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Global scripts
    // -----------------------------------------------------------------------

    @Override
    public Response globalScriptsVersions() {
        // Pick up any change to the global scripts before listing.
        refreshScripts();
        return json(versions(HistoryService.Kind.SCRIPTS, "global"));
    }

    @Override
    public Response compareGlobalScripts(String from, String to, boolean all) {
        return compare(HistoryService.Kind.SCRIPTS, "global", from, to, all);
    }

    @Override
    public Response exportGlobalScripts(int version) { return export(HistoryService.Kind.SCRIPTS, "global", version); }

    @Override
    public Response restoreGlobalScripts(int version, Integer expectedVersion) {
        requireLicence(HistoryService.Kind.SCRIPTS, "global", version);
        var xml = stored(HistoryService.Kind.SCRIPTS, "global", version);
        requireExpected(expectedVersion, "expectedVersion");
        // The version check and the write are one step under the plugin's
        // lock, so a live save can never interleave between them.
        @SuppressWarnings("unchecked")
        var scripts = (Map<String, String>) ObjectXMLSerializer.getInstance()
                .deserialize(xml, Map.class);
        var plugin = plugin();
        var scriptsController = controllers().scripts;
        // The global scripts have no engine revision, so the stored history version stands in for
        // one, and the check and setGlobalScripts must share the plugin lock to stay a single
        // step.
        synchronized (plugin) {
            try {
                plugin.checkScripts(null, null);
                // The version read here is taken after checkScripts(null, null) has recorded any
                // pending live edit, so a change made outside history is caught as a newer version
                // rather than overwritten.
                var live = plugin.service().latestVersion(HistoryService.Kind.SCRIPTS, "global");
                if (live == null || live.intValue() != expectedVersion.intValue()) {
                    throw fail(409, "The global scripts were changed since you opened their history "
                            + "(now version " + live + "). Refresh the history and try again.");
                }
                scriptsController.setGlobalScripts(scripts);
                // Recording the new state with the current user and the requested version returns
                // the entry that was written, or null when the restored scripts already matched
                // the latest stored version.
                var after = plugin.checkScripts(getCurrentUserId(), version);
                return restored(HistoryService.Kind.SCRIPTS, "global", "Global scripts", version, after);
            } catch (WebApplicationException e) {
                throw e;
            } catch (Exception e) {
                throw fail(500, "The global scripts could not be restored: " + e.getMessage());
            }
        }
    }

    private void refreshScripts() {
        try {
            plugin().checkScripts(null, null);
        } catch (Exception ignored) {
            // Best effort; the version listing reports its own errors.
        }
    }

    // -----------------------------------------------------------------------
    // Licence gate - without a valid licence, restores are refused
    // -----------------------------------------------------------------------

    @Override
    public Response licence() {
        return Response.ok(LicenceGate.json(), MediaType.APPLICATION_JSON_TYPE)
                .header(HttpHeaders.CACHE_CONTROL, "no-store").build();
    }

    // Restoring is a write, so it is the one gated operation. A refusal is
    // logged as an event, then returned with the explanation as the error body.
    private void requireLicence(HistoryService.Kind kind, String id, int version) {
        if (LicenceGate.allowsChanges()) {
            return;
        }
        var attrs = new java.util.LinkedHashMap<String, String>();
        attrs.put("Type", kind.words);
        attrs.put("Id", id);
        attrs.put("Version", String.valueOf(version));
        attrs.put("Reason", LicenceGate.explain());
        Engine.event("Channel History restore refused (licence)", ServerEvent.Level.WARNING,
                ServerEvent.Outcome.FAILURE, getCurrentUserId(), attrs);
        throw fail(403, LicenceGate.explain());
    }

    // -----------------------------------------------------------------------
    // Shared plumbing
    // -----------------------------------------------------------------------

    // Runs a restore action with RESTORING set, then reads back what the
    // engine saved so the dialog can say exactly what happened - "now version
    // 15" or "already identical, nothing changed".
    private Response restore(HistoryService.Kind kind, String id, String name, int requested, Action action) {
        var plugin = plugin();
        Map<String, Object> after = null;
        Integer before;
        try {
            // The latest version is read before the save so a save that added nothing can be told
            // apart afterwards: for example before = 14 and fresh = 15 means a new version 15,
            // while fresh = 14 means the save was identical.
            before = plugin.service().latestVersion(kind, id);
            // RESTORING is set per thread only around the save, so the save hook can tell a
            // restore from an ordinary edit; the finally clause clears it even when the save
            // throws, so a pooled thread never carries it into a later request.
            HistoryServerPlugin.RESTORING.set(requested);
            try {
                action.run();
            } finally {
                HistoryServerPlugin.RESTORING.remove();
            }
        } catch (WebApplicationException e) {
            // Errors already carrying an HTTP status, such as a revision conflict from the action,
            // pass through unchanged; any other failure becomes 409.
            throw e;
        } catch (Exception e) {
            throw fail(409, "Version " + requested + " could not be restored: " + e.getMessage());
        }

        // Did the engine's save actually write a new version? (A save
        // identical to the latest one adds no version.)
        try {
            var fresh = plugin.service().latestVersion(kind, id);
            // equals is used because before may be null when the store held no version yet; a null
            // fresh means nothing could be read back.
            if (fresh != null && !fresh.equals(before)) {
                for (var v : HistoryService.versions(plugin.service().index(kind, id))) {
                    // Both sides are compared with ==, which only holds while number returns a
                    // primitive int; if it ever returned an Integer, values above 127 would stop
                    // matching.
                    if (HistoryService.number(v) == fresh) {
                        after = v;
                    }
                }
            }
        } catch (Exception ignored) {
            // The restore itself succeeded; only the status line is lost.
        }
        return restored(kind, id, name, requested, after);
    }

    // Builds the result both restore paths return, and logs a restore that
    // produced a new version.
    private Response restored(HistoryService.Kind kind, String id, String name, int requested, Map<String, Object> after) {
        var body = new java.util.LinkedHashMap<String, Object>();
        body.put("restoredFrom", requested);
        body.put("changed", after != null);
        body.put("version", after == null ? null : after.get("version"));
        body.put("revision", after == null ? null : after.get("revision"));
        // A restore only saves and never deploys, so "deployed" is always false.
        body.put("deployed", false);
        body.put("message", after == null
                ? "Version " + requested + " is the same as what is saved now; nothing was changed."
                : "Version " + requested + " was restored as version " + after.get("version")
                    + ". It is saved but not deployed; deploy it when you are ready.");

        if (after != null) {
            var attrs = new java.util.LinkedHashMap<String, String>();
            attrs.put("Type", kind.words);
            attrs.put("Id", id);
            attrs.put("Name", name);
            attrs.put("Restored version", String.valueOf(requested));
            attrs.put("New version", String.valueOf(after.get("version")));
            Engine.event("Channel History: restored a version", ServerEvent.Level.INFORMATION,
                    getCurrentUserId(), attrs);
        }
        return json(body);
    }

    // The items panel: everything in the store, plus whether the object still
    // exists in the engine.
    private Response list(Map<String, Map<String, Object>> catalog, Lookup live) {
        var items = new ArrayList<Map<String, Object>>();
        for (var entry : catalog.entrySet()) {
            var item = new java.util.LinkedHashMap<String, Object>();
            item.put("id", entry.getKey());
            item.putAll(entry.getValue());
            item.put("exists", live.find(entry.getKey()) != null);
            items.add(item);
        }
        return json(items);
    }

    private Map<String, Map<String, Object>> catalog(HistoryService.Kind kind) {
        try {
            return plugin().service().catalog(kind);
        } catch (Exception e) {
            throw unreadable(e);
        }
    }

    private Map<String, Object> versions(HistoryService.Kind kind, String id) {
        try {
            var result = plugin().service().index(kind, id);
            // An empty index means no version has been recorded yet; this is reported as 404, and
            // compare and the versions endpoints rely on that to never see an empty list.
            if (result.isEmpty()) {
                throw fail(404, "There is no history for this " + kind.words + " yet. History starts "
                        + "with its next save.");
            }
            return result;
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw unreadable(e);
        }
    }

    // Compares two history versions - "from" defaults to the one before "to",
    // "to" to the newest. The parameters can also name "current" (the object
    // as the engine has it now) or, for channels, "deployed".
    private Response compare(HistoryService.Kind kind, String id, String from, String to, boolean all) {
        var versions = HistoryService.versions(versions(kind, id));
        // With no "to", the newest stored version is used; versions() has already refused an empty
        // history, so the last element always exists.
        String right = to == null || to.isBlank() ? String.valueOf(HistoryService.number(versions.get(versions.size() - 1))) : to.trim();
        // left may come back null, for example when "to" is the oldest version; compare is then
        // given a null left side.
        String left = from == null || from.isBlank() ? previous(versions, right) : from.trim();

        var result = new java.util.LinkedHashMap<String, Object>();
        result.put("from", left);
        result.put("to", right);
        result.putAll(plugin().service().compare(kind,
                left == null ? null : xml(kind, id, left),
                xml(kind, id, right),
                all));
        return json(result);
    }

    // The stored version before "to" (null when there is none); when "to" is
    // not a number, the newest stored version.
    private static String previous(List<Map<String, Object>> versions, String to) {
        // A non-numeric "to" such as "current" or "deployed" is compared against the newest stored
        // version by default.
        if (!to.matches("\\d+")) {
            return String.valueOf(HistoryService.number(versions.get(versions.size() - 1)));
        }
        String before = null;
        for (var version : versions) {
            if (String.valueOf(HistoryService.number(version)).equals(to)) {
                return before;
            }
            before = String.valueOf(HistoryService.number(version));
        }
        return before;
    }

    // The XML for a compare parameter: a stored version, the object exactly as
    // the engine has it now ("current"), or - channels only - the deployed one.
    private String xml(HistoryService.Kind kind, String id, String parameter) {
        // At most nine digits, so parseInt never overflows: 999999999 is below Integer.MAX_VALUE
        // (2147483647).
        if (parameter.matches("\\d{1,9}")) {   // bounded so the number always fits an int
            return stored(kind, id, Integer.parseInt(parameter));
        }
        Object object;
        if (parameter.equals("current")) {
            var ctl = controllers();
            object = switch (kind) {
                case CHANNEL -> ctl.channel.getChannelById(id);
                case TEMPLATE -> quietly(() -> ctl.templates.getCodeTemplateById(id));
                case LIBRARY -> quietly(() -> ctl.templates.getLibraryById(id));
                // The global scripts are re-ordered and copied into a LinkedHashMap so their
                // serialized XML has a stable key order to compare against stored versions.
                case SCRIPTS -> new java.util.LinkedHashMap<>(HistoryServerPlugin.ordered(
                        quietly(ctl.scripts::getGlobalScripts)));
            };
        } else if (parameter.equals("deployed") && kind == HistoryService.Kind.CHANNEL) {
            object = controllers().channel.getDeployedChannelById(id);
            if (object == null) {
                throw fail(404, "This channel is not deployed.");
            }
        } else {
            throw fail(400, "Compare takes a version number, \"current\""
                    + (kind == HistoryService.Kind.CHANNEL ? " or \"deployed\"" : "") + ".");
        }
        // "current" for an object deleted from the engine ends up here, so it is reported as gone
        // rather than serialized as null.
        if (object == null) {
            throw fail(404, "This " + kind.words + " no longer exists in the engine; compare two saved versions instead.");
        }
        return ObjectXMLSerializer.getInstance().serialize(object);
    }

    // The stored XML for a history version - used by export, compare and
    // restore, so a missing or unreadable version fails the same way everywhere.
    private String stored(HistoryService.Kind kind, String id, int version) {
        String xml;
        try {
            xml = plugin().service().versionXml(kind, id, version);
        } catch (Exception e) {
            throw unreadable(e);
        }
        if (xml == null) {
            throw fail(404, "Version " + version + " of this " + kind.words + " is not in the history "
                    + "(it may have been removed by the retention setting).");
        }
        return xml;
    }

    // Sends a stored version as an XML attachment named for the item and the
    // version, and logs the export as an event.
    private Response export(HistoryService.Kind kind, String id, int version) {
        var xml = stored(kind, id, version);
        // The name comes from the index map's top-level "name" entry; when that entry is missing,
        // the filename starts with the text "null".
        var index = quietly(() -> plugin().service().index(kind, id));
        String name = String.valueOf(index.get("name"));

        var attrs = new java.util.LinkedHashMap<String, String>();
        attrs.put("Type", kind.words);
        attrs.put("Id", id);
        attrs.put("Name", name);
        attrs.put("Version", String.valueOf(version));
        Engine.event("Channel History: exported a version", ServerEvent.Level.INFORMATION,
                getCurrentUserId(), attrs);

        // Every character outside the allow-list becomes "_", so quotes and path separators cannot
        // break the Content-Disposition header; for example a name of My/Chan"1 at version 3 gives
        // My_Chan_1 v3.xml.
        String fileName = (name.replaceAll("[^A-Za-z0-9 ._()-]", "_") + " v" + version + ".xml").trim();
        return Response.ok(xml, MediaType.APPLICATION_XML_TYPE)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .header("X-Content-Type-Options", "nosniff")
                .build();
    }

    // A restore must name the revision/version the caller is looking at, so a
    // newer edit is never overwritten blind; a call that omits it is refused.
    private static void requireExpected(Integer expected, String field) {
        if (expected == null) {
            throw fail(400, "Restoring needs " + field + ": the revision you are looking at, "
                    + "so a newer save by someone else is never overwritten.");
        }
    }

    // The error used when the live object no longer matches what the caller
    // was looking at.
    private static WebApplicationException changedSince(String what, Integer now) {
        return fail(409, "The " + what + " was changed since you opened its history (it is now at revision "
                + now + "). Refresh the history and try again.");
    }

    // -----------------------------------------------------------------------
    // Small helpers
    // -----------------------------------------------------------------------

    private static void id(String id) {
        if (id == null || !id.matches(ID)) {
            throw fail(400, "That is not a valid id.");
        }
    }

    private static HistoryServerPlugin plugin() {
        var p = HistoryServerPlugin.current();
        // A plugin that is loaded but whose service did not start is treated the same as a missing
        // plugin.
        if (p == null || p.service() == null) {
            throw fail(503, "Channel History is not running. Check that the extension is enabled under "
                    + "Extensions and restart the engine.");
        }
        return p;
    }

    private static WebApplicationException unreadable(Exception e) {
        return fail(500, "The history could not be read: " + e.getMessage()
                + ". If the engine's encryption key was replaced, older history can no longer be opened.");
    }

    // A WebApplicationException carrying a JSON error body, so its status is
    // honoured on the way out.
    static WebApplicationException fail(int status, String message) {
        var attrs = new java.util.LinkedHashMap<String, String>();
        attrs.put("error", message);
        return new WebApplicationException(Response.status(status)
                .entity(HistoryService.json(attrs))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build());
    }

    private static Response json(Object value) {
        return Response.ok(HistoryService.json(value), MediaType.APPLICATION_JSON_TYPE)
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .header("X-Content-Type-Options", "nosniff")
                .build();
    }

    /**
     * Quiet is a supplier that may throw a checked exception, which is why quietly() can wrap
     * controller calls.
     */
    private interface Quiet<T> {
        T get() throws Exception;
    }

    private interface Lookup {
        Object find(String id);
    }

    /**
     * Action is the restore's check-then-write step, and it runs inside restore() while RESTORING
     * is set.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Checked exceptions from the engine controllers become a 500 with the exception message;
     * status errors that are already set pass through untouched.
     */
    private static <T> T quietly(Quiet<T> body) {
        try {
            return body.get();
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw fail(500, e.getMessage());
        }
    }

    private Controllers controllers() {
        // A new Controllers object is built on each call, so every request gets controllers from
        // the factory; nothing is cached on the servlet.
        return new Controllers();
    }

    private final class Controllers {
        final ChannelController channel = controllerFactory.createChannelController();
        final CodeTemplateController templates = controllerFactory.createCodeTemplateController();
        final ScriptController scripts = controllerFactory.createScriptController();
    }
}
