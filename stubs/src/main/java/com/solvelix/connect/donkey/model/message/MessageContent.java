// Stand-in for the host's message content: one kind of content of one connector's message.
package com.solvelix.connect.donkey.model.message;

import java.io.Serializable;

public class MessageContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ContentType contentType;
    private final String content;
    private final String dataType;
    private final boolean encrypted;

    /**
     * The stub drops the channel id, message id and metaDataId it is given; the host's message
     * content keeps and returns them.
     */
    public MessageContent(String channelId, long messageId, int metaDataId, ContentType contentType,
            String content, String dataType, boolean encrypted) {
        this.contentType = contentType;
        this.content = content;
        this.dataType = dataType;
        this.encrypted = encrypted;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
