// Stand-in for the host's channel tag: a named label put on a set of channels.
package com.solvelix.connect.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ChannelTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Set<String> channelIds = new LinkedHashSet<>();

    public String getId() {
        return id;
    }

    public Set<String> getChannelIds() {
        return channelIds;
    }

    private Object readResolve() {
        if (channelIds == null) {
            channelIds = new LinkedHashSet<>();
        }
        return this;
    }
}
