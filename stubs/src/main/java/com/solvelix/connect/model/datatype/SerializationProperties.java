// Stand-in for the host's serialization properties: reading a data type into its script form;
// a null type means the data type's default.
package com.solvelix.connect.model.datatype;

import com.solvelix.connect.donkey.model.message.SerializationType;

import java.io.Serializable;

public class SerializationProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private SerializationType serializationType;

    public SerializationType getSerializationType() {
        return serializationType;
    }
}
