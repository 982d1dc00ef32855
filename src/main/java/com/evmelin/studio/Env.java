package com.evmelin.studio;

import com.evmelin.connect.SettingsWrites;
import com.solvelix.connect.model.codetemplates.ContextType;

import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

/** The engine this plugin runs inside: everything engine-shaped is funneled through this
 * interface. The shipped implementation is {@link EngineEnv}. */
public interface Env {

    /** The server's {@code ContextFactory} for the given import scopes. */
    ContextFactory contextFactory(Set<String> importScopes) throws Exception;

    /** The server's global-script context factory (preprocessor / postprocessor). */
    ContextFactory globalScriptContextFactory() throws Exception;

    /** The factory's sealed shared scope. */
    Scriptable sealedScope(ContextFactory factory);

    /** Asks a still-running script in this context to stop. */
    void halt(Context context);

    /** The script wrapped by {@code JavaScriptBuilder} with a null typeBinding. */
    String wrap(String channelId, String script, ContextType context);

    /** The code-template snippets visible to a channel, with documentation stripped. */
    java.util.List<Template> templates(String channelId);

    /** The data-type plugin by registry name, or null when the engine doesn't register it. */
    com.solvelix.connect.plugins.DataTypeServerPlugin dataType(String name);

    /** The global {@code Preprocessor} script — [0] the whole source, [1] the recovered body
     * between "function doScript() {\n" and the source's last " \n}\ndoScript();" — or null when
     * no compiled preprocessor or its source is available. */
    String[] globalPreprocessor();

    /** A copy of the global map. */
    Map<String, Object> globalMapCopy();

    /** A copy of one channel's global channel map, or null when the channel has none. */
    Map<String, Object> globalChannelMapCopy(String channelId);

    /** A copy of the engine configuration map. */
    Map<String, Object> configurationMapCopy();

    /** Property key -> description from the engine's configuration properties. Empty when the
     * engine doesn't expose one. */
    default Map<String, String> configurationComments() {
        // Implementations with no property comments leave masking to rely on key and value alone.
        return Map.of();
    }

    /** The configuration map, with values that {@link SettingsWrites#secret} flags masked when
     * {@code mask} is set. Keys survive; only the copy handed out is changed. */
    default Map<String, Object> configurationMapCopy(boolean mask) {
        Map<String, Object> values = configurationMapCopy();
        // With masking off, the copy is handed back untouched; a null copy is handed back as null,
        // not as an empty map.
        if (!mask || values == null) return values;
        Map<String, String> comments = configurationComments();
        // Values are replaced in place through the entry, which works because configurationMapCopy
        // returns a new modifiable map in the shipped implementation.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Values are passed as strings, or null, so the secret test can look at the key, its
            // comment and the value together.
            if (SettingsWrites.secret(entry.getKey(), comments.get(entry.getKey()),
                                      entry.getValue() == null ? null : String.valueOf(entry.getValue()))) {
                // A fixed mask of eight bullets hides both the value and its length; the key stays
                // so the list still shows every name.
                entry.setValue("••••••••");
            }
        }
        return values;
    }

    /**
     * The extra scope objects for this script factory, by scope name: {@code replacer} (the text
     * templater), and {@code DatabaseConnectionFactory} and {@code contextFactory} built with the
     * factory when they can be constructed.
     */
    Map<String, Object> scopeObjects(ContextFactory script);

    /** The engine's server id. */
    String serverId();

    /**
     * A code-template snippet's facts: {@code contexts} the contexts it declares,
     * {@code loadedIn(ctx)} whether it is loaded into scripts of that context.
     */
    final class Template {
        public final String library;
        public final String name;
        public final String code;
        /** The snippet's library is enabled on this channel. */
        public final boolean libraryEnabled;
        /** Add-to-scripts flag of the snippet. */
        public final boolean addToScripts;
        /** Every context the snippet declares. */
        public final java.util.Set<ContextType> contexts;

        public Template(String library, String name, String code, boolean libraryEnabled,
                        boolean addToScripts, java.util.Set<ContextType> contexts) {
            // Null code becomes an empty string, so readers of the snippet never need a null
            // check.
            this.library = library; this.name = name; this.code = code == null ? "" : code;
            this.libraryEnabled = libraryEnabled; this.addToScripts = addToScripts;
            // The set is kept as given, not copied, so changes the caller makes to it show up in
            // loadedIn.
            this.contexts = contexts;
        }

        /** Loaded only when the library is enabled, it adds to scripts, and declares the context. */
        public boolean loadedIn(ContextType context) {
            // All three conditions must hold; a disabled library hides even an add-to-scripts
            // snippet that declares the context.
            return libraryEnabled && addToScripts && contexts.contains(context);
        }
    }
}
