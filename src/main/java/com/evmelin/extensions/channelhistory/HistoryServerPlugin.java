/*
 * Records a version in a HistoryService each time the server reports a save of a channel, code
 * template library or code template, and marks the object deleted when it is removed. init must
 * run first, because it builds the service that every other method uses. start sets the static
 * current instance and opens one daemon scheduler thread. That thread runs a start-up reconcile, a
 * repeating global scripts check and periodic retention pruning, and start also registers a
 * listener for server events. The listener writes the user and time of the last "Set global
 * scripts" event into shared volatile fields, which checkScripts reads to name who made a scripts
 * change.
 */
package com.evmelin.extensions.channelhistory;

import com.solvelix.connect.donkey.model.event.Event;
import com.solvelix.connect.donkey.server.event.EventType;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ExtensionPermission;
import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.model.ServerEventContext;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.ChannelPlugin;
import com.solvelix.connect.plugins.CodeTemplateServerPlugin;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.EventController;
import com.solvelix.connect.server.event.EventListener;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoryServerPlugin implements ServicePlugin, ChannelPlugin, CodeTemplateServerPlugin {

    // how long after a "Set global scripts" event a scripts change is put down to that event's user
    static final long ATTRIBUTION_WINDOW_MS = 120_000;

    private static final Logger LOG = LogManager.getLogger(HistoryServerPlugin.class);

    static final String SCRIPTS_ID = "global";
    static final String SET_GLOBAL_SCRIPTS_EVENT = "Set global scripts";

    // the version a save on this thread restores from, if any
    static final ThreadLocal<Integer> RESTORING = new ThreadLocal<>();
    /**
     * Set by start and cleared by stop, so current() returns null before start and after stop.
     */
    private static volatile HistoryServerPlugin current;

    /**
     * Null until init runs; every hook and task dereferences it without a check.
     */
    private HistoryService service;

    /**
     * Null before start and after stop, and start uses it as its already-started guard. update and
     * the listener copy it into a local once, so a stop running at the same time cannot null it
     * between the check and the call.
     */
    private volatile ScheduledExecutorService timer;

    private ScriptsListener listener;

    // user of the last "Set global scripts" event and when it came
    private volatile Integer pendingScriptsUser;
    /**
     * Milliseconds from System.currentTimeMillis; checkScripts compares its age against
     * ATTRIBUTION_WINDOW_MS.
     */
    private volatile long pendingScriptsAt;

    static HistoryServerPlugin current() {
        return current;
    }

    HistoryService service() {
        return service;
    }

    @Override
    public String getPluginPointName() {
        return "Evmelin Channel History";
    }

    @Override
    public void init(Properties properties) {
        // The service is given a millisecond wall clock; until applySettings succeeds it keeps its
        // own default retention.
        service = new HistoryService(new Engine.ConfigStore(), new Engine.KeySealer(), System::currentTimeMillis);
        applySettings(properties);
    }

    @Override
    public void update(Properties properties) {
        // remember what is in force before the save, so a change can be told apart and refused
        int before = service.retentionDays();
        int beforeMinimum = service.minVersions();

        // Only a real change is put to the licence gate, so saving values equal to those in force
        // always goes through.
        if (!sameSettings(properties, before, beforeMinimum) && !LicenceGate.allowsChanges()) {
            // put back the settings in force
            Properties restored = new Properties();
            restored.setProperty("retentionDays", String.valueOf(before));
            restored.setProperty("minVersions", String.valueOf(beforeMinimum));
            try {
                // If putting the settings back fails, it is only logged; the service still keeps
                // the old values, because the early return skips applySettings.
                Engine.putPluginProperties(restored);
            } catch (Exception e) {
                LOG.warn("Channel History: could not put back the settings in force: " + e.getMessage());
            }
            // record the refused attempt as a server event
            Map<String, String> details = new LinkedHashMap<>();
            details.put("Kept", before + " days, at least " + beforeMinimum + " versions");
            // The asked values go through parse, so an unreadable entry is reported as its
            // default.
            details.put("Asked", parse(properties, "retentionDays", HistoryApi.DEFAULT_RETENTION_DAYS) + " days, at least "
                    + parse(properties, "minVersions", HistoryApi.DEFAULT_MIN_VERSIONS) + " versions");
            details.put("Reason", LicenceGate.explain());
            Engine.event("Channel History settings change refused (licence)", ServerEvent.Level.WARNING,
                    ServerEvent.Outcome.FAILURE, null, details);
            return;
        }
        applySettings(properties);
        // Compared after applySettings, so values that setRetention refused (for example
        // retentionDays 0) leave the settings unchanged and raise no event.
        if (before != service.retentionDays() || beforeMinimum != service.minVersions()) {
            // say what the settings were and are now
            Map<String, String> details = new LinkedHashMap<>();
            details.put("Before", before + " days, at least " + beforeMinimum + " versions");
            details.put("After", service.retentionDays() + " days, at least " + service.minVersions() + " versions");
            Engine.event("Channel History: retention changed", ServerEvent.Level.INFORMATION, null, details);
        }
        // apply the new retention now
        ScheduledExecutorService executor = timer;
        if (executor != null) {
            // The prune is queued on the plugin thread behind any task already waiting, rather
            // than run on the caller's thread.
            executor.execute(this::prune);
        }
    }

    private void applySettings(Properties properties) {
        // setRetention checks both values before assigning either one, so the pair is applied
        // together or not at all.
        int retention = parse(properties, "retentionDays", HistoryApi.DEFAULT_RETENTION_DAYS);
        int minimum = parse(properties, "minVersions", HistoryApi.DEFAULT_MIN_VERSIONS);
        try {
            service.setRetention(retention, minimum);
        } catch (IllegalArgumentException e) {
            // a value that cannot work: keep what is in force
            LOG.warn("Channel History: " + e.getMessage() + " Keeping " + service.retentionDays() + " days / "
                    + service.minVersions() + " versions.");
        }
    }

    // whether the properties hold the given settings
    static boolean sameSettings(Properties properties, int retentionDays, int minVersions) {
        // A missing key compares as its default, so properties without minVersions match when the
        // minimum in force equals HistoryApi.DEFAULT_MIN_VERSIONS.
        return parse(properties, "retentionDays", HistoryApi.DEFAULT_RETENTION_DAYS) == retentionDays
                && parse(properties, "minVersions", HistoryApi.DEFAULT_MIN_VERSIONS) == minVersions;
    }

    // a number that cannot be read falls back to the default
    private static int parse(Properties properties, String key, int fallback) {
        try {
            // A missing key yields the fallback's own text; "30 " trims to 30, while "" or "abc"
            // throws and returns the fallback. "-5" parses and is left to setRetention to refuse.
            return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    public Properties getDefaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("retentionDays", String.valueOf(HistoryApi.DEFAULT_RETENTION_DAYS));
        properties.setProperty("minVersions", String.valueOf(HistoryApi.DEFAULT_MIN_VERSIONS));
        return properties;
    }

    @Override
    public ExtensionPermission[] getExtensionPermissions() {
        return new ExtensionPermission[0];
    }

    @Override
    public synchronized void start() {
        // A second start returns here with no side effects.
        if (timer != null) return;
        current = this;
        LicenceGate.noteUse();
        // one daemon thread for all background work
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Evmelin Channel History");
            thread.setDaemon(true);
            return thread;
        });
        // pick up the objects that existed or changed while history was not recording
        timer.schedule(this::reconcile, 20, TimeUnit.SECONDS);
        // catches global scripts changes the listener did not report
        timer.scheduleWithFixedDelay(this::checkScriptsQuietly, 80, 60, TimeUnit.SECONDS);
        // apply retention regularly; it also runs after every settings change
        timer.scheduleWithFixedDelay(this::prune, 2, 360, TimeUnit.MINUTES);
        try {
            listener = new ScriptsListener(this);
            // If registration fails, start still completes, and scripts changes are found only by
            // the repeating check.
            EventController.getInstance().addListener(listener);
        } catch (Exception e) {
            LOG.warn("Channel History: global scripts changes will be found by the minute check only: " + e.getMessage());
        }
        LOG.info("Channel History started: keeping " + service.retentionDays() + " days and at least "
                + service.minVersions() + " versions of each object.");
    }

    @Override
    public synchronized void stop() {
        if (listener != null) {
            try {
                // The listener is removed before the timer is shut down; an event that arrives in
                // between sees a null timer and schedules nothing.
                EventController.getInstance().removeListener(listener);
            } catch (Exception ignored) {
            }
        }
        listener = null;
        // shutdownNow drops queued tasks and interrupts a running one, so a reconcile or prune may
        // stop partway.
        if (timer != null) timer.shutdownNow();
        timer = null;
        current = null;
    }

    @Override
    public void save(Channel channel, ServerEventContext context) {
        // Revision 1 gives the note "Created", which the service uses as the summary of a first
        // version or puts in front of a later one. A null revision is checked before unboxing and
        // gives no note.
        Integer revision = channel.getRevision();
        record(HistoryService.Kind.CHANNEL, channel.getId(), channel.getName(), channel, revision, userId(context),
                revision != null && revision == 1 ? "Created" : null);
    }

    @Override
    public void remove(Channel channel, ServerEventContext context) {
        deleted(HistoryService.Kind.CHANNEL, channel.getId(), channel.getName(), context);
    }

    // deployment is not a save
    @Override
    public void deploy(Channel channel, ServerEventContext context) {
    }

    @Override
    public void deploy(ServerEventContext context) {
    }

    @Override
    public void undeploy(String channelId, ServerEventContext context) {
    }

    @Override
    public void undeploy(ServerEventContext context) {
    }

    @Override
    public void save(CodeTemplateLibrary library, ServerEventContext context) {
        // Same revision rule as for channels.
        Integer revision = library.getRevision();
        record(HistoryService.Kind.LIBRARY, library.getId(), library.getName(), library, revision, userId(context),
                revision != null && revision == 1 ? "Created" : null);
    }

    @Override
    public void remove(CodeTemplateLibrary library, ServerEventContext context) {
        deleted(HistoryService.Kind.LIBRARY, library.getId(), library.getName(), context);
    }

    @Override
    public void save(CodeTemplate template, ServerEventContext context) {
        // Same revision rule as for channels.
        Integer revision = template.getRevision();
        record(HistoryService.Kind.TEMPLATE, template.getId(), template.getName(), template, revision, userId(context),
                revision != null && revision == 1 ? "Created" : null);
    }

    @Override
    public void remove(CodeTemplate template, ServerEventContext context) {
        deleted(HistoryService.Kind.TEMPLATE, template.getId(), template.getName(), context);
    }

    private static Integer userId(ServerEventContext context) {
        // A null context gives a null user id, which is passed on to Engine.username as it is.
        return context == null ? null : context.getUserId();
    }

    /* Returns the saved version, or null when nothing was saved or the recording failed. */
    Map<String, Object> record(HistoryService.Kind kind, String id, String name, Object object, Integer revision,
            Integer userId, String note) {
        // RESTORING is read on the calling thread, so only a save made on the thread that set it
        // is recorded as a restore; otherwise restoredFrom is null.
        return record(kind, id, name, object, revision, new HistoryService.Save(userId, Engine.username(userId), RESTORING.get(), note));
    }

    private Map<String, Object> record(HistoryService.Kind kind, String id, String name, Object object,
            Integer revision, HistoryService.Save save) {
        try {
            // The whole object is serialised to XML; the service compares that XML with the last
            // stored version to decide whether anything changed.
            String xml = ObjectXMLSerializer.getInstance().serialize(object);
            return service.record(kind, id, name, xml, revision, save);
        } catch (Throwable t) {
            // a failed recording must not fail the save itself
            LOG.error("Channel History could not record a save of " + kind.words + " "
                    + "\"" + name + "\" (" + id + ")", t);
            Map<String, String> details = new LinkedHashMap<>();
            details.put("Type", kind.words);
            details.put("Id", id);
            details.put("Name", name);
            details.put("Reason", String.valueOf(t.getMessage()));
            // The event carries the saving user's id, which may be null.
            Engine.event("Channel History could not record a save", ServerEvent.Level.ERROR, save.userId, details);
            return null;
        }
    }

    private void deleted(HistoryService.Kind kind, String id, String name, ServerEventContext context) {
        try {
            // The service ignores objects with no recorded versions; a failure here is only
            // logged, with no server event.
            service.markDeleted(kind, id, Engine.username(userId(context)));
        } catch (Throwable t) {
            LOG.error("Channel History could not mark " + kind.words + " \"" + name + "\" as deleted", t);
        }
    }

    /* Deployment order first, then the rest alphabetically. */
    static Map<String, String> ordered(Map<String, String> scripts) {
        // For example, keys Postprocessor, Zeta, Deploy and Alpha come out as Deploy,
        // Postprocessor, Alpha, Zeta. putIfAbsent leaves the fixed keys where they are, and
        // TreeMap sorts the rest by case-sensitive String order.
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : List.of("Deploy", "Undeploy", "Preprocessor", "Postprocessor")) {
            if (scripts.containsKey(key)) result.put(key, scripts.get(key));
        }
        new TreeMap<>(scripts).forEach(result::putIfAbsent);
        return result;
    }

    /**
     * Reads the global scripts and stores them only when they differ from the last version.
     * Synchronised, because the listener, the timer check and the start-up check can run it.
     *
     * @param restoredFrom the version this save restores from, if it is a restore
     */
    synchronized Map<String, Object> checkScripts(Integer userId, Integer restoredFrom) throws Exception {
        Map<String, String> scripts = ControllerFactory.getFactory().createScriptController().getGlobalScripts();
        // stored in a fixed key order, so a different order alone is not a change
        String xml = ObjectXMLSerializer.getInstance().serialize(new LinkedHashMap<>(ordered(scripts)));

        String user, note;
        // Attribution order is an explicit user id, then the pending event user if the event is at
        // most 120000 ms old, then "System" or "unknown". An event at time t is attributed by the
        // check at t + 2 s, but not by one at t + 130 s.
        if (userId != null) {
            user = Engine.username(userId);
        } else if (pendingScriptsUser != null && System.currentTimeMillis() - pendingScriptsAt <= ATTRIBUTION_WINDOW_MS) {
            userId = pendingScriptsUser;
            user = Engine.username(userId);
        } else {
            // the first recorded version is the system's; later changes nobody can be named for are unknown
            user = service.latestVersion(HistoryService.Kind.SCRIPTS, SCRIPTS_ID) != null ? "unknown" : "System";
        }
        // Decided before record runs, so only the very first stored version carries this note.
        note = service.latestVersion(HistoryService.Kind.SCRIPTS, SCRIPTS_ID) == null ? "First recorded version" : null;

        Map<String, Object> saved = service.record(HistoryService.Kind.SCRIPTS, SCRIPTS_ID, "Global scripts", xml,
                null, new HistoryService.Save(userId, user, restoredFrom, note));
        // The pending user is cleared only when a version was stored. If the 2-second check finds
        // no change yet, the 10-second check can still name the event's user.
        if (saved != null) pendingScriptsUser = null;
        return saved;
    }

    // an exception thrown from a repeated task would stop its later runs
    private void checkScriptsQuietly() {
        try {
            checkScripts(null, null);
        } catch (Throwable t) {
            LOG.warn("Channel History could not check the global scripts: " + t.getMessage());
        }
    }

    /* Notes who set the global scripts and checks the scripts shortly afterwards. */
    static final class ScriptsListener extends EventListener {
        private final HistoryServerPlugin plugin;

        ScriptsListener(HistoryServerPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public Set<EventType> getEventTypes() {
            // Only server events reach processEvent; the name is filtered there.
            return EnumSet.of(EventType.SERVER);
        }

        @Override
        protected void onShutdown() {
        }

        @Override
        protected void processEvent(Event event) {
            if (!(event instanceof ServerEvent) || !SET_GLOBAL_SCRIPTS_EVENT.equals(((ServerEvent) event).getName())) return;
            // The user is written before the time, and both are read unsynchronised by
            // checkScripts.
            plugin.pendingScriptsUser = ((ServerEvent) event).getUserId();
            plugin.pendingScriptsAt = System.currentTimeMillis();
            ScheduledExecutorService executor = plugin.timer;
            // Before start or after stop the user is still noted, but no check is scheduled.
            if (executor == null) return;
            // check shortly after the event, and once more a little later
            executor.schedule(plugin::checkScriptsQuietly, 2, TimeUnit.SECONDS);
            // The second check covers a change that was not yet visible at 2 seconds; once the
            // first check stores a version, the second finds no difference and stores nothing.
            executor.schedule(plugin::checkScriptsQuietly, 10, TimeUnit.SECONDS);
        }
    }

    /* Records objects that are new or changed since history last recorded, marks the ones gone as deleted, and checks the global scripts */
    void reconcile() {
        try {
            HistoryService.Save existed = new HistoryService.Save(null, "System", null, "First recorded version");
            // For an object that already has history, this note is put in front of the diff
            // summary; an unchanged object stores nothing, because record returns null.
            HistoryService.Save unknown = new HistoryService.Save(null, "unknown", null, "Changed while history was not recording");
            // One set is reused per kind and cleared between kinds, so markGone compares each kind
            // only against its own live ids.
            Set<String> live = new HashSet<>();

            for (Channel channel : ControllerFactory.getFactory().createChannelController().getChannels(null)) {
                live.add(channel.getId());
                // An object with no versions yet is recorded as the system's first version; one
                // with history is recorded as changed by an unknown user.
                boolean tracked = service.latestVersion(HistoryService.Kind.CHANNEL, channel.getId()) != null;
                record(HistoryService.Kind.CHANNEL, channel.getId(), channel.getName(), channel,
                        channel.getRevision(), tracked ? unknown : existed);
            }
            markGone(HistoryService.Kind.CHANNEL, live);

            live.clear();
            // Any exception outside record (which catches its own) ends the whole pass, so a
            // failure listing channels also skips the libraries, templates and scripts below.
            for (CodeTemplateLibrary library : ControllerFactory.getFactory().createCodeTemplateController().getLibraries(null, false)) {
                live.add(library.getId());
                boolean tracked = service.latestVersion(HistoryService.Kind.LIBRARY, library.getId()) != null;
                record(HistoryService.Kind.LIBRARY, library.getId(), library.getName(), library,
                        library.getRevision(), tracked ? unknown : existed);
            }
            markGone(HistoryService.Kind.LIBRARY, live);

            live.clear();
            for (CodeTemplate template : ControllerFactory.getFactory().createCodeTemplateController().getCodeTemplates(null)) {
                live.add(template.getId());
                boolean tracked = service.latestVersion(HistoryService.Kind.TEMPLATE, template.getId()) != null;
                record(HistoryService.Kind.TEMPLATE, template.getId(), template.getName(), template,
                        template.getRevision(), tracked ? unknown : existed);
            }
            markGone(HistoryService.Kind.TEMPLATE, live);

            checkScripts(null, null);
        } catch (Throwable t) {
            LOG.error("Channel History could not complete its start-up check", t);
        }
    }

    /* Mark the objects that are no longer there as deleted, except objects already marked */
    private void markGone(HistoryService.Kind kind, Set<String> live) throws Exception {
        for (Map.Entry<String, Map<String, Object>> known : service.catalog(kind).entrySet()) {
            // Objects already marked deleted are skipped, so their original deletedAt and
            // deletedBy stay as they are.
            if (!live.contains(known.getKey()) && !Boolean.TRUE.equals(known.getValue().get("deleted")))
                service.markDeleted(kind, known.getKey(), "unknown");
        }
    }

    /* Applies the retention to every object. Runs on the plugin's own thread */
    private void prune() {
        try {
            // pruneAll returns the total number of versions removed across every kind.
            int removed = service.pruneAll();
            // Logs only when something was removed, so a 6-hourly run that changes nothing stays
            // silent.
            if (removed > 0)
                LOG.info("Channel History removed " + removed + " versions older than "
                        + service.retentionDays() + " days (the newest " + service.minVersions()
                        + " of each object are always kept).");
        } catch (Throwable t) {
            LOG.warn("Channel History could not apply retention: " + t.getMessage());
        }
    }
}
