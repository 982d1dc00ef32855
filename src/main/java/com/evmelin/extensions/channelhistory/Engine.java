/*
 * Connects HistoryService to the running Solvelix Connect server. ConfigStore keeps values as
 * server configuration properties. KeySealer compresses text and encrypts it with the server's
 * Encryptor, and opens it again by the reverse steps. Static helpers turn user ids into display
 * names, save the plugin's properties and send events to the server Event Log. Each helper gets
 * its server controllers from ControllerFactory when it is called.
 */
package com.evmelin.extensions.channelhistory;

import com.solvelix.commons.encryption.Encryptor;
import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.EventController;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adapters wiring the {@link HistoryService} engine to the running Solvelix Connect server:
 * server-side property storage, the Encryptor seal/open, Event Log emission, and
 * username resolution.
 */
final class Engine {
    private static final Logger LOG = LogManager.getLogger(Engine.class);

    private Engine() {}

    /** Stores values as server configuration properties. */
    static final class ConfigStore implements HistoryService.Store {
        /**
         * The controller is obtained once per store instance and reused for every get, put and
         * remove.
         */
        private final ConfigurationController config =
                ControllerFactory.getFactory().createConfigurationController();

        @Override
        public String get(String category, String name) {
            return config.getProperty(category, name);
        }

        @Override
        public void put(String category, String name, String value) {
            config.saveProperty(category, name, value);
        }

        @Override
        public void remove(String category, String name) {
            config.removeProperty(category, name);
        }
    }

    /** Gzips payloads and seals them with the server's Encryptor. */
    static final class KeySealer implements HistoryService.Sealer {
        static final String PREFIX = "gh1:";
        /**
         * The Encryptor is fetched when the sealer is constructed, so the server factory must
         * already be available then.
         */
        private final Encryptor encryptor = ControllerFactory.getFactory()
                .createConfigurationController().getEncryptor();

        @Override
        public String seal(String plain) throws Exception {
            var bytes = new java.io.ByteArrayOutputStream();
            // The gzip stream is closed before toByteArray is called, which writes the gzip
            // trailer; reading the buffer earlier would produce data that open cannot decompress.
            try (var gz = new java.util.zip.GZIPOutputStream(bytes)) {
                gz.write(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // Sealed form is the prefix followed by the encrypted Base64 of the gzipped UTF-8
            // text. open undoes these steps in reverse order.
            return PREFIX + encryptor.encrypt(
                    Base64.getEncoder().encodeToString(bytes.toByteArray()));
        }

        @Override
        public String open(String sealed) throws Exception {
            // Values without the prefix are rejected before any decryption is attempted.
            if (!sealed.startsWith(PREFIX)) {
                throw new IllegalStateException(
                        "Stored history entry is not in a format this version can read.");
            }
            byte[] zipped = Base64.getDecoder()
                    .decode(encryptor.decrypt(sealed.substring(PREFIX.length())));
            try (var gz = new java.util.zip.GZIPInputStream(
                    new java.io.ByteArrayInputStream(zipped))) {
                return new String(gz.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
    }

    /** Resolve a user id to a readable name, falling back to "user #id". */
    static String username(Integer userId) {
        // A null id gives "unknown" and id 0 gives "System". A failed or empty lookup falls back
        // to "user #" plus the id, for example "user #42".
        if (userId == null) {
            return "unknown";
        }
        if (userId == 0) {
            return "System";
        }
        try {
            var user = ControllerFactory.getFactory().createUserController().getUser(userId, null);
            if (user != null && user.getUsername() != null) {
                return user.getUsername();
            }
        } catch (Exception e) {
            LOG.debug("Could not look up user " + userId, e);
        }
        return "user #" + userId;
    }

    /** Persist plugin configuration properties with the extension framework. */
    static void putPluginProperties(Properties properties) throws Exception {
        // Properties are saved under the plugin's display name, which must match the name the
        // extension framework registered.
        ExtensionController.getInstance()
                .setPluginProperties("Evmelin Channel History", properties, false);
    }

    /** Append a plugin-authored event to the Solvelix Event log. */
    static void event(String name, ServerEvent.Level level, Integer userId,
            Map<String, String> attributes) {
        // The outcome is derived from the level: ERROR events are recorded as FAILURE and every
        // other level as SUCCESS.
        event(name, level, level == ServerEvent.Level.ERROR
                ? ServerEvent.Outcome.FAILURE : ServerEvent.Outcome.SUCCESS, userId, attributes);
    }

    static void event(String name, ServerEvent.Level level, ServerEvent.Outcome outcome,
            Integer userId, Map<String, String> attributes) {
        try {
            var config = ControllerFactory.getFactory().createConfigurationController();
            var event = new ServerEvent(config.getServerId(), name);
            event.setLevel(level);
            event.setOutcome(outcome);
            // Without a user id the event carries no user.
            if (userId != null) {
                event.setUserId(userId);
            }
            if (attributes != null) {
                attributes.forEach((key, value) -> {
                    // Attributes with null values are skipped, while the other entries are still
                    // added.
                    if (value != null) {
                        event.addAttribute(key, value);
                    }
                });
            }
            EventController.getInstance().dispatchEvent(event);
        } catch (Exception e) {
            // Event log failures are only logged, never rethrown.
            LOG.warn("Channel History could not write to the Event log: " + e.getMessage());
        }
    }
}
