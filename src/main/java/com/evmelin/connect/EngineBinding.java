package com.evmelin.connect;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Where the plug-in meets the engine: settings, encrypted storage, the local API and the audit log.
 */
public final class EngineBinding implements ConnectAgent.Engine {

    /** Prefix of a secret stored encrypted by the engine. */
    private static final String ENC = "enc:";
    private static final Logger LOG = LogManager.getLogger(EngineBinding.class);

    public EngineBinding(String pluginName) {
        this.pluginName = pluginName;
    }

    /** Loads settings outside a Settings save. */
    public boolean load(Properties loaded) {
        return load(loaded, false);
    }

    /**
     * Adopts configuration and reports whether it changed and was saved. A save from the Settings
     * panel cannot change licence keys or the Connect Hub identity; a change to either is reported.
     */
    public synchronized boolean load(Properties loaded, boolean fromSettings) {
        // Defaults go in first so that any loaded key overrides them, and a key missing from the
        // load still has a value.
        Properties incoming = new Properties();
        incoming.putAll(ConnectSettings.defaults());
        if (loaded != null) {
            incoming.putAll(loaded);
        }
        boolean changed = false;
        if (fromSettings) {
            Properties running = properties;
            // This copy is taken before licence keys are stripped, so the comparisons below still
            // see what the Settings panel actually sent.
            Properties arriving = new Properties(); arriving.putAll(incoming);
            // Licence keys are not set from the Settings panel: the running values are kept, and a
            // key that differs from what arrived counts as a change.
            for (String name : incoming.stringPropertyNames()) {
                if (licenceKey(name)) {
                    incoming.remove(name);
                }
            }
            for (String name : running.stringPropertyNames()) {
                if (licenceKey(name)) {
                    incoming.setProperty(name, running.getProperty(name));
                }
            }
            // Both directions are checked. A key only the engine holds compares against null and
            // counts as a change, and the second loop catches a key that only the save holds.
            for (String name : running.stringPropertyNames()) {
                if (licenceKey(name) && !running.getProperty(name).equals(arriving.getProperty(name))) {
                    changed = true;
                }
            }
            for (String name : arriving.stringPropertyNames()) {
                if (licenceKey(name) && !arriving.getProperty(name).equals(running.getProperty(name))) {
                    changed = true;
                }
            }
            // This mutates incoming, so it runs after licence keys are restored and before secrets
            // are encrypted.
            IdentityGuard guard = guardIdentity(running, incoming);
            if (guard.refused) {
                changed = true;
                record("FAILURE", "Settings save tried to set the Connect Hub identity; the engine kept its own. Pair with a pairing key instead.", Map.of());
            }
            if (guard.hubMoved) {
                record("SUCCESS", "Connect Hub address changed: the engine will pair again with a pairing key", Map.of());
            }
            // A dropped identity is stored, so it doesn't come back with the saved keys at restart.
            changed |= guard.cleared || guard.hubMoved;
        }
        // Secrets are stored encrypted. A value already carrying the prefix is left alone, so
        // re-saving never encrypts twice. Empty values stay empty.
        for (String name : new String[] {"connect.engineUserPassword", "connect.privateKey", "connect.pairingKey"}) {
            String value = incoming.getProperty(name);
            if (value != null && !value.isEmpty() && !value.startsWith(ENC)) {
                incoming.setProperty(name, ENC + encrypt(value));
                changed = true;
            }
        }
        // A new object replaces the old one, which is what makes the reference check in settings()
        // drop its cached snapshot.
        properties = incoming;
        // Nothing is written when nothing changed.
        if (changed) {
            persist(incoming);
        }
        return changed;
    }

    /** What the identity guard did to an incoming configuration. */
    record IdentityGuard(boolean refused, boolean cleared, boolean hubMoved) {}

