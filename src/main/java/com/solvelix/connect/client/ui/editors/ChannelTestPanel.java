/*
 * Builds a Swing panel that runs the channel being edited against one test message on the server
 * and shows what came back. The input is typed, picked from built-in samples, loaded from a file
 * or loaded from samples saved under the user's home folder. Binary DICOM input is kept aside as
 * base64 while the text area only describes it. Running takes a snapshot of the draft channel XML,
 * can strip its destinations, wraps it with the input in a JSON request and posts it through a
 * client proxy on a SwingWorker. The JSON answer is then split into output, map, step, error and
 * log views. A generation counter shared by all background work lets reset() cause late results to
 * be ignored.
 */
package com.solvelix.connect.client.ui.editors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.SolvelixOperation;
import com.solvelix.connect.client.core.api.Param;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.components.SolvelixTable;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public class ChannelTestPanel extends JPanel {
    /**
     * Shared mapper for building request JSON, parsing answers and pretty-printing nodes; the
     * static helpers depend on it, so it must stay static.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    public static final String ADT_SAMPLE = "MSH|^~\\&|DEMO|DEMO|CONNECT_HUB|DEMO|20261002120000||ADT^A01|DEMO-001|P|2.5\r"
            + "EVN|A01|20261002120000\r"
            + "PID|1||DEMO-001^^^DEMO^MR||EXAMPLE^ALEX||19800101|U\r"
            + "PV1|1|O|DEMO^ROOM^BED\r";

    /**
     * Called once per run to get the draft channel as XML; scopedRequest deserializes that text
     * into a Channel when Source only is chosen.
     */
    private final Supplier<String> draft;
    /**
     * Source data type, compared with sample types and with the two DICOM type names in loadFile;
     * the shorter constructors make it return an empty string, which the sample menu shows as not
     * configured.
     */
    private final Supplier<String> inboundType;
    /**
     * Read afresh each time a store is opened and passed to SavedChannelSamples together with the
     * samples directory.
     */
    private final Supplier<String> sampleScope;
    /**
     * Visible only while binary input is loaded; clicking it clears the input and switches back to
     * text mode through replaceInput.
     */
    private final JButton pasteText = new JButton("Paste text instead");
    private final JTextArea input = area(true);
    /**
     * Text areas for the Output, Maps, Steps, Errors and Logs tabs, in that order; showFailure and
     * display write the Errors text to index 3.
     */
    private final JTextArea[] results = { area(false), area(false), area(false), area(false), area(false) };
    /**
     * Index 1, Source only, makes runTest remove the destinations from the channel snapshot before
     * sending.
     */
    private final JComboBox<String> testScope = new JComboBox<>(new String[] {
            "Whole channel", "Source only"
    });
    private final JButton run = new JButton("Run channel test");
    private final JLabel status = new JLabel("Paste a message or choose a sample.");
    private final JTabbedPane resultTabs = new JTabbedPane();
    /**
     * Backs the Maps table with one row per connector, map and key; cells are read-only, so values
     * are copied from the mapValue area below the table.
     */
    private final DefaultTableModel mapModel = new DefaultTableModel(new String[] {
            "Connector", "Map", "Key", "Value"
    }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTextArea mapValue = area(false);
    private final JLabel mapCount = new JLabel("No map entries.");
    /**
     * Incremented only by reset(); each background task records it when it starts and drops its
     * result if the value has changed by the time it finishes.
     */
    private int generation;
    /**
     * True from the start of a run until its worker's done(); it blocks a second run and changes
     * the status text shown by reset().
     */
    private boolean busy;
    /**
     * Base64 of the loaded binary input, or null in text mode; when set it is saved and sent in
     * place of the text area, which then holds only a description.
     */
    private String binaryInput;

    public ChannelTestPanel(Supplier<String> draft) {
        // Chains to the full constructor with a source type supplier that returns an empty string.
        this(draft, () -> "");
    }

    public ChannelTestPanel(Supplier<String> draft, Supplier<String> inboundType) {
        // Chains with a sample scope supplier that returns an empty string.
        this(draft, inboundType, () -> "");
    }

    /**
     * Lays out the sample, save and run buttons with the scope row across the top, a split with
     * the input on the left and the result tabs on the right, and the status line at the bottom.
     */
    public ChannelTestPanel(Supplier<String> draft, Supplier<String> inboundType, Supplier<String> sampleScope) {
        super(new BorderLayout(10, 10));
        this.sampleScope = sampleScope;
        this.draft = draft;
        this.inboundType = inboundType;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setMinimumSize(new Dimension(450, 240));
        setPreferredSize(new Dimension(760, 440));

        JPanel header = new JPanel(new BorderLayout(8, 8));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        JButton sample = new JButton("Load sample ▾");
        // The menu is rebuilt on every click, so it reflects the current source type and the
        // current sample list.
        sample.addActionListener(e -> sampleMenu().show(sample, 0, sample.getHeight()));
        actions.add(sample);
        JButton save = new JButton("Save sample…");
        save.addActionListener(e -> saveSample());
        actions.add(save);
        run.setPreferredSize(new Dimension(155, 32));
        run.addActionListener(e -> runTest());
        actions.add(run);
        header.add(actions, BorderLayout.CENTER);
        JPanel help = new JPanel(new BorderLayout());
        JPanel scopeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        scopeRow.add(new JLabel("Test:"));
        scopeRow.add(testScope);
        JLabel scopeNote = new JLabel("Includes enabled destinations. Connectors do not send. Scripts run on this server; use trusted code.");
        // Changing the scope leaves the old results on screen; the status line tells the user that
        // they came from the earlier scope.
        testScope.addActionListener(e -> {
            scopeNote.setText(testScope.getSelectedIndex() == 1
                    ? "Source and preprocessors only. Destinations excluded."
                    : "Includes enabled destinations. Connectors do not send. Scripts run on this server; use trusted code.");
            status.setText("Scope changed. Run again to refresh results.");
        });
        scopeRow.add(scopeNote);
        help.add(scopeRow, BorderLayout.CENTER);
        header.add(help, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        JPanel left = new JPanel(new BorderLayout(0, 6));
        JPanel inputHeading = new JPanel(new BorderLayout());
        inputHeading.add(new JLabel("Input message"), BorderLayout.CENTER);
        pasteText.setVisible(false);
        pasteText.addActionListener(e -> replaceInput("", "Text input"));
        inputHeading.add(pasteText, BorderLayout.EAST);
        left.add(inputHeading, BorderLayout.NORTH);
        left.add(new JScrollPane(input), BorderLayout.CENTER);
        left.setMinimumSize(new Dimension(200, 120));

        String[] titles = { "Output", "Maps", "Steps", "Errors", "Logs" };
        for (int i = 0; i < titles.length; i++) {
            // The Maps tab gets the table view from createMapsView instead of its text area.
            resultTabs.addTab(titles[i], i == 1 ? createMapsView() : new JScrollPane(results[i]));
        }
        resultTabs.setMinimumSize(new Dimension(250, 120));

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, resultTabs);
        split.setResizeWeight(0.45);
        split.setDividerLocation(0.45);
        split.setBorder(BorderFactory.createEmptyBorder());
        add(split, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    /**
     * Builds the sample popup: My samples first, then the samples matching the current source
     * type, then every sample grouped by name, then file loading after a separator.
     */
    private JPopupMenu sampleMenu() {
        JPopupMenu menu = new JPopupMenu();
        String inbound = inboundType.get();
        JMenu matching = new JMenu("For source: " + (inbound == null || inbound.isEmpty() ? "not configured" : inbound));
        // Sorts a copy, so the order of the shared ChannelTestSamples.ALL list is left unchanged.
        List<ChannelTestSamples.Sample> samples = new ArrayList<>(ChannelTestSamples.ALL);
        samples.sort(Comparator.comparing(sample -> sample.name, String.CASE_INSENSITIVE_ORDER));
        for (ChannelTestSamples.Sample sample : samples) {
            // A matching sample appears twice in the menu: here and again under its group.
            if (sample.matches(inbound)) {
                addSample(matching, sample);
            }
        }
        // Disabled when nothing matches, for example when the source type supplier returns an
        // empty string and no sample accepts it.
        matching.setEnabled(matching.getItemCount() > 0);
        menu.add(matching);

        JMenu all = new JMenu("Browse all samples");
        // Case-insensitive keys put groups whose names differ only in case into one submenu,
        // labelled by the first of them seen, and the TreeMap yields the submenus in alphabetical
        // order.
        Map<String, JMenu> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (ChannelTestSamples.Sample sample : samples) {
            JMenu group = groups.get(sample.group);
            if (group == null) {
                group = new JMenu(sample.group);
                groups.put(sample.group, group);
            }
            addSample(group, sample);
        }
        for (JMenu group : groups.values()) {
            all.add(group);
        }
        menu.add(all);
        menu.addSeparator();
        JMenuItem mine = new JMenuItem("My samples…");
        mine.addActionListener(e -> manageSamples());
        // Inserted at index 0 after the rest of the menu is built, so it is always the first item.
        menu.insert(mine, 0);
        JMenuItem file = new JMenuItem("Load from file…");
        file.addActionListener(e -> loadFile());
        menu.add(file);
        return menu;
    }

    /**
     * Opens a new store for each operation in the test-samples folder under the user's home
     * directory; callers catch any exception and report it with sampleError.
     */
    private SavedChannelSamples sampleStore() throws Exception {
        return new SavedChannelSamples(Paths.get(System.getProperty("user.home"), ".connect-hub", "test-samples"),
                sampleScope.get());
    }

    /**
     * Walks to the innermost cause, so an ExecutionException from SwingWorker.get() shows the
     * underlying message rather than the wrapper's text.
     */
    private void sampleError(Exception error) {
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        JOptionPane.showMessageDialog(this,
                cause.getMessage(), "Saved samples", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Saves the current input under a name the user enters, with the store write running on a
     * background thread.
     */
    private void saveSample() {
        if (input.getText().trim().isEmpty()) {
            status.setText("Enter or load a sample first.");
            return;
        }
        // Cancel returns null and stops here; an empty name is passed on to the store unchanged.
        String name = JOptionPane.showInputDialog(this,
                "Sample name (saved on this laptop for this channel):", "Save sample",
                JOptionPane.PLAIN_MESSAGE);
        if (name == null) {
            return;
        }
        SavedChannelSamples store;
        try {
            store = sampleStore();
        } catch (Exception e) {
            sampleError(e);
            return;
        }
        // These values are read on the event thread before the worker starts, because
        // doInBackground must not touch Swing components.
        String body = binaryInput == null ? input.getText() : binaryInput;
        boolean binary = binaryInput != null;
        String type = inboundType.get();
        int ticket = generation;
        new SwingWorker<SavedChannelSamples.Entry, Void>() {
            @Override
            protected SavedChannelSamples.Entry doInBackground() throws Exception {
                return store.save(name, type, body, binary);
            }

            @Override
            protected void done() {
                try {
                    SavedChannelSamples.Entry saved = get();
                    // After a reset the success text is suppressed, but errors are still reported.
                    if (ticket == generation) {
                        status.setText("Saved locally: " + saved.name);
                    }
                } catch (Exception e) {
                    sampleError(e);
                }
            }
        }.execute();
    }

    /**
     * Lists the saved samples off the event thread and opens the management dialog with the
     * result, unless reset() ran in the meantime.
     */
    private void manageSamples() {
        SavedChannelSamples store;
        try {
            store = sampleStore();
        } catch (Exception e) {
            sampleError(e);
            return;
        }
        int ticket = generation;
        new SwingWorker<List<SavedChannelSamples.Entry>, Void>() {
            @Override
            protected List<SavedChannelSamples.Entry> doInBackground() throws Exception {
                return store.list();
            }

            @Override
            protected void done() {
                try {
                    List<SavedChannelSamples.Entry> entries = get();
                    if (ticket == generation) {
                        showSamples(store, entries);
                    }
                } catch (Exception e) {
                    sampleError(e);
                }
            }
        }.execute();
    }

    /**
     * Shows a modal list of saved samples; setVisible blocks until the dialog is disposed. Load,
     * rename and delete call the store directly on the event thread.
     */
    private void showSamples(SavedChannelSamples store, List<SavedChannelSamples.Entry> entries) {
        DefaultListModel<SavedChannelSamples.Entry> model = new DefaultListModel<>();
        for (SavedChannelSamples.Entry e : entries) {
            model.addElement(e);
        }
        JList<SavedChannelSamples.Entry> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
                "My samples — this channel", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel(entries.isEmpty()
                ? "No saved samples yet. Use Save sample to add this channel’s input."
                : "Saved on this laptop. Select a sample to load, rename or delete."), BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton load = new JButton("Load");
        JButton rename = new JButton("Rename…");
        JButton delete = new JButton("Delete…");
        JButton close = new JButton("Close");
        buttons.add(load);
        buttons.add(rename);
        buttons.add(delete);
        buttons.add(close);
        panel.add(buttons, BorderLayout.SOUTH);
        // All three actions need a selection; the Runnable is run once straight away because the
        // list starts with nothing selected.
        Runnable selection = () -> {
            boolean selected = list.getSelectedValue() != null;
            load.setEnabled(selected);
            rename.setEnabled(selected);
            delete.setEnabled(selected);
        };
        list.addListSelectionListener(e -> selection.run());
        selection.run();
        load.addActionListener(e -> {
            try {
                // Reads the entry by id to get its body, type and binary flag before anything is
                // replaced.
                SavedChannelSamples.Entry selected = store.read(list.getSelectedValue().id);
                // If the source type supplier returns null, equals is false and the user is asked
                // to confirm.
                if (!selected.dataType.equals(inboundType.get()) && JOptionPane.showConfirmDialog(dialog,
                        "Saved type: " + selected.dataType + ". Current source: " + inboundType.get()
                                + ".\nLoad without changing the source configuration?",
                        "Different input format", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return;
                }
                // The dialog closes before the input is replaced, so declining the replace
                // confirmation still leaves it closed.
                dialog.dispose();
                if (selected.binary) {
                    replaceBinary(selected.body, selected.name);
                } else {
                    replaceInput(selected.body, selected.name);
                }
            } catch (Exception ex) {
                sampleError(ex);
            }
        });
        rename.addActionListener(e -> {
            String name = JOptionPane.showInputDialog(dialog, "New sample name:", list.getSelectedValue().name);
            if (name == null) {
                return;
            }
            try {
                // After renaming, the model is refilled from a fresh listing so the entry shows
                // its new name.
                store.rename(list.getSelectedValue().id, name);
                model.clear();
                for (SavedChannelSamples.Entry entry : store.list()) {
                    model.addElement(entry);
                }
            } catch (Exception ex) {
                sampleError(ex);
            }
        });
        delete.addActionListener(e -> {
            SavedChannelSamples.Entry selected = list.getSelectedValue();
            if (JOptionPane.showConfirmDialog(dialog,
                    "Delete saved sample “" + selected.name + "”?", "Delete sample",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                store.delete(selected.id);
                // Removes the same entry object taken from the list, so the rest of the model
                // stays as it was.
                model.removeElement(selected);
            } catch (Exception ex) {
                sampleError(ex);
            }
        });
        close.addActionListener(e -> dialog.dispose());
        dialog.setContentPane(panel);
        dialog.setSize(620, 380);
        dialog.setMinimumSize(new Dimension(540, 300));
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Adds one menu item for a built-in sample; choosing it loads the sample as text or binary
     * according to its flag.
     */
    private void addSample(JMenu menu, ChannelTestSamples.Sample sample) {
        JMenuItem item = new JMenuItem(sample.name);
        item.setToolTipText(sample.description);
        item.addActionListener(e -> {
            String inbound = inboundType.get();
            // A sample that does not match the source type needs confirmation; the source
            // configuration is never changed here.
            if (!sample.matches(inbound) && JOptionPane.showConfirmDialog(this,
                    "This sample uses " + sample.dataType + "; the source uses " + inbound
                            + ".\nThe source configuration will not change. Load it anyway?",
                    "Different input format", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
            if (sample.binary) {
                replaceBinary(sample.body, sample.name + " — " + sample.description);
            } else {
                replaceInput(sample.body, sample.name + " — " + sample.description);
            }
        });
        menu.add(item);
    }

    /**
     * Loads text input, asking first if the area holds anything; in binary mode the description
     * counts as content, so Paste text instead also asks before clearing.
     */
    private void replaceInput(String body, String label) {
        if (!input.getText().isEmpty() && JOptionPane.showConfirmDialog(this,
                "Replace the current test input?", "Load sample", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        binaryInput = null;
        input.setEditable(true);
        pasteText.setVisible(false);
        // CRLF is replaced before lone CR so pairs do not turn into two newlines: "a\r\nb\rc"
        // becomes "a\nb\nc".
        input.setText(body.replace("\r\n", "\n").replace('\r', '\n'));
        input.setCaretPosition(0);
        status.setText("Loaded: " + label);
        // The tooltip carries the full label in case the status line is too narrow to show it.
        status.setToolTipText(label);
    }

    /**
     * Switches to binary mode; the base64 body is kept in binaryInput and the text area becomes a
     * read-only description.
     */
    private void replaceBinary(String base64, String label) {
        if (!input.getText().isEmpty() && JOptionPane.showConfirmDialog(this,
                "Replace the current test input?", "Load sample", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        binaryInput = base64;
        input.setEditable(false);
        pasteText.setVisible(true);
        // Base64 is decoded here only to count the bytes shown in the description; malformed
        // base64 makes the decoder throw IllegalArgumentException.
        input.setText("Binary DICOM input\n\n" + label + "\n\n"
                + Base64.getDecoder().decode(base64).length + " bytes\n\n"
                + "The original bytes will be sent to the test engine.\n"
                + "Choose another sample or Paste text instead to replace it.");
        input.setCaretPosition(0);
        status.setText("Binary sample loaded");
    }

    // DICOM Part 10 files carry the "DICM" marker right after a 128-byte preamble.
    public static boolean isDicom(byte[] bytes) {
        // The length check runs first, so a 131-byte file returns false before bytes 128 to 131
        // are read.
        return bytes.length >= 132 && bytes[128] == 'D' && bytes[129] == 'I' && bytes[130] == 'C'
                && bytes[131] == 'M';
    }

    /**
     * Reads at most 4,194,305 bytes, one more than 4 MiB, so an oversized file is detected without
     * reading all of it; a file of exactly 4,194,304 bytes is accepted.
     */
    public static byte[] readInputFile(Path path) throws IOException {
        try (InputStream stream = Files.newInputStream(path)) {
            byte[] bytes = stream.readNBytes(4 * 1024 * 1024 + 1);
            if (bytes.length > 4 * 1024 * 1024) {
                throw new IOException("Choose a file no larger than 4 MiB.");
            }
            return bytes;
        }
    }

    /**
     * Reads the file as strict UTF-8 text under the same 4 MiB limit used by readInputFile.
     */
    public static String readSampleFile(Path path) throws IOException {
        try (InputStream stream = Files.newInputStream(path)) {
            byte[] bytes = stream.readNBytes(4 * 1024 * 1024 + 1);
            if (bytes.length > 4 * 1024 * 1024) {
                throw new IOException("Choose a text file smaller than 4 MiB.");
            }
            // A decoder from newDecoder reports malformed bytes as a CharacterCodingException,
            // which is an IOException, instead of substituting replacement characters.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            // A NUL character is taken as a sign of binary content and rejected.
            if (text.indexOf(0) >= 0) {
                throw new IOException("Binary samples are not supported here. Choose UTF-8 text.");
            }
            // A leading byte order mark is removed so it does not become the first character of
            // the message.
            return text.startsWith("\ufeff") ? text.substring(1) : text;
        }
    }

    /**
     * Lets the user pick a file; it is loaded as binary DICOM when the marker test passes,
     * whatever its name, and otherwise as UTF-8 text.
     */
    private void loadFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Load UTF-8 text or DICOM Part 10 (up to 4 MiB)");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            byte[] bytes = readInputFile(chooser.getSelectedFile().toPath());
            if (isDicom(bytes)) {
                String type = inboundType.get();
                // The two listed type names are accepted without a prompt; any other source type,
                // including null, needs confirmation.
                if (!"DICOM".equals(type) && !"EVMELIN_DICOM_SR".equals(type)
                        && JOptionPane.showConfirmDialog(this,
                        "This is binary DICOM; source type is " + type
                                + ".\nThe source configuration will not change. Load anyway?",
                        "Different input format", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return;
                }
                replaceBinary(Base64.getEncoder().encodeToString(bytes), chooser.getSelectedFile().getName());
            } else {
                // Text files are read a second time through readSampleFile, which applies the
                // UTF-8 and NUL checks.
                replaceInput(readSampleFile(chooser.getSelectedFile().toPath()), chooser.getSelectedFile().getName());
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could not load the sample: " + e.getMessage(),
                    "Load sample", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the Maps tab: a sortable, read-only table above an area that shows the full value of
     * the selected row.
     */
    private JPanel createMapsView() {
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        JTable table = new SolvelixTable();
        table.setModel(mapModel);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.getColumnModel().getColumn(3).setPreferredWidth(240);
        mapValue.setRows(4);
        table.getSelectionModel().addListSelectionListener(e -> {
            int row = table.getSelectedRow();
            // With the row sorter on, view rows can differ from model rows, so the index is
            // converted before reading column 3, the Value column.
            mapValue.setText(row < 0 ? "" : String.valueOf(mapModel.getValueAt(table.convertRowIndexToModel(row), 3)));
            mapValue.setCaretPosition(0);
        });
        JPanel details = new JPanel(new BorderLayout(4, 4));
        details.add(new JLabel("Selected value (select and copy)"), BorderLayout.NORTH);
        details.add(new JScrollPane(mapValue), BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), details);
        split.setResizeWeight(0.75);
        panel.add(split, BorderLayout.CENTER);
        panel.add(mapCount, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Empties the map table, the detail area and the count; called before each run and at the
     * start of display.
     */
    private void clearMaps() {
        mapModel.setRowCount(0);
        mapValue.setText("");
        mapCount.setText("No map entries.");
    }

    /**
     * Adds one row for each key of each map under the connector's maps object. A missing maps
     * field gives a node with no fields, so nothing is added. Text values are shown as they are,
     * and others as pretty JSON, so the number 5 shows as 5 and an object as indented JSON.
     */
    private void addMaps(JsonNode connector, String name) throws Exception {
        Iterator<Map.Entry<String, JsonNode>> maps = connector.path("maps").fields();
        while (maps.hasNext()) {
            Map.Entry<String, JsonNode> map = maps.next();
            Iterator<Map.Entry<String, JsonNode>> entries = map.getValue().fields();
            while (entries.hasNext()) {
                Map.Entry<String, JsonNode> entry = entries.next();
                JsonNode value = entry.getValue();
                mapModel.addRow(new Object[] { name, map.getKey(), entry.getKey(),
                        value.isTextual() ? value.asText() : pretty(value) });
            }
        }
        // The count covers every row in the table, so after the source and two destinations it
        // shows the total for all three.
        mapCount.setText(mapModel.getRowCount() + " map entries");
    }

    /**
     * Creates a monospaced text area with padding and a tab size of 4, used for the input, the
     * result tabs and the map detail.
     */
    private static JTextArea area(boolean editable) {
        JTextArea area = new JTextArea();
        area.setEditable(editable);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        area.setMargin(new Insets(8, 8, 8, 8));
        area.setTabSize(4);
        return area;
    }

    /**
     * Clears the input and all results and bumps the generation, so any save, listing or run still
     * in progress has its result discarded.
     */
    public void reset() {
        generation++;
        clearMaps();
        binaryInput = null;
        input.setEditable(true);
        pasteText.setVisible(false);
        input.setText("");
        for (JTextArea result : results) {
            result.setText("");
        }
        // If a run is still in flight, the Run button stays disabled until that run's done()
        // clears busy.
        status.setText(busy ? "Previous test finishing…" : "Paste a message or choose a sample.");
    }

    /**
     * Builds a request with text input only.
     */
    public static String request(String channelXml, String raw) throws Exception {
        return request(channelXml, raw, null);
    }

    /**
     * Builds the request JSON, for example
     * {"channel":"<xml>","input":{"raw":"text"},"allowExternal":false,"timeoutMs":10000}; when
     * base64 is non-null, input carries only that value and raw is dropped.
     */
    public static String request(String channelXml, String raw, String base64) throws Exception {
        ObjectNode request = JSON.createObjectNode();
        request.put("channel", channelXml);
        if (base64 == null) {
            request.putObject("input").put("raw", raw);
        } else {
            request.putObject("input").put("base64", base64);
        }
        request.put("allowExternal", false);
        request.put("timeoutMs", 10000);
        return JSON.writeValueAsString(request);
    }

    /**
     * For Source only, the channel XML is deserialized, its destination list is cleared and it is
     * serialized again, so the server receives a channel with no destinations.
     */
    public static String scopedRequest(String channelXml, String raw, String base64, boolean sourceOnly)
            throws Exception {
        if (sourceOnly) {
            ObjectXMLSerializer serializer = ObjectXMLSerializer.getInstance();
            Channel snapshot = serializer.deserialize(channelXml, Channel.class);
            snapshot.getDestinationConnectors().clear();
            channelXml = serializer.serialize(snapshot);
        }
        return request(channelXml, raw, base64);
    }

    /**
     * Makes a blocking server call through the TestApi proxy; runTest calls it from a worker
     * thread, not the event thread.
     */
    public static String execute(Client client, String request) throws Exception {
        return client.getServlet(TestApi.class).run(request);
    }

    /**
     * Starts one test run. It returns early while another run is busy or when the input is blank,
     * which cannot happen in binary mode because the description is present.
     */
    private void runTest() {
        if (busy) {
            return;
        }
        if (input.getText().trim().isEmpty()) {
            status.setText("Enter an input message first.");
            return;
        }
        final String body;
        try {
            // The draft is captured here, so edits made after clicking Run do not affect this run;
            // a failure to build the request is reported without setting busy.
            body = scopedRequest(draft.get(), input.getText(), binaryInput, testScope.getSelectedIndex() == 1);
        } catch (Exception e) {
            showFailure(e);
            return;
        }
        Client client = PlatformUI.SOLVELIX_FRAME.solvelixClient;
        final int ticket = generation;
        busy = true;
        run.setEnabled(false);
        clearMaps();
        for (JTextArea result : results) {
            result.setText("");
        }
        status.setText("Running draft on the engine…");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return ChannelTestPanel.execute(client, body);
            }

            @Override
            protected void done() {
                // busy is cleared before the stale check, so a reset during a run does not leave
                // the Run button disabled.
                busy = false;
                run.setEnabled(true);
                if (ticket != generation) {
                    status.setText("Previous test finished.");
                    return;
                }
                try {
                    display(JSON.readTree(get()));
                } catch (Exception e) {
                    showFailure(e);
                }
            }
        }.execute();
    }

    /**
     * Reports a run that did not complete by putting the innermost cause's message and general
     * guidance in the Errors tab and switching to it.
     */
    private void showFailure(Exception error) {
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        status.setText("Test could not run — see Errors.");
        results[3].setText("The engine did not complete this test.\n\n" + cause.getMessage() + "\n\n"
                + "Requires an enabled Evmelin Hub extension with channel testing and permission to edit this channel.\n"
                + "For a new channel, save it first. No channel was saved or deployed by this panel.");
        results[3].setCaretPosition(0);
        resultTabs.setSelectedIndex(3);
    }

    /**
     * Fills the map table and the five result tabs from the engine's answer, then sets the status
     * line and picks the tab to show.
     */
    public void display(JsonNode answer) throws Exception {
        // An answer without ok throws; runTest's done() catches it and passes it to showFailure.
        if (answer == null || !answer.isObject() || !answer.has("ok")) {
            throw new IllegalArgumentException("Unexpected response from the channel test API.");
        }
        clearMaps();
        addMaps(answer.path("source"), "Source");
        for (JsonNode destination : answer.path("destinations")) {
            addMaps(destination, destination.path("name").asText("Destination"));
        }
        StringBuilder output = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        StringBuilder steps = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        StringBuilder logs = new StringBuilder();
        // Walks the whole answer for error and logger fields, wherever they are nested.
        collect(answer, "Channel", errors, logs);
        renderConnector(answer.path("source"), "Source", output, maps, steps);
        for (JsonNode destination : answer.path("destinations")) {
            renderConnector(destination, destination.path("name").asText("Destination"), output, maps, steps);
        }
        // A refused test lists each blocked call found with its location and line; any other
        // refusal reason shows the answer's message.
        if (answer.has("refused")) {
            errors.append("Test stopped before execution.\n");
            if ("external".equals(answer.path("refused").asText())) {
                errors.append("The selected test includes a blocked script call.\n")
                        .append("For source changes, choose Source only to exclude destination steps.\n\n");
                for (JsonNode finding : answer.path("external").path("found")) {
                    String call = finding.path("match").asText();
                    errors.append(finding.path("where").asText()).append(" · line ")
                            .append(finding.path("line").asText()).append("\n")
                            .append(call).append("\n");
                    if ("java.lang.Thread.sleep".equals(call)) {
                        errors.append("This call pauses processing. It is not a network connection, but delays are blocked in this test panel.\n");
                    } else {
                        errors.append("Blocked call type: ").append(finding.path("kind").asText()).append("\n");
                    }
                    errors.append("\n");
                }
                errors.append("All scripts in the selected scope are checked before routing or conditions run. A destination can be flagged even if the channel would skip it.");
            } else {
                errors.append(answer.path("message").asText()).append("\n");
            }
        }
        // A failed answer that was not refused adds its message to the errors text.
        if (!answer.has("refused") && answer.has("message") && !answer.path("ok").asBoolean()) {
            errors.append(answer.path("message").asText()).append("\n");
        }
        String[] texts = { output.toString(), maps.toString(), steps.toString(), errors.toString(), logs.toString() };
        String[] empty = { "No output returned.", "No maps returned.", "No steps ran.",
                "No errors reported.", "No log entries." };
        for (int i = 0; i < results.length; i++) {
            // Each tab gets its placeholder when its text is empty, and line endings are
            // normalized as in replaceInput.
            results[i].setText(texts[i].isEmpty() ? empty[i] : texts[i].replace("\r\n", "\n").replace('\r', '\n'));
            results[i].setCaretPosition(0);
        }
        // All three conditions must hold: an answer with ok true but a nested non-null error still
        // fails, because collect has already filled errors.
        boolean ok = answer.path("ok").asBoolean() && errors.length() == 0
                && !answer.path("timedOut").asBoolean();
        // For example, ok true with durationMs 42 and no flags gives "Completed · 42 ms · draft
        // snapshot at Run test".
        status.setText((ok ? "Completed" : "Test needs attention")
                + " · " + answer.path("durationMs").asText("—") + " ms"
                + (answer.path("timedOut").asBoolean() ? " · timed out" : "")
                + (answer.path("truncated").asBoolean() ? " · results truncated" : "")
                + " · draft snapshot at Run test");
        resultTabs.setSelectedIndex(ok ? 0 : 3);
    }

    /**
     * Renders a node as indented JSON with the shared mapper.
     */
    private static String pretty(JsonNode node) throws Exception {
        return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(node);
    }

    /**
     * Appends one connector's status and output, its raw maps, and one line per filter rule and
     * transformer step, with any map changes and error message under each line.
     */
    private static void renderConnector(JsonNode node, String name, StringBuilder output,
            StringBuilder maps, StringBuilder steps) throws Exception {
        // path() returns a missing node when the answer has no source, so nothing is written for
        // it.
        if (node.isMissingNode()) {
            return;
        }
        output.append(name).append(" — ").append(node.path("status").asText()).append("\n")
                .append(node.path("encoded").asText(node.path("transformed").asText("No output."))).append("\n\n");
        if (node.has("maps")) {
            maps.append(name).append("\n").append(pretty(node.get("maps"))).append("\n\n");
        }
        steps.append(name).append("\n");
        for (String phase : new String[] { "filter", "transformer" }) {
            // Filter results are read from rules and transformer results from steps; a missing
            // list gives no lines.
            JsonNode items = node.path(phase).path(phase.equals("filter") ? "rules" : "steps");
            for (JsonNode item : items) {
                steps.append("  ").append(phase.equals("filter") ? "Rule " : "Step ")
                        .append(item.path("index").asText()).append(" · ")
                        .append(item.path("name").asText()).append(" · ")
                        .append(item.path("status").asText()).append(" · ")
                        .append(item.path("durationMs").asText("—")).append(" ms\n");
                for (JsonNode change : item.path("changes")) {
                    steps.append("    ").append(change.path("map").asText()).append("[")
                            .append(change.path("key").asText()).append("] ")
                            .append(change.path("change").asText()).append(" → ")
                            .append(change.path("after").asText()).append("\n");
                }
                if (item.has("error")) {
                    steps.append("    ").append(item.path("error").path("message").asText()).append("\n");
                }
            }
        }
        steps.append("\n");
    }

    /**
     * Walks a node recursively and builds a readable path, such as "Channel / destinations 1 /
     * filter", where any non-null error field is printed and every logger array is copied line by
     * line.
     */
    private static void collect(JsonNode node, String path, StringBuilder errors, StringBuilder logs) throws Exception {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                if (key.equals("error") && !field.getValue().isNull()) {
                    errors.append(path).append("\n").append(pretty(field.getValue())).append("\n\n");
                } else if (key.equals("logger") && field.getValue().isArray()) {
                    for (JsonNode entry : field.getValue()) {
                        logs.append(path).append(" [").append(entry.path("level").asText()).append("] ")
                                .append(entry.path("text").asText()).append("\n");
                    }
                } else if (!key.equals("maps") && !key.equals("changes")) {
                    collect(field.getValue(), path + " / " + key, errors, logs);
                }
            }
        } else if (node.isArray()) {
            int index = 1;
            for (JsonNode child : node) {
                // Array elements are numbered from 1, so the first destination's path ends with
                // "destinations 1".
                collect(child, path + " " + index++, errors, logs);
            }
        }
    }

    /**
     * Declares the server operation as a JAX-RS interface that client.getServlet turns into a
     * proxy; run posts the request JSON to test-run under the extension path and returns the
     * answer JSON as a string. The request parameter is excluded from audit and the operation is
     * marked not auditable.
     */
    @javax.ws.rs.Path("/extensions/evmelin")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public interface TestApi extends BaseServletInterface {
        @POST
        @javax.ws.rs.Path("/test-run")
        @SolvelixOperation(name = "evmelinTestRun", display = "Run a channel test",
                permission = "Run Evmelin channel tests", auditable = false)
        String run(@Param(value = "request", excludeFromAudit = true) String request) throws ClientException;
    }

}
