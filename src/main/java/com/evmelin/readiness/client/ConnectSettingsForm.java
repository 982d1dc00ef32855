/*
 * Swing panel that edits Hub connection settings kept as connect.* keys in a Properties map. The
 * owner calls show with saved properties and a status map to fill the widgets, then problem to
 * check input, then collect, connecting or disconnected, each of which returns a new Properties
 * built from a putAll copy, so the saved map is only read. Widget edits pass through changed,
 * which reports them to the owner's callback only after pairing and outside show. describeAccess
 * ties the Restrict checkbox and the Monitor/Manage radio buttons to the backup checkbox and the
 * explanatory text.
 */
package com.evmelin.readiness.client;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/** Build-once Hub Connect editor. Saved state remains untouched until the owner collects it. */
final class ConnectSettingsForm extends JPanel {
  /**
   * Property keys that show reads and that collect, connecting and disconnected write.
   */
  static final String MODE = "connect.mode", HUB = "connect.hub", PAIRING_KEY = "connect.pairingKey";
  static final String ENGINE_ID = "connect.engineId", PRIVATE_KEY = "connect.privateKey", HUB_PUBLIC_KEY = "connect.hubPublicKey";
  static final String USER = "connect.engineUser", PASSWORD = "connect.engineUserPassword", USER_MANAGED = "connect.engineUserManaged";
  static final String ENGINE_NAME = "connect.engineName", PROXY = "connect.proxy", ACCESS = "connect.access", BACKUP = "connect.backup";
  static final String RESTRICT_PHI = "connect.restrictPhi";
  /**
   * Whole-string regex for a pairing key: the gcp_pair_ prefix, 32 to 64 letters, digits,
   * underscores or hyphens, a dot, then exactly 16 or exactly 64 lowercase hex digits.
   */
  static final String KEY_PATTERN = "gcp_pair_[A-Za-z0-9_-]{32,64}\\.([0-9a-f]{16}|[0-9a-f]{64})";
  /**
   * show makes start visible only when unpaired, and connected and leave only when paired.
   */
  private final JPanel start, connected, licence;
  private final JPanel paste, access, leave, advanced;
  final JPasswordField pairingKey = new JPasswordField(40);
  /**
   * No listeners are attached to these buttons here, so the owner wires their actions.
   */
  final JButton connectButton = new JButton("Connect"), disconnect = new JButton("Disconnect");
  final JButton applyLicence = new JButton("Apply"), advancedToggle = new JButton("Advanced ▸");
  final JCheckBox restrictPhi = new JCheckBox("Restrict patient data sent to Hub"), backup =
      new JCheckBox("Back up configuration daily to the Hub (includes passwords and secrets)");
  final JTextField hub = new JTextField(32), proxy = new JTextField(32), user = new JTextField(24), licenceText = new JTextField(30);
  final JPasswordField password = new JPasswordField(24);
  final JRadioButton monitor = new JRadioButton("Monitor only"), manage = new JRadioButton("Manage server");
  private final Runnable onChange;
  private final JLabel dot = new JLabel("●"), status = new JLabel(" "), engine = new JLabel(" "), engineUser = new JLabel(" ");
  private final JLabel hubLink = new JLabel(" "), backupStatus = new JLabel(" "), licenceSummary = new JLabel(" "),
      licenceNotice = new JLabel(" "), licenceWindow = new JLabel(" "), accessDescription = new JLabel(" "), accessNote = new JLabel(" ");
  private final JButton licenceToggle = new JButton("Licence ▸");
  /**
   * loading mutes changed while show fills the widgets; paired is true when a saved engine id
   * exists; legacyManage marks a saved access level of "manage" until a radio button is clicked.
   */
  private boolean loading, paired, legacyManage;
  /**
   * hubUrl is what openHub browses and show refreshes it; storedUser is the saved engine user that
   * problem compares against.
   */
  private String hubUrl = "https://hub.connect-vendor.example", storedUser = "";

