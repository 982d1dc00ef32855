/*
 * Stand-in for the engine host's administrator client main window (the host is not available here):
 * one tab per view (Channels and Code templates built here, the rest added by the start) and the
 * alert dialogs the client's parts show.
 */
package com.solvelix.connect.client.ui;

import com.solvelix.connect.client.core.Client;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class Frame extends JFrame {

    public Client solvelixClient;
    public ChannelPanel channelPanel;
    public CodeTemplatePanel codeTemplatePanel;

    private final JTabbedPane views = new JTabbedPane();

    public Frame(Client client, String title) {
        super(title);
        solvelixClient = client;
        channelPanel = new ChannelPanel(client);
        codeTemplatePanel = new CodeTemplatePanel(client);
        views.addTab("Channels", channelPanel);
        views.addTab("Code templates", codeTemplatePanel);
        setContentPane(views);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1100, 760);
        setLocationRelativeTo(null);
    }

    /** Adds a view as a tab; the tab runs onShow each time it is selected. */
    public void addView(String title, Component view, Runnable onShow) {
        views.addTab(title, view);
        views.addChangeListener(e -> {
            if (views.getSelectedComponent() == view) {
                onShow.run();
            }
        });
    }

    public void alertError(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void alertInformation(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Asks a yes/no question; only Yes answers true. */
    public boolean alertOption(Component parent, String message) {
        return JOptionPane.showConfirmDialog(parent, message, "Select an Option",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /** Shows the throwable's message with that of its deepest cause. */
    public void alertThrowable(Component parent, Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        if (root != t) {
            message += "\n\nCaused by: " + (root.getMessage() == null ? root.getClass().getName() : root.getMessage());
        }
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
