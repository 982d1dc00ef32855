/*
 * Stand-in for the engine host's administrator client resource lists (the host is not available
 * here): a table of the resources one REST route lists (name and id, read from the XML list), with
 * Refresh and buttons that act on the selected one.
 */
package com.solvelix.connect.client.ui;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.ui.components.SolvelixTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ResourceList extends JPanel {

    /** Work done on the selected resource. */
    public interface Action {
        void run(String id, String name) throws Exception;
    }

    private final Client client;
    private final String path;
    private final DefaultTableModel model = new DefaultTableModel(new String[] { "Name", "Id" }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final SolvelixTable table = new SolvelixTable();
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final List<JButton> onSelection = new ArrayList<>();

    public ResourceList(Client client, String title, String path) {
        super(new BorderLayout(0, 6));
        this.client = client;
        this.path = path;
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> enableActions());
        add(new JScrollPane(table), BorderLayout.CENTER);
        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(e -> refresh());
        buttons.add(refresh);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Adds a button that runs the action on the selected resource. */
    public void addAction(String label, Action action) {
        JButton button = new JButton(label);
        button.addActionListener(e -> {
            int row = table.getSelectedRow();
            try {
                action.run((String) model.getValueAt(row, 1), (String) model.getValueAt(row, 0));
            } catch (Exception ex) {
                PlatformUI.SOLVELIX_FRAME.alertThrowable(this, ex);
            }
        });
        onSelection.add(button);
        buttons.add(button);
        enableActions();
    }

    private void enableActions() {
        for (JButton button : onSelection) {
            button.setEnabled(table.getSelectedRow() >= 0);
        }
    }

    /** Reads the list again on a worker; the selected resource stays selected when still listed. */
    public void refresh() {
        new SwingWorker<List<String[]>, Void>() {
            @Override
            protected List<String[]> doInBackground() throws Exception {
                return read(client, path);
            }

            @Override
            protected void done() {
                int row = table.getSelectedRow();
                String selected = row < 0 ? null : (String) model.getValueAt(row, 1);
                try {
                    model.setRowCount(0);
                    for (String[] resource : get()) {
                        model.addRow(resource);
                        if (resource[1].equals(selected)) {
                            table.setRowSelectionInterval(model.getRowCount() - 1, model.getRowCount() - 1);
                        }
                    }
                } catch (Exception e) {
                    PlatformUI.SOLVELIX_FRAME.alertThrowable(ResourceList.this, e);
                }
                enableActions();
            }
        }.execute();
    }

    /** GETs a route's XML body; any answer but 2xx throws with the status and body. */
    public static String xml(Client client, String path) throws ClientException {
        Response response = client.api().path(path).request(MediaType.APPLICATION_XML).get();
        String body = response.hasEntity() ? response.readEntity(String.class) : "";
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            throw new ClientException("GET " + path + " answered " + response.getStatus() + ": " + body);
        }
        return body;
    }

    /** Name and id of each element of the XML list a route answers. */
    private static List<String[]> read(Client client, String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element list = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml(client, path)))).getDocumentElement();
        List<String[]> resources = new ArrayList<>();
        for (Node node = list.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                resources.add(new String[] { child((Element) node, "name"), child((Element) node, "id") });
            }
        }
        return resources;
    }

    /** The text of an element's first direct child of that name, or "". */
    public static String child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }
}
