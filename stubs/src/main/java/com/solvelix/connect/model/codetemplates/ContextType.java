// Stand-in for the host's script contexts: the places a code template can be made available in.
package com.solvelix.connect.model.codetemplates;

public enum ContextType {
    GLOBAL_DEPLOY,
    GLOBAL_UNDEPLOY,
    GLOBAL_PREPROCESSOR,
    GLOBAL_POSTPROCESSOR,
    CHANNEL_DEPLOY,
    CHANNEL_UNDEPLOY,
    CHANNEL_PREPROCESSOR,
    CHANNEL_POSTPROCESSOR,
    CHANNEL_ATTACHMENT,
    CHANNEL_BATCH,
    SOURCE_RECEIVER,
    SOURCE_FILTER_TRANSFORMER,
    DESTINATION_FILTER_TRANSFORMER,
    DESTINATION_DISPATCHER,
    DESTINATION_RESPONSE_TRANSFORMER
}
