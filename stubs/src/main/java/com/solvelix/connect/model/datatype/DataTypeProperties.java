// Stand-in for the host's data type properties: how one side of a transformer reads
// (serialization) and writes (deserialization) its data type.
package com.solvelix.connect.model.datatype;

import java.io.Serializable;

public class DataTypeProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private SerializationProperties serializationProperties = new SerializationProperties();
    private DeserializationProperties deserializationProperties = new DeserializationProperties();

    public SerializationProperties getSerializationProperties() {
        return serializationProperties;
    }

    public DeserializationProperties getDeserializationProperties() {
        return deserializationProperties;
    }

    /** Both sides together, as a data type's serializer takes them. */
    public SerializerProperties getSerializerProperties() {
        return new SerializerProperties();
    }
}
