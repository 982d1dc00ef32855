/*
 * Stand-in for the engine host's administrator client look constants (the host is not available here).
 */
package com.solvelix.connect.client.ui;

import java.awt.Color;

public class UIConstants {

    public static final Color BACKGROUND_COLOR = Color.WHITE;
}
