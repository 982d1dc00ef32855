// Stand-in for the host's serialization type: the form a data type's message takes in scripts.
package com.solvelix.connect.donkey.model.message;

public enum SerializationType {
    RAW, XML, JSON
}
