/*
 * Connects the Captures service to the running engine. This class answers Captures' questions
 * about deployed channels, stored messages, CPU load and conditions. FileStore keeps each capture
 * as sealed files on disk, and record turns capture outcomes into server events. startup must run
 * first: it builds the store under the application data directory, loads saved captures, publishes
 * the instance and schedules one low-priority daemon thread that calls tick every TICK_MS.
 * shutdown stops that thread but leaves get() returning the loaded instance. Replays and condition
 * checks build a TestRunner request from a stored message and run it with external steps stopped.
 */
package com.evmelin.studio;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmelin.connect.EventText;
import com.solvelix.commons.encryption.Encryptor;
import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.model.message.Message;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ChannelProperties;
import com.solvelix.connect.model.MessageStorageMode;
import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.model.filters.MessageFilter;
import com.solvelix.connect.server.controllers.ChannelController;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.EventController;
import com.solvelix.connect.server.controllers.MessageController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;

/** The engine's binding for {@link Captures}: the Donkey calls, the encrypted store and the
 *  wall clock. */
public final class EngineCaptures implements Captures.Engine {
    /**
     * This is volatile because the tick thread and request threads read it without the class lock
     * that startup holds while writing it.
     */
    private static volatile Captures instance;
    /**
     * This is guarded by the class lock, and its being non-null is what makes a repeated startup
     * return early.
     */
    private static ScheduledExecutorService worker;

    /** The running captures service, or null before startup() succeeds. */
    public static Captures get() {
        return instance;
    }

    /** Creates the store, loads saved captures and schedules their tick; does nothing if
     *  already started. */
    public static synchronized void startup() {
        if (worker != null) {
            return;
        }
        try {
            Path dir = Paths.get(ConfigurationController.getInstance().getApplicationDataDir(),
                    "evmelin-captures");
            // The service is built and fully loaded before it is published to instance, so get()
            // never returns a half-loaded service.
            Captures created = new Captures(new EngineCaptures(),
                    new FileStore(dir, new EngineCipher()),
                    EngineCaptures::record, System::currentTimeMillis);
            created.load();
            instance = created;
            // A daemon thread does not keep the JVM alive at exit, and minimum priority keeps
            // ticks behind message processing threads.
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "Evmelin capture");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
            // With a fixed delay, a slow tick pushes the next one back instead of letting runs
            // pile up. The instance is re-read on every run.
            worker.scheduleWithFixedDelay(() -> {
                Captures current = instance;
                if (current != null) {
                    current.tick();
                }
            }, Captures.TICK_MS, Captures.TICK_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable error) {
            // If load or scheduling throws, the plugin keeps running without captures. When load
            // fails, instance and worker both stay null, so a later startup tries again. Only the
            // exception class name is printed.
            System.err.println("Evmelin Hub: captures are unavailable on this engine: "
                    + error.getClass().getSimpleName());
        }
    }

    public static synchronized void shutdown() {
        if (worker != null) {
            // shutdownNow interrupts a tick in progress rather than waiting for it.
            worker.shutdownNow();
        }
        // Because startup returns early only when worker is set, clearing it means a later startup
        // builds and loads a fresh service that replaces the one kept here.
        worker = null;
        // The loaded instance is kept; only its tick stops.
    }

    @Override
    public Channel deployed(String channelId) {
        Channel deployed = ChannelController.getInstance().getDeployedChannelById(channelId);
        if (deployed == null) {
            return null;
        }
        // A private copy: the caller must not hold the live deployed channel.
        ObjectXMLSerializer serializer = ObjectXMLSerializer.getInstance();
        // Serialising and parsing back through ObjectXMLSerializer produces that copy, at the cost
        // of a full round trip on every call.
        return serializer.deserialize(serializer.serialize(deployed), Channel.class);
    }

    @Override
    public boolean isDeployed(String channelId) {
        // Unlike deployed(), this only checks that the deployed channel is present and makes no
        // copy.
        return ChannelController.getInstance().getDeployedChannelById(channelId) != null;
    }

