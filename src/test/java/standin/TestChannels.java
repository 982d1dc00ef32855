package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ChannelProperties;
import com.solvelix.connect.model.Connector;
import com.solvelix.connect.model.Filter;
import com.solvelix.connect.model.Transformer;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.javascriptstep.JavaScriptStep;

/** HL7 v2 channels for the tests, in the engine's XML, and made on the test engine. */
public final class TestChannels {

    private TestChannels() {
    }

    /**
     * An HL7 v2 channel: a source connector running sourceStep, and one destination ("Archive", then
     * "Destination n") per further step; an empty or null step adds none.
     */
    public static Channel channel(String id, String sourceStep, String... destinationSteps) {
        Channel channel = new Channel();
        channel.setId(id);
        channel.setName("Test " + id);
        channel.setProperties(new ChannelProperties());
        channel.setSourceConnector(connector(0, "sourceConnector", sourceStep));
        for (int i = 0; i < destinationSteps.length; i++) {
            channel.getDestinationConnectors().add(connector(i + 1, i == 0 ? "Archive" : "Destination " + (i + 1), destinationSteps[i]));
        }
        return channel;
    }

    private static Connector connector(int metaDataId, String name, String script) {
        Connector connector = new Connector();
        connector.setMetaDataId(metaDataId);
        connector.setName(name);
        connector.setTransportName(metaDataId == 0 ? "Channel Reader" : "Channel Writer");
        Transformer transformer = new Transformer();
        transformer.setInboundDataType("HL7V2");
        transformer.setOutboundDataType("HL7V2");
        if (script != null && !script.isEmpty()) {
            JavaScriptStep step = new JavaScriptStep();
            step.setName("Rename");
            step.setScript(script);
            transformer.getElements().add(step);
        }
        connector.setTransformer(transformer);
        connector.setFilter(new Filter());
        return connector;
    }

    public static String xml(Object value) {
        return ObjectXMLSerializer.getInstance().serialize(value);
    }

    /** Creates the channel through the engine's route (revision 1), deployed when asked. */
    public static Channel created(Channel channel, boolean deploy) throws Exception {
        assertEquals(200, TestEngine.get().call("POST", "/channels", xml(channel), "application/xml").status());
        if (deploy) {
            assertEquals(204, TestEngine.get().call("POST", "/channels/" + channel.getId() + "/_deploy", null, null).status());
        }
        channel.setRevision(1);
        return channel;
    }
}
