/*
 * Keeps one channel's test samples as JSON files in a folder named by the channel id under the
 * given root. Each file is named by a random UUID. save and rename both go through write, which
 * creates the folder if needed and overwrites the file with the name, dataType, binary flag and
 * body. list and read parse the files back, and delete removes one. Every id passes through file,
 * which reports any id not shaped like a lowercase UUID with the same "no longer exists" error as
 * a missing file. Disk failures come back as IOExceptions whose message carries a readable reason.
 */
package com.solvelix.connect.client.ui.editors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The test samples a user saved on this computer for one channel. Each scope (a channel id) has its own
 * folder under the root, one JSON file per sample, so samples stay apart between channels and are kept
 * across restarts. A folder that does not exist yet simply holds no samples.
 */
public final class SavedChannelSamples {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Lowercase hex in 8-4-4-4-12 groups. This is the form UUID.randomUUID().toString() produces,
     * so every id made by save matches it.
     */
    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    /** One saved sample; the list shows its toString. */
    public static final class Entry {
        public final String id;
        public final String name;
        public final String dataType;
        public final String body;
        public final boolean binary;

        Entry(String id, String name, String dataType, String body, boolean binary) {
            this.id = id;
            this.name = name;
            this.dataType = dataType;
            this.body = body;
            this.binary = binary;
        }

        @Override
        public String toString() {
            // For example, name "ADT feed", dataType "HL7V2" and binary true give "ADT feed ·
            // HL7V2 · binary". An empty or null dataType drops its part.
            return name + (dataType == null || dataType.isEmpty() ? "" : " · " + dataType) + (binary ? " · binary" : "");
        }
    }

    private final Path folder;

    /**
     * @param scope the channel the samples belong to; it names the folder, so it must be a plain id
     */
    public SavedChannelSamples(Path root, String scope) {
        if (scope == null || scope.isBlank()) {
            throw new IllegalArgumentException("Samples are saved for each channel: save the channel first.");
        }
        // The id must start with a letter or digit and is at most 128 characters long. It has no
        // slashes, and "." or ".." can't match, so resolve always yields one folder directly under
        // root.
        if (!scope.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}")) {
            throw new IllegalArgumentException("Samples cannot be saved for a channel with the id “" + scope + "”.");
        }
        this.folder = root.resolve(scope);
    }

    public Entry save(String name, String dataType, String body, boolean binary) throws IOException {
        // A null dataType is stored as "". The name is trimmed and rejected if blank before
        // anything is written.
        Entry entry = new Entry(UUID.randomUUID().toString(), name(name), dataType == null ? "" : dataType, body, binary);
        write(entry);
        return entry;
    }

    /** The samples sorted by name. */
    public List<Entry> list() throws IOException {
        List<Entry> entries = new ArrayList<>();
        // A channel with no folder yet lists as empty. Nothing is created until the first write.
        if (!Files.isDirectory(folder)) {
            return entries;
        }
        List<String> ids = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            // Only files named as an id plus ".json" count, and anything else in the folder is
            // ignored. The five-character suffix is cut off to get the id back.
            files.map(file -> file.getFileName().toString()).filter(name -> name.matches(ID + "\\.json"))
                    .forEach(name -> ids.add(name.substring(0, name.length() - ".json".length())));
        } catch (IOException e) {
            throw new IOException("The saved samples in " + folder + " could not be listed: " + reason(e));
        }
        // The files are read after the directory stream is closed. A file removed in between makes
        // read throw the "no longer exists" error, and that error ends the whole listing.
        for (String id : ids) {
            entries.add(read(id));
        }
        // Names are compared ignoring case, so "beta" sorts after "Alpha". Equal names fall back
        // to the id, which keeps the order stable.
        entries.sort(Comparator.comparing((Entry e) -> e.name, String.CASE_INSENSITIVE_ORDER).thenComparing(e -> e.id));
        return entries;
    }

    public Entry read(String id) throws IOException {
        Path file = file(id);
        try {
            var node = JSON.readTree(Files.readString(file, StandardCharsets.UTF_8));
            // Missing fields read as "" and false, because path returns a missing node whose
            // asText is "".
            return new Entry(id, node.path("name").asText(), node.path("dataType").asText(),
                    node.path("body").asText(), node.path("binary").asBoolean());
        } catch (NoSuchFileException e) {
            // This catch must precede the general one, since NoSuchFileException is an
            // IOException.
            throw gone();
        } catch (IOException e) {
            // JsonProcessingException is an IOException too, so unparsable content lands here and
            // reason reports it as damaged.
            throw new IOException("The saved sample " + file + " could not be read: " + reason(e));
        }
    }

    public void rename(String id, String name) throws IOException {
        Entry entry = read(id);
        // The id is kept and the whole file is rewritten. A sample that is already gone fails in
        // read before any write happens.
        write(new Entry(entry.id, name(name), entry.dataType, entry.body, entry.binary));
    }

    public void delete(String id) throws IOException {
        try {
            // An ill-formed id is reported as gone by file before the disk is touched.
            Files.delete(file(id));
        } catch (NoSuchFileException e) {
            throw gone();
        } catch (IOException e) {
            throw new IOException("The sample could not be deleted: " + reason(e));
        }
    }

    private static String name(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Enter a name for the sample.");
        }
        return name.trim();
    }

    private Path file(String id) throws IOException {
        // An id such as "../x" fails the pattern, so it never reaches resolve.
        if (id == null || !id.matches(ID)) {
            throw gone();
        }
        return folder.resolve(id + ".json");
    }

    private void write(Entry entry) throws IOException {
        ObjectNode node = JSON.createObjectNode();
        node.put("name", entry.name);
        node.put("dataType", entry.dataType);
        node.put("binary", entry.binary);
        node.put("body", entry.body);
        try {
            // The folder may not exist yet. writeString then creates or truncates the file, so a
            // rename replaces the old content.
            Files.createDirectories(folder);
            Files.writeString(file(entry.id), JSON.writeValueAsString(node), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IOException("The sample could not be saved in " + folder + ": " + reason(e));
        }
    }

    /**
     * The panel shows the innermost cause's message, so these errors carry no cause: the reason goes into
     * the message instead.
     */
    private static String reason(IOException e) {
        if (e instanceof AccessDeniedException) {
            return "access was denied.";
        }
        // Any other failure passes on its own message unchanged.
        return e instanceof JsonProcessingException ? "the file is damaged." : e.getMessage();
    }

    /**
     * A new exception is built on each call, so each throw carries its own stack trace.
     */
    private static IOException gone() {
        return new IOException("This saved sample no longer exists; it may have been deleted in another window.");
    }
}
