// Stand-in for the host's service plug-in: a server plug-in with stored properties (its defaults
// when none are stored), started and stopped with the engine, and its own permissions.
package com.solvelix.connect.plugins;

import com.solvelix.connect.model.ExtensionPermission;

import java.util.Properties;

public interface ServicePlugin {

    String getPluginPointName();

    void init(Properties properties);

    /** Called when the plug-in's properties are saved. */
    void update(Properties properties);

    void start();

    void stop();

    Properties getDefaultProperties();

    ExtensionPermission[] getExtensionPermissions();
}