    @Override
    public String storageProblem(Channel channel) {
        // The returned text is shown to the user, and null means the channel can be captured.
        // Missing properties also give null.
        ChannelProperties properties = channel.getProperties();
        if (properties == null) {
            return null;
        }
        MessageStorageMode mode = properties.getMessageStorageMode();
        if (mode == MessageStorageMode.METADATA || mode == MessageStorageMode.DISABLED) {
            // A capture would otherwise wait for content the channel never stores.
            return "This channel doesn't store the original message (its message storage is set to "
                    + mode.name().toLowerCase(Locale.ROOT) + "), so a capture has nothing to replay. "
                    + "Choose Raw, Production or Development storage in the channel's settings first.";
        }
        // Content removal blocks a capture only when it is not limited to filtered messages.
        if (properties.isRemoveContentOnCompletion() && !properties.isRemoveOnlyFilteredOnCompletion()) {
            return "This channel removes message content once a message is processed, so a "
                    + "capture has nothing to replay. Untick \"Remove content on completion\" "
                    + "in the channel's settings first.";
        }
        return null;
    }

    @Override
    public long maxMessageId(String channelId) {
        try {
            // Any lookup failure is reported as 0 instead of being propagated.
            return MessageController.getInstance().getMaxMessageId(channelId, true);
        } catch (Exception error) {
            return 0;
        }
    }

    @Override
    public Captures.Stored message(String channelId, long messageId) {
        Message message;
        try {
            // getMessageContent is called with null as its last argument. Both an exception and a
            // missing message give null.
            message = MessageController.getInstance().getMessageContent(channelId, messageId, null);
        } catch (Exception error) {
            return null;
        }
        if (message == null) {
            return null;
        }
        // The entry under 0 is used as the source connector's message. Raw content that is marked
        // encrypted is not decrypted and is passed on as null, as is a missing raw.
        ConnectorMessage source = message.getConnectorMessages().get(0);
        String raw = source != null && source.getRaw() != null && !source.getRaw().isEncrypted()
                ? source.getRaw().getContent() : null;
        // A missing received date becomes 0 rather than failing.
        long receivedAt = message.getReceivedDate() == null
                ? 0 : message.getReceivedDate().getTimeInMillis();
        // matches() and replay() read the engine message from it.
        return new Captures.Stored(messageId, message.isProcessed(), receivedAt, raw,
                message);
    }

    /** Looks the message up without its content; falls back to the full lookup if that
     *  fails. */
    @Override
    public Captures.Stored status(String channelId, long messageId) {
        try {
            MessageFilter filter = new MessageFilter();
            // Setting min and max to the same id means the single-row page holds that message or
            // nothing.
            filter.setMinMessageId(messageId);
            filter.setMaxMessageId(messageId);
            List<Message> page
                    = MessageController.getInstance().getMessages(filter, channelId, false, 0, 1);
            if (page == null || page.isEmpty()) {
                return null;
            }
            Message message = page.get(0);
            // Raw and engine message are left null here, so a Stored from this method cannot feed
            // matches() or replay().
            return new Captures.Stored(messageId, message.isProcessed(),
                    message.getReceivedDate() == null ? 0 : message.getReceivedDate().getTimeInMillis(),
                    null, null);
        } catch (Exception error) {
            // The fallback is the full content lookup, so in this case the result carries raw and
            // the engine message.
            return message(channelId, messageId);
        }
    }

