package com.evmelin.studio;

import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;
import com.solvelix.connect.model.codetemplates.ContextType;
import com.solvelix.connect.plugins.DataTypeServerPlugin;
import com.solvelix.connect.server.builders.JavaScriptBuilder;
import com.solvelix.connect.server.controllers.CodeTemplateController;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.ExtensionController;
import com.solvelix.connect.server.util.CompiledScriptCache;
import com.solvelix.connect.server.util.GlobalChannelVariableStore;
import com.solvelix.connect.server.util.GlobalChannelVariableStoreFactory;
import com.solvelix.connect.server.util.GlobalVariableStore;
import com.solvelix.connect.server.util.javascript.SolvelixContext;
import com.solvelix.connect.util.CodeTemplateUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

/** The {@link Env} backed by the running Solvelix engine: its context factories, controllers and
 * script caches. */
public final class EngineEnv implements Env {

    /** Templates cache keyed by channel id — a channel's set is computed once and reused. */
    private final Map<String, java.util.List<Template>> templates = new java.util.HashMap<>();

    @Override
    public ContextFactory contextFactory(Set<String> importScopes) throws Exception {
        return ControllerFactory.getFactory().createContextFactoryController().getContextFactory(importScopes);
    }

    @Override
    public ContextFactory globalScriptContextFactory() throws Exception {
        return ControllerFactory.getFactory().createContextFactoryController().getGlobalScriptContextFactory();
    }

    @Override
    public Scriptable sealedScope(ContextFactory factory) {
        try {
            // The sealed-scope accessor is reached reflectively; if it is missing, fail loudly
            // rather than fall back to an unsealed scope.
            return (Scriptable) factory.getClass().getMethod("getSealedSharedScope").invoke(factory);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("This engine's script runtime isn't the one this extension knows", e);
        }
    }

    @Override
    public void halt(Context context) {
        if (context instanceof SolvelixContext) {
            ((SolvelixContext) context).setRunning(false);
        }
    }

    @Override
    public String wrap(String channelId, String script, ContextType context) {
        // typeBinding null: the editor targets the base per-message globals, never bound fields.
        return JavaScriptBuilder.generateScript(channelId, script, null, context);
    }

    @Override
    public synchronized java.util.List<Template> templates(String channelId) {
        // String.valueOf maps a null channel id to the key "null", so the all-libraries-enabled
        // list is cached like any other channel.
        String key = String.valueOf(channelId);
        java.util.List<Template> cached = templates.get(key);
        // A channel's list is built once per instance and never refreshed; later template or
        // library edits are not seen here.
        if (cached != null) return cached;
        java.util.List<Template> out = new java.util.ArrayList<>();
        try {
            CodeTemplateController controller = ControllerFactory.getFactory().createCodeTemplateController();
            // Read the code templates themselves plus the library membership (libraries carry
            // ids only). Library enabled = explicitly enabled OR include-new-and-not-disabled;
            // a null channel counts every library as enabled.
            Map<String, CodeTemplate> templateById = new LinkedHashMap<>();
            // Keyed by template id, so each template is found in constant time when its library
            // lists it.
            for (CodeTemplate ct : controller.getCodeTemplates(null)) templateById.put(ct.getId(), ct);
            for (CodeTemplateLibrary lib : controller.getLibraries(null, false)) {
                boolean enabled = channelId == null || lib.getEnabledChannelIds().contains(channelId)
                    || (!lib.getDisabledChannelIds().contains(channelId) && lib.isIncludeNewChannels());
                for (CodeTemplate member : lib.getCodeTemplates()) {
                    // Removing rather than getting means a template listed by two libraries is
                    // reported only under the first one returned, with that library's enabled
                    // flag.
                    CodeTemplate ct = templateById.remove(member.getId());
                    // Membership entries whose id matches no fetched template are skipped, so such
                    // ids never turn into entries.
                    if (ct == null) continue; // unknown or already listed under another library
                    // Union all declared contexts; callers filter per editing context.
                    Set<ContextType> contexts = new LinkedHashSet<>();
                    if (ct.getContextSet() != null) contexts.addAll(ct.getContextSet());
                    out.add(new Template(lib.getName(), ct.getName(),
                        CodeTemplateUtil.stripDocumentation(ct.getCode()), enabled, ct.isAddToScripts(), contexts));
                }
            }
        } catch (Exception ignored) {
            // Controller unavailable — empty list, not cached, so the next request reads again;
            // never stop a compile for it.
            return out;
        }
        templates.put(key, out);
        return out;
    }

