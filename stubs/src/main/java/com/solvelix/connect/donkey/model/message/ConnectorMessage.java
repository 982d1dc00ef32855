// Stand-in for the host's connector message: one connector's part of a message, its contents,
// status and maps.
package com.solvelix.connect.donkey.model.message;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ConnectorMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String channelId;
    private final String channelName;
    private final long messageId;
    private final int metaDataId;
    private final String serverId;
    private Status status;
    private String connectorName;
    private int chainId;
    private int orderId;
    private MessageContent raw;
    private MessageContent processedRaw;
    private MessageContent transformed;
    private MessageContent encoded;
    private MessageContent responseTransformed;
    private Map<String, Object> sourceMap = new HashMap<>();
    private Map<String, Object> channelMap = new HashMap<>();
    private Map<String, Object> connectorMap = new HashMap<>();
    private Map<String, Object> responseMap = new HashMap<>();
    private String processingError;

    public ConnectorMessage(String channelId, String channelName, long messageId, int metaDataId,
            String serverId, Calendar receivedDate, Status status) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.messageId = messageId;
        this.metaDataId = metaDataId;
        this.serverId = serverId;
        this.status = status;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getMetaDataId() {
        return metaDataId;
    }

    public String getServerId() {
        return serverId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public int getChainId() {
        return chainId;
    }

    public void setChainId(int chainId) {
        this.chainId = chainId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public MessageContent getRaw() {
        return raw;
    }

    public void setRaw(MessageContent raw) {
        this.raw = raw;
    }

    public MessageContent getProcessedRaw() {
        return processedRaw;
    }

    public void setProcessedRaw(MessageContent processedRaw) {
        this.processedRaw = processedRaw;
    }

    public MessageContent getTransformed() {
        return transformed;
    }

    public void setTransformed(MessageContent transformed) {
        this.transformed = transformed;
    }

    public MessageContent getEncoded() {
        return encoded;
    }

    public void setEncoded(MessageContent encoded) {
        this.encoded = encoded;
    }

    public MessageContent getResponseTransformed() {
        return responseTransformed;
    }

    public void setResponseTransformed(MessageContent responseTransformed) {
        this.responseTransformed = responseTransformed;
    }

    public Map<String, Object> getSourceMap() {
        return sourceMap;
    }

    public void setSourceMap(Map<String, Object> sourceMap) {
        this.sourceMap = sourceMap;
    }

    public Map<String, Object> getChannelMap() {
        return channelMap;
    }

    public void setChannelMap(Map<String, Object> channelMap) {
        this.channelMap = channelMap;
    }

    public Map<String, Object> getConnectorMap() {
        return connectorMap;
    }

    public void setConnectorMap(Map<String, Object> connectorMap) {
        this.connectorMap = connectorMap;
    }

    public Map<String, Object> getResponseMap() {
        return responseMap;
    }

    public void setResponseMap(Map<String, Object> responseMap) {
        this.responseMap = responseMap;
    }

    public String getProcessingError() {
        return processingError;
    }

    public void setProcessingError(String processingError) {
        this.processingError = processingError;
    }
}
