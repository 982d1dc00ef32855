package com.evmelin.readiness.client;

import com.evmelin.readiness.ReadinessApi;
import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.UIConstants;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;
import javax.swing.Timer;

/** Settings panel for the Evmelin Hub connection. Settings are read and saved
 *  through the plugin's getPropertiesFromServer and setPropertiesToServer; the
 *  connection status and licence checks go through ReadinessApi.
 *
 *  @see ConnectSettingsForm
 */
final class ConnectSettingsPanel extends AbstractSettingsPanel {

  private final ConnectSettingsPlugin plugin;
  private final ConnectSettingsForm form;

  ConnectSettingsPanel(String tabName, ConnectSettingsPlugin plugin) {
    super(tabName);
    this.plugin = plugin;

    setBackground(UIConstants.BACKGROUND_COLOR);
    setLayout(new BorderLayout());

    form = new ConnectSettingsForm(UIConstants.BACKGROUND_COLOR, () -> setSaveEnabled(true));
    form.connectButton.addActionListener(e -> connect());
    form.disconnect.addActionListener(e -> disconnect());
    form.applyLicence.addActionListener(e -> applyLicence());
    form.licenceText.addActionListener(e -> applyLicence());

    add(form, BorderLayout.CENTER);
  }

  @Override
  public void doRefresh() {
    new SwingWorker<Object[], Void>() {
      @Override
      protected Object[] doInBackground() throws Exception {
        Properties stored = plugin.getPropertiesFromServer();
        Map<String, String> status;
        try {
          status =
              fields(
                  PlatformUI.SOLVELIX_FRAME.solvelixClient
                      .getServlet(ReadinessApi.class)
                      .connectStatus()
                      .readEntity(String.class));
        } catch (Exception ex) {
          status = new HashMap<>();
          // Walks to the deepest cause so the status line shows the underlying error rather than a
          // wrapper; the self-cause check stops the loop on an exception that is its own cause.
          Throwable root = ex;
          while (root.getCause() != null && root.getCause() != root) root = root.getCause();
          // An exception with no message still gives a readable note through its class name.
          String note =
              root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
          status.put("status", "Couldn't read the status: " + note);
        }
        // The stored properties and the status map travel together so done() can show both in one
        // step on the event thread.
        return new Object[] {stored, status};
      }

      @Override
      protected void done() {
        try {
          Object[] result = get();
          form.show((Properties) result[0], (Map<String, String>) result[1]);
          // The form now shows the stored settings, so saving is turned off to show nothing is
          // pending.
          setSaveEnabled(false);
        } catch (Exception e) {
          getFrame().alertThrowable(ConnectSettingsPanel.this, e);
        }
      }
    }.execute();
  }

  /** Reads the string, boolean and integer fields of the servlet's JSON reply,
   *  unescaping escaped characters in string values. */
  static Map<String, String> fields(String json) {
    Map<String, String> out = new HashMap<>();
    // Keys must be word characters; only quoted strings, true/false and whole numbers are picked
    // up, so a key holding an object, an array or null is skipped (the fields inside a nested
    // object are still read) and a decimal gives only its whole part. A key seen twice keeps its
    // last value.
    Matcher m =
        Pattern.compile(
                "\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false|-?\\d+))")
            .matcher(String.valueOf(json));
    while (m.find()) {
      // A backslash followed by a character becomes that character, e.g. \" gives " and \\ gives
      // \; escapes such as \n come out as a plain n.
      out.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
    }
    return out;
  }

  @Override
  public boolean doSave() {
    String problem = form.problem(false);
    if (problem != null) {
      getFrame().alertError(this, problem);
      return false;
    }

    try {
      // The form's values are merged into freshly read server properties, so keys the form doesn't
      // manage are carried over.
      plugin.setPropertiesToServer(form.collect(plugin.getPropertiesFromServer()));
      doRefresh();
      return true;
    } catch (Exception e) {
      getFrame().alertThrowable(this, e);
      return false;
    }
  }

  /** Checks the form, saves the settings for connecting, and refreshes the
   *  status now and again a few seconds later. */
  private void connect() {
    String problem = form.problem(true);
    if (problem != null) {
      getFrame().alertError(this, problem);
      return;
    }

    try {
      // Saving first and refreshing later lets the status show the connection attempt as it
      // proceeds.
      plugin.setPropertiesToServer(form.connecting(plugin.getPropertiesFromServer()));
      doRefresh();

      // Check the status again after 4 and after 10 seconds.
      Timer soon = new Timer(4000, e -> doRefresh());
      soon.setRepeats(false);
      soon.start();
      Timer settled = new Timer(10000, e -> doRefresh());
      settled.setRepeats(false);
      settled.start();
    } catch (Exception e) {
      getFrame().alertThrowable(this, e);
    }
  }

  /** Has the server check the pasted licence, asks for confirmation, then
   *  applies it. */
  private void applyLicence() {
    String token = form.pastedLicence();
    if (token == null) {
      getFrame().alertError(this, "Paste the licence file from Evmelin first.");
      return;
    }
    try {
      ReadinessApi api = PlatformUI.SOLVELIX_FRAME.solvelixClient.getServlet(ReadinessApi.class);

      Map<String, String> check = fields(api.checkLicence(token).readEntity(String.class));
      // Anything other than an explicit "true", including a missing key, counts as a rejected
      // licence.
      if (!"true".equals(check.get("ok"))) {
        getFrame()
            .alertError(this, check.getOrDefault("problem", "That licence can't be used on this engine."));
        return;
      }

      // An already-applied licence stops here before any confirmation is asked.
      if ("true".equals(check.get("current"))) {
        getFrame().alertInformation(this, "This engine already has that licence.");
        return;
      }

      String prompt =
          "Licence for "
              + check.get("organization")
              + ": "
              + check.get("summary")
              + ".\n"
              + "Engine: "
              + check.get("engine")
              + (("true".equals(check.get("bindsEngine")))
                  ? "\n\nThis engine isn't paired with Evmelin Hub, so it takes this engine id. "
                      + "Only use the licence Evmelin issued for this engine."
                  : "")
              + "\n\nApply it?";
      // Nothing is applied unless the user confirms; the check and the apply are separate server
      // calls.
      if (!getFrame().alertOption(this, prompt)) return;

      Map<String, String> result = fields(api.applyLicence(token).readEntity(String.class));
      if (!"true".equals(result.get("ok"))) {
        getFrame().alertError(this, result.getOrDefault("problem", "The licence wasn't applied."));
        return;
      }

      doRefresh();
    } catch (Exception e) {
      getFrame().alertThrowable(this, e);
    }
  }

  /** Asks for confirmation, then saves the disconnected settings. */
  private void disconnect() {
    if (!getFrame()
        .alertOption(
            this,
            "Disconnect this engine from Evmelin Hub? Reconnecting needs a new pairing key"
                + " from Evmelin.")) return;
    try {
      // disconnected starts from the current server properties, so unrelated settings survive.
      plugin.setPropertiesToServer(ConnectSettingsForm.disconnected(plugin.getPropertiesFromServer()));
      doRefresh();
    } catch (Exception e) {
      getFrame().alertThrowable(this, e);
    }
  }

}
