// Stand-in for the host's filter/transformer of a connector: runs its scripts on one message.
package com.solvelix.connect.donkey.server.channel.components;

import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.server.channel.FilterTransformerResult;

public interface FilterTransformer {

    FilterTransformerResult doFilterTransform(ConnectorMessage message) throws FilterTransformerException;

    void dispose();
}
