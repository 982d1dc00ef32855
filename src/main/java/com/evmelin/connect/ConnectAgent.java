/*
 * Runs a background loop that pairs this engine with a remote hub, opens a signed session, polls
 * the hub for requests and answers each one by calling the local engine API, and uploads a daily
 * configuration backup. A generation counter ties each loop thread and each queued answer to the
 * start() call that created it, so stop() and restart() retire older loops without interrupting
 * them. Polled envelopes are checked on the poll thread and handed to a two-thread worker pool.
 * There, answer() sends template, alert, settings, channel-group and channel-dependency writes
 * through per-kind locks that read the engine's current state, build a checked body and only then
 * write. Answers go back through respond(), which may filter the body, and post(), which turns
 * non-2xx statuses into HubRefused.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Evmelin Connect Agent. Keeps an outbound connection to Connect Hub, pairs the
 * engine, polls signed Hub requests and answers them from the engine. No inbound port.
 */
public final class ConnectAgent {

	/**
	 * Host-side dependencies: settings, pairing storage, calls to the engine and the
	 * audit log.
	 */
	public interface Engine {
		/**
		 * Read again on every loop cycle and inside answers, so a changed settings object takes
		 * effect at once for later steps.
		 */
		ConnectSettings settings();
		/**
		 * Called once per successful pairing, only after the Hub key has matched the pinned
		 * fingerprint; the name arrives cut to 120 characters.
		 */
		void savePairing(String engineId, String name, String privateKey, String hubPublicKey);
		/** Null when ready; otherwise the message to show. */
		String ensureEngineUser();
		/**
		 * Every engine read and write in answer() goes through here; callers use the result's
		 * status, body, content type and date.
		 */
		LocalApi.Result call(String method, String path, String body) throws Exception;
		/**
		 * Used only by backup(), with the 256 MiB configuration cap.
		 */
		LocalApi.Result fetchLarge(String path, int maxBytes) throws Exception;
		/**
		 * Audit entries; the agent passes "SUCCESS" or "FAILURE" as the status and the request's
		 * actor map, or an empty map for its own events.
		 */
		void record(String status, String message, Map<String, String> actor);
		String engineVersion();
		String family();
		/** Store a licence the Hub delivered. Default drops it. */
		default void deliverLicence(String licence) {
		}
	}

	/**
	 * Sent as extensionVersion both in the pairing request and in the session hello.
	 */
	public static final String EXTENSION_VERSION = "1.21.0";

	// One lock per kind of read-check-write, so two such changes never interleave.
	private static final Object DEPENDENCY_WRITES = new Object();
	private static final Object GROUP_WRITES = new Object();
	private static final Object ALERT_WRITES = new Object();
	private static final Object TEMPLATE_WRITES = new Object();
	private static final Object SETTINGS_WRITES = new Object();
	private static final Logger LOG = LogManager.getLogger(ConnectAgent.class);
	/**
	 * Cap of 6 MiB on any Hub answer read by boundedBody; a larger answer raises a non-permanent
	 * HubRefused, so the loop backs off.
	 */
	private static final int MAX_HUB_BODY = 6 * 1024 * 1024;
	/**
	 * Envelopes after the eighth in one poll answer are neither checked nor queued in that cycle.
	 */
	private static final int MAX_ENVELOPES = 8;
	/**
	 * Both the minimum spacing of poll cycles and the starting backoff, which doubles on each
	 * failure up to 300,000 ms.
	 */
	private static final long MIN_POLL_MS = 1000;
	/**
	 * Shown by status() when an engine answer or error reports a failed sign-in.
	 */
	private static final String SIGN_IN_PROBLEM = "Connected, but can't sign in to this engine as its engine user. Check the user under Advanced (retried every 5 minutes).";

	private final Engine engine;

