/*
 * Shows that a source-only test request leaves out the destinations. The channel's destination
 * step writes a file, which would get the whole channel refused. The request from scopedRequest is
 * sent through execute with the engine's client. The reply holds the transformed source and no
 * destinations.
 */
package com.solvelix.connect.client.ui.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import standin.TestChannels;
import standin.TestEngine;

class ChannelTestPanelTest {

    @Test
    void aSourceOnlyRunLeavesOutTheDestinationThatReachesOutside() throws Exception {
        // Run whole, the channel would be refused for the destination's file access.
        String xml = TestChannels.xml(TestChannels.channel("panel-source-only", "msg['PID']['PID.5']['PID.5.1'] = 'DOE';",
                "new java.io.FileWriter('export.hl7');"));
        // The last argument asks for the source-only scope, which the empty destination list below
        // confirms.
        String request = ChannelTestPanel.scopedRequest(xml, ChannelTestPanel.ADT_SAMPLE, null, true);
        JsonNode answer = new ObjectMapper().readTree(ChannelTestPanel.execute(TestEngine.get().client(), request));

        assertTrue(answer.path("ok").asBoolean(), answer.toString());
        assertFalse(answer.has("refused"));
        assertEquals("transformed", answer.path("source").path("status").asText());
        // The step sets PID.5.1 to DOE, and the rest of the sample's name, ALEX, stays as it was.
        assertTrue(answer.path("source").path("encoded").asText().contains("PID|1||DEMO-001^^^DEMO^MR||DOE^ALEX"));
        assertEquals(0, answer.path("destinations").size());
    }
}
