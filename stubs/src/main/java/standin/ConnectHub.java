// Stand-in for the Connect Hub, the server that pairs with the engine's "Evmelin Hub" plug-in and
// sends it signed requests. Written from the engine side of the protocol (ConnectAgent and
// ConnectProtocol); it serves that protocol on plain http at 127.0.0.1 and never sends a licence.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * The stand-in Connect Hub. Engine routes under {@code /engine/v1}: pairing with the pairing key
 * it prints, sessions opened with a signed challenge, signed requests handed out by
 * {@code GET /engine/v1/requests}, answers taken by {@code POST /engine/v1/responses}, and
 * backups checked against their announced size and SHA-256. Operator routes under {@code /hub}:
 * {@code POST /hub/requests} queues a request, {@code GET /hub/responses/{id}} reads its answer.
 *
 * <p>Settings: {@code standin.hub.port} (default 8090) and {@code standin.hub.dir} (default
 * {@code standin/hub}), which keeps the hub's Ed25519 key, the paired engines and the backups.
 */
public final class ConnectHub {

    /** A backup that arrived whole and matched its announced size and SHA-256. */
    public record Backup(String engineId, String id, long size, String sha256, Path file) {}

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_BODY = 64 * 1024 * 1024;
    private static final long MAX_BACKUP = 256L * 1024 * 1024;
    private static final int PART_SIZE = 1024 * 1024;
    private static final int MAX_HANDED_OUT = 8;

    private final Path dir;
    private final PrivateKey privateKey;
    private final String publicKey;
    private final String fingerprint;
    private final HttpServer server;
    private final Properties engines = new Properties();
    private String pairingKey;
    private String lastEngine;
    private final Map<String, String[]> challenges = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, ArrayDeque<ObjectNode>> queues = new HashMap<>();
    private final Map<String, ObjectNode> answers = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Backup> backups = new ArrayList<>();

    private static final class Upload {
        final String engineId;
        final long size;
        final String sha256;
        final Path file;
        int nextPart;
        long received;

        Upload(String engineId, long size, String sha256, Path file) {
            this.engineId = engineId;
            this.size = size;
            this.sha256 = sha256;
            this.file = file;
        }
    }

    public static void main(String[] args) throws Exception {
        ConnectHub hub = start(Integer.getInteger("standin.hub.port", 8090),
                Path.of(System.getProperty("standin.hub.dir", "standin/hub")));
        System.out.println("Connect Hub stand-in on " + hub.url() + " (folder " + hub.dir + ")");
        System.out.println("Hub key fingerprint: " + hub.fingerprint);
        System.out.println("Pairing key: " + hub.pairingKey());
        // Serves until the process is ended.
        Thread.currentThread().join();
    }

    /** Starts a hub on 127.0.0.1 (port 0 picks a free one), keeping its state in {@code dir}. */
    public static ConnectHub start(int port, Path dir) throws Exception {
        return new ConnectHub(port, dir);
    }