	/**
	 * Created once per agent, so envelope ids seen before a restart() are still remembered by
	 * ConnectProtocol.check afterwards.
	 */
	private final ConnectProtocol.ReplayCache replay = new ConnectProtocol.ReplayCache();
	/**
	 * Two daemon workers with a queue of 16; once both are busy and the queue is full, execute
	 * throws and pollOnce answers that request 503 itself. The constructor lets idle core threads
	 * end after 30 seconds.
	 */
	private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), r -> {
		final var thread = new Thread(r, "evmelin-connect-worker");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Incremented by every start() and stop(); a loop or queued answer whose captured value no
	 * longer matches knows it is stale.
	 */
	private final AtomicLong generation = new AtomicLong();
	/**
	 * Bearer token of the current session; null means run() opens a new session on its next cycle.
	 * It is cleared on stop, on any loop failure and on a 401 from polling.
	 */
	private volatile String token;
	private volatile String status = "Disconnected";
	/**
	 * When not null, status() shows this instead of status, and healthy() is false.
	 */
	private volatile String engineProblem;
	/**
	 * Epoch milliseconds after the last cycle that polled without an exception.
	 */
	private volatile long lastContact;

	/**
	 * Cap of 256 MiB passed to fetchLarge when reading the configuration for a backup.
	 */
	private static final int MAX_CONFIGURATION = 256 * 1024 * 1024;
	/**
	 * One daemon thread and a queue of one; together with backingUp, at most one backup is in
	 * flight at a time.
	 */
	private final ThreadPoolExecutor backups = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), r -> {
		final var thread = new Thread(r, "evmelin-connect-backup");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Set by compareAndSet before a backup is submitted, and cleared in the task's finally block
	 * or when submission is rejected.
	 */
	private final AtomicBoolean backingUp = new AtomicBoolean();
	/**
	 * Local date, in LocalDate.toString form such as 2-digit month and day, of the last backup
	 * that finished or that the Hub told the agent to skip; null until the first one.
	 */
	private volatile String lastBackupDay;
	/**
	 * Epoch milliseconds before which maybeBackup does nothing; set only after a failed backup.
	 */
	private volatile long nextBackupTry;
	private volatile String backupStatus;
	/**
	 * Start of the current one-minute refusal window; 0 at first, so the first refusal always
	 * opens a window. Guarded with the two counters by recordRefusal's lock.
	 */
	private long refusalWindow;
	private int refusalCount, refusalsDropped;

	/** Last backup result. */
	public String backupStatus() {
		return backupStatus;
	}

	public ConnectAgent(Engine engine) {
		this.engine = engine;
		// Without this the two core workers would stay alive forever; with it they end after 30
		// idle seconds.
		workers.allowCoreThreadTimeOut(true);
	}

	private static volatile ConnectAgent current;

	/** Register the running agent, so current() returns it. */
	public static ConnectAgent register(ConnectAgent agent) {
		// Replaces any earlier registered agent without stopping it.
		return current = agent;
	}

	public static ConnectAgent current() {
		return current;
	}

	public String status() {
		// Reads the volatile field once, so the null check and the returned value use the same
		// snapshot.
		final var problem = engineProblem;
		return problem != null ? problem : status;
	}

	/** True while there is a session, no engine problem and the status says connected. */
	public boolean healthy() {
		// The status string is set at the top of every polled cycle, so this turns false as soon
		// as a failure clears the token or rewrites the status.
		return engineProblem == null && token != null && "Connected to Connect Hub".equals(status);
	}

	public ConnectSettings settings() {
		return engine.settings();
	}

	public long lastContact() {
		return lastContact;
	}

	/**
	 * Does nothing while connect mode is off. A second start() without stop() also works: the new
	 * generation makes the older loop end at its next check.
	 */
	public synchronized void start() {
		if (!engine.settings().connectMode())
			return;
		// The new thread captures this value; any later start() or stop() makes it stale.
		final var generation = this.generation.incrementAndGet();
		final var thread = new Thread(() -> run(generation), "evmelin-connect");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns without waiting; the loop notices within one 250 ms pause slice, or after the HTTP
	 * call it is in.
	 */
	public synchronized void stop() {
		generation.incrementAndGet();
		token = null;
		status = "Disconnected";
		engineProblem = null;
		// Queued answers are dropped without a reply; answers already running keep going, and any
		// that check the generation answer 503.
		workers.getQueue().clear();
	}

	public synchronized void restart() {
		stop();
		start();
	}

	private boolean current(long value) {
		return generation.get() == value;
	}

	/** Client for these settings: no redirects, and the configured proxy if any. */
	private static HttpClient http(ConnectSettings settings) {
		// Redirects are never followed, so a 3xx from the Hub reaches post() as a non-2xx status
		// and becomes a HubRefused. The proxy, when set, is used by host and port only.
		final var builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER);
		if (settings.proxy() != null)
			builder.proxy(ProxySelector.of(new InetSocketAddress(settings.proxy().getHost(), settings.proxy().getPort())));
		return builder.build();
	}

	/**
	 * One loop per generation. Each cycle takes the first step that is still missing — pairing,
	 * engine user, keys, session — and only then polls, backs up and spaces the next cycle.
	 */
	private void run(long generation) {
		var backoff = MIN_POLL_MS;
		HttpClient client = null;
		ConnectSettings lastSettings = null;
		while (current(generation)) {
			final var settings = engine.settings();
			// Settings are compared by identity, so any new settings object, such as one with a
			// changed proxy, builds a fresh client.
			if (client == null || settings != lastSettings) {
				client = http(settings);
				lastSettings = settings;
			}
			final var started = System.currentTimeMillis();
			try {
				// Unpaired: without a pairing key, waits 30 s and looks again; with one, pairs and
				// starts the next cycle, which should now see the saved engine id.
				if (settings.engineId() == null) {
					if (settings.pairingKey() == null) {
						status = "Waiting for a pairing key";
						pause(generation, 30_000);
						continue;
					}
					pair(client, settings);
					continue;
				}
				// The engine user must exist before polling; if ensureEngineUser reports a problem
				// the loop waits a minute, otherwise it rechecks settings after one second.
				if (settings.engineUser().isEmpty() || settings.engineUserPassword() == null) {
					final var problem = engine.ensureEngineUser();
					if (problem != null) {
						engineProblem = problem;
						pause(generation, 60_000);
						continue;
					}
					engineProblem = null;
					pause(generation, MIN_POLL_MS);
					continue;
				}
				// Paired but keys missing: the loop keeps waiting here a minute at a time until
				// the pairing is replaced.
				if (settings.privateKey() == null || settings.hubPublicKey() == null) {
					engineProblem = "This engine's saved connection can't be read. Click Disconnect, then connect again with a new pairing key from Evmelin.";
					status = "Not connected";
					pause(generation, 60_000);
					continue;
				}
				// A session is opened only when there is no token, so a working session is reused
				// across cycles.
				if (token == null)
					openSession(client, settings);
				status = "Connected to Connect Hub";
				pollOnce(client, settings, generation);
				maybeBackup(client, settings);
				lastContact = System.currentTimeMillis();
				backoff = MIN_POLL_MS;
				// Keeps cycles at least a second apart: a cycle that took 300 ms pauses another
				// 700 ms.
				final var elapsed = System.currentTimeMillis() - started;
				if (elapsed < MIN_POLL_MS)
					pause(generation, MIN_POLL_MS - elapsed);
			} catch (HubRefused refused) {
				token = null;
				status = refused.getMessage();
				LOG.warn("Evmelin Hub: " + refused.getMessage());
				pause(generation, refused.permanent ? 300_000 : backoff);
				backoff = Math.min(backoff * 2, 300_000);
			} catch (Exception e) {
				token = null;
				status = "Can't reach " + settings.hub().replaceFirst("^https?://", "") + ". Check outbound HTTPS from this server, or set a proxy under Advanced. Retrying.";
				LOG.warn("Evmelin Hub: Connect Hub unreachable (" + e.getClass().getSimpleName() + "); retrying");
				pause(generation, backoff + ThreadLocalRandom.current().nextLong(backoff / 2 + 1));
				backoff = Math.min(backoff * 2, 300_000);
			}
		}
	}

	/**
	 * Sleeps in slices of at most 250 ms and checks the generation between them, so stop() ends a
	 * long pause quickly. An interrupt ends the pause at once.
	 */
	private void pause(long generation, long millis) {
		final var deadline = System.currentTimeMillis() + millis;
		while (current(generation) && System.currentTimeMillis() < deadline) {
			try {
				// The lower bound of 1 ms keeps the argument positive when the deadline has just
				// passed.
				Thread.sleep(Math.min(250, Math.max(1, deadline - System.currentTimeMillis())));
			} catch (InterruptedException ie) {
				return;
			}
		}
	}

	/** Hex SHA-256 fingerprint of a Base64 public key. */
	static String fingerprint(String publicKey) throws Exception {
		// Decodes the Base64 key bytes and returns the SHA-256 digest as 64 lowercase hex
		// characters; bad Base64 throws.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(publicKey)));
	}

	/** Compare a pinned prefix with a real fingerprint, in constant time. */
	static boolean fingerprintMatches(String pinned, String hubKey) throws Exception {
		// Computed before the null check, so an undecodable Hub key throws even when nothing is
		// pinned.
		final var actual = fingerprint(hubKey);
		// Only a 16- or 64-character pin is accepted, and that check comes first so substring
		// stays in range. A 16-character pin is compared with the first 16 characters of the
		// fingerprint. Since the fingerprint is lowercase, an uppercase pin never matches.
		return pinned != null && (pinned.length() == 16 || pinned.length() == 64)
				&& MessageDigest.isEqual(pinned.getBytes(StandardCharsets.US_ASCII), actual.substring(0, pinned.length()).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Makes a new key pair on every attempt, sends its public half with the pairing key, and keeps
	 * the private half only if the Hub's answer passes every check.
	 */
	private void pair(HttpClient client, ConnectSettings settings) throws Exception {
		final var keyPair = ConnectProtocol.newKeyPair();
		final var body = ConnectProtocol.JSON.createObjectNode().put("pairingKey", settings.pairingKey())
				.put("publicKey", ConnectProtocol.publicKeyBase64(keyPair.getPublic()))
				.put("family", engine.family()).put("engineVersion", engine.engineVersion())
				.put("extensionVersion", EXTENSION_VERSION);
		// Pairing has no bearer token; a 401 here becomes the permanent "pairing key is invalid"
		// refusal in post().
		final var response = post(client, settings, "/engine/v1/pair", body, null);
		final var engineId = response.path("engineId").asText("");
		final var hubKey = response.path("hubPublicKey").asText("");
		// Refused permanently unless the id is "eng_" followed by 8 to 40 letters, digits, "_" or
		// "-", and a Hub key was given.
		if (!engineId.matches("eng_[A-Za-z0-9_-]{8,40}") || hubKey.isEmpty())
			throw new HubRefused("Pairing answer was invalid", true);
		// Parses the Hub key only to reject a malformed one; a parse failure leaves through the
		// generic exception path before anything is saved.
		ConnectProtocol.publicKey(hubKey);
		final var pinned = settings.hubKeyFingerprint();
		// Without a pinned fingerprint nothing proves the Hub key, so pairing stops here and the
		// loop retries every five minutes.
		if (pinned == null) {
			engine.record("FAILURE", "Refused to pair: the pairing key doesn't name Connect Hub's key", Map.of());
			throw new HubRefused("This pairing key can't be checked against Connect Hub's key. Ask Evmelin for a new pairing key.", true);
		}
		if (!fingerprintMatches(pinned, hubKey)) {
			engine.record("FAILURE", "Refused to pair: Connect Hub's key doesn't match the pairing key", Map.of());
			throw new HubRefused("Refused to pair: the Hub key doesn't match the pairing key. A network device may be intercepting the connection; tell Evmelin.", true);
		}
		final var name = response.path("name").asText("");
		// Saves only after the fingerprint matched; the display name is cut to 120 characters.
		engine.savePairing(engineId, name.length() > 120 ? name.substring(0, 120) : name,
				ConnectProtocol.privateKeyBase64(keyPair.getPrivate()), hubKey);
		engine.record("SUCCESS", "Paired with Connect Hub as " + engineId, Map.of());
		status = "Paired";
		LOG.info("Evmelin Hub: paired with Connect Hub as " + engineId);
	}

	/**
	 * Challenge–response: asks for a challenge, signs it with the saved private key, and sends the
	 * proof with a hello describing the engine, its allowed request kinds and whether backups are
	 * on. The grant's token becomes the session.
	 */
	private void openSession(HttpClient client, ConnectSettings settings) throws Exception {
		final var challenge = post(client, settings, "/engine/v1/session", ConnectProtocol.JSON.createObjectNode()
				.put("engineId", settings.engineId()), null).path("challenge").asText("");
		// The challenge must be 20 to 100 URL-safe Base64 characters; otherwise the refusal is
		// non-permanent, so the loop retries with backoff.
		if (!challenge.matches("[A-Za-z0-9_-]{20,100}"))
			throw new HubRefused("Session challenge was invalid", false);
		final var key = ConnectProtocol.privateKey(settings.privateKey());
		// The signature covers the text built by sessionMessage from the engine id and challenge.
		final var proof = ConnectProtocol.JSON.createObjectNode()
				.put("engineId", settings.engineId()).put("challenge", challenge)
				.put("signature", ConnectProtocol.sign(key, ConnectProtocol.sessionMessage(settings.engineId(), challenge)));
		final var hello = proof.putObject("hello");
		hello.put("family", engine.family()).put("engineVersion", engine.engineVersion())
				.put("extensionVersion", EXTENSION_VERSION);
		// Reports the allow settings and backup flag as they are now; a later change to them
		// reaches the Hub with the next session.
		hello.putObject("allowed").put("content", settings.allow().content)
				.put("operations", settings.allow().operations).put("administration", settings.allow().administration)
				.put("backup", settings.backupEnabled());
		final var granted = post(client, settings, "/engine/v1/session/proof", proof, null);
		// asText(null) gives null when the grant has no token, which is then refused.
		token = granted.path("token").asText(null);
		if (token == null)
			throw new HubRefused("Session was not granted", false);
		// A licence may come with the grant, as with poll answers.
		licence(granted);
	}

	/**
	 * Reads the streamed body in 8 KiB chunks and throws before the buffer would pass 6 MiB, so a
	 * body of exactly 6 MiB is accepted. Closes the stream in every case and decodes the bytes as
	 * UTF-8.
	 */
	private static String boundedBody(HttpResponse<InputStream> response) throws Exception {
		try (final var input = response.body()) {
			final var buffer = new ByteArrayOutputStream();
			final var chunk = new byte[8192];
			int read;
			// read returns -1 at the end of the stream; a full chunk array never yields 0, so the
			// loop ends only at the end.
			while ((read = input.read(chunk)) > 0) {
				// The size is checked before the chunk is written, so memory never holds more than
				// the cap.
				if (buffer.size() + read > MAX_HUB_BODY)
					throw new HubRefused("Connect Hub sent an oversized answer", false);
				buffer.write(chunk, 0, read);
			}
			return buffer.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * One poll: an empty answer or 401 ends the cycle quietly; any other non-200 raises a refusal.
	 * A 200 is read with the size cap, any licence is stored, and up to eight envelopes are
	 * checked and queued for answering.
	 */
	private void pollOnce(HttpClient client, ConnectSettings settings, long generation) throws Exception {
		final var response = client.send(HttpRequest.newBuilder(URI.create(settings.hub() + "/engine/v1/requests"))
				.timeout(Duration.ofSeconds(20)).header("Authorization", "Bearer " + token).GET().build(),
				HttpResponse.BodyHandlers.ofInputStream());
		// 204 means no requests; the body is closed so the connection can be reused.
		if (response.statusCode() == 204) {
			response.body().close();
			return;
		}
		// An expired session is not an error: the token is cleared, backup is skipped for lack of
		// a token, and the next cycle opens a new session.
		if (response.statusCode() == 401) {
			response.body().close();
			token = null;
			return;
		}
		if (response.statusCode() != 200) {
			response.body().close();
			throw new HubRefused("Connect Hub answered " + response.statusCode(), false);
		}
		// The pinned Hub key from pairing checks every envelope's signature.
		final var hubKey = ConnectProtocol.publicKey(settings.hubPublicKey());
		var handled = 0;
		final var envelopes = ConnectProtocol.JSON.readTree(boundedBody(response));
		// The poll answer itself may carry a licence.
		licence(envelopes);
		for (final var envelope : envelopes.path("requests")) {
			// Counts before checking, so the ninth envelope breaks the loop and is never checked.
			if (++handled > MAX_ENVELOPES)
				break;
			// Checked on this single poll thread before queuing, so the replay cache sees
			// envelopes in arrival order. Envelopes that fail the check are still queued, so
			// answer() can record and answer the refusal.
			final var checked = ConnectProtocol.check(envelope, hubKey, settings.engineId(), settings.allow(),
					replay, System.currentTimeMillis());
			try {
				// The captured generation lets answer() refuse requests that outlive a restart.
				workers.execute(() -> answer(client, settings, checked, generation));
			} catch (RejectedExecutionException e) {
				// Answered on the poll thread; if this post fails, the exception leaves pollOnce
				// and the loop backs off.
				respond(client, settings, checked.id, 503, "application/json", "{\"error\":\"engine busy\"}".getBytes());
			}
		}
	}

	/** Store a licence the Hub delivered along with its normal answer. */
	void licence(JsonNode envelope) {
		// Missing, non-text or longer than 4,096 characters: ignored without a log entry.
		final var licence = envelope == null ? null : envelope.get("licence");
		if (licence == null || !licence.isTextual() || licence.asText().length() > 4096)
			return;
		// A failure to store is only logged, so it never fails the session or the poll.
		try {
			engine.deliverLicence(licence.asText());
		} catch (RuntimeException e) {
			LOG.warn("Evmelin Hub: licence not stored: " + e.getMessage());
		}
	}

	/** Logs up to ten refusals a minute, then a count of the ones left out. */
	private synchronized void recordRefusal(ConnectProtocol.Checked checked) {
		// Called concurrently from workers, hence synchronized. The summary of dropped refusals is
		// written only when a later refusal opens the next window. For example, 14 refusals in one
		// minute give 10 entries, then one "4 more" entry with the next refusal after the minute.
		final var now = System.currentTimeMillis();
		if (now - refusalWindow > 60_000) {
			if (refusalsDropped > 0)
				engine.record("FAILURE", "Refused " + refusalsDropped + " more Connect Hub requests in the last minute", Map.of());
			refusalWindow = now;
			refusalCount = refusalsDropped = 0;
		}
		// The count includes the refusal being recorded, so the eleventh in a window is the first
		// one only counted.
		if (++refusalCount <= 10)
			engine.record("FAILURE", "Refused Connect Hub request: " + checked.refusal
					+ (checked.path != null ? " (" + checked.method + " " + checked.path + ")" : ""), checked.actor);
		else
			refusalsDropped++;
	}

	/**
	 * Runs on a worker thread for one checked envelope. Steps in order: answer a check refusal;
	 * answer 503 if the generation is stale; re-check policy against current settings; then route
	 * template, alert, settings, channel-group and channel-dependency writes through their checks.
	 * Anything else goes straight to the engine. Every path ends in exactly one respond(), and any
	 * unexpected exception becomes a 502.
	 */
	private void answer(HttpClient client, ConnectSettings settings, ConnectProtocol.Checked checked, long generation) {
		try {
			// run() rewrites status on every cycle, so the messages set below show only until the
			// next poll.
			if (!checked.ok()) {
				if ("signature".equals(checked.refusal)) {
					status = "Connect Hub's signing key doesn't match. Ask Evmelin to check, or pair this engine again.";
					LOG.warn("Evmelin Hub: refused a request not signed by the paired Connect Hub key");
				}
				if ("expired".equals(checked.refusal))
					status = "Connected, but Hub requests arrive expired: check this server's clock.";
				recordRefusal(checked);
				// Signature and malformed refusals answer 400, every other refusal 403. Double
				// quotes are removed because the JSON error is built by string concatenation.
				respond(client, settings, checked.id, "signature".equals(checked.refusal) || "malformed".equals(checked.refusal) ? 400 : 403,
						"application/json", ("{\"error\":\"" + checked.refusal.replace("\"", "") + "\"}").getBytes());
				return;
			}
			// The request was polled under an older generation; it is not run against settings
			// that have since changed.
			if (!current(generation)) {
				respond(client, settings, checked.id, 503, "application/json", "{\"error\":\"engine settings changed; retry\"}".getBytes());
				return;
			}
			// Checks again against the engine's current allow settings, which may have changed
			// since the poll thread checked the envelope.
			final var policy = ConnectProtocol.refusal(checked.method, checked.path, checked.body, engine.settings().allow());
			if (policy != null) {
				recordRefusal(new ConnectProtocol.Checked(checked.id, checked.method, checked.path, checked.body, checked.actor, policy));
				respond(client, settings, checked.id, 403, "application/json", ("{\"error\":\"" + policy.replace("\"", "") + "\"}").getBytes());
				return;
			}
			// Request bodies arrive as URL-safe Base64 and are decoded to UTF-8 text; a request
			// without a body keeps null.
			final var rawBody = checked.body == null ? null : new String(Base64.getUrlDecoder().decode(checked.body), StandardCharsets.UTF_8);
			var body = ConnectProtocol.studioBody(checked.method, checked.path, rawBody, engine.settings().allow().content);
			// For a template write, the read, check and write all happen under one lock. The
			// engine's answer is kept in written and returned by the generic branch further down.
			final var templatePath = TemplateWrites.currentPath(checked.method, checked.path);
			LocalApi.Result written = null;
			if (templatePath != null) {
				synchronized (TEMPLATE_WRITES) {
					String refusal;
					try {
						final var current = engine.call("GET", templatePath, null);
						// A path under /codeTemplates/ counts as creating. The full template list
						// is read unless this is a create whose target already exists. In that
						// case build() gets a null list.
						final var creating = checked.path.startsWith("/codeTemplates/");
						// Outcomes below: list unreadable, refuse; create of an absent template,
						// buildNew; target unreadable, refuse; otherwise build against the current
						// copy. The write is sent only when no refusal was set.
						final var list = current.status == 200 && creating ? null : engine.call("GET", "/codeTemplates", null);
						if (list != null && list.status != 200) {
							refusal = "the engine's code templates couldn't be read to check this change";
						} else if (current.status == 404 && creating) {
							final var built = TemplateWrites.buildNew(ConnectProtocol.JSON.readTree(body),
									ConnectProtocol.JSON.readTree(list.body), engine.engineVersion(), System.currentTimeMillis());
							refusal = built.refusal;
							if (built.refusal == null)
								body = built.body;
						} else if (current.status != 200) {
							refusal = "the engine's code templates couldn't be read to check this change";
						} else {
							final var built = TemplateWrites.build(checked.path, ConnectProtocol.JSON.readTree(body),
									ConnectProtocol.JSON.readTree(current.body), list == null ? null : ConnectProtocol.JSON.readTree(list.body),
									engine.engineVersion(), System.currentTimeMillis());
							refusal = built.refusal;
							if (built.refusal == null)
								body = built.body;
						}
						if (refusal == null)
							written = engine.call(checked.method, checked.path, body);
					} catch (Exception e) {
						// Any exception in the block, whether from a read, JSON parsing or the
						// write itself, ends in this refusal and a 403.
						refusal = "the engine's code templates couldn't be read to check this change";
					}
					if (refusal != null) {
						recordRefusal(new ConnectProtocol.Checked(checked.id, checked.method, checked.path, checked.body, checked.actor, refusal));
						respond(client, settings, checked.id, 403, "application/json",
								("{\"error\":\"" + refusal.replace("\"", "") + "\"}").getBytes());
						return;
					}
				}
			}
			// Alert writes are read, checked and written under one lock, so two alert changes
			// cannot interleave between read and write.
			if (AlertWrites.applies(checked.method, checked.path)) {
				synchronized (ALERT_WRITES) {
					String refusal = null;
					var touched = false;
					LocalApi.Result done = null;
					try {
						final var desired = ConnectProtocol.JSON.readTree(body);
						// A null read path means the desired body holds more than the allowed
						// alert fields, and it is refused without any engine call.
						final var readAt = AlertWrites.readPath(checked.method, checked.path, desired);
						final JsonNode current;
						if (readAt == null) {
							refusal = "an alert change carries only its name, on/off, what triggers it (error types, text pattern, channels) and who hears about it";
							current = null;
						} else {
							final var read = engine.call("GET", readAt, null);
							// 404, 204 or an empty body count as no current alert. A PUT then has
							// nothing to change and is refused; other methods build with a null
							// current copy.
							final var gone = read.status == 404 || read.status == 204
									|| (read.body == null || read.body.length == 0);
							if (gone && "PUT".equals(checked.method))
								refusal = "the engine has no alert with this id";
							else if (!gone && read.status != 200)
								refusal = "the engine's copy of this alert couldn't be read to check this change";
							current = gone ? null : ConnectProtocol.JSON.readTree(read.body);
						}
						if (refusal == null) {
							final var built = AlertWrites.build(checked.method, checked.path, desired, current, engine.engineVersion());
							refusal = built.refusal;
							if (built.refusal == null) {
								// Set before the write, so an exception after it is reported as an
								// unconfirmed change (502) rather than as a refusal.
								touched = true;
								done = engine.call(checked.method, checked.path, built.body);
							}
						}
					} catch (Exception e) {
						if (touched) {
							engine.record("FAILURE", "Connect Hub: " + checked.method + " " + checked.path + " (not confirmed: "
									+ e.getClass().getSimpleName() + ")", checked.actor);
							respond(client, settings, checked.id, 502, "application/json",
									"{\"error\":\"the engine may have changed the alert but didn't confirm it; check it\"}".getBytes());
							return;
						}
						refusal = "the engine's copy of this alert couldn't be read to check this change";
					}
					if (refusal != null) {
						recordRefusal(new ConnectProtocol.Checked(checked.id, checked.method, checked.path, checked.body, checked.actor, refusal));
						respond(client, settings, checked.id, 403, "application/json",
								("{\"error\":\"" + refusal.replace("\"", "") + "\"}").getBytes());
						return;
					}
					// The engine's own status decides success: below 400 is recorded as success,
					// and its answer is passed back unchanged.
					engine.record(done.status < 400 ? "SUCCESS" : "FAILURE",
							"Connect Hub: " + checked.method + " " + checked.path
									+ (done.status < 400 ? "" : " (engine answered " + done.status + ")"), checked.actor);
					respond(client, settings, checked.id, done.status, done.contentType, done.body, done.date);
					return;
				}
			}
			// A non-null kind marks a settings write: the current settings are read from the same
			// path, checked with the desired ones, and the merged body is always sent as a PUT,
			// whatever method the request used.
			final var setting = SettingsWrites.kind(checked.method, checked.path);
			if (setting != null) {
				synchronized (SETTINGS_WRITES) {
					String refusal;
					var dispatched = false;
					LocalApi.Result done = null;
					try {
						// Read the engine's current settings, check the desired ones against them and
						// send the body built from both.
						final var now = engine.call("GET", checked.path, null);
						// An empty or non-200 read is refused rather than checked against nothing.
						if (now.status != 200 || now.body == null || now.body.length == 0) {
							refusal = "the engine's current settings couldn't be read to check this change";
						} else {
							final var built = SettingsWrites.build(setting, ConnectProtocol.JSON.readTree(body),
									ConnectProtocol.JSON.readTree(now.body), engine.engineVersion());
							refusal = built.refusal;
							if (refusal == null) {
								dispatched = true;
								// dispatched is set just before this call, so an exception from it
								// counts as unconfirmed.
								done = engine.call("PUT", checked.path, built.body);
							}
						}
					} catch (Exception e) {
						if (dispatched) {
							// Ambiguous: the engine may have applied it.
							engine.record("FAILURE", "Connect Hub: PUT " + checked.path + " (not confirmed: "
									+ e.getClass().getSimpleName() + ")", checked.actor);
							respond(client, settings, checked.id, 502, "application/json",
									"{\"error\":\"the engine may have changed these settings but didn't confirm it; check them\"}".getBytes());
							return;
						}
						refusal = "the engine's current settings couldn't be read to check this change";
					}
					if (refusal != null) {
						recordRefusal(new ConnectProtocol.Checked(checked.id, checked.method, checked.path, checked.body, checked.actor, refusal));
						respond(client, settings, checked.id, 403, "application/json",
								("{\"error\":\"" + refusal.replace("\"", "") + "\"}").getBytes());
						return;
					}
					engine.record(done.status < 400 ? "SUCCESS" : "FAILURE",
							"Connect Hub: PUT " + checked.path + (done.status < 400 ? "" : " (engine answered " + done.status + ")"), checked.actor);
					respond(client, settings, checked.id, done.status, done.contentType, done.body, done.date);
					return;
				}
			}
			// Channel groups are sent as one bulk update with override=false, so a list changed on
			// the engine since the Hub read it is refused, not overwritten.
			if ("POST".equals(checked.method) && "/extensions/evmelin/channel-groups".equals(checked.path)) {
				// A body that GroupWrites cannot build, whether it returns null or throws, is
				// refused with a 403 before the engine is called.
				synchronized (GROUP_WRITES) {
					String requestBody;
					try {
						requestBody = GroupWrites.build(ConnectProtocol.JSON.readTree(body));
					} catch (Exception ignored) {
						requestBody = null;
					}
					if (requestBody == null) {
						recordRefusal(new ConnectProtocol.Checked(checked.id, checked.method, checked.path,
								checked.body, checked.actor, "a channel group change names the groups that stay and the groups removed"));
						respond(client, settings, checked.id, 403, "application/json",
								"{\"error\":\"a channel group change names the groups that stay and the groups removed\"}".getBytes());
						return;
					}
					LocalApi.Result done;
					try {
						// If this call throws, the engine may have applied the change, so the
						// answer is 502 "not confirmed" rather than a refusal.
						done = engine.call("POST", "/channelgroups/_bulkUpdate?override=false", requestBody);
					} catch (Exception e) {
						engine.record("FAILURE", "Connect Hub: channel groups (not confirmed: "
								+ e.getClass().getSimpleName() + ")", checked.actor);
						respond(client, settings, checked.id, 502, "application/json",
								"{\"error\":\"the engine may have changed the channel groups but didn't confirm it; check them\"}".getBytes());
						return;
					}
					// A 200 answer alone doesn't mean the change was kept; check the engine's answer.
					var kept = false;
					// kept is read from the answer only on a 200; any other status is recorded as
					// a failure and passed through unchanged.
					if (done.status == 200) {
						try {
							kept = GroupWrites.kept(ConnectProtocol.JSON.readTree(done.body));
						} catch (Exception ignored) {
							// Unreadable answer: not provably kept.
						}
					}
					engine.record(kept ? "SUCCESS" : "FAILURE",
							"Connect Hub: channel groups" + (kept ? ""
									: done.status == 200 ? " (refused: changed since read)" : " (engine answered " + done.status + ")"),
							checked.actor);
					// A change that wasn't kept is answered 409, so the Hub can tell it from a failure.
					if (done.status == 200 && !kept) {
						respond(client, settings, checked.id, 409, "application/json",
								"{\"error\":\"a channel group changed on the engine since the Hub read it; reload and try again\"}".getBytes());
						return;
					}
					respond(client, settings, checked.id, done.status, done.contentType, done.body, done.date);
					return;
				}
			}
			// Everything but a channel-dependency PUT is passed to the engine here; that PUT is
			// checked against the engine's current list below.
			if (!("PUT".equals(checked.method) && "/server/channelDependencies".equals(checked.path))) {
				// Requests that ConnectProtocol marks as needing a rebuild are refused here before
				// reaching the engine.
				if (ConnectProtocol.mustRebuild(checked.method, checked.path)) {
					recordRefusal(new ConnectProtocol.Checked(checked.id, checked.method, checked.path,
							checked.body, checked.actor, "not rebuilt"));
					respond(client, settings, checked.id, 403, "application/json", "{\"error\":\"not rebuilt\"}".getBytes());
					return;
				}
				// A template write already made above is answered with its result and not sent
				// twice. After the call, a 503 whose body mentions sign-in sets the engine
				// problem, any answer below 500 clears it, and other 5xx answers leave it as it
				// was.
				var done = written != null ? written : engine.call(checked.method, checked.path, body);
				// Never echo a stored password/secret back to the Hub.
				if ("GET".equals(checked.method) && done.status == 200) {
					// Only successful reads are masked; if masking fails, a 502 replaces the
					// answer so the unmasked body is never sent.
					try {
						done = new LocalApi.Result(200, done.contentType, SettingsWrites.maskAnswer(checked.path, done.body), done.date);
					} catch (Exception e) {
						done = new LocalApi.Result(502, "application/json", "{\"error\":\"the engine's answer couldn't be read safely\"}".getBytes(), done.date);
					}
				}
				// An engine-side sign-in failure surfaces as a clear message.
				if (done.status == 503 && new String(done.body).contains("sign-in failed"))
					engineProblem = SIGN_IN_PROBLEM;
				else if (done.status < 500)
					engineProblem = null;
				// System reads stay out of the activity log.
				if (!"GET".equals(checked.method) || !checked.actor.containsKey("system"))
					engine.record(done.status < 400 ? "SUCCESS" : "FAILURE",
									"Connect Hub: " + checked.method + " " + checked.path + (done.status < 400 ? "" : " (engine answered " + done.status + ")"),
									checked.actor);
				respond(client, settings, checked.id, done.status, done.contentType, done.body, done.date);
				return;
			}
			// Only a PUT to /server/channelDependencies gets here. It is read, checked against the
			// engine's current list, written, then read back. The local status shadows the field
			// of the same name and holds the refusal code: 403, or 409 when the read-back check
			// fails.
			synchronized (DEPENDENCY_WRITES) {
				String refusal;
				var status = 403;
				var dispatched = false;
				LocalApi.Result done = null;
				try {
					// The current list is read under the lock, so a concurrent dependency write
					// cannot slip in between read and write.
					final var current = engine.call("GET", "/server/channelDependencies", null);
					final var desired = ConnectProtocol.JSON.readTree(body);
					if (current.status != 200) {
						refusal = "the engine's channel dependencies couldn't be read to check this change";
					} else {
						final var built = DependencyWrites.build(desired, ConnectProtocol.JSON.readTree(current.body));
						refusal = built.refusal;
						if (built.refusal == null) {
							dispatched = true;
							// Marked dispatched first, so an exception from this call or from the
							// read-back is reported as unconfirmed (502).
							done = engine.call("PUT", "/server/channelDependencies", built.body);
							// A successful answer doesn't prove the list was kept: read it back and
							// check the desired dependencies are in it.
							if (done.status < 400) {
								final var after = engine.call("GET", "/server/channelDependencies", null);
								// A failed read-back or a list without the desired dependencies
								// turns a successful PUT into a 409 refusal.
								if (after.status != 200
										|| !DependencyWrites.kept(desired, ConnectProtocol.JSON.readTree(after.body))) {
									refusal = "the engine didn't keep these dependencies (it refuses a list with a loop)";
									status = 409;
								}
							}
						}
					}
				} catch (Exception e) {
					if (dispatched) {
						engine.record("FAILURE", "Connect Hub: PUT " + checked.path + " (not confirmed: "
								+ e.getClass().getSimpleName() + ")", checked.actor);
						respond(client, settings, checked.id, 502, "application/json",
								"{\"error\":\"the engine may have changed the dependencies but didn't confirm it; check them\"}".getBytes());
						return;
					}
					refusal = "the engine's channel dependencies couldn't be read to check this change";
				}
				if (refusal != null) {
					recordRefusal(new ConnectProtocol.Checked(checked.id, checked.method, checked.path, checked.body, checked.actor, refusal));
					respond(client, settings, checked.id, status, "application/json",
							("{\"error\":\"" + refusal.replace("\"", "") + "\"}").getBytes());
					return;
				}
				engine.record(done.status < 400 ? "SUCCESS" : "FAILURE",
						"Connect Hub: PUT " + checked.path + (done.status < 400 ? "" : " (engine answered " + done.status + ")"), checked.actor);
				respond(client, settings, checked.id, done.status, done.contentType, done.body, done.date);
			}
		} catch (Exception e) {
			// Reached for an exception outside the guarded blocks, including a failure in
			// respond() itself.
			LOG.warn("Evmelin Hub: engine call failed for " + checked.method + " " + checked.path + ": " + e);
			// String.valueOf keeps a null message from throwing here.
			if (String.valueOf(e.getMessage()).contains("sign-in"))
				engineProblem = SIGN_IN_PROBLEM;
			try {
				// If even the error answer can't be posted, the request goes unanswered.
				respond(client, settings, checked.id, 502, "application/json", "{\"error\":\"engine call failed\"}".getBytes());
			} catch (Exception ignored) {
				// the Hub can't be answered
			}
		}
	}

	/**
	 * Answer without an engine date.
	 */
	private void respond(HttpClient client, ConnectSettings settings, String id, int status, String contentType, byte[] body) throws Exception {
		respond(client, settings, id, status, contentType, body, null);
	}

	/**
	 * Answer a Hub request, with the engine's HTTP Date when given. Restricted data
	 * is filtered first and then carries no date.
	 */
	private void respond(HttpClient client, ConnectSettings settings, String id, int status, String contentType, byte[] body, String engineDate) throws Exception {
		// Either the settings this request polled under or the current ones can turn on
		// restriction. When on, the body is filtered, its type forced to JSON and its date
		// dropped. If filtering throws, the answer becomes 502 with the filter's output for no
		// body.
		if (settings.restrictPhi() || engine.settings().restrictPhi()) {
			try {
				body = RestrictedHubData.filter(body, status);
			} catch (Exception e) {
				status = 502;
				body = RestrictedHubData.filter(null, status);
			}
			contentType = "application/json";
			engineDate = null;
		}
		// Response bodies are standard Base64, while request bodies arrive URL-safe; a null body
		// is sent as empty.
		final var response = ConnectProtocol.JSON.createObjectNode().put("id", id).put("status", status)
				.put("contentType", contentType == null ? "application/json" : contentType)
				.put("body", Base64.getEncoder().encodeToString(body == null ? new byte[0] : body));
		// A date longer than 64 characters is left out rather than cut.
		if (engineDate != null && engineDate.length() <= 64)
			response.put("date", engineDate);
		// Uses the token as it is now, which after a session change may differ from the one the
		// request arrived under, or be null.
		post(client, settings, "/engine/v1/responses", response, token);
	}

	/**
	 * Posts JSON with a 30 s timeout and returns the parsed answer. A 204 gives an empty object, a
	 * 401 a permanent refusal, and any other non-2xx a non-permanent refusal whose message ends
	 * with the status code.
	 */
	private JsonNode post(HttpClient client, ConnectSettings settings, String path, JsonNode body, String bearer) throws Exception {
		// Backup posts are stopped here as soon as backups are turned off, even for a backup
		// already running.
		if (path.startsWith("/engine/v1/backups") && !engine.settings().backupEnabled())
			throw new IllegalStateException("Hub backup disabled");
		final var builder = HttpRequest.newBuilder(URI.create(settings.hub() + path)).timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(ConnectProtocol.JSON.writeValueAsString(body)));
		if (bearer != null)
			builder.header("Authorization", "Bearer " + bearer);
		final var response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
		final var status = response.statusCode();
		// Bodies that won't be read are closed here, so their connections are released.
		if (status == 401 || status == 204 || status / 100 != 2)
			response.body().close();
		// The 401 message depends on whether this was the pairing call.
		if (status == 401)
			throw new HubRefused(path.endsWith("/pair") ? "The pairing key is invalid, used or expired. Ask Evmelin for a new one."
					: "Connect Hub refused this engine. It may have been disconnected in ONE.", true);
		// An empty object lets callers use path() lookups and get their defaults.
		if (status == 204)
			return ConnectProtocol.JSON.createObjectNode();
		// backup() relies on this message ending with the numeric status to spot a 403.
		if (status / 100 != 2)
			throw new HubRefused("Connect Hub answered " + status, false);
		return ConnectProtocol.JSON.readTree(boundedBody(response));
	}

	/** At most once a day, from 02:00 local time, or at once when no backup was taken yet. */
	private void maybeBackup(HttpClient client, ConnectSettings settings) {
		// Show why backups are paused.
		final var paused = settings.backupPaused();
		// The paused message replaces the status shown, even when no backup runs this cycle.
		if (paused != null)
			backupStatus = paused;
		// No backup without backups turned on, a session, or while a failure's retry time hasn't
		// come.
		if (!settings.backupEnabled() || token == null || System.currentTimeMillis() < nextBackupTry)
			return;
		final var now = LocalDateTime.now();
		final var today = now.toLocalDate().toString();
		// Once a day and not before 02:00, unless no backup was ever taken. Last backup yesterday
		// and now 01:30: skipped until 02:00. Never backed up: runs at any hour.
		if (today.equals(lastBackupDay) || (now.getHour() < 2 && lastBackupDay != null))
			return;
		// Only one backup at a time; a cycle that finds one running skips.
		if (!backingUp.compareAndSet(false, true))
			return;
		// The upload uses the token in force now, even if the loop later opens a new session.
		final var session = token;
		try {
			// The upload runs on the backup thread so polling continues during it.
			backups.execute(() -> {
				try {
					backup(client, settings, session, today);
				} catch (HubRefused refused) {
					backupStatus = refused.getMessage();
					// A permanent refusal retries after 30 minutes, any other refusal or failure
					// after 60.
					nextBackupTry = System.currentTimeMillis() + (refused.permanent ? 30 * 60_000 : 60 * 60_000);
				} catch (Exception e) {
					backupStatus = "The last backup failed (" + e.getClass().getSimpleName() + "); trying again within an hour.";
					nextBackupTry = System.currentTimeMillis() + 60 * 60_000;
					LOG.warn("Evmelin Hub: configuration backup failed: " + e);
				} finally {
					backingUp.set(false);
				}
			});
		} catch (RejectedExecutionException e) {
			// Submission was rejected, so the flag set by compareAndSet is cleared here or no
			// backup would run again.
			backingUp.set(false);
		}
	}

	private void backup(HttpClient client, ConnectSettings settings, String session, String today) throws Exception {
		// Checked again because backups may have been turned off between scheduling and running.
		if (!engine.settings().backupEnabled())
			return;
		// A non-200 read is reported as a non-permanent refusal pointing at the engine user's
		// permissions.
		final var report = engine.fetchLarge("/server/configuration", MAX_CONFIGURATION);
		if (report.status != 200)
			throw new HubRefused("The last backup couldn't read this engine's configuration (HTTP " + report.status
					+ "). Check the engine user's permissions.", false);
		// The prepared bytes, not the raw report, are sized, hashed and uploaded.
		final var gzip = EngineBackup.prepare(report.body);
		// The Hub is told the size and SHA-256 of the upload before any part is sent.
		final var info = ConnectProtocol.JSON.createObjectNode().put("size", gzip.length)
				.put("sha256", EngineBackup.sha256(gzip));
		final JsonNode begun;
		try {
			// A 403 here becomes a permanent refusal saying backups are not turned on; other
			// refusals pass through.
			begun = post(client, settings, "/engine/v1/backups", info, session);
		} catch (HubRefused refused) {
			if (refused.getMessage().endsWith("403"))
				throw new HubRefused("Backups aren't turned on for this engine yet. Evmelin turns them on in ONE.", true);
			throw refused;
		}
		if (begun.path("skip").asBoolean(false)) {
			// The Hub asked to skip this backup: counts as done for today.
			this.lastBackupDay = today;
			return;
		}
		// The id must be exactly 22 URL-safe Base64 characters before it is put in any upload
		// path.
		final var id = begun.path("id").asText("");
		// The Hub's part size is clamped to 65,536..2,097,152 bytes, and 2 MiB is used when it
		// gives none. Asking for 10,000 gives 65,536; asking for 5,000,000 gives 2,097,152.
		final var partSize = Math.max(65_536, Math.min(begun.path("partSize").asInt(2 * 1024 * 1024), 2 * 1024 * 1024));
		if (!id.matches("[A-Za-z0-9_-]{22}"))
			throw new HubRefused("Connect Hub gave an invalid backup id", false);
		var part = 0;
		// Parts are numbered from 0. For example, 5 MiB with 2 MiB parts sends parts 0, 1 and 2 of
		// 2, 2 and 1 MiB. An empty backup sends no parts, only the finish call.
		for (var offset = 0; offset < gzip.length; offset += partSize) {
			// The last slice is cut at the end of the data, so it may be shorter than partSize.
			final var slice = Arrays.copyOfRange(gzip, offset, Math.min(gzip.length, offset + partSize));
			// Turning backups off also stops an upload between parts.
			if (!engine.settings().backupEnabled())
				return;
			// Each part is a PUT of raw bytes with a 60 s timeout; the answer body is discarded.
			final var uploaded = client.send(HttpRequest.newBuilder(URI.create(settings.hub() + "/engine/v1/backups/" + id + "/" + part))
					.timeout(Duration.ofSeconds(60)).header("Content-Type", "application/octet-stream")
					.header("Authorization", "Bearer " + session).PUT(HttpRequest.BodyPublishers.ofByteArray(slice)).build(),
					HttpResponse.BodyHandlers.discarding());
			// Any non-2xx part ends the backup without the finish call, and it is retried later.
			if (uploaded.statusCode() / 100 != 2)
				throw new HubRefused("Connect Hub answered " + uploaded.statusCode() + " to a backup part", false);
			part++;
		}
		// Only after every part is accepted is the backup finished and the day marked done.
		post(client, settings, "/engine/v1/backups/" + id + "/finish", ConnectProtocol.JSON.createObjectNode(), session);
		this.lastBackupDay = today;
		// At least 1 MiB is shown in MB with one decimal, below that in whole KB with a minimum of
		// 1. For example, 1,572,864 bytes gives "1.5 MB" and 500 bytes "1 KB".
		final var size = gzip.length >= 1048576 ? String.format("%.1f MB", gzip.length / 1048576.0) : Math.max(1, gzip.length / 1024) + " KB";
		backupStatus = "Last backup " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMM d, HH:mm")) + " · " + size;
		engine.record("SUCCESS", "Evmelin Hub: configuration backup sent to Evmelin (" + size + ")", Map.of());
	}

	/**
	 * Errors from the Hub or its answers. When permanent, run() waits five minutes instead of
	 * backing off, and a backup retries after 30 minutes instead of 60.
	 */
	static final class HubRefused extends Exception {

		final boolean permanent;

		HubRefused(String message, boolean permanent) {
			super(message);
			this.permanent = permanent;
		}
	}
}
