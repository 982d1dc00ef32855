// Stand-in for the host's message search filter: the message id range.
package com.solvelix.connect.model.filters;

public class MessageFilter {

    private Long minMessageId;
    private Long maxMessageId;

    public Long getMinMessageId() {
        return minMessageId;
    }

    public void setMinMessageId(Long minMessageId) {
        this.minMessageId = minMessageId;
    }

    public Long getMaxMessageId() {
        return maxMessageId;
    }

    public void setMaxMessageId(Long maxMessageId) {
        this.maxMessageId = maxMessageId;
    }
}
