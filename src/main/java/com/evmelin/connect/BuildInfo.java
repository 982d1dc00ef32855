package com.evmelin.connect;

import java.io.InputStream;
import java.util.Properties;

/** The build identity of this plugin. */
public final class BuildInfo {

    private BuildInfo() {}

    /** The build family from /evmelin-connect-build.properties, read once; "unknown" if it
     *  is missing or unreadable. */
    public static final String FAMILY = read();

    private static String read() {
        // The resource is looked up from the classpath root, and the stream is closed on every
        // path.
        try (InputStream in = BuildInfo.class.getResourceAsStream("/evmelin-connect-build.properties")) {
            if (in != null) {
                Properties p = new Properties(); p.load(in);
                return p.getProperty("family", "unknown");
            }
        } catch (Exception ignored) { /* fall through */ }
        return "unknown";
    }
}