    @Override
    public double cpuLoad() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        // Process CPU load is available only through the com.sun extension of the bean, as a 0 to
        // 1 fraction. Any other bean type gives -1.
        return bean instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuLoad() : -1;
    }

    /**
     * Precondition: stored comes from message(), because engineMessage is cast to Message and
     * dereferenced.
     */
    private static TestRunner.Request request(Channel channel, Captures.Stored stored) {
        Message message = (Message) stored.engineMessage;
        TestRunner.Request request = new TestRunner.Request();
        request.channel = channel;
        request.raw = stored.raw;
        request.inputKind = "messageId";
        request.messageId = stored.id;
        ConnectorMessage source = message.getConnectorMessages().get(0);
        if (source != null && source.getSourceMap() != null) {
            // The stored destinationSet is dropped: replay runs the source context against the
            // channel's current configuration.
            Map<String, Object> sourceMap = new HashMap<>(source.getSourceMap());
            sourceMap.remove("destinationSet");
            request.sourceMap = sourceMap;
        }
        // Every request stops before external steps and is capped at 10000 ms. matches() passes
        // its own 2000 limit to the runner as well.
        request.stopBeforeExternal = true;
        request.timeoutMs = 10000;
        return request;
    }

    @Override
    public ObjectNode matches(Channel channel, Captures.Stored stored, String condition) {
        // A fresh runner and environment are created for each call, so no runner state carries
        // over between captures.
        return new TestRunner(new EngineEnv()).matches(request(channel, stored), condition, 2000);
    }

    @Override
    public ObjectNode replay(Channel channel, Captures.Stored stored) {
        ObjectNode result = new TestRunner(new EngineEnv()).run(request(channel, stored));
        // Compares the result with what the channel stored.
        StudioService.compare(result, (Message) stored.engineMessage);
        return result;
    }

    @Override
    public String conditionProblem(Channel channel, String condition) {
        // A condition that reaches outside the engine through a code template is refused by name.
        String outside = new TestRunner(new EngineEnv()).outsideKind(channel.getId(), condition);
        if (outside != null) {
            return "The condition reaches outside the engine through a code template ("
                    + outside + "). A capture condition runs on a copy of the message and "
                    + "may not reach outside the engine.";
        }
        // Compiling checks syntax only and runs nothing. Optimization level -1 selects Rhino's
        // interpreted mode, and the finally block pairs Context.exit with enter on every path.
        Context javascript = Context.enter();
        try {
            javascript.setOptimizationLevel(-1);
            // The condition is wrapped as a returned comparison, and a newline precedes the
            // closing parenthesis so that a trailing line comment cannot swallow it. A statement
            // or unbalanced text therefore fails to compile.
            javascript.compileString("function __c() { return (" + condition + "\n) == true; }",
                    "capture condition", 1, null);
            return null;
        } catch (EvaluatorException error) {
            // Only Rhino syntax errors are turned into a message; other exceptions reach the
            // caller.
            return "The condition isn't a JavaScript expression: " + error.details();
        } finally {
            Context.exit();
        }
    }

    /**
     * The caller's map is copied and left untouched. The fixed source attribute overrides any
     * caller value under that key, and EventText then shapes the map and the message. The level is
     * always information, the outcome follows ok, and the IP is set only when it is non-empty.
     */
    private static void record(Captures.Capture capture, boolean ok, String message,
                               Map<String, String> attrs) {
        // Best-effort: errors are ignored.
        try {
            Map<String, String> attributes = new LinkedHashMap<>(attrs);
            attributes.put("source", "Evmelin Hub \u00b7 Channel Studio capture");
            attributes = EventText.attributes(attributes);
            ServerEvent event = new ServerEvent(
                    ConfigurationController.getInstance().getServerId(),
                    EventText.clean(message, 120), ServerEvent.Level.INFORMATION,
                    ok ? ServerEvent.Outcome.SUCCESS : ServerEvent.Outcome.FAILURE, attributes);
            event.setUserId(capture.userId());
            if (capture.ip() != null && !capture.ip().isEmpty()) {
                event.setIpAddress(capture.ip());
            }
            EventController.getInstance().dispatchEvent(event);
        } catch (Exception ignored) {
        }
    }

    /** Seal/open with the engine's own cipher. */
    interface Cipher {
        byte[] seal(byte[] plain) throws Exception;

        byte[] open(byte[] sealed) throws Exception;
    }

    static final class EngineCipher implements Cipher {
        private Encryptor encryptor() {
            // The encryptor is looked up on every call. Without one, seal and open throw, and the
            // store operation fails.
            Encryptor encryptor = ConfigurationController.getInstance().getEncryptor();
            if (encryptor == null) {
                throw new IllegalStateException("The engine has no encryption key");
            }
            return encryptor;
        }

        @Override
        public byte[] seal(byte[] plain) throws Exception {
            // Sealing runs gzip, then Base64, then the engine's string encryption, then UTF-8
            // bytes, and open reverses each step. Base64 is needed because the encryptor works on
            // strings.
            return encryptor().encrypt(Base64.getEncoder().encodeToString(gzip(plain)))
                    .getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public byte[] open(byte[] sealed) throws Exception {
            return gunzip(Base64.getDecoder().decode(
                    encryptor().decrypt(new String(sealed, StandardCharsets.UTF_8))));
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    /** Reads at most 64 MiB of decompressed data, so a corrupt file cannot force a huge
     *  heap allocation. */
    static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // readNBytes stops at the cap without error, so larger data comes back cut at 64 MiB.
            return gz.readNBytes(64 * 1024 * 1024);
        }
    }

    /** One encrypted file per capture in an owner-only directory; an id that fails the id
     *  pattern never reaches a path, and files are replaced by an atomic rename. */
    static final class FileStore implements Captures.Store {
        /**
         * This is the root directory. Each capture id names a subdirectory that holds capture.bin
         * and numbered snapshot files.
         */
        private final Path dir;
        private final Cipher cipher;

        FileStore(Path dir, Cipher cipher) {
            this.dir = dir;
            this.cipher = cipher;
        }

        private Path folder(String captureId) throws IOException {
            // The save paths throw on a bad id, so such a save fails loudly instead of being
            // skipped.
            if (!Captures.CAPTURE_ID.matcher(captureId).matches()) {
                throw new IOException("bad capture id");
            }
            Path target = dir.resolve(captureId);
            if (!Files.isDirectory(target)) {
                Files.createDirectories(target);
                try {
                    // Permissions are tightened only when the folder is first created. On
                    // filesystems without POSIX attributes, the directories keep their default
                    // permissions.
                    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
                    Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwx------"));
                } catch (UnsupportedOperationException ignored) {
                }
            }
            return target;
        }

        /** A same-directory temp file keeps the final rename atomic: a crash leaves the old
         *  file or the new one, never half of either. */
        private void write(Path target, byte[] plain) throws Exception {
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.write(temp, cipher.seal(plain));
            try {
                // The temp file is restricted before the rename, so the final name never appears
                // with wider permissions.
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
            }
            // ATOMIC_MOVE throws if the filesystem cannot rename atomically. The save then fails
            // and the previous file stays in place.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }

        @Override
        public void saveCapture(String captureId, byte[] plain) throws Exception {
            write(folder(captureId).resolve("capture.bin"), plain);
        }

        @Override
        public void saveSnapshot(String captureId, int snapshot, byte[] plain) throws Exception {
            // Snapshot n is stored as n.bin, for example 3.bin, next to capture.bin.
            write(folder(captureId).resolve(snapshot + ".bin"), plain);
        }

        @Override
        public byte[] snapshot(String captureId, int snapshot) throws Exception {
            // Read paths return null for a bad id or a missing file instead of throwing, but
            // decryption errors still propagate.
            if (!Captures.CAPTURE_ID.matcher(captureId).matches()) {
                return null;
            }
            Path target = dir.resolve(captureId).resolve(snapshot + ".bin");
            return Files.isRegularFile(target) ? cipher.open(Files.readAllBytes(target)) : null;
        }

        @Override
        public void deleteSnapshot(String captureId, int snapshot) {
            if (!Captures.CAPTURE_ID.matcher(captureId).matches()) {
                return;
            }
            try {
                // A missing file and an I/O error both end silently.
                Files.deleteIfExists(dir.resolve(captureId).resolve(snapshot + ".bin"));
            } catch (IOException ignored) {
            }
        }

        @Override
        public void delete(String captureId) {
            // The id is checked here too, whatever the caller passes.
            if (!Captures.CAPTURE_ID.matcher(captureId).matches()) {
                return;
            }
            Path target = dir.resolve(captureId);
            if (!Files.isDirectory(target)) {
                return;
            }
            // Only one level is removed, which matches the flat layout that folder() and write()
            // create. The entries go first because a directory must be empty before it can be
            // deleted.
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(target)) {
                for (Path entry : entries) {
                    Files.deleteIfExists(entry);
                }
            } catch (IOException ignored) {
            }
            try {
                Files.deleteIfExists(target);
            } catch (IOException ignored) {
            }
        }

        @Override
        public Map<String, byte[]> captures() {
            // Entries follow the directory listing, whose order is not defined.
            Map<String, byte[]> out = new LinkedHashMap<>();
            if (!Files.isDirectory(dir)) {
                return out;
            }
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                for (Path entry : entries) {
                    String name = entry.getFileName().toString();
                    // Stray files and names outside the id shape are never read.
                    if (!Captures.CAPTURE_ID.matcher(name).matches() || !Files.isDirectory(entry)) {
                        continue;
                    }
                    try {
                        // An unreadable capture is still listed, with empty bytes.
                        out.put(name, cipher.open(Files.readAllBytes(entry.resolve("capture.bin"))));
                    } catch (Exception error) {
                        out.put(name, new byte[0]);
                    }
                }
            } catch (IOException ignored) {
            }
            return out;
        }

        @Override
        public long bytesUsed() {
            long total = 0;
            if (!Files.isDirectory(dir)) {
                return 0;
            }
            // Depth 2 reaches the root, each capture folder and the files inside it, which covers
            // the whole layout, including any leftover .tmp files. An I/O error ends the walk, and
            // the total so far is returned.
            try (Stream<Path> walked = Files.walk(dir, 2)) {
                for (Path file : (Iterable<Path>) walked::iterator) {
                    if (Files.isRegularFile(file)) {
                        total += Files.size(file);
                    }
                }
            } catch (IOException ignored) {
            }
            return total;
        }
    }
}
