// Stand-in for the host's channel settings: how much of each message the channel keeps, whether
// content is removed once a message is done, and the script resources the channel reaches.
package com.solvelix.connect.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChannelProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private MessageStorageMode messageStorageMode = MessageStorageMode.DEVELOPMENT;
    private boolean removeContentOnCompletion;
    private boolean removeOnlyFilteredOnCompletion;
    private Map<String, String> resourceIds = new LinkedHashMap<>();

    public MessageStorageMode getMessageStorageMode() {
        return messageStorageMode;
    }

    public boolean isRemoveContentOnCompletion() {
        return removeContentOnCompletion;
    }

    public boolean isRemoveOnlyFilteredOnCompletion() {
        return removeOnlyFilteredOnCompletion;
    }

    public Map<String, String> getResourceIds() {
        return resourceIds;
    }
}
