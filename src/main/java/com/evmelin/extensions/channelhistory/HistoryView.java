package com.evmelin.extensions.channelhistory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Shape;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The diff panel shared by the channel history window and the scripts history window: a table of saved
 * versions, a line-aligned comparison of whichever two versions are selected, and the export, deployment
 * comparison and restore controls. Everything here comes from {@link HistorySource}, so the same view
 * serves both windows.
 */
final class HistoryView extends JPanel {

    /**
     * What the view needs from the window that holds it. The implementation performs the work and reports
     * back; the view decides what to ask for and what to show.
     */
    interface Ui {
        void error(String message);

        /** Shows an informational message (the restore result, where an export was saved). */
        void info(String message);

        /** Asks a question and returns whether the user agreed. */
        boolean confirm(String message);

        /**
         * Asks where an exported copy should be written.
         *
         * @return the destination file, or null when the user cancels
         */
        File exportFile(String suggestedName);

        /** Called after a restore has been saved, so the caller can refresh lists still on screen. */
        void restored();
    }

    /** Background for removed lines. */
    static final Color DELETED = new Color(0xfd, 0xe2, 0xdf);
    /** Background for added lines. */
    static final Color ADDED = new Color(0xdc, 0xf3, 0xe2);
    /** Secondary text, for muted lines and versions that are not deployed. */
    static final Color MUTED = new Color(0x77, 0x77, 0x77);
    /** Colour of the deployed marker. */
    static final Color PILL = new Color(0x2e, 0x7d, 0x32);

    private static final String[] COLUMNS = { "Version", "Saved", "By", "What changed", "Deployed" };

    final HistorySource.Kind kind;
    final String name;

    private final HistorySource source;
    private final Ui ui;

    /** The full history, newest first. */
    private final List<Map<String, Object>> versions = new ArrayList<>();
    private Map<String, Object> index = Map.of();
    private final VersionModel model = new VersionModel();

    final JTable table = new JTable(model);
    final JLabel banner = new JLabel();
    final JLabel summary = new JLabel(" ");
    final JLabel leftTitle = new JLabel(" ");
    final JLabel rightTitle = new JLabel(" ");
    final JTextPane left = pane();
    final JTextPane right = pane();
    final JCheckBox showAll = new JCheckBox("Show unchanged settings");
    final JButton export = new JButton("Export version…");
    final JButton deployed = new JButton("Compare with deployed");
    final JButton restore = new JButton("Restore version…");
    final LicenceBanner licence = new LicenceBanner();

    // What the comparison is showing, so the buttons can name the versions they act on.
    private String leftSpec;
    private String rightSpec;
    private Integer restoreVersion;
    private Integer exportVersion;
    private boolean compareDeployed;

