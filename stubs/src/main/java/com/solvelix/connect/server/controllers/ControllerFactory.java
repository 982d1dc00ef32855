// Stand-in for the host's controller factory: hands out the one shared instance of each
// controller (the servlets lock on them).
//
// Stand-in start: call ControllerFactory.initialize(engineFolder) once, before anything asks for
// a controller (standin.EngineServer does, with its standin.dir folder). The folder gets
//   conf/     the configuration dir (ConfigurationController.getConfigurationDir()), where the
//             server writes solvelix.properties;
//   appdata/  the application data dir (getApplicationDataDir()): encryption.key, server.id and
//             store/, the XML files that keep the controllers' state across restarts.
// Calling it again replaces every controller with ones reading the given folder.
package com.solvelix.connect.server.controllers;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ControllerFactory {

    private static volatile ControllerFactory factory;

    private final ConfigurationController configuration;
    private final ExtensionController extensions;
    private final EventController events;
    private final ChannelController channels;
    private final CodeTemplateController codeTemplates;
    private final ScriptController scripts;
    private final UserController users;

    private ControllerFactory(Path engineFolder) throws IOException {
        configuration = new ConfigurationController(engineFolder);
        DiskStore store = new DiskStore(Paths.get(configuration.getApplicationDataDir()));
        extensions = new ExtensionController(store);
        events = new EventController();
        channels = new ChannelController(store);
        codeTemplates = new CodeTemplateController(store);
        scripts = new ScriptController(store);
        users = new UserController(store);
    }

    /** Reads (or on first use makes) the engine's state in the given folder. */
    public static synchronized ControllerFactory initialize(Path engineFolder) throws IOException {
        factory = new ControllerFactory(engineFolder);
        return factory;
    }

    /** The factory made by {@link #initialize}; fails before it. */
    public static ControllerFactory getFactory() {
        ControllerFactory current = factory;
        if (current == null) {
            throw new IllegalStateException("The stand-in engine is not initialised (ControllerFactory.initialize)");
        }
        return current;
    }

    public ConfigurationController createConfigurationController() {
        return configuration;
    }

    public ExtensionController createExtensionController() {
        return extensions;
    }

    public EventController createEventController() {
        return events;
    }

    public ChannelController createChannelController() {
        return channels;
    }

    public CodeTemplateController createCodeTemplateController() {
        return codeTemplates;
    }

    public ScriptController createScriptController() {
        return scripts;
    }

    public UserController createUserController() {
        return users;
    }

    public ContextFactoryController createContextFactoryController() {
        return ContextFactoryController.getInstance();
    }
}
