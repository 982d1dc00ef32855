/*
 * Plugs the hub into the engine's service-plugin lifecycle. A binding holds the settings and
 * licence, and an agent built on that binding is registered when the plugin is constructed. The
 * capture service from EngineCaptures runs alongside them. init loads the settings migrated from
 * the "Evmelin Readiness" name and binds the licence; update reloads the settings and restarts the
 * agent. start brings up the agent and then captures, and stop tears them down in reverse. The
 * class also declares the permission groups that map user-facing rights to named operations.
 */
package com.evmelin.readiness;

import com.evmelin.connect.ConnectAgent;
import com.evmelin.connect.ConnectSettings;
import com.evmelin.connect.EngineBinding;
import com.evmelin.studio.EngineCaptures;
import com.solvelix.connect.model.ExtensionPermission;
import com.solvelix.connect.plugins.ServicePlugin;

import java.util.Properties;

public final class ReadinessPlugin implements ServicePlugin {
    /**
     * Field initialisers run in textual order, so the binding exists before the agent that is
     * given it.
     */
    private final EngineBinding binding = new EngineBinding("Evmelin Hub");
    private final ConnectAgent agent = ConnectAgent.register(new ConnectAgent(binding));

    @Override
    public String getPluginPointName() {
        return "Evmelin Hub";
    }

    @Override
    public void init(Properties properties) {
        // The first load passes false for retainCurrentOnRejectedSecret, whereas update passes
        // true. A failed load is only logged, so the licence is still bound.
        safeLoad(binding.migrateFrom("Evmelin Readiness", properties), false);
        binding.bindLicence();
    }

    @Override
    public void update(Properties properties) {
        // This is read before reloading so that a change from having an engine id to having none
        // can be seen afterwards, and the engine user is then retired.
        boolean hadEngineId = binding.settings().engineId() != null;
        safeLoad(properties, true);
        if (hadEngineId && binding.settings().engineId() == null) {
            binding.retireEngineUser();
        }
        // The restart runs even when the reload failed, because safeLoad swallows the exception.
        agent.restart();
    }

    @Override
    public void start() {
        agent.start();
        // Loads saved captures and starts their periodic tick; stop() shuts it down
        // before the agent.
        EngineCaptures.startup();
    }

    @Override
    public void stop() {
        EngineCaptures.shutdown();
        agent.stop();
    }

    @Override
    public Properties getDefaultProperties() {
        return ConnectSettings.defaults();
    }

    /**
     * A RuntimeException from the binding is written to stderr with its message and is not
     * rethrown, so a bad setting never aborts init or update.
     */
    private void safeLoad(Properties properties, boolean retainCurrentOnRejectedSecret) {
        try {
            binding.load(properties, retainCurrentOnRejectedSecret);
        } catch (RuntimeException exception) {
            System.err.println("Evmelin Hub: settings not loaded: " + exception.getMessage());
        }
    }

    @Override
    public ExtensionPermission[] getExtensionPermissions() {
        // Four groups share the plugin-point name. Each lists, in its fourth argument, the
        // operation names it covers, and every group passes an empty final array. The capture and
        // script operations all sit under the channel-test group.
        return new ExtensionPermission[] {
                new ExtensionPermission("Evmelin Hub", "View Evmelin Runtime",
                        "Read aggregate JVM resource pressure and deadlock count. "
                                + "No thread dumps or system properties.",
                        new String[] { "evmelinRuntime", "evmelinConnectStatus" },
                        new String[] { }),
                new ExtensionPermission("Evmelin Hub", "View Evmelin Channel Health",
                        "Read channel counters and deployment drift for authorized channels. "
                                + "No message content or configuration.",
                        new String[] { "evmelinCapabilities", "evmelinChannelReadiness" },
                        new String[] { }),
                new ExtensionPermission("Evmelin Hub", "Manage Evmelin Licence",
                        "Check and apply a Evmelin licence pasted in Settings → Evmelin Hub.",
                        new String[] { "evmelinLicenceCheck", "evmelinLicenceApply" },
                        new String[] { }),
                new ExtensionPermission("Evmelin Hub", "Run Evmelin channel tests",
                        "Run a channel draft or code template tests on this engine without sending "
                                + "anything (Channel Studio). Replaying a stored message, and capturing "
                                + "live messages, also need message access.",
                        new String[] { "evmelinTestRun", "evmelinTemplateTests",
                                "evmelinCaptureStart", "evmelinCaptureList",
                                "evmelinCaptureStop", "evmelinCaptureDelete",
                                "evmelinCaptureSnapshot", "evmelinCaptureSnapshotDelete",
                                "evmelinScriptReference", "evmelinScriptClass",
                                "evmelinScriptPackage", "evmelinScriptNames",
                                "evmelinGeneratedScript", "evmelinValidateScript" },
                        new String[] { }) };
    }
}
