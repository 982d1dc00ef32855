// Stand-in for the host's extension controller: the stored properties of each plug-in (by plug-in
// name, kept in the application data dir), the server plug-ins the engine loaded, and the data
// type plug-ins.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.plugins.ChannelPlugin;
import com.solvelix.connect.plugins.CodeTemplateServerPlugin;
import com.solvelix.connect.plugins.DataTypeServerPlugin;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.plugins.datatypes.DataTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class ExtensionController {

    private final DiskStore store;
    /** Kept as plain maps: XStream cannot write Properties on this Java. */
    private final LinkedHashMap<String, LinkedHashMap<String, String>> pluginProperties;
    private final Map<String, ServicePlugin> servicePlugins = new LinkedHashMap<>();
    private final Map<String, DataTypeServerPlugin> dataTypePlugins = DataTypes.all();

    ExtensionController(DiskStore store) {
        this.store = store;
        pluginProperties = store.read("pluginProperties", new LinkedHashMap<>());
    }

    public static ExtensionController getInstance() {
        return ControllerFactory.getFactory().createExtensionController();
    }

    /** A copy of the stored properties, or null when none are stored. */
    public synchronized Properties getPluginProperties(String pluginName) {
        Map<String, String> stored = pluginProperties.get(pluginName);
        if (stored == null) {
            return null;
        }
        Properties copy = new Properties();
        copy.putAll(stored);
        return copy;
    }

    /** Replaces the stored properties. Does not call the plug-in's update. */
    public void setPluginProperties(String pluginName, Properties properties) {
        setPluginProperties(pluginName, properties, false);
    }

    /** Merges into the stored properties, or replaces them when not merging. */
    public synchronized void setPluginProperties(String pluginName, Properties properties, boolean mergeExisting) {
        LinkedHashMap<String, String> updated = new LinkedHashMap<>();
        if (mergeExisting && pluginProperties.containsKey(pluginName)) {
            updated.putAll(pluginProperties.get(pluginName));
        }
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            updated.put(name, properties.getProperty(name));
        }
        pluginProperties.put(pluginName, updated);
        store.write("pluginProperties", pluginProperties);
    }

    /** Copies of all stored properties (as plain maps) by plug-in name, for the engine's whole configuration. */
    public synchronized Map<String, Map<String, String>> getAllPluginProperties() {
        Map<String, Map<String, String>> copies = new LinkedHashMap<>();
        pluginProperties.forEach((name, stored) -> copies.put(name, new LinkedHashMap<>(stored)));
        return copies;
    }

    /** Files a loaded server plug-in under its name, and as a channel and code template plug-in when it is one. */
    public synchronized void addServicePlugin(ServicePlugin plugin) {
        servicePlugins.put(plugin.getPluginPointName(), plugin);
    }

    public synchronized Map<String, ServicePlugin> getServicePlugins() {
        return new LinkedHashMap<>(servicePlugins);
    }

    public synchronized List<ChannelPlugin> getChannelPlugins() {
        List<ChannelPlugin> plugins = new ArrayList<>();
        for (ServicePlugin plugin : servicePlugins.values()) {
            if (plugin instanceof ChannelPlugin) {
                plugins.add((ChannelPlugin) plugin);
            }
        }
        return plugins;
    }

    public synchronized List<CodeTemplateServerPlugin> getCodeTemplateServerPlugins() {
        List<CodeTemplateServerPlugin> plugins = new ArrayList<>();
        for (ServicePlugin plugin : servicePlugins.values()) {
            if (plugin instanceof CodeTemplateServerPlugin) {
                plugins.add((CodeTemplateServerPlugin) plugin);
            }
        }
        return plugins;
    }

    /** The data type plug-ins by data type name. */
    public Map<String, DataTypeServerPlugin> getDataTypePlugins() {
        return dataTypePlugins;
    }
}
