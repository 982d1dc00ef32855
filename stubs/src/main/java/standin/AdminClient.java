/*
 * Stand-in for the engine host's administrator client (the host is not available here): signs in to
 * the stand-in engine and shows the main window with Channels (History, Test), Code templates
 * (History), Global scripts (History) and Settings (one tab per client settings plug-in).
 *
 * Settings (system properties): standin.url (default https://127.0.0.1:8443/), standin.user and
 * standin.password (default admin/admin), standin.keystore (the engine's keystore, whose certificate
 * is trusted; default standin/appdata/keystore.jks).
 */
package standin;

import com.evmelin.extensions.channelhistory.HistoryApi;
import com.evmelin.extensions.channelhistory.HistorySource;
import com.evmelin.extensions.channelhistory.HistoryWindow;
import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.ResourceList;
import com.solvelix.connect.client.ui.editors.ChannelTestPanel;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.SettingsPanelPlugin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.ws.rs.core.Response;

public final class AdminClient {

    /** The client settings plug-ins, as the host lists them: class name and plug-in name. */
    private static final String[][] SETTINGS_PLUGINS = {
        { "com.evmelin.readiness.client.ConnectSettingsPlugin", "Evmelin Hub" },
    };

    private AdminClient() {
    }

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("standin.url", "https://127.0.0.1:8443/");
        String user = System.getProperty("standin.user", "admin");
        Client client = new Client(url, user, System.getProperty("standin.password", "admin"),
                trusted(new File(System.getProperty("standin.keystore", "standin/appdata/keystore.jks"))));
        // Signing in: a refused user or an unreachable server stops here.
        Response check = client.api().path("channels").request().get();
        check.close();
        if (check.getStatus() != 200) {
            System.err.println("Sign-in to " + url + " as " + user + " refused: " + check.getStatus());
            System.exit(1);
        }
        System.out.println("Signed in to " + url + " as " + user);
        SwingUtilities.invokeLater(() -> show(client, url));
    }

    /** The certificates in the engine's keystore, as a trust store (certificates need no password). */
    private static KeyStore trusted(File keystore) throws Exception {
        KeyStore engine = KeyStore.getInstance(keystore, (char[]) null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        for (String alias : Collections.list(engine.aliases())) {
            Certificate certificate = engine.getCertificate(alias);
            if (certificate != null) {
                trusted.setCertificateEntry(alias, certificate);
            }
        }
        if (trusted.size() == 0) {
            throw new IllegalStateException("No certificate in " + keystore);
        }
        return trusted;
    }

    private static void show(Client client, String url) {
        Frame frame = new Frame(client, "Solvelix Administrator (stand-in) - " + url);
        PlatformUI.SOLVELIX_FRAME = frame;

        frame.channelPanel.addAction("History", (id, name) -> HistoryWindow.open(HistorySource.Kind.CHANNEL, id, name));
        frame.channelPanel.addAction("Test", (id, name) -> test(frame, id, name));
        frame.codeTemplatePanel.libraries.addAction("History",
                (id, name) -> HistoryWindow.open(HistorySource.Kind.LIBRARY, id, name));
        frame.codeTemplatePanel.templates.addAction("History",
                (id, name) -> HistoryWindow.open(HistorySource.Kind.TEMPLATE, id, name));
        frame.addView("Global scripts", globalScripts(frame), () -> { });
        List<AbstractSettingsPanel> panels = new ArrayList<>();
        JPanel settings = settings(frame, panels);
        frame.addView("Settings", settings, () -> panels.forEach(AbstractSettingsPanel::doRefresh));

        frame.setVisible(true);
        frame.channelPanel.doRefreshChannels();
        frame.codeTemplatePanel.doRefreshCodeTemplates();
    }

    /** Opens a dialog holding the channel test panel for the channel as the server has it now. */
    private static void test(Frame frame, String id, String name) throws Exception {
        String xml = ResourceList.xml(frame.solvelixClient, "channels/" + id);
        Channel channel = (Channel) ObjectXMLSerializer.getInstance().deserialize(xml, Channel.class);
        String inbound = channel.getSourceConnector().getTransformer().getInboundDataType();
        JDialog dialog = new JDialog(frame, "Test — " + name, false);
        dialog.setContentPane(new ChannelTestPanel(() -> xml, () -> inbound, () -> id));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /** The global scripts as the server keeps them, with Refresh and History. */
    private static JPanel globalScripts(Frame frame) {
        JTextArea scripts = new JTextArea();
        scripts.setEditable(false);
        scripts.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(e -> new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return ResourceList.xml(frame.solvelixClient, "server/globalScripts");
            }

            @Override
            protected void done() {
                try {
                    scripts.setText(get());
                    scripts.setCaretPosition(0);
                } catch (Exception ex) {
                    frame.alertThrowable(scripts, ex);
                }
            }
        }.execute());
        JButton history = new JButton("History");
        history.addActionListener(e -> HistoryWindow.open(HistorySource.Kind.SCRIPTS, HistoryApi.GLOBAL_SCRIPTS_ID, "Global scripts"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        buttons.add(refresh);
        buttons.add(history);
        JPanel view = new JPanel(new BorderLayout(0, 6));
        view.add(new JScrollPane(scripts), BorderLayout.CENTER);
        view.add(buttons, BorderLayout.SOUTH);
        refresh.doClick();
        return view;
    }

    /**
     * One tab per client settings plug-in (constructed with its name and started, as the host does;
     * a plug-in not on the class path is reported and skipped), with Refresh and Save for the tab
     * showing. Save is enabled while that tab asks for it.
     */
    private static JPanel settings(Frame frame, List<AbstractSettingsPanel> panels) {
        JTabbedPane tabs = new JTabbedPane();
        for (String[] plugin : SETTINGS_PLUGINS) {
            try {
                SettingsPanelPlugin settings = (SettingsPanelPlugin) Class.forName(plugin[0])
                        .getConstructor(String.class).newInstance(plugin[1]);
                settings.start();
                AbstractSettingsPanel panel = settings.getSettingsPanel();
                panels.add(panel);
                tabs.addTab(panel.getTabName(), new JScrollPane(panel));
                System.out.println("Settings plug-in " + settings.getName() + ": " + plugin[0]);
            } catch (ClassNotFoundException e) {
                System.out.println("Settings plug-in " + plugin[1] + " is not on the class path; skipped");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Settings plug-in " + plugin[1] + " could not start", e);
            }
        }
        JButton refresh = new JButton("Refresh");
        JButton save = new JButton("Save");
        Runnable follow = () -> save.setEnabled(!panels.isEmpty() && panels.get(tabs.getSelectedIndex()).isSaveEnabled());
        panels.forEach(panel -> panel.addPropertyChangeListener("saveEnabled", e -> follow.run()));
        tabs.addChangeListener(e -> follow.run());
        refresh.addActionListener(e -> panels.get(tabs.getSelectedIndex()).doRefresh());
        save.addActionListener(e -> panels.get(tabs.getSelectedIndex()).doSave());
        refresh.setEnabled(!panels.isEmpty());
        follow.run();
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        buttons.add(refresh);
        buttons.add(save);
        JPanel view = new JPanel(new BorderLayout(0, 6));
        view.add(tabs, BorderLayout.CENTER);
        view.add(buttons, BorderLayout.SOUTH);
        return view;
    }
}