    /**
     * Protects the Connect Hub identity from a Settings save.
     *
     * <ul>
     *   <li>Sending back the engine's own identity: allowed.</li>
     *   <li>Setting it to anything else: refused, the engine's own value is kept.</li>
     *   <li>Clearing it: allowed, it means "re-pair"; the whole identity and engine name are dropped.</li>
     *   <li>Moving a paired engine to a different Connect Hub: allowed but treated as Disconnect.</li>
     * </ul>
     *
     * Mutates {@code incoming} to the configuration that should actually be stored.
     */
    static IdentityGuard guardIdentity(Properties running, Properties incoming) {
        boolean refused = false;
        boolean cleared = false;
        boolean paired = !running.getProperty("connect.engineId", "").isEmpty();

        for (String identityKey : IDENTITY) {
            String ours = running.getProperty(identityKey, "");
            String theirs = incoming.getProperty(identityKey, "");
            // An empty value counts as clearing only when the engine holds one. Empty on both
            // sides changes nothing.
            if (theirs.isEmpty()) {
                cleared |= !ours.isEmpty();
            } else if (!theirs.equals(ours)) {
                refused = true;
                // If the engine has no value, a sent one is dropped rather than adopted.
                if (ours.isEmpty()) {
                    incoming.remove(identityKey);
                } else {
                    incoming.setProperty(identityKey, ours);
                }
            }
        }

        // A paired engine whose Connect Hub address changed gives up its identity.
        boolean hubMoved = paired && !running.getProperty("connect.hub", "").trim()
                .equals(incoming.getProperty("connect.hub", "").trim());

        // Clearing any single identity key drops all three, including a value the refusal branch
        // above had just restored.
        if (cleared || hubMoved) {
            for (String identityKey : IDENTITY) {
                incoming.remove(identityKey);
            }
            // The name we were known by belongs to the identity just dropped.
            incoming.remove("connect.engineName");
        }
        return new IdentityGuard(refused, cleared, hubMoved);
    }

    static final String[] IDENTITY = {
        "connect.engineId", "connect.privateKey", "connect.hubPublicKey"
    };

    /** Decrypted view of the current properties, cached until they are replaced. */
    @Override
    public ConnectSettings settings() {
        Properties current = properties;
        ConnectSettings cached = snapshot;
        // The cache is only valid by reference. It depends on properties always being replaced,
        // never mutated in place. Two racing callers may each build a snapshot, and the last one
        // written is kept.
        if (cached != null && cached.properties() == current) {
            return cached;
        }
        ConnectSettings fresh = new ConnectSettings(current,
                decrypt(current.getProperty("connect.privateKey")),
                decrypt(current.getProperty("connect.engineUserPassword")),
                decrypt(current.getProperty("connect.pairingKey")));
        snapshot = fresh;
        return fresh;
    }

    /**
     * Carries settings over from another plug-in name when this one is not paired yet and the other
     * one is paired or in connect mode.
     */
    public Properties migrateFrom(String otherPluginName, Properties loaded) {
        // An engine that is already paired keeps its own settings.
        if (loaded != null && loaded.getProperty("connect.engineId") != null) {
            return loaded;
        }
        try {
            Properties previous = com.solvelix.connect.server.controllers.ExtensionController
                    .getInstance().getPluginProperties(otherPluginName);
            // && binds tighter than ||, so this returns when there is no previous configuration,
            // or when it has no engineId and its mode is not "connect".
            if (previous == null || previous.getProperty("connect.engineId") == null
                    && !"connect".equals(previous.getProperty("connect.mode"))) {
                return loaded;
            }
            Properties merged = new Properties();
            if (loaded != null) {
                merged.putAll(loaded);
            }
            // On any key present in both, the other plug-in's value wins.
            merged.putAll(previous);
            persist(merged);
            LOG.info("Evmelin Hub: settings carried over from " + otherPluginName);
            return merged;
        } catch (Exception e) {
            // Any failure leaves the loaded settings as they were.
            return loaded;
        }
    }

    /** The engine account the plug-in creates and manages. */
    static final String MANAGED_USER = "evmelin-connect";
    static final String MANAGED_DESCRIPTION =
            "Created by Evmelin Hub. Requests from Connect Hub run as this user.";
    static final String ADDON_CATEGORY = "Evmelin Licence";
    static final String HUB_POINT = "Evmelin Hub";

