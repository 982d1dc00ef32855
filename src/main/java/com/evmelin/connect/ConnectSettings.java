package com.evmelin.connect;

import java.net.URI;
import java.util.Properties;

/**
 * Settings the Connect client reads from the plugin's own properties. Every key is prefixed
 * "connect.".
 */
public final class ConnectSettings {

    public static final String MODE = "connect.mode";
    public static final String HUB = "connect.hub";
    public static final String PAIRING_KEY = "connect.pairingKey";
    public static final String ENGINE_ID = "connect.engineId";
    public static final String PRIVATE_KEY = "connect.privateKey";
    public static final String HUB_PUBLIC_KEY = "connect.hubPublicKey";
    public static final String ENGINE_USER = "connect.engineUser";
    public static final String ENGINE_PASSWORD = "connect.engineUserPassword";
    public static final String PROXY = "connect.proxy";   // host:port, or a URI with host and port
    public static final String ENGINE_NAME = "connect.engineName";
    public static final String USER_MANAGED = "connect.engineUserManaged";
    public static final String ACCESS = "connect.access";                // monitor | manage | full
    public static final String BACKUP = "connect.backup";
    public static final String RESTRICT_PHI = "connect.restrictPhi"; // false|true
    public static final String MONITOR = "monitor", MANAGE = "manage", FULL = "full";

    private final Properties props;
    private final String privateKey, password;

    public ConnectSettings(Properties props, String privateKey, String password) {
        // Without an override, the pairing key comes from the properties themselves.
        this(props, privateKey, password, props.getProperty(PAIRING_KEY));
    }

    /** The pairing key is passed separately from the properties; null or empty means none. */
    public ConnectSettings(Properties props, String privateKey, String password, String pairingKeyOverride) {
        this.props = props;
        this.privateKey = privateKey;
        this.password = password;
        this.pairingKey = pairingKeyOverride;
    }
    private final String pairingKey;

    /** Defaults for a fresh install — Diagnostics only, monitor access. */
    public static Properties defaults() {
        Properties p = new Properties();
        p.setProperty(MODE, "diagnostics");
        p.setProperty(ACCESS, MONITOR);
        return p;
    }

    /** The raw plugin properties. */
    Properties properties() { return props; }

    /**
     * Connect mode also needs a usable hub; an unparseable or non-https hub keeps the plugin out
     * of Connect mode.
     */
    public boolean connectMode() { return "connect".equals(props.getProperty(MODE)) && hub() != null; }

    /** The hub used when no hub is configured. */
    public static final String DEFAULT_HUB = "https://hub.connect-vendor.example";

    /**
     * The configured hub (or {@link #DEFAULT_HUB}) reduced to scheme://host[:port], or null
     * when it is not https (plain http only for localhost/127.0.0.1), carries user info or a
     * query, or has no host.
     */
    public String hub() {
        String v = props.getProperty(HUB, "").trim();
        if (v.isEmpty()) v = DEFAULT_HUB;
        try {
            URI u = URI.create(v);
            boolean local = "http".equals(u.getScheme())
                && ("localhost".equals(u.getHost()) || "127.0.0.1".equals(u.getHost()));
            // The && binds tighter, so this refuses any scheme other than https unless it is local
            // http.
            if (!"https".equals(u.getScheme()) && !local || u.getUserInfo() != null || u.getQuery() != null
                    || u.getHost() == null) return null;
            return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (Exception e) { return null; }
    }

    /** The pairing key when it has the expected shape, else null. */
    public String pairingKey() {
        String v = pairingKey == null ? "" : pairingKey.trim();
        // The optional suffix after the dot is 16 or 64 lowercase hex characters; any other shape
        // voids the whole key.
        return v.matches("gcp_pair_[A-Za-z0-9_-]{32,64}(\\.([0-9a-f]{16}|[0-9a-f]{64}))?") ? v : null;
    }

    /** The fingerprint after the dot in the pairing key, or null when the key has none or is
     *  invalid. */
    public String hubKeyFingerprint() {
        String key = pairingKey();
        int dot = key == null ? -1 : key.indexOf('.');
        // The fingerprint is taken from the validated key, so it is always the 16 or 64 hex
        // characters after the dot.
        return dot < 0 ? null : key.substring(dot + 1);
    }
    public String engineId() {
        String v = props.getProperty(ENGINE_ID, "");
        return v.matches("eng_[A-Za-z0-9_-]{8,40}") ? v : null;
    }
    public String hubPublicKey() { return props.getProperty(HUB_PUBLIC_KEY); }
    public String privateKey() { return privateKey; }
    public String engineUser() { return props.getProperty(ENGINE_USER, "").trim(); }
    public boolean engineUserManaged() { return Boolean.parseBoolean(props.getProperty(USER_MANAGED)); }
    public String engineName() { return props.getProperty(ENGINE_NAME, ""); }
    public String engineUserPassword() { return password; }

    /** The configured outbound proxy, or null when none is set or it lacks a host or port. */
    public URI proxy() {
        String v = props.getProperty(PROXY, "").trim();
        if (v.isEmpty()) return null;
        // The form asks for host:port; a bare host:port is read as an http:// proxy. A proxy
        // without an explicit port is refused; URI reports -1 for it.
        try { URI u = URI.create(v.contains("://") ? v : "http://" + v); return u.getHost() != null && u.getPort() > 0 ? u : null; }
        catch (Exception e) { return null; }
    }

    /** Whether the owner turned backups on (default off). */
    public boolean backupWanted() { return "true".equals(props.getProperty(BACKUP)); }

    /** Backups are sent only when wanted, with content access and PHI restriction off. */
    public boolean backupEnabled() { return !restrictPhi() && allow().content && backupWanted(); }

    /** Non-null while backups are wanted but not enabled: the reason shown to the owner. */
    public String backupPaused() {
        if (backupWanted() && !backupEnabled())
            return restrictPhi() ? "Backups are off: Restrict patient data sent to Hub is on."
                : "Backups are paused: they include passwords and Configuration Map secrets, so they only go to the Hub when it has message access (Manage server).";
        return null;
    }

    /** The configured access tier. */
    public String access() {
        String v = props.getProperty(ACCESS, MONITOR);
        // An unknown tier falls back to the one with the fewest permissions.
        return MANAGE.equals(v) || FULL.equals(v) ? v : MONITOR;   // unknown value → safest tier
    }

    /** Whether patient data sent to the Hub is restricted. */
    public boolean restrictPhi() { return "true".equals(props.getProperty(RESTRICT_PHI)); }

    /** Effective permissions from the access tier; restrictPhi turns content off. */
    public ConnectProtocol.Allow allow() {
        // With PHI restricted, content is always off; manage and full still keep the second
        // permission, using the four-argument Allow.
        if (restrictPhi()) return new ConnectProtocol.Allow(false, !MONITOR.equals(access()), false, true);
        switch (access()) {
            case FULL:    return new ConnectProtocol.Allow(true, true, true);
            case MANAGE:  return new ConnectProtocol.Allow(false, true, true);
            // Any tier other than manage or full, including monitor, gets no permissions.
            default:      return new ConnectProtocol.Allow(false, false, false);
        }
    }
}
