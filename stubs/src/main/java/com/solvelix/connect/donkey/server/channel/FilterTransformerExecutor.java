// Stand-in for the host's filter/transformer executor: reads the inbound message into its script
// form, runs the filter/transformer, and writes the result in the outbound data type.
package com.solvelix.connect.donkey.server.channel;

import com.solvelix.connect.donkey.model.DonkeyException;
import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.model.message.ContentType;
import com.solvelix.connect.donkey.model.message.MessageContent;
import com.solvelix.connect.donkey.model.message.SerializationType;
import com.solvelix.connect.donkey.model.message.Status;
import com.solvelix.connect.donkey.server.channel.components.FilterTransformer;
import com.solvelix.connect.donkey.server.message.DataType;

public class FilterTransformerExecutor {

    private final DataType inbound;
    private final DataType outbound;
    private FilterTransformer filterTransformer;

    public FilterTransformerExecutor(DataType inbound, DataType outbound) {
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public void setFilterTransformer(FilterTransformer filterTransformer) {
        this.filterTransformer = filterTransformer;
    }

    /** Sets the message's status (FILTERED or TRANSFORMED) and contents; an Error passes through untouched. */
    public void processConnectorMessage(ConnectorMessage message) throws DonkeyException {
        String text = message.getProcessedRaw() != null ? message.getProcessedRaw().getContent() : message.getRaw().getContent();
        String encoded;
        try {
            if (filterTransformer == null) {
                String converted = inbound.getSerializer().transformWithoutSerializing(text, outbound.getSerializer());
                encoded = converted == null ? text : converted;
            } else {
                SerializationType in = inbound.getSerializationType();
                if (in != SerializationType.RAW) {
                    String serialized = in == SerializationType.JSON ? inbound.getSerializer().toJSON(text) : inbound.getSerializer().toXML(text);
                    message.setTransformed(content(message, ContentType.TRANSFORMED, serialized, in));
                }
                FilterTransformerResult result = filterTransformer.doFilterTransform(message);
                if (result.isFiltered()) {
                    message.setStatus(Status.FILTERED);
                    return;
                }
                String data = result.getTransformedData();
                SerializationType out = outbound.getSerializationType();
                message.setTransformed(content(message, ContentType.TRANSFORMED, data, out));
                encoded = data == null || out == SerializationType.RAW ? data
                    : out == SerializationType.JSON ? outbound.getSerializer().fromJSON(data) : outbound.getSerializer().fromXML(data);
            }
        } catch (Exception e) {
            throw new DonkeyException(e.getMessage(), e);
        }
        message.setEncoded(content(message, ContentType.ENCODED, encoded, null));
        message.setStatus(Status.TRANSFORMED);
    }

    private MessageContent content(ConnectorMessage message, ContentType type, String text, SerializationType form) {
        String dataType = form == null || form == SerializationType.RAW ? outbound.getType() : form.name();
        return new MessageContent(message.getChannelId(), message.getMessageId(), message.getMetaDataId(), type, text, dataType, false);
    }
}
