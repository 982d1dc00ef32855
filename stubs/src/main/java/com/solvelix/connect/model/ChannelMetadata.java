// Stand-in for the host's channel metadata: when the channel was last saved and by whom.
package com.solvelix.connect.model;

import java.io.Serializable;
import java.util.Calendar;

public class ChannelMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private Calendar lastModified;
    private Integer userId;

    public void setLastModified(Calendar lastModified) {
        this.lastModified = lastModified;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
