// Stand-in for the host's message serializer: turns a data type's text into the XML or JSON
// scripts read, and back.
package com.solvelix.connect.donkey.model.message;

public interface MessageSerializer {

    /** Whether reading (toXml) or writing the message changes its text. */
    boolean isSerializationRequired(boolean toXml);

    String toXML(String message) throws Exception;

    String fromXML(String message) throws Exception;

    String toJSON(String message) throws Exception;

    String fromJSON(String message) throws Exception;

    /** The message converted for the outbound serializer without a script pass; null when unchanged. */
    String transformWithoutSerializing(String message, MessageSerializer outbound) throws Exception;
}
