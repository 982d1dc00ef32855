// Stand-in for the host's XML form of its objects (channels, code templates, libraries, global
// scripts, ...), written with XStream: elements named after fields, a class attribute where a value
// is not of its field's declared type, maps as entry pairs, list items named by their class (the
// model classes by short aliases). Sets and maps read back in their written order.
package com.solvelix.connect.model.converters;

import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ChannelExportData;
import com.solvelix.connect.model.ChannelMetadata;
import com.solvelix.connect.model.ChannelProperties;
import com.solvelix.connect.model.ChannelTag;
import com.solvelix.connect.model.Connector;
import com.solvelix.connect.model.User;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateLibrary;
import com.solvelix.connect.model.codetemplates.ContextType;
import com.thoughtworks.xstream.XStream;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ObjectXMLSerializer {

    private static final ObjectXMLSerializer INSTANCE = new ObjectXMLSerializer();

    private final XStream xstream = new XStream();

    private ObjectXMLSerializer() {
        xstream.allowTypesByWildcard(new String[] { "com.solvelix.**", "com.evmelin.**" });
        xstream.addDefaultImplementation(LinkedHashSet.class, Set.class);
        xstream.addDefaultImplementation(LinkedHashMap.class, Map.class);
        xstream.alias("channel", Channel.class);
        xstream.alias("connector", Connector.class);
        xstream.alias("channelProperties", ChannelProperties.class);
        xstream.alias("channelExportData", ChannelExportData.class);
        xstream.alias("channelMetadata", ChannelMetadata.class);
        xstream.alias("channelTag", ChannelTag.class);
        xstream.alias("codeTemplate", CodeTemplate.class);
        xstream.alias("codeTemplateLibrary", CodeTemplateLibrary.class);
        xstream.alias("contextType", ContextType.class);
        xstream.alias("user", User.class);
    }

    public static ObjectXMLSerializer getInstance() {
        return INSTANCE;
    }

    public String serialize(Object object) {
        return xstream.toXML(object);
    }

    /** Fails when the XML is unreadable or holds something other than the expected type. */
    public <T> T deserialize(String xml, Class<? extends T> expectedType) {
        return expectedType.cast(xstream.fromXML(xml));
    }
}
