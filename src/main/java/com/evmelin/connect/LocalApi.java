package com.evmelin.connect;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Calls the engine's own REST API over HTTPS on loopback, signed in as the engine user. Only the
 * engine's own keystore is trusted, so the call can reach nothing but this engine.
 */
public final class LocalApi {

    /** The cap on an answer when the caller gives none. */
    static final int MAX_ANSWER = 8 * 1024 * 1024;
    /** How long a refused sign-in keeps the same credentials from being tried again. */
    static final long SIGN_IN_RETRY_MS = 5 * 60_000;

    /** One engine answer. {@code body} is never null. */
    public static final class Result {
        public final int status;
        public final String contentType;
        public final byte[] body;
        /** The engine's HTTP Date header, or null. */
        public final String date;

        public Result(int status, String contentType, byte[] body, String date) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body;
            this.date = date;
        }
    }

    private final String baseUrl;
    private final SSLSocketFactory sockets;
    /** The credentials last refused, and until when they are not tried again. */
    private volatile String refused;
    private volatile long refusedUntil;

    public LocalApi(String baseUrl, String keystorePath, String keystoreType, char[] storePassword) throws Exception {
        this.baseUrl = baseUrl;
        KeyStore keystore = KeyStore.getInstance(keystoreType);
        try (InputStream in = new FileInputStream(keystorePath)) {
            keystore.load(in, storePassword);
        }
        // The engine's own certificate, held in its key entry, is the only trust anchor.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        this.sockets = tls.getSocketFactory();
    }

    public Result call(String method, String path, String body, String user, String password) throws Exception {
        return call(method, path, body, user, password, MAX_ANSWER);
    }

    /** Calls {@code baseUrl + path}; an answer longer than {@code maxBytes} throws. */
    public Result call(String method, String path, String body, String user, String password, int maxBytes) throws Exception {
        String credentials = user + "\u0000" + password;
        // A refused sign-in is not tried again for five minutes, so the engine never locks the
        // user out; changed credentials are tried at once.
        if (user == null || user.isEmpty() || password == null
                || credentials.equals(refused) && System.currentTimeMillis() < refusedUntil)
            return signInFailed(null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(baseUrl + path).openConnection();
        connection.setSSLSocketFactory(sockets);
        // The certificate is pinned by the trust store; its name need not be the loopback address.
        connection.setHostnameVerifier((name, session) -> true);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(120_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", ConnectProtocol.contentType(method, path));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String date = connection.getHeaderField("Date");
            if (status == 401) {
                refused = credentials;
                refusedUntil = System.currentTimeMillis() + SIGN_IN_RETRY_MS;
                return signInFailed(date);
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Result(status, connection.getContentType(), read(in, maxBytes), date);
        } finally {
            connection.disconnect();
        }
    }

    private static Result signInFailed(String date) {
        return new Result(503, "application/json",
                "{\"error\":\"sign-in failed: the engine refused its engine user\"}".getBytes(StandardCharsets.UTF_8), date);
    }

    private static byte[] read(InputStream in, int maxBytes) throws IOException {
        if (in == null) return new byte[0];
        try (in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) {
                if (buffer.size() + read > maxBytes)
                    throw new IOException("the engine's answer is over " + maxBytes + " bytes");
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }
}
