// Stand-in for the host's data type of one side of a connector, as its executor uses it: the type's
// name, its serializer and the serialization types of the message and of the template.
package com.solvelix.connect.donkey.server.message;

import com.solvelix.connect.donkey.model.message.MessageSerializer;
import com.solvelix.connect.donkey.model.message.SerializationType;

public class DataType {

    private final String type;
    private final MessageSerializer serializer;
    private final SerializationType serializationType;
    private final SerializationType templateSerializationType;

    /** The third argument (callers pass null) has no use in the stand-in. */
    public DataType(String type, MessageSerializer serializer, Object unused, SerializationType serializationType,
            SerializationType templateSerializationType) {
        this.type = type;
        this.serializer = serializer;
        this.serializationType = serializationType;
        this.templateSerializationType = templateSerializationType;
    }

    public String getType() {
        return type;
    }

    public MessageSerializer getSerializer() {
        return serializer;
    }

    public SerializationType getSerializationType() {
        return serializationType;
    }

    public SerializationType getTemplateSerializationType() {
        return templateSerializationType;
    }
}