    /**
     * The engine account a credential-free connection acts as, created the way an administrator
     * would create it in the users panel. A user the plug-in made is one it may reset: the marker is
     * the description, which is also what lets {@link #retireEngineUser()} do the same work on the
     * way out. Returns null when ready, otherwise the problem to show.
     */
    @Override
    public synchronized String ensureEngineUser() {
        ConnectSettings cfg = settings();
        // The user is ready when it is named and its stored password decrypted. A failed decrypt
        // yields null and falls through to setup.
        if (!cfg.engineUser().isEmpty() && cfg.engineUserPassword() != null) {
            return null;
        }
        // A user the plug-in did not create is never reset. Only its password can be supplied.
        if (!cfg.engineUser().isEmpty() && !cfg.engineUserManaged()) {
            return "Enter the password of engine user " + cfg.engineUser() + " under Advanced.";
        }
        try {
            com.solvelix.connect.server.controllers.UserController users =
                    com.solvelix.connect.server.controllers.ControllerFactory.getFactory().createUserController();
            com.solvelix.connect.model.User user = users.getUser(null, MANAGED_USER);
            // The description is the ownership marker. An account with this name but another
            // description belongs to someone else.
            if (user != null && !MANAGED_DESCRIPTION.equals(user.getDescription())) {
                return "A user named " + MANAGED_USER + " already exists. Enter its password under Advanced, or rename that user.";
            }
            if (user == null) {
                user = new com.solvelix.connect.model.User();
                user.setUsername(MANAGED_USER);
                user.setFirstName("Evmelin");
                user.setLastName("Hub");
                user.setOrganization("Evmelin");
                user.setEmail("hub@connect.example");
                user.setDescription(MANAGED_DESCRIPTION);
                users.updateUser(user);
                // The account is read back so its id, needed for the password call, is known.
                user = users.getUser(null, MANAGED_USER);
                if (user == null) {
                    return "Couldn't create engine user " + MANAGED_USER + ".";
                }
            }
            // Tries growing lengths until the engine's own password policy accepts one.
            String password = null;
            // This tries lengths 32, 48 and 64. A null or empty list of objections means the
            // password was accepted.
            for (int i = 0; i < 3 && password == null; i++) {
                String candidate = randomPassword(32 + i * 16);
                java.util.List<String> refused =
                        users.checkOrUpdateUserPassword(user.getId(), candidate);
                if (refused == null || refused.isEmpty()) {
                    password = candidate;
                }
            }
            if (password == null) {
                return "This engine's password rules refused a generated password for " + MANAGED_USER + ".";
            }
            // A copy is replaced rather than edited, so readers never see a half-updated set and
            // the settings cache is invalidated.
            Properties updated = new Properties();
            updated.putAll(properties);
            updated.setProperty("connect.engineUser", MANAGED_USER);
            updated.setProperty("connect.engineUserPassword", ENC + encrypt(password));
            updated.setProperty("connect.engineUserManaged", "true");
            properties = updated;
            persist(updated);
            record("SUCCESS", "Evmelin Hub set up its engine user " + MANAGED_USER, Map.of());
            return null;
        } catch (Exception e) {
            LOG.warn("Evmelin Hub: engine user setup failed: " + e);
            return "Couldn't set up engine user " + MANAGED_USER + ": " + e.getMessage();
        }
    }

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    /**
     * Any length below 4 still yields 4 characters, one from each class. The classes leave out
     * characters such as I, O, l, 0 and 1.
     */
    static String randomPassword(int length) {
        // Each class is represented: a password short of one of them can be refused by the policy.
        String[] classes = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789", "!#%+-=?@^_~"};
        StringBuilder password = new StringBuilder();
        for (String cls : classes) {
            password.append(cls.charAt(RANDOM.nextInt(cls.length())));
        }
        String alphabet = String.join("", classes);
        while (password.length() < length) {
            password.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        // Fisher-Yates, so the guaranteed characters do not sit at the front.
        for (int i = password.length() - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            char t = password.charAt(i);
            password.setCharAt(i, password.charAt(j));
            password.setCharAt(j, t);
        }
        return password.toString();
    }

    /**
     * Disconnect on a session that was never credential-free is a no-op.
     *
     * The account is kept but its password is reset to an unknown one, so Disconnect leaves nothing
     * that can still sign in; the engine user settings are then dropped.
     */
    public synchronized void retireEngineUser() {
        ConnectSettings cfg = settings();
        // Only the account this plug-in manages is retired, and only when settings name it.
        if (!cfg.engineUserManaged() || !MANAGED_USER.equals(cfg.engineUser())) {
            return;
        }
        try {
            com.solvelix.connect.server.controllers.UserController users =
                    com.solvelix.connect.server.controllers.ControllerFactory.getFactory().createUserController();
            com.solvelix.connect.model.User user = users.getUser(null, MANAGED_USER);
            // The description is checked again, so an account renamed or taken over since setup is
            // left untouched.
            if (user != null && MANAGED_DESCRIPTION.equals(user.getDescription())) {
                users.checkOrUpdateUserPassword(user.getId(), randomPassword(64));
            }
        } catch (Exception e) {
            LOG.warn("Evmelin Hub: couldn't reset engine user " + MANAGED_USER + " after Disconnect: " + e);
        }
        // The engine user settings are dropped even when the password reset failed. The failure is
        // only logged.
        Properties updated = new Properties();
        updated.putAll(properties);
        for (String name : new String[] {"connect.engineUser", "connect.engineUserPassword", "connect.engineUserManaged"}) {
            updated.remove(name);
        }
        properties = updated;
        persist(updated);
        record("SUCCESS", "Evmelin Hub disconnected; engine user " + MANAGED_USER + " can no longer sign in",
                Map.of());
    }

    /** Licence state keys, which a Settings save cannot change. */
    static boolean licenceKey(String key) {
        // Anything under connect.licence or connect.firstUse. is licence state.
        boolean protectedKey =
                key.startsWith("connect.licence") || key.startsWith("connect.firstUse.");
        return protectedKey;
    }

    private static String addOnFirstUseOf(String key) {
        try {
            return com.solvelix.connect.server.controllers.ConfigurationController.getInstance()
                    .getProperty(ADDON_CATEGORY, key + ".firstUse");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Routes the licence to the store once it is initialised. The adapter never names the plug-in;
     * writes go through {@link #merge} (durable) and reads through the cached properties.
     */
    public void bindLicence() {
        // The reads see whichever properties object is current at the time of the call, not the
        // one present at binding.
        Licence.bind(new Licence.Store() {
            @Override
            public String get(String key) { return properties.getProperty(key); }
            @Override
            public void put(Map<String, String> values) { merge(values); }
            // Read from the server directly rather than from the cached properties.
            @Override
            public String addOnFirstUse(String key) {
                return addOnFirstUseOf(key);
            }
            @Override
            public void event(boolean ok, String summary) {
                record(ok ? "SUCCESS" : "FAILURE", summary, Map.of());
            }
        });
    }

    /** Merges into the saved properties and persists (durable across a node restart). */
    private synchronized void merge(Map<String, String> values) {
        // Keys not named in values are kept. Named keys are overwritten.
        Properties updated = new Properties();
        updated.putAll(properties);
        values.forEach(updated::setProperty);
        properties = updated;
        persist(updated);
    }

    /**
     * A licence store that reads and writes the plug-in's stored properties directly, for use
     * without an {@code EngineBinding}.
     */
    static Licence.Store directStore() {
        return new Licence.Store() {
            @Override
            public String get(String name) {
                try {
                    // Each read goes to stored properties, with no caching. Any failure reads as
                    // absent.
                    Properties stored = com.solvelix.connect.server.controllers.ExtensionController
                            .getInstance().getPluginProperties(HUB_POINT);
                    return stored == null ? null : stored.getProperty(name);
                } catch (Throwable e) {
                    return null;
                }
            }
            @Override
            public void put(Map<String, String> values) {
                try {
                    // Only the given values are sent. No existing stored properties are merged in
                    // here.
                    Properties updated = new Properties();
                    values.forEach(updated::setProperty);
                    com.solvelix.connect.server.controllers.ExtensionController.getInstance()
                            .setPluginProperties(HUB_POINT, updated, true);
                } catch (Throwable e) {
                    LOG.warn("Evmelin Hub: couldn't save licence details: " + e);
                }
            }
            // The server's own first-use stamp.
            @Override
            public String addOnFirstUse(String name) {
                return addOnFirstUseOf(name);
            }
        };
    }

    private volatile String lastRefusedLicence;

    /** Checks a licence sent by Connect Hub; a refusal is recorded once per distinct licence. */
    @Override
    public void deliverLicence(String signed) {
        // Any accepted licence refreshes the confirmation time, whether or not it was seen before.
        Licence.Checked verdict = Licence.engine().receive(signed, "hub", null);
        if (verdict.ok()) {
            licenceConfirmed = System.currentTimeMillis();
            return;
        }
        // Only the most recent refusal is remembered. Two different refused licences arriving
        // alternately are each recorded every time.
        if (!signed.equals(lastRefusedLicence)) {
            lastRefusedLicence = signed;
            record("FAILURE", "Refused a licence from Connect Hub: " + verdict.problem, Map.of());
            LOG.warn("Evmelin Hub: refused a licence from Connect Hub: " + verdict.problem);
        }
    }

    /**
     * The timestamp is static, so it is shared by every EngineBinding in the JVM and stays 0 until
     * the first accepted licence.
     */
    public static long licenceConfirmed() {
        return licenceConfirmed;
    }

    /** When Connect Hub last delivered a licence that was accepted, in epoch milliseconds. */
    private static volatile long licenceConfirmed;

    /** Pairs and stores the private key encrypted; the old pairing key is gone after use. */
    @Override
    public synchronized void savePairing(String engineId, String name, String privateKey, String hub) {
        Properties updated = new Properties();
        updated.putAll(properties);
        updated.setProperty("connect.engineId", engineId);
        // A null or empty name keeps whatever engine name was stored before.
        if (name != null && !name.isEmpty()) {
            updated.setProperty("connect.engineName", name);
        }
        updated.setProperty("connect.privateKey", ENC + encrypt(privateKey));
        updated.setProperty("connect.hubPublicKey", hub);
        // The pairing key is one-use and goes once pairing is stored.
        updated.remove("connect.pairingKey");
        properties = updated;
        persist(updated);
    }

    // --- Storage -----------------------------------------------------------

    private final String pluginName;
    private volatile Properties properties = new Properties();
    private volatile ConnectSettings snapshot;
    private volatile LocalApi api;

    /**
     * A failure throws after callers have already swapped properties in memory, so the running
     * settings stay ahead of what is stored.
     */
    private void persist(Properties updated) {
        try {
            com.solvelix.connect.server.controllers.ExtensionController
                    .getInstance().setPluginProperties(pluginName, updated);
        } catch (Exception e) {
            throw new IllegalStateException("Could not save Evmelin Hub settings", e);
        }
    }

    private static String encrypt(String text) {
        try {
            return com.solvelix.connect.server.controllers.ConfigurationController
                    .getInstance().getEncryptor().encrypt(text);
        } catch (Exception e) {
            throw new IllegalStateException("Engine encryption is unavailable", e);
        }
    }

    private static String decrypt(String stored) {
        // Only values with the prefix are decrypted. An unprefixed value is never used as a secret
        // and reads as null.
        if (stored == null || !stored.startsWith(ENC)) {
            return null;
        }
        try {
            return com.solvelix.connect.server.controllers.ConfigurationController
                    .getInstance().getEncryptor().decrypt(stored.substring(ENC.length()));
        } catch (Exception e) {
            LOG.warn("Evmelin Hub: a stored secret could not be decrypted; enter it again in Settings");
            return null;
        }
    }

    // --- Engine access -----------------------------------------------------

    /** Calls the engine's local REST API as the engine user. */
    @Override
    public LocalApi.Result call(String verb, String path, String body) throws Exception {
        LocalApi local = api;
        // The API is built on first use. Concurrent first calls may each build one, and the last
        // assignment wins.
        if (local == null) {
            api = local = localApi();
        }
        ConnectSettings cfg = settings();
        return local.call(verb, path, body, cfg.engineUser(), cfg.engineUserPassword());
    }

    /** A large GET, e.g. one channel, read up to {@code maxBytes}. */
    @Override
    public LocalApi.Result fetchLarge(String path, int maxBytes) throws Exception {
        LocalApi local = api;
        if (local == null) {
            api = local = localApi();
        }
        ConnectSettings cfg = settings();
        return local.call("GET", path, null, cfg.engineUser(), cfg.engineUserPassword(), maxBytes);
    }

    /** Built from the engine's own configuration, never from anything on the connection. */
    private static LocalApi localApi() throws Exception {
        com.solvelix.connect.server.controllers.ConfigurationController cfg =
                com.solvelix.connect.server.controllers.ConfigurationController.getInstance();
        Properties solvelix = new Properties();
        try (var in = new java.io.FileInputStream(
                java.nio.file.Path.of(cfg.getConfigurationDir(), "solvelix.properties").toFile())) {
            solvelix.load(in);
        }
        // Only the HTTPS port is used, and the call always goes to loopback.
        String port = solvelix.getProperty("https.port", "8443").trim();
        // The deployment's web context path, / unless configured otherwise.
        String contextPath = solvelix.getProperty("http.contextpath", "/").trim();
        if (!contextPath.endsWith("/")) {
            contextPath = contextPath + "/";
        }
        // The ${dir.appdata} placeholder is resolved against the engine's application data
        // directory.
        String keystore = solvelix.getProperty("keystore.path", "${dir.appdata}/keystore.jks")
                .replace("${dir.appdata}", cfg.getApplicationDataDir());
        return new LocalApi(
                "https://127.0.0.1:" + port + contextPath + "api", keystore,
                solvelix.getProperty("keystore.type", "JCEKS").trim(),
                solvelix.getProperty("keystore.storepass", "").toCharArray());
    }

    /** Dispatches an engine event with bounded, cleaned attributes. */
    @Override
    @SuppressWarnings("unchecked")
    public void record(String outcome, String summary, Map<String, String> context) {
        try {
            Map<String, String> attributes = new java.util.LinkedHashMap<>();
            // Source and summary are inserted first so the attribute cap can never cut them off.
            attributes.put("source", HUB_POINT);
            attributes.put("summary", summary);
            // Context keys are namespaced under "actor." so they cannot overwrite source or
            // summary.
            context.forEach((k, v) -> attributes.put("actor." + k, v));
            Map<String, String> cleaned = EventText.attributes(attributes);
            com.solvelix.connect.server.controllers.ConfigurationController cfg =
                    com.solvelix.connect.server.controllers.ConfigurationController.getInstance();
            com.solvelix.connect.model.ServerEvent event = new com.solvelix.connect.model.ServerEvent(
                    cfg.getServerId(), HUB_POINT,
                    com.solvelix.connect.model.ServerEvent.Level.INFORMATION,
                    "SUCCESS".equals(outcome)
                            ? com.solvelix.connect.model.ServerEvent.Outcome.SUCCESS
                            : com.solvelix.connect.model.ServerEvent.Outcome.FAILURE,
                    cleaned);
            com.solvelix.connect.server.controllers.EventController.getInstance().dispatchEvent(event);
        } catch (Exception ignored) {
            // A diagnostic write must never take the connection down with it.
        }
    }

    /** The engine's server version, or null when it cannot be read. */
    @Override
    public String engineVersion() {
        try {
            return com.solvelix.connect.server.controllers.ConfigurationController
                    .getInstance().getServerVersion();
        } catch (Exception e) {
            return null;
        }
    }

    /** From the build, not from anything the engine or Connect Hub sent. */
    @Override
    public String family() {
        return BuildInfo.FAMILY;
    }
}
