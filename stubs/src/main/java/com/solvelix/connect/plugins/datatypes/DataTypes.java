// Stand-in for the host's installed data types: HL7V2 (read as XML), XML, JSON, RAW, and EDI and
// DICOM passed through as raw (DICOM binary, as base64 text).
package com.solvelix.connect.plugins.datatypes;

import com.solvelix.connect.donkey.model.message.MessageSerializer;
import com.solvelix.connect.donkey.model.message.SerializationType;
import com.solvelix.connect.plugins.DataTypeServerPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataTypes {

    private DataTypes() {
    }

    /** The data type plug-ins by name. */
    public static Map<String, DataTypeServerPlugin> all() {
        Map<String, DataTypeServerPlugin> all = new LinkedHashMap<>();
        all.put("HL7V2", new DataTypeServerPlugin(false, SerializationType.XML, Hl7v2Serializer::new));
        all.put("XML", new DataTypeServerPlugin(false, SerializationType.XML, () -> new PlainSerializer(SerializationType.XML)));
        all.put("JSON", new DataTypeServerPlugin(false, SerializationType.JSON, () -> new PlainSerializer(SerializationType.JSON)));
        for (String raw : new String[] { "RAW", "EDI", "DICOM" }) {
            all.put(raw, new DataTypeServerPlugin(raw.equals("DICOM"), SerializationType.RAW, () -> new PlainSerializer(SerializationType.RAW)));
        }
        return all;
    }

    /** A data type already in its script form: its own form passes unchanged, the other is refused. */
    static final class PlainSerializer implements MessageSerializer {
        private final SerializationType form;

        PlainSerializer(SerializationType form) {
            this.form = form;
        }

        private String same(String message, SerializationType wanted) {
            if (form != wanted && form != SerializationType.RAW) {
                throw new UnsupportedOperationException("A " + form + " message has no " + wanted + " form");
            }
            return message;
        }

        @Override public boolean isSerializationRequired(boolean toXml) { return false; }
        @Override public String toXML(String message) { return same(message, SerializationType.XML); }
        @Override public String fromXML(String message) { return same(message, SerializationType.XML); }
        @Override public String toJSON(String message) { return same(message, SerializationType.JSON); }
        @Override public String fromJSON(String message) { return same(message, SerializationType.JSON); }
        @Override public String transformWithoutSerializing(String message, MessageSerializer outbound) { return null; }
    }
}
