// Stand-in for the host's channel plug-in: told, on the saving thread, when a channel is saved,
// removed, deployed or undeployed.
package com.solvelix.connect.plugins;

import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ServerEventContext;

public interface ChannelPlugin {

    String getPluginPointName();

    void start();

    void stop();

    void save(Channel channel, ServerEventContext context);

    void remove(Channel channel, ServerEventContext context);

    void deploy(Channel channel, ServerEventContext context);

    /** Called once after the channels of one deploy are deployed. */
    void deploy(ServerEventContext context);

    void undeploy(String channelId, ServerEventContext context);

    /** Called once after the channels of one undeploy are undeployed. */
    void undeploy(ServerEventContext context);
}