    HistoryView(HistorySource.Kind kind, String name, HistorySource source, Ui ui) {
        super(new BorderLayout(0, 8));
        this.kind = kind;
        this.name = name;
        this.source = source;
        this.ui = ui;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The licence notice stands above everything, and the deleted banner sits with it when both apply.
        banner.setForeground(new Color(0x9a, 0x3b, 0x00));
        banner.setVisible(false);
        var messages = new JPanel(new BorderLayout(0, 6));
        messages.setOpaque(false);
        messages.add(licence, BorderLayout.NORTH);
        messages.add(banner, BorderLayout.SOUTH);
        add(messages, BorderLayout.NORTH);

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowHeight(22);
        // Sorting stays off because row order is what selectionChanged relies on to pick newer and
        // older versions.
        table.setAutoCreateRowSorter(false);
        table.getTableHeader().setReorderingAllowed(false);
        int[] widths = { 60, 130, 90, 520, 80 };
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        table.getColumnModel().getColumn(4).setCellRenderer(new DeployedRenderer());
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                // Any selection change drops back to the normal comparison; only the deployed
                // button sets the flag, and then calls selectionChanged directly.
                compareDeployed = false;
                selectionChanged();
            }
        });

        var listScroll = new JScrollPane(table);
        listScroll.setPreferredSize(new Dimension(880, 160));

        var comparison = new JPanel(new BorderLayout(0, 6));
        var hint = new JPanel(new BorderLayout());
        hint.setOpaque(false);
        summary.setFont(summary.getFont().deriveFont(Font.PLAIN));
        hint.add(summary, BorderLayout.CENTER);
        showAll.setOpaque(false);
        showAll.addActionListener(e -> compareNow());
        hint.add(showAll, BorderLayout.EAST);
        comparison.add(hint, BorderLayout.NORTH);
        var columns = new JPanel(new GridLayout(1, 2, 10, 0));
        var leftSide = side(columns, leftTitle, left);
        var rightSide = side(columns, rightTitle, right);
        // Both scroll panes share one scroll model, so the two sides always scroll together; this
        // only keeps rows aligned because every call to both() adds one line to each pane.
        rightSide.getVerticalScrollBar().setModel(leftSide.getVerticalScrollBar().getModel());
        comparison.add(columns, BorderLayout.CENTER);

        var split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listScroll, comparison);
        split.setBorder(null);
        split.setResizeWeight(0.3);
        add(split, BorderLayout.CENTER);

        // Export first. Restore is last and bold; a dialog asks before anything changes.
        var bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        bottom.setOpaque(false);
        bottom.add(export);
        if (kind.deployable) {
            bottom.add(deployed);
        }
        bottom.add(restore);
        restore.setFont(restore.getFont().deriveFont(Font.BOLD));
        add(bottom, BorderLayout.SOUTH);

        export.addActionListener(e -> exportNow());
        deployed.addActionListener(e -> {
            compareDeployed = true;
            selectionChanged();
        });
        restore.addActionListener(e -> restoreNow());
        setButtons();
    }

    private static JTextPane pane() {
        var pane = new JTextPane();
        pane.setEditable(false);
        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        return pane;
    }

    private static JScrollPane side(JPanel into, JLabel title, JTextPane pane) {
        var box = new JPanel(new BorderLayout(0, 3));
        box.setOpaque(false);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        box.add(title, BorderLayout.NORTH);
        var scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(430, 300));
        box.add(scroll, BorderLayout.CENTER);
        into.add(box);
        return scroll;
    }

    /** Loads the history and the licence on a worker, then shows them on the EDT. */
    void load() {
        new SwingWorker<Map<String, Object>, Void>() {
            // Starts empty so the licence panel still gets a value when the check fails.
            private String licenceJson = "";

            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                try {
                    // A failed licence check must not stop the history showing.
                    licenceJson = source.licence();
                } catch (Exception e) {
                    licenceJson = "";
                }
                return source.versions();
            }

            @Override
            protected void done() {
                showLicence(licenceJson);
                try {
                    // The licence is shown before the history so setButtons already knows whether
                    // Restore may show.
                    show(get());
                } catch (Exception e) {
                    ui.error(cause(e));
                }
            }
        }.execute();
    }

    /** Shows what the engine said about the licence. */
    void showLicence(String json) {
        licence.show(json);
        setButtons();
    }

    /**
     * Shows the versions the engine returned.
     */
    void show(Map<String, Object> history) {
        index = history;
        versions.clear();
        List<?> list = get(history, "versions");
        if (list != null) {
            // Walks the list from its end, so the engine's oldest-first order becomes newest first
            // here.
            for (int i = list.size() - 1; i >= 0; i--) {
                @SuppressWarnings("unchecked")
                var version = (Map<String, Object>) list.get(i);
                versions.add(version);
            }
        }
        model.fireTableDataChanged();

        // The banner is only for a deleted item; the restore note mentions bringing it back only
        // for channels.
        if (Boolean.TRUE.equals(history.get("deleted"))) {
            banner.setText("This " + kind.words + " was deleted" + when(history.get("deletedAt")) + by(history.get("deletedBy"))
                    + ". Its history is kept" + (kind == HistorySource.Kind.CHANNEL ? "; restoring a version brings the channel back." : "."));
            banner.setVisible(true);
        } else {
            banner.setVisible(false);
        }
        // Disabled when the index holds no deployed revision, so the left spec "deployed" is never
        // requested in that case.
        deployed.setEnabled(history.get("deployedRevision") != null);

        // Open on the newest version against the one before it.
        if (!versions.isEmpty()) {
            // Selecting row 0 fires the selection listener, which fills the specs and starts the
            // first comparison.
            table.setRowSelectionInterval(0, 0);
        }
    }

    private void selectionChanged() {
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            leftSpec = null;
            rightSpec = null;
            exportVersion = null;
            restoreVersion = null;
            setButtons();
            return;
        }
        // getSelectedRows returns rows in ascending order, and rows run newest first, so the first
        // entry is the newest selected version and the last is the oldest. Selecting rows 1 and 4
        // of versions 9,8,7,6,5 compares 5 (left) with 8 (right).
        int newestSelected = rows[0];
        int oldestSelected = rows[rows.length - 1];
        int right = number(versions.get(newestSelected));
        exportVersion = right;
        rightSpec = String.valueOf(right);

        if (compareDeployed) {
            leftSpec = "deployed";
            // Compare-with-deployed restores the deployed version, which is null when the index
            // has none, leaving Restore disabled.
            Object deployedVersion = index.get("deployedVersion");
            restoreVersion = deployedVersion == null ? null : ((Number) deployedVersion).intValue();
        } else if (rows.length > 1) {
            int left = number(versions.get(oldestSelected));
            restoreVersion = left;
            leftSpec = String.valueOf(left);
        } else if (newestSelected + 1 < versions.size()) {
            // One row selected: compare it with the version saved before it.
            int left = number(versions.get(newestSelected + 1));
            restoreVersion = left;
            leftSpec = String.valueOf(left);
        } else {
            // The first version ever saved has nothing before it.
            leftSpec = null;
            restoreVersion = null;
        }
        setButtons();
        compareNow();
    }

    private void setButtons() {
        export.setText(exportVersion == null ? "Export version…" : "Export version " + exportVersion + "…");
        export.setEnabled(exportVersion != null);
        restore.setText(restoreVersion == null ? "Restore version…" : "Restore version " + restoreVersion + "…");
        restore.setEnabled(restoreVersion != null);
        // Restore is hidden when the licence does not allow changes.
        restore.setVisible(licence.allowsChanges());
    }

    /** Loads the comparison between the two selected specs on a worker. */
    private void compareNow() {
        // With nothing selected there is nothing to compare; a null left spec alone is allowed and
        // means the first version.
        if (rightSpec == null) {
            return;
        }
        String from = leftSpec;
        String to = rightSpec;
        boolean all = showAll.isSelected();
        new SwingWorker<Map<String, Object>, Void>() {
            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                return source.compare(from, to, all);
            }

            @Override
            protected void done() {
                try {
                    // The selection or the show-unchanged box may have moved while this was running; a stale
                    // answer must not paint over the comparison the user is now looking at.
                    if (!Objects.equals(from, leftSpec) || !Objects.equals(to, rightSpec) || all != showAll.isSelected()) {
                        return;
                    }
                    showCompare(get());
                } catch (Exception e) {
                    ui.error(cause(e));
                }
            }
        }.execute();
    }

    /** Renders a comparison result into the two panes. */
    void showCompare(Map<String, Object> result) {
        String from = (String) result.get("from");
        String to = (String) result.get("to");
        // A null from marks the first version, compared against nothing.
        leftTitle.setText(from == null ? "Nothing before version " + to : label(from));
        rightTitle.setText(label(to));
        boolean identical = Boolean.TRUE.equals(result.get("identical"));
        summary.setText(from == null ? "First recorded version: every setting is shown."
                : identical ? label(from) + " and " + label(to).toLowerCase() + " are the same."
                : "What changed: " + result.get("summary"));

        var left = this.left;
        var right = this.right;
        clear(left);
        clear(right);

        String lastGroup = null;
        List<?> sections = get(result, "sections");
        for (Object o : sections == null ? List.of() : sections) {
            @SuppressWarnings("unchecked")
            var section = (Map<String, Object>) o;
            String group = (String) section.get("group");
            String title = (String) section.get("title");
            String status = (String) section.get("status");
            // Sections are expected in group order; a header is written only when the group
            // differs from the previous section's.
            if (!group.equals(lastGroup)) {
                both(left, right, group, group, Style.HEADER, Style.HEADER);
                lastGroup = group;
            }
            // A section whose title equals its group is the group itself and gets no subsection
            // line.
            if (!title.equals(group)) {
                // A subsection under its group; the left side shows its earlier title when it had one.
                Object previous = section.get("fromTitle");
                both(left, right, "  " + (previous != null ? previous : title), "  " + title, Style.SUB, Style.SUB);
            }
            if ("added".equals(status) && from != null) {
                both(left, right, "    (not in " + label(from).toLowerCase() + ")", null, Style.MUTED, null);
            }
            if ("removed".equals(status)) {
                both(left, right, null, "    (not in " + label(to).toLowerCase() + ")", null, Style.MUTED);
            }
            List<?> rows = get(section, "rows");
            for (Object r : rows == null ? List.<Object>of() : rows) {
                @SuppressWarnings("unchecked")
                var row = (Map<String, Object>) r;
                row(left, right, row, status);
            }
        }
        this.left.setCaretPosition(0);
        this.right.setCaretPosition(0);
    }

    private void row(JTextPane left, JTextPane right, Map<String, Object> row, String sectionStatus) {
        String field = (String) row.get("field");
        String status = (String) row.get("status");
        Object oldValue = row.get("from");
        Object newValue = row.get("to");
        boolean changed = !"same".equals(status);

        Map<String, Object> lines = get(row, "lines");
        if (lines != null) {
            // A multi-line value: its own small block, aligned line-for-line below the field it belongs to,
            // so a change to one line is the same height on both sides and the two panes stay level.
            both(left, right, "    " + field + ":", "    " + field + ":", Style.NORMAL, Style.NORMAL);
            @SuppressWarnings("unchecked")
            var fromLines = (List<Map<String, Object>>) lines.get("from");
            @SuppressWarnings("unchecked")
            var toLines = (List<Map<String, Object>>) lines.get("to");
            // Assumes that when "lines" is present both "from" and "to" lists are present; a null
            // list here would throw.
            for (int i = 0; i < Math.max(fromLines.size(), toLines.size()); i++) {
                Map<String, Object> fromLine = i < fromLines.size() ? fromLines.get(i) : null;
                Map<String, Object> toLine = i < toLines.size() ? toLines.get(i) : null;
                both(left, right,
                        fromLine == null ? "" : "      " + fromLine.get("text"),
                        toLine == null ? "" : "      " + toLine.get("text"),
                        fromLine != null && Boolean.TRUE.equals(fromLine.get("changed")) ? Style.DEL : Style.NORMAL,
                        toLine != null && Boolean.TRUE.equals(toLine.get("changed")) ? Style.ADD : Style.NORMAL);
            }
            return;
        }

        String wasValue = oldValue == null ? null : value(oldValue);
        String nowValue = newValue == null ? null : value(newValue);
        // Splitting with a limit of -1 keeps trailing empty strings, so "a\n" gives two rows and
        // both sides keep the blank last line in step.
        String[] wasLines = wasValue == null ? new String[0] : wasValue.split("\n", -1);
        String[] nowLines = nowValue == null ? new String[0] : nowValue.split("\n", -1);
        int count = Math.max(wasLines.length, nowLines.length);
        for (int i = 0; i < count; i++) {
            String prefix = i == 0 ? "    " + field + ": " : "      ";
            both(left, right,
                    i < wasLines.length ? prefix + wasLines[i] : "",
                    i < nowLines.length ? prefix + nowLines[i] : "",
                    changed && wasValue != null ? Style.DEL : Style.NORMAL,
                    changed && nowValue != null ? Style.ADD : Style.NORMAL);
        }
    }

    private static String value(Object o) {
        String text = String.valueOf(o);
        if (text.isEmpty()) {
            return "(empty)";
        }
        // Caps a single-line value at 2000 characters so one large setting cannot swamp the panes;
        // an empty value is shown as "(empty)" to tell it apart from an absent one.
        return text.length() > 2000 ? text.substring(0, 2000) + "… (export the version to see all of it)" : text;
    }

    /** How a line is styled in the comparison panes. */
    enum Style {
        HEADER, SUB, NORMAL, DEL, ADD, MUTED
    }

    /** Appends one line to each pane, so the two sides always break at the same row. */
    private static void both(JTextPane left, JTextPane right, String leftText, String rightText, Style leftStyle,
            Style rightStyle) {
        // A null text becomes a blank NORMAL line, so the other side still gets its row without
        // colour.
        line(left, leftText == null ? "" : leftText, leftText == null ? Style.NORMAL : leftStyle);
        line(right, rightText == null ? "" : rightText, rightText == null ? Style.NORMAL : rightStyle);
    }

    private static void line(JTextPane pane, String text, Style style) {
        var doc = pane.getStyledDocument();
        var attributes = new SimpleAttributeSet();
        switch (style) {
            case HEADER -> {
                StyleConstants.setBold(attributes, true);
                StyleConstants.setFontFamily(attributes, "SansSerif");
            }
            case SUB -> StyleConstants.setBold(attributes, true);
            case DEL -> StyleConstants.setBackground(attributes, DELETED);
            case ADD -> StyleConstants.setBackground(attributes, ADDED);
            case MUTED -> {
                StyleConstants.setItalic(attributes, true);
                StyleConstants.setForeground(attributes, MUTED);
            }
            default -> {
            }
        }
        try {
            int start = doc.getLength();
            doc.insertString(start, text + "\n", attributes);
            // Changed rows run the full width of the pane: a highlight that ends where the words end reads
            // as a stray mark, not as a row that changed.
            if (style == Style.DEL || style == Style.ADD) {
                // Highlights only text.length() and not the trailing newline; Band widens the
                // result to a full row anyway.
                pane.getHighlighter().addHighlight(start, start + text.length(),
                        new HistoryView.Band(style == Style.DEL ? DELETED : ADDED));
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(JTextPane pane) {
        pane.getHighlighter().removeAllHighlights();
        var doc = pane.getStyledDocument();
        try {
            doc.remove(0, doc.getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A full-width band of colour behind one line, so a change reads as a row rather than as a word. */
    private static final class Band implements Highlighter.HighlightPainter {
        private final Color color;

        Band(Color color) {
            this.color = color;
        }

        @Override
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
            try {
                var r = c.modelToView2D(p0).getBounds();
                g.setColor(color);
                // Fills from x = 0 across the whole component width at the line's height, ignoring
                // p1, so the band covers the row even past where the text ends.
                g.fillRect(0, r.y, c.getWidth(), r.height);
            } catch (BadLocationException ignored) {
            }
        }
    }

    /** Writes the version on a worker and tells the user where it went. */
    private void exportNow() {
        // Copied first so a selection change during the dialog or the worker does not alter which
        // version is written or named.
        Integer version = exportVersion;
        if (version == null) {
            return;
        }
        // Characters not allowed in file names on common systems are replaced with underscores in
        // the suggested name.
        var target = ui.exportFile(name.replaceAll("[\\\\/:*?\"<>|]", "_") + " v" + version + ".xml");
        if (target == null) {
            return;
        }
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                String xml = source.export(version);
                Files.writeString(target.toPath(), xml, StandardCharsets.UTF_8);
                return xml;
            }

            @Override
            protected void done() {
                try {
                    get();
                    ui.info("Version " + version + " was saved to " + target.getName()
                            + ". It contains the " + kind.words + "'s passwords in clear text: keep the file somewhere safe."
                            + " Import it under Channels to use it.");
                } catch (Exception e) {
                    ui.error(cause(e));
                }
            }
        }.execute();
    }

    /** Confirms, then restores the selected version and shows the engine's message. */
    private void restoreNow() {
        // Copied so the confirmation, the request and the message all use the version shown when
        // the button was pressed.
        Integer version = restoreVersion;
        if (version == null) {
            return;
        }
        if (!licence.allowsChanges()) {
            // Checked again here as well as by hiding the button, since the licence may have been
            // reloaded after the button was last shown.
            ui.error(plain(licence));
            return;
        }
        // The revision the channel is carrying right now, so the engine refuses if somebody saves in the
        // meantime instead of silently taking that work away.
        int expected;
        if (kind == HistorySource.Kind.SCRIPTS) {
            // For scripts the expected revision is the newest saved version number, and 0 when
            // nothing has been saved; for channels it comes from the index's currentRevision, also
            // 0 when absent.
            expected = versions.isEmpty() ? 0 : number(versions.get(0));
        } else {
            Object current = index.get("currentRevision");
            expected = current == null ? 0 : ((Number) current).intValue();
        }
        String what = kind == HistorySource.Kind.SCRIPTS ? "the global scripts" : "“" + name + "”";
        String after = kind.deployable ? "Nothing is deployed: deploy the channel when you are ready." : "Channels pick it up when they are next deployed.";
        if (!ui.confirm("Restore version " + version + " of " + what + "?\n\nVersion " + version
                + "'s settings are saved as a new version. " + after)) {
            return;
        }
        new SwingWorker<Map<String, Object>, Void>() {
            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                // Sends the expected revision with the restore so the engine can refuse if a save
                // happened after this history was loaded.
                return source.restore(version, expected);
            }

            @Override
            protected void done() {
                try {
                    Map<String, Object> result = get();
                    ui.info(String.valueOf(result.get("message")));
                    ui.restored();
                    // Reloads the whole history so the new version produced by the restore appears
                    // at the top and becomes the selection.
                    load();
                } catch (Exception e) {
                    ui.error(cause(e));
                }
            }
        }.execute();
    }

    private String label(String spec) {
        if (spec == null) {
            return "";
        }
        return switch (spec) {
            case "deployed" -> "Deployed version";
            case "current" -> "Current";
            default -> "Version " + spec;
        };
    }

    private static String when(Object millis) {
        // Non-numeric or missing timestamps give an empty string, so the sentence still reads
        // without a date.
        return millis instanceof Number ? " on " + new SimpleDateFormat("MMM d, yyyy HH:mm").format(new Date(((Number) millis).longValue())) : "";
    }

    private static String by(Object user) {
        return user == null ? "" : " by " + user;
    }

    /** A label's text with its markup removed, for putting inside an error message. */
    static String plain(JLabel label) {
        // Strips tags and then decodes &lt;, &gt; and &amp;, with &amp; last so an encoded
        // "&amp;lt;" stays "&lt;".
        return label.getText().replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    static int number(Map<String, Object> version) {
        return ((Number) version.get("version")).intValue();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Map<String, ?> map, String key) {
        return (T) map.get(key);
    }

    /** The useful part of an exception that may be wrapped by a worker or by nested causes. */
    static String cause(Exception e) {
        Throwable t = e;
        // Unwraps ExecutionException even when it has a message, and any other exception only
        // while its message is null, so a worker failure shows the source's own message rather
        // than the wrapper's.
        while (t.getCause() != null && (t.getMessage() == null || t instanceof ExecutionException)) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /** The saved versions, newest first. */
    private final class VersionModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return versions.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        /**
         * Rows come from versions, which show() fills newest first, so row 0 is the latest save.
         * Column 4 reads "Deployed" only where the row's version equals the index's
         * deployedVersion; Objects.equals compares boxed numbers by type as well as value, so both
         * must come back as the same numeric type.
         */
        @Override
        public Object getValueAt(int row, int column) {
            var version = versions.get(row);
            return switch (column) {
                case 0 -> version.get("version");
                case 1 -> version.get("savedAt") instanceof Number ? new SimpleDateFormat("MMM d, yyyy HH:mm").format(new Date(((Number) version.get("savedAt")).longValue())) : "";
                case 2 -> version.get("user");
                case 3 -> version.get("summary");
                default -> Objects.equals(index.get("deployedVersion"), version.get("version")) ? "Deployed" : "—";
            };
        }
    }

    /** Picks out the deployed version in bold green. */
    private static final class DeployedRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            var label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            boolean deployed = "Deployed".equals(value);
            label.setForeground(deployed ? PILL : (selected ? table.getSelectionForeground() : MUTED));
            label.setFont(label.getFont().deriveFont(deployed ? Font.BOLD : Font.PLAIN));
            return label;
        }
    }
}
