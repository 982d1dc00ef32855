/*
 * Stand-in for the engine host's administrator client code template view (the host is not
 * available here): the server's code template libraries and code templates.
 */
package com.solvelix.connect.client.ui;

import com.solvelix.connect.client.core.Client;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class CodeTemplatePanel extends JPanel {

    public final ResourceList libraries;
    public final ResourceList templates;

    public CodeTemplatePanel(Client client) {
        super(new GridLayout(2, 1, 0, 8));
        libraries = new ResourceList(client, "Code template libraries", "codeTemplateLibraries");
        templates = new ResourceList(client, "Code templates", "codeTemplates");
        add(libraries);
        add(templates);
    }

    public void doRefreshCodeTemplates() {
        libraries.refresh();
        templates.refresh();
    }
}
