// Stand-in for the host's message: one received message and its connector messages by metaDataId
// (0 is the source).
package com.solvelix.connect.donkey.model.message;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private long messageId;
    private String channelId;
    private Calendar receivedDate;
    private boolean processed;
    private final Map<Integer, ConnectorMessage> connectorMessages = new LinkedHashMap<>();

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Calendar getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Calendar receivedDate) {
        this.receivedDate = receivedDate;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public Map<Integer, ConnectorMessage> getConnectorMessages() {
        return connectorMessages;
    }
}
