// Stand-in for the host's deserialization properties: writing a data type back from its script
// form; a null type means the data type's default.
package com.solvelix.connect.model.datatype;

import com.solvelix.connect.donkey.model.message.SerializationType;

import java.io.Serializable;

public class DeserializationProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private SerializationType serializationType;

    public SerializationType getSerializationType() {
        return serializationType;
    }
}
