// Stand-in plumbing: the files under the application data dir (store/<name>.xml, in the XML form
// of ObjectXMLSerializer) in which the stand-in controllers keep their state across restarts.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.model.converters.ObjectXMLSerializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class DiskStore {

    private final Path folder;

    DiskStore(Path applicationDataDir) {
        this.folder = applicationDataDir.resolve("store");
    }

    /** What is stored under the name, or the given empty value when nothing is. */
    @SuppressWarnings("unchecked")
    <T> T read(String name, T empty) {
        Path file = folder.resolve(name + ".xml");
        if (!Files.isRegularFile(file)) {
            return empty;
        }
        try {
            return (T) ObjectXMLSerializer.getInstance().deserialize(Files.readString(file, StandardCharsets.UTF_8), empty.getClass());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the stored " + name, e);
        }
    }

    /** Replaces what is stored under the name; a reader never sees a half-written file. */
    void write(String name, Object value) {
        Path file = folder.resolve(name + ".xml");
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, ObjectXMLSerializer.getInstance().serialize(value), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not store " + name, e);
        }
    }

    /** A copy made through the XML form, so the stored object is never shared with a caller. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T object) {
        ObjectXMLSerializer serializer = ObjectXMLSerializer.getInstance();
        return object == null ? null : (T) serializer.deserialize(serializer.serialize(object), object.getClass());
    }
}
