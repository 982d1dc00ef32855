/*
 * Tests a store of sample messages kept per channel under one root folder. A store lists, reads,
 * renames and deletes by sample id, and only sees its own channel's samples. Every store reads the
 * folder afresh, so a second store on the same folder sees the first one's changes. Bad channel
 * ids and blank names are refused with messages meant for people.
 */
package com.solvelix.connect.client.ui.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedChannelSamplesTest {

    @TempDir
    Path root;

    @Test
    void savesListsReadsRenamesAndDeletesWithinItsChannel() throws Exception {
        // The folder does not exist until the first save.
        var store = new SavedChannelSamples(root.resolve("test-samples"), "channel-a");
        assertTrue(store.list().isEmpty(), "a folder not made yet holds no samples");

        // save returns an entry whose id is used later to read, rename and delete the sample.
        var adt = store.save("ADT admit", "HL7V2", "MSH|^~\\&|A\r", false);
        store.save("b ORU", "HL7V2", "MSH|^~\\&|B\r", false);
        var other = new SavedChannelSamples(root.resolve("test-samples"), "channel-b");
        other.save("DICOM image", "DICOM", "AAEC", true);

        // A new store on the same folder stands for the panel reopened after a restart.
        var reopened = new SavedChannelSamples(root.resolve("test-samples"), "channel-a");
        // Names come back sorted, whichever store saved them.
        assertEquals(List.of("ADT admit", "b ORU"), reopened.list().stream().map(e -> e.name).toList());
        var read = reopened.read(adt.id);
        assertEquals("MSH|^~\\&|A\r", read.body);
        assertEquals("HL7V2", read.dataType);
        // The binary flag is kept with the sample.
        assertTrue(other.read(other.list().get(0).id).binary);

        // The name is trimmed.
        reopened.rename(adt.id, "  Zeta admit ");
        // The order ignores case: "b ORU" comes before "Zeta admit", although 'Z' sorts before 'b'
        // in plain character order. The original store sees the rename made through the reopened
        // one.
        assertEquals(List.of("b ORU", "Zeta admit"), store.list().stream().map(e -> e.name).toList());
        assertEquals("MSH|^~\\&|A\r", store.read(adt.id).body, "a rename keeps the body");

        store.delete(adt.id);
        assertEquals(List.of("b ORU"), store.list().stream().map(e -> e.name).toList());
        // Reading a deleted sample throws an IOException whose message says it no longer exists.
        var gone = assertThrows(IOException.class, () -> store.read(adt.id));
        assertTrue(gone.getMessage().contains("no longer exists"), gone.getMessage());
        // An id from channel-a cannot be read through channel-b's store.
        assertThrows(IOException.class, () -> other.read(store.list().get(0).id), "another channel's sample is not visible");
    }

    @Test
    void refusesWithMessagesForPeople() {
        // An empty channel id means an unsaved channel, and the store refuses it.
        var unsaved = assertThrows(IllegalArgumentException.class, () -> new SavedChannelSamples(root, ""));
        assertEquals("Samples are saved for each channel: save the channel first.", unsaved.getMessage());
        // A channel id with a parent-folder step is refused too.
        assertThrows(IllegalArgumentException.class, () -> new SavedChannelSamples(root, "../elsewhere"));
        var store = new SavedChannelSamples(root, "channel-a");
        // A name that is blank once trimmed is refused.
        var blank = assertThrows(IllegalArgumentException.class, () -> store.save(" ", "HL7V2", "x", false));
        assertEquals("Enter a name for the sample.", blank.getMessage());
    }
}