    /** A code-template library by id, or null. */
    public static CodeTemplateLibrary library(String libraryId) throws Exception {
        java.util.List<CodeTemplateLibrary> found =
            ControllerFactory.getFactory().createCodeTemplateController().getLibraries(Set.of(libraryId), true);
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DataTypeServerPlugin dataType(String name) {
        return ExtensionController.getInstance().getDataTypePlugins().get(name);
    }

    @Override
    public String[] globalPreprocessor() {
        CompiledScriptCache cache = CompiledScriptCache.getInstance();
        if (cache.getCompiledScript("Preprocessor") == null) return null;
        String source = cache.getSourceScript("Preprocessor");
        if (source == null) return null;
        // The body sits between the "function doScript() {\n" following the preamble and the
        // last " \n}\ndoScript();"; if either marker is missing, the whole source is returned.
        String open = "function doScript() {\n";
        // Searching from the preamble keeps an earlier "function doScript() {" inside the preamble
        // from being taken as the opener; with no preamble the search starts at 0.
        int preamble = Math.max(0, source.indexOf("importClass = function()"));
        int start = source.indexOf(open, preamble);
        // lastIndexOf picks the final closing marker, so a matching sequence inside the user's own
        // code does not cut the body short.
        int end = source.lastIndexOf(" \n}\ndoScript();");
        // Example: with the opener at 100 and the closer at 150, the body is source[122, 150),
        // since the opener is 22 characters.
        String code = start >= 0 && end > start ? source.substring(start + open.length(), end) : source;
        return new String[] { source, code };
    }

    @Override
    public Map<String, Object> globalMapCopy() {
        // Copied so callers can read or change the result without touching the live store.
        return new HashMap<>(GlobalVariableStore.getInstance().getVariables());
    }

    @Override
    public Map<String, Object> globalChannelMapCopy(String channelId) {
        GlobalChannelVariableStore store =
            GlobalChannelVariableStoreFactory.getInstance().globalChannelVariableMap.get(channelId);
        // A channel that has never had a global channel store gives null rather than an empty map.
        return store == null ? null : new HashMap<>(store.getVariables());
    }

    @Override
    public Map<String, Object> configurationMapCopy() {
        return new HashMap<>(ConfigurationController.getInstance().getConfigurationMap());
    }

    @Override
    public Map<String, String> configurationComments() {
        // Configuration property name -> comment. Optional, so a failed read degrades to bare
        // names instead of breaking the list.
        Map<String, String> out = new HashMap<>();
        try {
            for (Map.Entry<String, com.solvelix.connect.util.ConfigurationProperty> entry :
                    ConfigurationController.getInstance().getConfigurationProperties().entrySet()) {
                // A property with no entry still gets its key, mapped to null, so callers can tell
                // a known name from an unknown one.
                out.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getComment());
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    @Override
    public Map<String, Object> scopeObjects(ContextFactory script) {
        // The text templater, and the two userutil wrappers bound to the given factory. Built
        // reflectively; a scope object that can't be built simply isn't offered.
        Map<String, Object> objects = new LinkedHashMap<>();
        // The templater is always offered; only the two reflectively built objects may be left
        // out.
        objects.put("replacer", new com.solvelix.connect.server.util.TemplateValueReplacer());
        Object databases = construct("com.solvelix.connect.server.userutil.DatabaseConnectionFactory", script);
        if (databases != null) objects.put("DatabaseConnectionFactory", databases);
        Object contexts = construct("com.solvelix.connect.server.userutil.ContextFactory", script);
        if (contexts != null) objects.put("contextFactory", contexts);
        return objects;
    }

    private static Object construct(String fqcn, ContextFactory factory) {
        try {
            for (java.lang.reflect.Constructor<?> ctor : Class.forName(fqcn).getConstructors()) {
                // Accepts the first public one-argument constructor whose parameter type the
                // factory fits, whatever its declared type.
                if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0].isInstance(factory)) {
                    return ctor.newInstance(factory);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return null;
    }

    @Override
    public String serverId() {
        return ConfigurationController.getInstance().getServerId();
    }
}
