/*
 * Tests the history window's buttons with a fixed three-version source and a UI that stays silent.
 * The view is built and driven on the Swing event thread. After show fills the table, the export
 * and restore buttons follow the selected row. Clearing the selection must disable both and drop
 * the version numbers from their labels.
 */
package com.evmelin.extensions.channelhistory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HistoryViewTest {

    /** A history of three versions; comparisons come back empty. */
    private static final class Versions implements HistorySource {
        /**
         * Changes are allowed and the banner is empty, so any disabled button below can only come
         * from the selection.
         */
        public String licence() { return "{\"allowsChanges\":true,\"banner\":\"\"}"; }
        public Map<String, Object> versions() { return Map.of("versions", List.of(Map.of("version", 1), Map.of("version", 2), Map.of("version", 3))); }
        public Map<String, Object> compare(String from, String to, boolean all) { return Map.of("to", to); }
        public String export(int version) { return ""; }
        public Map<String, Object> restore(int version, int expected) { return Map.of(); }
    }

    private static final class Silent implements HistoryView.Ui {
        public void error(String message) { }
        public void info(String message) { }
        /**
         * Declines every confirmation, so nothing the test triggers can go on to a restore.
         */
        public boolean confirm(String message) { return false; }
        public File exportFile(String suggestedName) { return null; }
        public void restored() { }
    }

    @Test
    void deselectingTheLastRowDisablesExportAndRestore() throws Exception {
        // The view is built and checked inside invokeAndWait, so Swing state is touched only on
        // the event thread, and any failed assertion surfaces in the test.
        SwingUtilities.invokeAndWait(() -> {
            var view = new HistoryView(HistorySource.Kind.CHANNEL, "Admissions", new Versions(), new Silent());
            view.show(new Versions().versions());
            // After show, export names version 3 and restore names version 2.
            assertEquals("Export version 3… Restore version 2…", view.export.getText() + " " + view.restore.getText());
            assertTrue(view.export.isEnabled() && view.restore.isEnabled());
            view.table.clearSelection();
            assertFalse(view.export.isEnabled() || view.restore.isEnabled(), "no version is selected any more");
            assertEquals("Export version… Restore version…", view.export.getText() + " " + view.restore.getText());
        });
    }
}
