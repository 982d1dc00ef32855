/*
 * Stand-in for the engine host's administrator client settings tab (the host is not available
 * here): one tab of the Settings view, whose Refresh and Save buttons call doRefresh and doSave.
 */
package com.solvelix.connect.client.ui;

import javax.swing.JPanel;

public abstract class AbstractSettingsPanel extends JPanel {

    private final String tabName;
    private boolean saveEnabled;

    public AbstractSettingsPanel(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }

    public abstract void doRefresh();

    /** @return whether the settings were saved */
    public abstract boolean doSave();

    /** Turns the Settings view's Save button on or off while this tab shows (property "saveEnabled"). */
    public void setSaveEnabled(boolean enabled) {
        boolean was = saveEnabled;
        saveEnabled = enabled;
        firePropertyChange("saveEnabled", was, enabled);
    }

    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    public Frame getFrame() {
        return PlatformUI.SOLVELIX_FRAME;
    }
}
