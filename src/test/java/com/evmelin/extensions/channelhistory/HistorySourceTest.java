/*
 * Tests the client-side history source against a live test engine. A frame holding only the engine
 * client is installed as the platform frame. The channel's history is then read through
 * HistorySource.Remote: its versions, a comparison, and a restore that must be refused.
 */
package com.evmelin.extensions.channelhistory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.model.Channel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.TestChannels;
import standin.TestEngine;

class HistorySourceTest {

    /**
     * The stand-in Frame is a JFrame, which cannot be constructed headless; the test allocates one without
     * running its constructor and sets only the client, the one member HistorySource reads.
     */
    private static void signIn() throws Exception {
        // Reads the platform's Unsafe singleton by reflection. Its allocateInstance creates the
        // frame without running any constructor.
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Frame frame = (Frame) ((sun.misc.Unsafe) theUnsafe.get(null)).allocateInstance(Frame.class);
        frame.solvelixClient = TestEngine.get().client();
        // The frame is stored in a static field, so it stays installed for any later test in the
        // same JVM.
        PlatformUI.SOLVELIX_FRAME = frame;
    }

    @Test
    void aChannelSavedTwiceShowsItsVersionsAComparisonAndARefusedRestore() throws Exception {
        signIn();
        Channel channel = TestChannels.channel("history-source", null);
        channel.setDescription("first");
        TestChannels.created(channel, false).setDescription("second");
        // The PUT sends the description "second", and the comparison below finds it in version 2.
        assertEquals(200, TestEngine.get().call("PUT", "/channels/history-source", TestChannels.xml(channel), "application/xml").status());

        var history = new HistorySource.Remote(HistorySource.Kind.CHANNEL, "history-source");
        @SuppressWarnings("unchecked")
        var versions = (List<Map<String, Object>>) history.versions().get("versions");
        // Version numbers must come back as Integer, not Long or Double, or the list comparison
        // fails.
        assertEquals(List.of(1, 2), versions.stream().map(v -> v.get("version")).toList(), "whole numbers read as Integer");

        // With a null "from", version 2 is compared with version 1, the one before it.
        Map<String, Object> compared = history.compare(null, "2", false);
        assertEquals("1 → 2", compared.get("from") + " → " + compared.get("to"));
        assertTrue(String.valueOf(compared.get("sections")).contains("second"), compared.toString());

        // Expecting revision 1 while the channel is at revision 2 makes the restore throw, with a
        // message that tells the user to refresh.
        var refused = assertThrows(IOException.class, () -> history.restore(1, 1));
        assertEquals("The channel was changed since you opened its history (it is now at revision 2). "
                + "Refresh the history and try again.", refused.getMessage());
    }
}
