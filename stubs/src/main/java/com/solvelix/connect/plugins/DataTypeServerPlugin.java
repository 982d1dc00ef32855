// Stand-in for the host's data type plug-in: names a data type, says whether it is binary and how
// it is read by default, and makes its serializer.
package com.solvelix.connect.plugins;

import com.solvelix.connect.donkey.model.message.MessageSerializer;
import com.solvelix.connect.donkey.model.message.SerializationType;
import com.solvelix.connect.model.datatype.DataTypeProperties;
import com.solvelix.connect.model.datatype.SerializerProperties;

import java.util.function.Supplier;

public class DataTypeServerPlugin {

    private final boolean binary;
    private final SerializationType defaultSerializationType;
    private final Supplier<MessageSerializer> serializer;

    public DataTypeServerPlugin(boolean binary, SerializationType defaultSerializationType,
            Supplier<MessageSerializer> serializer) {
        this.binary = binary;
        this.defaultSerializationType = defaultSerializationType;
        this.serializer = serializer;
    }

    public boolean isBinary() {
        return binary;
    }

    public SerializationType getDefaultSerializationType() {
        return defaultSerializationType;
    }

    /** The stand-in's serializers take no settings. */
    public MessageSerializer getSerializer(SerializerProperties properties) {
        return serializer.get();
    }

    public DataTypeProperties getDefaultProperties() {
        return new DataTypeProperties();
    }
}
