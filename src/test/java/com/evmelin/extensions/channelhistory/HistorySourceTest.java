package com.evmelin.extensions.channelhistory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ChannelProperties;
import com.solvelix.connect.model.Connector;
import com.solvelix.connect.model.Filter;
import com.solvelix.connect.model.Transformer;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.TestEngine;

class HistorySourceTest {

    /**
     * The stand-in Frame is a JFrame, which cannot be constructed headless; the test allocates one without
     * running its constructor and sets only the client, the one member HistorySource reads.
     */
    private static void signIn(TestEngine engine) throws Exception {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Frame frame = (Frame) ((sun.misc.Unsafe) theUnsafe.get(null)).allocateInstance(Frame.class);
        frame.solvelixClient = new Client(engine.url().replaceFirst("api$", ""), engine.user(), engine.password(),
                KeyStore.getInstance(engine.keystore().toFile(), (char[]) null));
        PlatformUI.SOLVELIX_FRAME = frame;
    }

    @Test
    void aChannelSavedTwiceShowsItsVersionsAComparisonAndARefusedRestore() throws Exception {
        TestEngine engine = TestEngine.get();
        signIn(engine);
        Channel channel = new Channel();
        channel.setId("history-source");
        channel.setName("History source");
        channel.setDescription("first");
        channel.setProperties(new ChannelProperties());
        Connector source = new Connector();
        source.setMetaDataId(0);
        source.setName("sourceConnector");
        source.setTransformer(new Transformer());
        source.getTransformer().setInboundDataType("HL7V2");
        source.setFilter(new Filter());
        channel.setSourceConnector(source);
        var xml = ObjectXMLSerializer.getInstance();
        assertEquals(200, engine.call("POST", "/channels", xml.serialize(channel), "application/xml").status());
        channel.setRevision(1);
        channel.setDescription("second");
        assertEquals(200, engine.call("PUT", "/channels/history-source", xml.serialize(channel), "application/xml").status());

        var history = new HistorySource.Remote(HistorySource.Kind.CHANNEL, "history-source");
        Map<String, Object> index = history.versions();
        @SuppressWarnings("unchecked")
        var versions = (List<Map<String, Object>>) index.get("versions");
        assertEquals(List.of(1, 2), versions.stream().map(v -> v.get("version")).toList(), "whole numbers read as Integer");
        assertEquals(2, index.get("currentRevision"));

        Map<String, Object> compared = history.compare(null, "2", false);
        assertEquals("1 → 2", compared.get("from") + " → " + compared.get("to"));
        assertFalse(Boolean.TRUE.equals(compared.get("identical")));
        assertTrue(String.valueOf(compared.get("sections")).contains("second"), compared.toString());
        assertTrue(history.export(1).contains("first"));

        var refused = assertThrows(IOException.class, () -> history.restore(1, 1));
        assertEquals("The channel was changed since you opened its history (it is now at revision 2). "
                + "Refresh the history and try again.", refused.getMessage());
    }
}
