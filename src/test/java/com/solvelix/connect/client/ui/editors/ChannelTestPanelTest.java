package com.solvelix.connect.client.ui.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ChannelProperties;
import com.solvelix.connect.model.Connector;
import com.solvelix.connect.model.Filter;
import com.solvelix.connect.model.Transformer;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.javascriptstep.JavaScriptStep;

import java.security.KeyStore;

import org.junit.jupiter.api.Test;

import standin.TestEngine;

class ChannelTestPanelTest {

    @Test
    void aSourceOnlyRunLeavesOutTheDestinationThatReachesOutside() throws Exception {
        Channel channel = new Channel();
        channel.setId("panel-source-only");
        channel.setName("Panel source only");
        channel.setProperties(new ChannelProperties());
        channel.setSourceConnector(connector(0, "sourceConnector", "msg['PID']['PID.5']['PID.5.1'] = 'DOE';"));
        channel.getDestinationConnectors().add(connector(1, "Export", "new java.io.FileWriter('export.hl7');"));
        String xml = ObjectXMLSerializer.getInstance().serialize(channel);
        TestEngine engine = TestEngine.get();
        Client client = new Client(engine.url().replaceFirst("api$", ""), engine.user(), engine.password(),
                KeyStore.getInstance(engine.keystore().toFile(), (char[]) null));

        String request = ChannelTestPanel.scopedRequest(xml, ChannelTestPanel.ADT_SAMPLE, null, true);
        JsonNode answer = new ObjectMapper().readTree(ChannelTestPanel.execute(client, request));

        assertTrue(answer.path("ok").asBoolean(), answer.toString());
        assertFalse(answer.has("refused"));
        assertEquals("transformed", answer.path("source").path("status").asText());
        assertTrue(answer.path("source").path("encoded").asText().contains("PID|1||DEMO-001^^^DEMO^MR||DOE^ALEX"));
        assertEquals(0, answer.path("destinations").size());
        // The whole channel is refused for the destination's file access.
        JsonNode whole = new ObjectMapper().readTree(ChannelTestPanel.execute(client,
                ChannelTestPanel.scopedRequest(xml, ChannelTestPanel.ADT_SAMPLE, null, false)));
        assertEquals("external", whole.path("refused").asText(), whole.toString());
    }

    private static Connector connector(int metaDataId, String name, String script) {
        Connector connector = new Connector();
        connector.setMetaDataId(metaDataId);
        connector.setName(name);
        connector.setTransportName(metaDataId == 0 ? "Channel Reader" : "Channel Writer");
        Transformer transformer = new Transformer();
        transformer.setInboundDataType("HL7V2");
        transformer.setOutboundDataType("HL7V2");
        JavaScriptStep step = new JavaScriptStep();
        step.setName("Step");
        step.setScript(script);
        transformer.getElements().add(step);
        connector.setTransformer(transformer);
        connector.setFilter(new Filter());
        return connector;
    }
}
