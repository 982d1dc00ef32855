// Stand-in for the host's common destination connector settings: the script resources it can reach.
package com.solvelix.connect.donkey.model.channel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DestinationConnectorProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> resourceIds = new LinkedHashMap<>();

    public Map<String, String> getResourceIds() {
        return resourceIds;
    }
}
