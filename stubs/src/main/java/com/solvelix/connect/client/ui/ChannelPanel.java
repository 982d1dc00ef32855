/*
 * Stand-in for the engine host's administrator client channel list (the host is not available
 * here): the server's channels, from GET /channels.
 */
package com.solvelix.connect.client.ui;

import com.solvelix.connect.client.core.Client;

public class ChannelPanel extends ResourceList {

    public ChannelPanel(Client client) {
        super(client, "Channels", "channels");
    }

    public void doRefreshChannels() {
        refresh();
    }
}
