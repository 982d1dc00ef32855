// Stand-in for the host's configuration controller: the engine's folders, its server id and
// version, its Encryptor (AES under a key kept in the application data dir), the configuration
// properties the plug-ins store by category and name, the configuration map the scripts see, and
// the channels' metadata and tags. Everything is kept under the application data dir.
package com.solvelix.connect.server.controllers;

import com.solvelix.commons.encryption.Encryptor;
import com.solvelix.connect.model.ChannelMetadata;
import com.solvelix.connect.model.ChannelTag;
import com.solvelix.connect.util.ConfigurationProperty;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class ConfigurationController {

    /** The engine version the stand-in reports (the one the project's writers fall back to). */
    static final String VERSION = "4.6.0";

    private final Path configurationDir;
    private final Path applicationDataDir;
    private final DiskStore store;
    private final String serverId;
    private final Encryptor encryptor;
    private final Map<String, LinkedHashMap<String, String>> properties = new LinkedHashMap<>();
    private final LinkedHashMap<String, ConfigurationProperty> configurationMap;
    private final ConcurrentHashMap<String, ChannelMetadata> channelMetadata;
    private final CopyOnWriteArraySet<ChannelTag> channelTags;

    /** The engine folder holds conf/ (solvelix.properties) and appdata/; both are made when missing. */
    ConfigurationController(Path engineFolder) throws IOException {
        configurationDir = Files.createDirectories(engineFolder.resolve("conf")).toAbsolutePath();
        applicationDataDir = Files.createDirectories(engineFolder.resolve("appdata")).toAbsolutePath();
        store = new DiskStore(applicationDataDir);
        serverId = readOrMake(applicationDataDir.resolve("server.id"), () -> UUID.randomUUID().toString());
        byte[] key = Base64.getDecoder().decode(readOrMake(applicationDataDir.resolve("encryption.key"), () -> {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException("Could not make the encryption key", e);
            }
        }));
        encryptor = new Encryptor(new SecretKeySpec(key, "AES"));
        configurationMap = store.read("configurationMap", new LinkedHashMap<>());
        channelMetadata = store.read("channelMetadata", new ConcurrentHashMap<>());
        channelTags = new CopyOnWriteArraySet<>(store.read("channelTags", new LinkedHashSet<ChannelTag>()));
    }

    private static String readOrMake(Path file, java.util.function.Supplier<String> make) throws IOException {
        if (Files.isRegularFile(file)) {
            return Files.readString(file, StandardCharsets.UTF_8).trim();
        }
        String value = make.get();
        Files.writeString(file, value, StandardCharsets.UTF_8);
        return value;
    }

    public static ConfigurationController getInstance() {
        return ControllerFactory.getFactory().createConfigurationController();
    }

    /** The folder holding solvelix.properties. */
    public String getConfigurationDir() {
        return configurationDir.toString();
    }

    public String getApplicationDataDir() {
        return applicationDataDir.toString();
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerVersion() {
        return VERSION;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    // MARK: - Configuration properties

    /** The stored value, or null when there is none. */
    public synchronized String getProperty(String category, String name) {
        return category(category).get(name);
    }

    public synchronized void saveProperty(String category, String name, String value) {
        LinkedHashMap<String, String> values = category(category);
        values.put(name, value);
        store.write(file(category), values);
    }

    public synchronized void removeProperty(String category, String name) {
        LinkedHashMap<String, String> values = category(category);
        if (values.remove(name) != null) {
            store.write(file(category), values);
        }
    }

    private LinkedHashMap<String, String> category(String category) {
        return properties.computeIfAbsent(category, c -> store.read(file(c), new LinkedHashMap<>()));
    }

    private static String file(String category) {
        return "properties/" + URLEncoder.encode(category, StandardCharsets.UTF_8);
    }

    // MARK: - Configuration map

    /** Each key with its value, as the scripts see them. */
    public synchronized Map<String, String> getConfigurationMap() {
        Map<String, String> values = new LinkedHashMap<>();
        configurationMap.forEach((key, property) -> values.put(key, property == null ? null : property.getValue()));
        return values;
    }

    /** Each key with its value and comment. */
    public synchronized Map<String, ConfigurationProperty> getConfigurationProperties() {
        return new LinkedHashMap<>(configurationMap);
    }

    /** Replaces the whole configuration map. */
    public synchronized void setConfigurationProperties(Map<String, ConfigurationProperty> map) {
        configurationMap.clear();
        configurationMap.putAll(map);
        store.write("configurationMap", configurationMap);
    }

    // MARK: - Channel metadata and tags

    /** Each channel's metadata by channel id: the engine's own map, kept by the channel controller. */
    public Map<String, ChannelMetadata> getChannelMetadata() {
        return channelMetadata;
    }

    /** The engine's own tags, kept by the channel controller. */
    public Set<ChannelTag> getChannelTags() {
        return channelTags;
    }

    /** Stores the metadata and tags after the channel controller changed them. */
    synchronized void saveChannelMetadataAndTags() {
        store.write("channelMetadata", channelMetadata);
        store.write("channelTags", new LinkedHashSet<>(channelTags));
    }
}
