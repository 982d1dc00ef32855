/*
 * Stand-in for the engine host's administrator client globals (the host is not available here).
 */
package com.solvelix.connect.client.ui;

public class PlatformUI {

    /** The main window, set once the client has signed in. */
    public static Frame SOLVELIX_FRAME;
}
