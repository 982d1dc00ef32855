/*
 * Stand-in for the engine host's administrator client connection (the host is not available here):
 * it signs in to the server's REST API with HTTP Basic over HTTPS and hands out Jersey proxies of
 * the REST interfaces on the server's /api.
 */
package com.solvelix.connect.client.core;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.client.proxy.WebResourceFactory;

public class Client {

    private final WebTarget api;

    /**
     * @param address the server's base address with its context path, e.g. https://127.0.0.1:8443/
     * @param trusted the certificates this client trusts for the server's HTTPS
     */
    public Client(String address, String user, String password, KeyStore trusted) throws ClientException {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            api = ClientBuilder.newBuilder().sslContext(ssl).build()
                    .register(HttpAuthenticationFeature.basic(user, password))
                    .target(address).path("api");
        } catch (Exception e) {
            throw new ClientException("Could not set up the connection to " + address, e);
        }
    }

    /** A proxy of the REST interface on the server's /api, signed in as this client's user. */
    public <T> T getServlet(Class<T> servletInterface) {
        return WebResourceFactory.newResource(servletInterface, api);
    }

    /** The signed-in /api target, for the stand-in client's own windows. */
    public WebTarget api() {
        return api;
    }
}
