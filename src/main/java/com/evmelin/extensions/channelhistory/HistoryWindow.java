/*
 * Shows a non-modal dialog with one resource's history by giving a HistoryView a remote
 * HistorySource and a FrameUi. FrameUi sends the view's alerts, confirmations and export file
 * choice through the main platform frame. The view starts loading in the constructor, before open
 * makes the dialog visible. After a restore, FrameUi asks the main frame to refresh the channel
 * list or the code template list, depending on the kind.
 */
package com.evmelin.extensions.channelhistory;

import com.solvelix.connect.client.ui.PlatformUI;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Non-modal dialog that shows the history of one resource.
 */
public final class HistoryWindow extends JDialog {

    /**
     * Private so callers go through open, which always parents the dialog to the main Solvelix frame.
     */
    private HistoryWindow(Frame owner, HistorySource.Kind kind, String resourceId, String resourceName) {
        // Passing false makes the dialog non-modal, so the main frame stays usable while the
        // history is open.
        super(owner, "History \u2014 " + resourceName, false);

        HistoryView view = new HistoryView(kind, resourceName,
                new HistorySource.Remote(kind, resourceId), new FrameUi(this, kind));

        setContentPane(view);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(760, 520));
        setSize(1040, 720);
        setLocationRelativeTo(owner);

        // Loading starts here in the constructor, so the view is already filling before open calls
        // setVisible.
        view.load();
    }

    public static void open(HistorySource.Kind kind, String resourceId, String resourceName) {
        new HistoryWindow(PlatformUI.SOLVELIX_FRAME, kind, resourceId, resourceName).setVisible(true);
    }

    private static final class FrameUi implements HistoryView.Ui {

        private final JDialog owner;
        private final HistorySource.Kind kind;

        FrameUi(JDialog owner, HistorySource.Kind kind) {
            this.owner = owner;
            this.kind = kind;
        }

        @Override
        public void error(String message) {
            PlatformUI.SOLVELIX_FRAME.alertError(owner, message);
        }

        @Override
        public void info(String message) {
            PlatformUI.SOLVELIX_FRAME.alertInformation(owner, message);
        }

        @Override
        public boolean confirm(String message) {
            // Only an explicit OK returns true; Cancel or closing the prompt counts as a refusal.
            return JOptionPane.showConfirmDialog(owner, message, "Restore",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
        }

        @Override
        public File exportFile(String suggestedName) {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(suggestedName));
            // A cancelled save dialog returns null, which tells the view not to export.
            if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File file = chooser.getSelectedFile();
            // Declining the replace prompt also returns null, so an existing file is overwritten
            // only once the user agrees.
            if (file.exists() && !PlatformUI.SOLVELIX_FRAME.alertOption(owner,
                    file.getName() + " already exists. Replace it?")) {
                return null;
            }
            return file;
        }

        @Override
        public void restored() {
            // The restored resource lives in the main frame's lists, not here, so
            // the frame has to look again.
            com.solvelix.connect.client.ui.Frame frame = PlatformUI.SOLVELIX_FRAME;
            try {
                // The null checks skip any panel the main frame lacks; LIBRARY and TEMPLATE both
                // refresh the code template list.
                if (kind == HistorySource.Kind.CHANNEL && frame.channelPanel != null) {
                    frame.channelPanel.doRefreshChannels();
                }
                if ((kind == HistorySource.Kind.LIBRARY || kind == HistorySource.Kind.TEMPLATE)
                        && frame.codeTemplatePanel != null) {
                    frame.codeTemplatePanel.doRefreshCodeTemplates();
                }
            } catch (Exception e) {
                // Ignored: the restore itself already succeeded.
            }
        }
    }
}
