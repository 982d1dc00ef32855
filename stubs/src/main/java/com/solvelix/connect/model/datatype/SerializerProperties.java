// Stand-in for the host's serializer properties: what a data type's serializer is built with
// (the stand-in's serializers take no settings).
package com.solvelix.connect.model.datatype;

public class SerializerProperties {
}
