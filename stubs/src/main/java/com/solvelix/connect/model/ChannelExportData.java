// Stand-in for the host's export data of a channel: the metadata and the tags that travel with it
// when it is saved or exported, kept by the engine apart from the channel itself.
package com.solvelix.connect.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelExportData implements Serializable {

    private static final long serialVersionUID = 1L;

    private ChannelMetadata metadata;
    private List<ChannelTag> channelTags = new ArrayList<>();

    public ChannelMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ChannelMetadata metadata) {
        this.metadata = metadata;
    }

    public List<ChannelTag> getChannelTags() {
        return channelTags;
    }

    public void setChannelTags(List<ChannelTag> channelTags) {
        this.channelTags = channelTags;
    }
}
