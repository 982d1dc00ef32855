// Stand-in for the host's serializer properties: what a data type's serializer is built with.
package com.solvelix.connect.model.datatype;

public class SerializerProperties {

    private final SerializationProperties serializationProperties;
    private final DeserializationProperties deserializationProperties;

    public SerializerProperties(SerializationProperties serializationProperties,
            DeserializationProperties deserializationProperties) {
        this.serializationProperties = serializationProperties;
        this.deserializationProperties = deserializationProperties;
    }

    public SerializationProperties getSerializationProperties() {
        return serializationProperties;
    }

    public DeserializationProperties getDeserializationProperties() {
        return deserializationProperties;
    }
}
