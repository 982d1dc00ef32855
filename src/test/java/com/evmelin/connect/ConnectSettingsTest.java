/*
 * Checks how ConnectSettings reads the proxy value into a URI: spaces are trimmed, an http scheme
 * is allowed, and a value without a port yields null.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectSettingsTest {

    private static URI proxy(String value) {
        Properties props = new Properties();
        props.setProperty(ConnectSettings.PROXY, value);
        // The settings are built from the proxy property alone, with null passed for the other two
        // arguments.
        return new ConnectSettings(props, null, null).proxy();
    }

    @Test
    void theProxyIsReadAsTheFormAsksForIt() {
        assertEquals("proxy.lan:3128", proxy(" proxy.lan:3128 ").getAuthority());
        assertEquals("127.0.0.1:8080", proxy("http://127.0.0.1:8080").getAuthority());
        assertNull(proxy("proxy.lan"), "a proxy needs its port");
    }
}
