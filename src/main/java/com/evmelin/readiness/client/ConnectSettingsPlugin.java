/*
 * Supplies a settings tab whose single panel is built in the constructor and returned on every
 * request; the panel receives this plugin so it can load and save properties through it.
 */
package com.evmelin.readiness.client;

import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.plugins.SettingsPanelPlugin;

/**
 * Settings tab for the Evmelin Hub connection.
 */
public final class ConnectSettingsPlugin extends SettingsPanelPlugin {

  private final ConnectSettingsPanel panel;

  public ConnectSettingsPlugin(String name) {
    super(name);
    panel = new ConnectSettingsPanel("Hub connection", this);
  }

  @Override
  public AbstractSettingsPanel getSettingsPanel() {
    return panel;
  }

  @Override
  public String getPluginPointName() {
    return "Evmelin Hub";
  }

  /**
   * Start, stop and reset do nothing.
   */
  @Override
  public void start() {}

  @Override
  public void stop() {}

  @Override
  public void reset() {}
}