  /**
   * With wrap 1, each add stacks a section vertically, and hidemode 3 lets hidden sections take no
   * space, so toggling visibility collapses them.
   */
  ConnectSettingsForm(Color paper, Runnable onChange) {
    this.onChange = onChange;
    setBackground(paper); setLayout(new MigLayout("insets 16, novisualpadding, hidemode 3, fillx, wrap 1",
        "[grow,fill,650:650:720]", ""));
    start = panel(paper, "[][grow,fill][]");
    JLabel heading = new JLabel("Hub connection");
    heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize() + 2f));
    start.add(heading, "span, wrap");
    start.add(muted("Connect this engine to your workspace with a pairing key."), "span, wrap 12");
    start.add(new JLabel("Pairing key:")); start.add(pairingKey); start.add(connectButton, "wrap");
    add(start, "growx"); hubLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    hubLink.setToolTipText("Open your workspace in the browser");
    // The link label acts as a hyperlink: a click opens hubUrl through openHub.
    hubLink.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) { openHub(); } });
    connected = panel(paper, "[][grow,fill]");
    dot.setFont(dot.getFont().deriveFont(dot.getFont().getSize() + 4f)); status.setFont(status.getFont().deriveFont(Font.BOLD));
    connected.add(dot, "split 3, span"); connected.add(status); connected.add(hubLink, "gapleft 12, wrap 10");
    connected.add(new JLabel("Engine:")); connected.add(engine, "wrap"); connected.add(new JLabel("Engine user:"));
    connected.add(engineUser, "wrap 12"); add(connected, "growx");
    licence = panel(paper, "[grow,fill]");
    licenceNotice.setOpaque(true); licenceNotice.setBackground(new Color(0xFEF3C7)); licenceNotice.setForeground(new Color(0x78350F));
    licenceNotice.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, new Color(0xD97706)),
        BorderFactory.createEmptyBorder(6, 8, 6, 8))); licence.add(licenceNotice, "wrap 6"); licence.add(licenceSummary, "wrap 0");
    paste = panel(paper, "[grow,fill][]");
    paste.add(muted("Licence text or file path:"), "span, wrap 2"); paste.add(licenceText); paste.add(applyLicence, "wrap 2");
    licenceWindow.setForeground(new Color(0x555555)); paste.add(licenceWindow, "span, wrap"); licence.add(paste, "growx");
    access = panel(paper, "[grow,fill]");
    JLabel accessHeading = new JLabel("Remote access"); accessHeading.setFont(accessHeading.getFont().deriveFont(Font.BOLD));
    access.add(accessHeading, "wrap 4"); restrictPhi.setBackground(paper); restrictPhi.addActionListener(e -> { describeAccess(); changed(); });
    access.add(restrictPhi, "wrap 8"); ButtonGroup accessGroup = new ButtonGroup();
    for (JRadioButton choice : new JRadioButton[] { monitor, manage }) {
      // Any click on a radio button clears legacyManage, so a saved "manage" level is written back
      // as "full" once the user picks Manage server again.
      choice.setBackground(paper); accessGroup.add(choice); choice.addActionListener(e -> { legacyManage = false; describeAccess(); changed(); });
      access.add(choice, "wrap 3"); }
    accessDescription.setForeground(new Color(0x555555)); access.add(accessDescription, "gapleft 22, wrap 8");
    accessNote.setForeground(new Color(0x555555)); access.add(accessNote, "wrap 10");
    backup.setBackground(paper); backup.addActionListener(e -> changed()); access.add(backup, "wrap 0");
    // Monitor starts selected so describeAccess has a defined state before the first show.
    backupStatus.setForeground(new Color(0x555555)); access.add(backupStatus, "gapleft 22, wrap"); monitor.setSelected(true);
    describeAccess(); add(access, "growx, gaptop 12");
    licenceToggle.setBorderPainted(false); licenceToggle.setContentAreaFilled(false); licenceToggle.setForeground(new Color(0x1D4ED8));
    // Each toggle flips its panel's visibility and arrow, then revalidates so the layout reflows.
    licenceToggle.addActionListener(e -> { paste.setVisible(!paste.isVisible()); licenceToggle.setText(paste.isVisible() ? "Licence ▾" : "Licence ▸");
      revalidate(); }); add(licenceToggle, "growx 0, gaptop 12"); add(licence, "growx");
    leave = panel(paper, "[]");
    leave.add(disconnect); add(leave, "growx, gaptop 8");
    advanced = panel(paper, "[][grow,fill]");
    add(advancedToggle, "growx 0, gaptop 8"); advancedToggle.setBorderPainted(false); advancedToggle.setContentAreaFilled(false);
    advancedToggle.setForeground(new Color(0x1D4ED8));
    advancedToggle.addActionListener(e -> { advanced.setVisible(!advanced.isVisible());
      advancedToggle.setText(advanced.isVisible() ? "Advanced ▾" : "Advanced ▸"); revalidate(); });
    advanced.add(new JLabel("Hub address:")); advanced.add(hub, "wrap"); advanced.add(new JLabel("Proxy (host:port):")); advanced.add(proxy, "wrap");
    advanced.add(new JLabel("Engine user:")); advanced.add(user, "wrap"); advanced.add(new JLabel("Password:")); advanced.add(password, "wrap");
    advanced.setVisible(false); add(advanced, "growx");
    // One listener serves hub, proxy, user and password; setText in show also fires it, which is
    // why changed checks loading. pairingKey and licenceText are not listened to.
    DocumentListener changes = new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent event) { changed(); }
      @Override public void removeUpdate(DocumentEvent event) { changed(); }
      @Override public void changedUpdate(DocumentEvent event) { changed(); } };
    for (JTextField field : new JTextField[] { hub, proxy, user, password }) field.getDocument().addDocumentListener(changes);
  }

  /**
   * Nested panels use zero insets so their rows align with the outer column.
   */
  private static JPanel panel(Color paper, String columns) { JPanel panel = new JPanel(new MigLayout("insets 0, novisualpadding, hidemode 3", columns, ""));
    panel.setBackground(paper); return panel; }
  private static JLabel muted(String text) { JLabel label = new JLabel(text); label.setForeground(new Color(0x555555)); return label; }
  /**
   * Backup is allowed only when restriction is off and level() is "full"; when disallowed it is
   * also unchecked, so collect writes false. The text then picks among restricted (Manage or
   * Monitor prefix), Manage with legacy permissions, Manage, and Monitor.
   */
  private void describeAccess() {
    boolean backupAllowed = !restrictPhi.isSelected() && "full".equals(level());
    backup.setEnabled(backupAllowed); if (!backupAllowed) backup.setSelected(false);
    backup.setToolTipText(backupAllowed ? "The engine's whole configuration, passwords included, so a restore is complete. Messages are never in it."
        : "Needs Manage server: the backup includes passwords and secrets, so it only goes to a Hub trusted with message access.");
    String description = restrictPhi.isSelected()
        ? (manage.isSelected() ? "Monitor and start, stop, pause or resume channels. " : "Monitor engine health and channel status. ")
            + "Hub receives approved metrics and aliases. Messages, logs, code/configuration access, remote tests and Hub backups are blocked. "
            + "Normal channel traffic is unchanged; previously uploaded data is not removed."
        : manage.isSelected()
            ? (legacyManage
                ? "Existing channel-management permissions retained. The Hub's screens don't read messages, but a Hub that manages channels can "
                    + "deploy code on this engine, and that code can read stored messages: allow this only for a Hub you trust with patient data, "
                    + "or turn on Restrict patient data sent to Hub. Select Manage server to adopt the expanded permissions. "
                : "Manage channels, settings and messages, including patient data; start, stop, edit, deploy, read, send and reprocess. ")
                + "Subject to engine permissions. Excludes users and roles." : "View status and health. Cannot change configuration or access messages.";
    // A fixed-width HTML div makes the JLabel wrap long text.
    accessDescription.setText("<html><div style='width:440px'>" + description + "</div></html>"); revalidate();
  }

  /**
   * While unpaired, edits neither set the note nor run onChange.
   */
  private void changed() { if (loading) return; if (paired) { accessNote.setText("Takes effect when you click Save."); onChange.run(); } }

  /**
   * Manage with legacyManage gives "manage", Manage alone gives "full", Monitor gives "monitor".
   */
  String level() { return manage.isSelected() ? (legacyManage ? "manage" : "full") : "monitor"; }

  boolean paired() { return paired; }

  /**
   * loading is set first and cleared last so every setText below stays silent.
   */
  void show(Properties saved, Map<String, String> status) {
    loading = true; paired = !saved.getProperty(ENGINE_ID, "").isEmpty(); start.setVisible(!paired);
    connected.setVisible(paired); leave.setVisible(paired); String accessLevel = saved.getProperty(ACCESS, "monitor");
    legacyManage = "manage".equals(accessLevel); (("full".equals(accessLevel) || legacyManage) ? manage : monitor).setSelected(true);
    // A missing restrictPhi key defaults to true before pairing and false after it.
    restrictPhi.setSelected("true".equals(saved.getProperty(RESTRICT_PHI, paired ? "false" : "true")));
    describeAccess(); accessNote.setText("Workspace permissions may further restrict this access.");
    // describeAccess ran first, so the backup box is checked only if the restored access allows
    // it. For example, saved access "full", restrictPhi false and backup true leaves it checked;
    // restrictPhi true leaves it disabled and unchecked.
    boolean backupEnabled = "true".equals(saved.getProperty(BACKUP)); backup.setSelected(backup.isEnabled() && backupEnabled);
    // A single space rather than an empty string keeps the label's height.
    String backupText = status.getOrDefault("backup", ""); backupStatus.setText(backupEnabled && !backupText.isEmpty() ? backupText : " ");
    pairingKey.setText(""); boolean online = "true".equals(status.get("healthy"));
    dot.setForeground(online ? new Color(0x15803D) : new Color(0xB45309));
    // parseLong gives -1 for a missing or non-numeric value, which drops the suffix. A healthy
    // status with "42" reads "Connected · last contact 42 s ago"; an unhealthy one shows the
    // status text or "Status unavailable".
    String label = status.getOrDefault("status", "Status unavailable"); long contact = parseLong(status.get("secondsSinceContact"));
    this.status.setText(online ? "Connected" + (contact >= 0 ? " · last contact " + contact + " s ago" : "") : label); hubUrl = hubUrl(saved);
    hubLink.setText("<html><a href=''>" + host(saved) + "</a></html>"); String name = saved.getProperty(ENGINE_NAME, "");
    String identifier = saved.getProperty(ENGINE_ID, ""); engine.setText(name.isEmpty() ? identifier : name + "  (" + identifier + ")");
    String savedUser = saved.getProperty(USER, ""); storedUser = savedUser; engineUser.setText(savedUser.isEmpty() ? "set up when connected" : savedUser);
    hub.setText(saved.getProperty(HUB, "")); proxy.setText(saved.getProperty(PROXY, ""));
    // The user field is left blank when the saved user is marked managed, and the password is
    // always cleared.
    user.setText(Boolean.parseBoolean(saved.getProperty(USER_MANAGED)) ? "" : savedUser); password.setText(""); showLicence(status); loading = false;
  }

  /**
   * Resets the licence section: the paste panel collapses, the toggle shows only before pairing,
   * an empty licence reads "unknown" and "None" reads "none".
   */
  void showLicence(Map<String, String> status) {
    String licence = status.getOrDefault("licence", ""); licenceSummary.setText("<html><b>Licence:</b> "
        + esc(licence.isEmpty() ? "unknown" : "None".equals(licence) ? "none" : licence) + "</html>");
    String notice = status.getOrDefault("licenceNotice", ""); licenceNotice.setText("<html><div style='width:460px'>" + esc(notice) + "</div></html>");
    licenceNotice.setVisible(!notice.isEmpty()); paste.setVisible(false); licenceToggle.setText("Licence ▸"); licenceToggle.setVisible(!paired);
    // The grace-period line shows only when licenceState is exactly "none".
    licenceWindow.setText("none".equals(status.get("licenceState")) ? "Add-ons stay available for 60 days while you get one." : " ");
    licenceWindow.setVisible("none".equals(status.get("licenceState"))); licenceText.setText("");
  }

  /**
   * & is replaced first so the entities added for < and > are not escaped again.
   */
  private static String esc(String value) { return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

  String pastedLicence() {
    String pasted = licenceText.getText().trim(); if (pasted.isEmpty()) return null;
    if (!pasted.contains("EVMELIN-LICENCE")) try { Path path = Path.of(pasted.replaceFirst("^file:(//)?", ""));
      if (Files.isRegularFile(path) && Files.size(path) < 16_384) return Files.readString(path).trim(); } catch (Exception ignored) {}
    return pasted;
  }

  /**
   * A blank or whitespace-only hub setting falls back to the default address.
   */
  static String hubUrl(Properties saved) { String configured = saved.getProperty(HUB, "").trim(); return configured.isEmpty() ? "https://hub.connect-vendor.example" : configured; }

  /**
   * Only http and https targets are browsed; malformed URIs and browse failures are ignored.
   */
  private void openHub() { try { URI target = new URI(hubUrl); if ("https".equals(target.getScheme()) || "http".equals(target.getScheme()))
      Desktop.getDesktop().browse(target); } catch (Exception ignored) {} }

  private static long parseLong(String value) { try { return Long.parseLong(value); } catch (Exception ignored) { return -1; } }

  private static String host(Properties saved) { String configured = saved.getProperty(HUB, "").trim();
    return configured.isEmpty() ? "hub.connect-vendor.example" : configured.replaceFirst("^https?://", ""); }

  /**
   * Returns the first problem message, or null when the form can be saved. The pairing key is
   * checked only for a new connection.
   */
  String problem(boolean newConnection) {
    if (newConnection && !new String(pairingKey.getPassword()).trim().matches(KEY_PATTERN))
      return "That isn't a pairing key. Copy it again from ONE: it starts with gcp_pair_.";
    String value = hub.getText().trim();
    // An empty Hub address passes. Otherwise it needs a host, no user info and no query, and must
    // be https; plain http is accepted only for localhost or 127.0.0.1. URI.create throws
    // IllegalArgumentException on malformed text, which gives the same message.
    if (!value.isEmpty()) try { URI url = URI.create(value); boolean loopbackHttp = "http".equals(url.getScheme())
        && ("localhost".equals(url.getHost()) || "127.0.0.1".equals(url.getHost()));
      if (url.getHost() == null || url.getUserInfo() != null || url.getQuery() != null || (!"https".equals(url.getScheme()) && !loopbackHttp))
        return "The Hub address must be an https:// address."; } catch (IllegalArgumentException e) { return "The Hub address must be an https:// address."; }
    String engineUser = user.getText().trim();
    // A password is required only when the typed user differs from the saved one.
    if (!engineUser.isEmpty() && !engineUser.equals(storedUser) && new String(password.getPassword()).isEmpty())
      return "Enter the password for engine user " + engineUser + ".";
    return null;
  }

  /**
   * Copies stored, then overwrites hub, proxy, restriction, access level and backup, where backup
   * is true only if the box is both enabled and checked.
   */
  Properties collect(Properties stored) {
    Properties values = new Properties(); values.putAll(stored); values.setProperty(HUB, hub.getText().trim());
    values.setProperty(PROXY, proxy.getText().trim()); values.setProperty(RESTRICT_PHI, String.valueOf(restrictPhi.isSelected()));
    values.setProperty(ACCESS, level()); values.setProperty(BACKUP, String.valueOf(backup.isEnabled() && backup.isSelected()));
    String engineUser = user.getText().trim(); String secret = new String(password.getPassword());
    // The user is written when it differs from the stored one, or when a password is typed for it;
    // either case drops the managed marker. A blank password keeps the stored one, and a blank
    // user leaves the user keys as they were.
    if ((!engineUser.isEmpty() && !engineUser.equals(values.getProperty(USER, ""))) || (!engineUser.isEmpty() && !secret.isEmpty())) {
      values.setProperty(USER, engineUser); values.remove(USER_MANAGED); if (!secret.isEmpty()) values.setProperty(PASSWORD, secret); }
    return values;
  }

  /**
   * The pairing key is added only when no engine id is stored yet.
   */
  Properties connecting(Properties stored) { Properties values = collect(stored); values.setProperty(MODE, "connect");
    if (values.getProperty(ENGINE_ID, "").isEmpty()) values.setProperty(PAIRING_KEY, new String(pairingKey.getPassword()).trim()); return values; }

  /**
   * Drops the engine identity, keys and pairing key, then switches mode to diagnostics. Hub,
   * proxy, user, access and backup settings carry over.
   */
  static Properties disconnected(Properties stored) { Properties values = new Properties(); values.putAll(stored);
    for (String key : new String[] { ENGINE_ID, ENGINE_NAME, PRIVATE_KEY, HUB_PUBLIC_KEY, PAIRING_KEY }) values.remove(key);
    values.setProperty(MODE, "diagnostics"); return values; }
}