    private ConnectHub(int port, Path dir) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir.resolve("backups"));
        Path keyFile = dir.resolve("hub-key.properties");
        Properties key = new Properties();
        if (Files.exists(keyFile)) {
            try (InputStream in = Files.newInputStream(keyFile)) {
                key.load(in);
            }
        } else {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            key.setProperty("privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            key.setProperty("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            try (OutputStream out = Files.newOutputStream(keyFile)) {
                key.store(out, "Connect Hub stand-in: its own Ed25519 key");
            }
        }
        privateKey = KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.getProperty("privateKey"))));
        publicKey = key.getProperty("publicKey");
        // The engine pins the SHA-256 of the encoded public key; the pairing key carries its first
        // 16 hex characters.
        fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Base64.getDecoder().decode(publicKey)));
        Path enginesFile = dir.resolve("engines.properties");
        if (Files.exists(enginesFile)) {
            try (InputStream in = Files.newInputStream(enginesFile)) {
                engines.load(in);
            }
        }
        pairingKey = newPairingKey();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "connect-hub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The pairing key that is valid now; each one pairs one engine. */
    public synchronized String pairingKey() {
        return pairingKey;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Queues a request for an engine (null: the one paired last) and returns its id. {@code body}
     * is the request body as text, or null.
     */
    public synchronized String enqueue(String engineId, String method, String path, String body) {
        String engine = engineId != null ? engineId : lastEngine;
        if (engine == null || engines.getProperty(engine) == null)
            throw new IllegalStateException(engineId == null ? "no engine has paired or opened a session yet" : "no paired engine " + engineId);
        String id = random(16);
        ObjectNode request = JSON.createObjectNode().put("id", id).put("engineId", engine)
                .put("method", method).put("path", path);
        if (body != null)
            request.put("body", Base64.getUrlEncoder().withoutPadding().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
        queues.computeIfAbsent(engine, k -> new ArrayDeque<>()).add(request);
        return id;
    }

    /** The engine's answer to a queued request (id, status, contentType, date, body as text), or null. */
    public synchronized JsonNode answer(String id) {
        return answers.get(id);
    }

    public synchronized List<Backup> backups() {
        return List.copyOf(backups);
    }

    // ----------------------------------------------------------------- routes

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            try {
                byte[] body = read(exchange.getRequestBody());
                if (path.startsWith("/hub/")) {
                    operator(exchange, method, path, body);
                } else if ("POST".equals(method) && "/engine/v1/pair".equals(path)) {
                    send(exchange, pair(JSON.readTree(body)));
                } else if ("POST".equals(method) && "/engine/v1/session".equals(path)) {
                    send(exchange, session(JSON.readTree(body)));
                } else if ("POST".equals(method) && "/engine/v1/session/proof".equals(path)) {
                    send(exchange, proof(JSON.readTree(body)));
                } else {
                    String engine = engine(exchange);
                    if (engine == null) {
                        send(exchange, 401, error("no session"));
                    } else if ("GET".equals(method) && "/engine/v1/requests".equals(path)) {
                        ObjectNode handed = requests(engine);
                        if (handed == null) send(exchange, 204, null);
                        else send(exchange, handed);
                    } else if ("POST".equals(method) && "/engine/v1/responses".equals(path)) {
                        respond(engine, JSON.readTree(body));
                        send(exchange, 204, null);
                    } else if (path.startsWith("/engine/v1/backups")) {
                        backup(exchange, engine, method, path, body);
                    } else {
                        send(exchange, 404, error("no such route"));
                    }
                }
            } catch (Refused refused) {
                send(exchange, refused.status, error(refused.getMessage()));
            } catch (Exception e) {
                send(exchange, 400, error("bad request: " + e.getClass().getSimpleName()));
            }
        }
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized ObjectNode pair(JsonNode request) throws Exception {
        // One use per key, compared in constant time.
        if (!MessageDigest.isEqual(request.path("pairingKey").asText("").getBytes(StandardCharsets.UTF_8),
                pairingKey.getBytes(StandardCharsets.UTF_8)))
            throw new Refused(401, "invalid, used or expired pairing key");
        String engineKey = request.path("publicKey").asText("");
        KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(engineKey)));
        String engineId = "eng_" + random(12);
        engines.setProperty(engineId, engineKey);
        try (OutputStream out = Files.newOutputStream(dir.resolve("engines.properties"))) {
            engines.store(out, "Connect Hub stand-in: paired engines and their public keys");
        }
        lastEngine = engineId;
        pairingKey = newPairingKey();
        System.out.println("Paired " + engineId + " (" + request.path("family").asText("") + ", engine "
                + request.path("engineVersion").asText("") + ", extension " + request.path("extensionVersion").asText("") + ")");
        System.out.println("Next pairing key: " + pairingKey);
        return JSON.createObjectNode().put("engineId", engineId).put("hubPublicKey", publicKey)
                .put("name", "Stand-in engine " + engineId.substring(4, 10));
    }

    private synchronized ObjectNode session(JsonNode request) throws Refused {
        String engineId = request.path("engineId").asText("");
        if (engines.getProperty(engineId) == null) throw new Refused(401, "unknown engine");
        String challenge = random(24);
        challenges.put(engineId, new String[] {challenge, String.valueOf(System.currentTimeMillis() + 60_000)});
        return JSON.createObjectNode().put("challenge", challenge);
    }

    private synchronized ObjectNode proof(JsonNode request) throws Exception {
        String engineId = request.path("engineId").asText("");
        String[] issued = challenges.remove(engineId);
        String engineKey = engines.getProperty(engineId);
        if (issued == null || engineKey == null || Long.parseLong(issued[1]) < System.currentTimeMillis()
                || !issued[0].equals(request.path("challenge").asText("")))
            throw new Refused(401, "no such challenge");
        Signature check = Signature.getInstance("Ed25519");
        check.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(engineKey))));
        check.update(("evmelin-connect/v1/session\n" + engineId + "\n" + issued[0]).getBytes(StandardCharsets.UTF_8));
        boolean signed;
        try {
            signed = check.verify(Base64.getDecoder().decode(request.path("signature").asText("")));
        } catch (Exception e) {
            signed = false;
        }
        if (!signed) throw new Refused(401, "the challenge is not signed by this engine's key");
        sessions.values().remove(engineId);
        String token = random(32);
        sessions.put(token, engineId);
        lastEngine = engineId;
        System.out.println("Session for " + engineId + ", allowed " + request.path("hello").path("allowed"));
        return JSON.createObjectNode().put("token", token);
    }

    private synchronized String engine(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null || !authorization.startsWith("Bearer ") ? null
                : sessions.get(authorization.substring("Bearer ".length()));
    }

    /** Up to eight queued requests, each signed now with a one-minute window; null when none. */
    private synchronized ObjectNode requests(String engineId) throws Exception {
        ArrayDeque<ObjectNode> queue = queues.get(engineId);
        if (queue == null || queue.isEmpty()) return null;
        ObjectNode answer = JSON.createObjectNode();
        for (int i = 0; i < MAX_HANDED_OUT && !queue.isEmpty(); i++) {
            ObjectNode payload = queue.poll().deepCopy();
            long now = System.currentTimeMillis();
            payload.put("v", 1).put("issuedAt", now).put("expiresAt", now + 60_000);
            payload.putObject("actor").put("user", "operator").put("via", "Connect Hub stand-in");
            String text = JSON.writeValueAsString(payload);
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(privateKey);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            answer.withArray("requests").addObject().put("payload", text)
                    .put("sig", Base64.getEncoder().encodeToString(signature.sign()));
        }
        return answer;
    }

    private synchronized void respond(String engineId, JsonNode response) {
        String id = response.path("id").asText("");
        byte[] body = Base64.getDecoder().decode(response.path("body").asText(""));
        ObjectNode kept = JSON.createObjectNode().put("id", id).put("engineId", engineId)
                .put("status", response.path("status").asInt())
                .put("contentType", response.path("contentType").asText(""))
                .put("date", response.path("date").asText(null))
                .put("body", new String(body, StandardCharsets.UTF_8));
        answers.put(id, kept);
        System.out.println("Answer " + id + ": " + kept.path("status").asInt() + " (" + body.length + " bytes)");
    }

    private void backup(HttpExchange exchange, String engineId, String method, String path, byte[] body) throws Exception {
        String rest = path.substring("/engine/v1/backups".length());
        String[] parts = rest.split("/");
        if ("POST".equals(method) && rest.isEmpty()) {
            send(exchange, beginBackup(engineId, JSON.readTree(body)));
        } else if ("PUT".equals(method) && parts.length == 3) {
            backupPart(engineId, parts[1], parts[2], body);
            send(exchange, 204, null);
        } else if ("POST".equals(method) && parts.length == 3 && "finish".equals(parts[2])) {
            send(exchange, finishBackup(engineId, parts[1]));
        } else {
            send(exchange, 404, error("no such route"));
        }
    }

    private synchronized ObjectNode beginBackup(String engineId, JsonNode announced) throws Exception {
        long size = announced.path("size").asLong(-1);
        String sha256 = announced.path("sha256").asText("");
        if (size <= 0 || size > MAX_BACKUP || !sha256.matches("[0-9a-f]{64}"))
            throw new Refused(400, "a backup announces its size and SHA-256");
        String id = random(16);
        Path file = dir.resolve("backups").resolve(id + ".part");
        Files.write(file, new byte[0]);
        uploads.put(id, new Upload(engineId, size, sha256, file));
        return JSON.createObjectNode().put("id", id).put("partSize", PART_SIZE);
    }

    private synchronized void backupPart(String engineId, String id, String part, byte[] body) throws Exception {
        Upload upload = uploads.get(id);
        if (upload == null || !upload.engineId.equals(engineId)) throw new Refused(404, "no such backup");
        if (!String.valueOf(upload.nextPart).equals(part)) throw new Refused(409, "expected part " + upload.nextPart);
        if (upload.received + body.length > upload.size) throw new Refused(413, "more than the announced size");
        Files.write(upload.file, body, StandardOpenOption.APPEND);
        upload.received += body.length;
        upload.nextPart++;
    }

    private synchronized ObjectNode finishBackup(String engineId, String id) throws Exception {
        Upload upload = uploads.get(id);
        if (upload == null || !upload.engineId.equals(engineId)) throw new Refused(404, "no such backup");
        uploads.remove(id);
        String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(upload.file)));
        if (upload.received != upload.size || !actual.equals(upload.sha256)) {
            Files.delete(upload.file);
            throw new Refused(422, "the backup doesn't match its announced size and SHA-256");
        }
        Path kept = Files.createDirectories(dir.resolve("backups").resolve(engineId)).resolve(id + ".json.gz");
        Files.move(upload.file, kept, StandardCopyOption.REPLACE_EXISTING);
        backups.add(new Backup(engineId, id, upload.size, upload.sha256, kept));
        System.out.println("Backup from " + engineId + ": " + upload.size + " bytes, SHA-256 " + actual + " matches; kept as " + kept);
        return JSON.createObjectNode().put("ok", true);
    }

    /**
     * {@code POST /hub/requests} with {@code {"method", "path", "body"?, "engineId"?}} (a body that
     * isn't text is sent as its JSON), and {@code GET /hub/responses/{id}}.
     */
    private void operator(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        if ("POST".equals(method) && "/hub/requests".equals(path)) {
            JsonNode request = JSON.readTree(body);
            JsonNode text = request.path("body");
            String id;
            try {
                id = enqueue(request.hasNonNull("engineId") ? request.get("engineId").asText() : null,
                        request.path("method").asText("GET"), request.path("path").asText(""),
                        text.isMissingNode() || text.isNull() ? null : text.isTextual() ? text.asText() : JSON.writeValueAsString(text));
            } catch (IllegalStateException e) {
                throw new Refused(409, e.getMessage());
            }
            send(exchange, 201, JSON.createObjectNode().put("id", id));
        } else if ("GET".equals(method) && path.startsWith("/hub/responses/")) {
            JsonNode answer = answer(path.substring("/hub/responses/".length()));
            if (answer == null) send(exchange, 404, error("no answer yet"));
            else send(exchange, answer);
        } else {
            send(exchange, 404, error("no such route"));
        }
    }

    // ---------------------------------------------------------------- helpers

    private String newPairingKey() {
        return "gcp_pair_" + random(32) + "." + fingerprint.substring(0, 16);
    }

    /** {@code bytes} random bytes as URL-safe Base64 without padding. */
    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) > 0) {
            if (buffer.size() + read > MAX_BODY) throw new IOException("body too large");
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    private static void send(HttpExchange exchange, JsonNode body) throws IOException {
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
