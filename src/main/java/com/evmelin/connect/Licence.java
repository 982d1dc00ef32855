/*
 * Verifies signed licence strings with an Ed25519 public key, saves an accepted one through a
 * Store, and answers per-feature questions about whether changes are allowed and why. A licence is
 * PREFIX, a base64url JSON payload and a base64url signature joined by dots; verify checks shape,
 * signature, payload fields and the bound engine id, and current caches that result keyed by the
 * stored text and the engine id. period derives active, grace or expired from until and graceDays,
 * stateOf compares the tier's rank with each feature's minimum, and allows adds a first-use window
 * when no usable licence exists. The public static methods go through the shared instance and turn
 * any Throwable into a fixed fallback.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class Licence {

  static final String PRODUCTION_KEY = "h9d6ckkiUnhgLO8ic0ZlwEh0tu9cph9p3Gw-6dhZ5ks";

  static final String PREFIX = "EVMELIN-LICENCE-1.";
  /**
   * FIRST_USE_DAYS is the window counted from a feature's first use; DEFAULT_GRACE_DAYS applies
   * when the payload has no integer graceDays.
   */
  static final int FIRST_USE_DAYS = 60;
  static final int DEFAULT_GRACE_DAYS = 60;

  /**
   * Array order is the rank: connect 0, monitor 1, pro 2, enterprise 3, compared against each
   * feature's minimum.
   */
  static final String[] TIERS = {"connect", "monitor", "pro", "enterprise"};

  /**
   * FEATURES maps a feature id to its minimum tier index, NAMES to its display name, TAILS to a
   * sentence whose %s names what is needed; insertion order is the order features() reports.
   */
  static final Map<String, Integer> FEATURES = new LinkedHashMap<>();
  private static final Map<String, String> NAMES = new LinkedHashMap<>();
  private static final Map<String, String> TAILS = new LinkedHashMap<>();

  static final String LICENCE = "connect.licence";
  static final String SOURCE = "connect.licenceSource";
  static final String AT = "connect.licenceAt";
  static final String BOUND_ENGINE = "connect.licenceEngine";
  /**
   * FIRST_USE is a key prefix; the feature id is appended, e.g. "connect.firstUse.addon.fhir".
   */
  static final String FIRST_USE = "connect.firstUse.";

  static {
    // Minimum 0 means any known tier passes; this tail has no %s, so formatting leaves it
    // unchanged.
    feature("hub.status", 0, "Engine status",
        "Channels and security keep running; Hub features beyond engine status are paused until it is renewed.");
    feature("hub.monitor", 1, "Monitoring", "Ask your Evmelin contact to move this engine to %s.");
    feature("hub.backups", 2, "Configuration backups", "Ask your Evmelin contact to move this engine to %s.");
    feature("hub.operations", 2, "Remote operations", "Ask your Evmelin contact to move this engine to %s.");
    feature("hub.messages", 2, "Messages in the Hub", "Ask your Evmelin contact to move this engine to %s.");
    feature("addon.channel-history", 2, "Channel History",
        "Versions keep being saved and stay readable; restoring them or changing settings needs %s.");
    feature("addon.dicom-sr", 2, "DICOM SR",
        "Channels already using it keep running; deploying new channels that use it needs %s.");
    feature("addon.fhir", 2, "FHIR",
        "Channels already using it keep running; deploying new channels that use it needs %s.");
    feature("addon.mfa", 3, "Multi-factor sign-in",
        "Codes are still asked for at sign-in; changing its settings needs %s.");
    feature("addon.user-roles", 3, "User Roles", "Roles are still enforced; changing them needs %s.");
    feature("addon.directory-sign-in", 3, "Directory sign-in",
        "Directory accounts still sign in; changing its settings needs %s.");
    feature("addon.certificates", 3, "Certificates",
        "Certificates already in use keep working; adding or replacing them needs %s.");
    feature("addon.secrets", 3, "Secrets", "Existing secrets keep working; adding or replacing them needs %s.");
  }

  private static void feature(String id, int minimum, String name, String tail) {
    FEATURES.put(id, minimum);
    NAMES.put(id, name);
    TAILS.put(id, tail);
  }

  /**
   * get is expected to return null for an absent key, and put writes several keys together; the
   * defaults report no add-on first use and drop events.
   */
  interface Store {
    String get(String key);

    void put(Map<String, String> values);

    default String addOnFirstUse(String id) {
      return null;
    }

    default void event(boolean ok, String message) {}
  }

  /**
   * Text fields absent from the payload become empty strings.
   */
  static final class Parsed {
    final String text;
    final String id;
    final String org;
    final String orgName;
    final String engine;
    final String tier;
    final String paidBy;
    final LocalDate until;
    final int graceDays;
    final Instant issued;

    Parsed(String text, JsonNode payload, LocalDate until, int graceDays, Instant issued) {
      this.text = text;
      this.id = payload.path("id").asText("");
      this.org = payload.path("org").asText("");
      this.orgName = payload.path("orgName").asText("");
      this.engine = payload.path("engine").asText("");
      this.tier = payload.path("tier").asText("");
      this.paidBy = payload.path("paidBy").asText("");
      this.until = until;
      this.graceDays = graceDays;
      this.issued = issued;
    }

    /** Index of the tier in TIERS, or -1 for an unknown tier. */
    int rank() {
      // "pro" gives 2; the comparison is case-sensitive, so "Pro" gives -1.
      for (int i = 0; i < TIERS.length; i++) if (TIERS[i].equals(tier)) return i;
      return -1;
    }
  }

  /**
   * ok exactly when a licence is present; current uses a null problem with no licence to mean
   * nothing is stored.
   */
  static final class Checked {
    final Parsed licence;
    final String problem;

    Checked(Parsed licence, String problem) {
      this.licence = licence;
      this.problem = problem;
    }

    boolean ok() {
      return licence != null;
    }
  }

  private final PublicKey key;
  private final Clock clock;
  private final Store store;
  /**
   * One array holds licence text, engine id and result, so a reader always sees all three from the
   * same write.
   */
  private volatile Object[] cache;
  /**
   * If the key can't be built, PRODUCTION is null and verify reports that signatures can't be
   * checked.
   */
  private static final PublicKey PRODUCTION = rawEd25519(PRODUCTION_KEY);

  Licence(PublicKey key, Clock clock, Store store) {
    this.key = key;
    this.clock = clock;
    this.store = store;
  }

  /**
   * bind swaps the shared instance; the new instance starts with an empty cache.
   */
  static void bind(Store store) {
    engine = new Licence(PRODUCTION, Clock.systemUTC(), store);
  }

  private static volatile Licence engine = new Licence(PRODUCTION, Clock.systemUTC(),
      EngineBinding.directStore());

  static Licence engine() {
    return engine;
  }

  /** A 32-byte base64url Ed25519 key, wrapped in its X.509 header; null if unusable. */
  static PublicKey rawEd25519(String encoded) {
    // The decoded key must be exactly 32 bytes; a fixed 12-byte header is put in front to form a
    // 44-byte X.509 key, and any failure, including a Java without Ed25519, returns null.
    try {
      final byte[] raw = Base64.getUrlDecoder().decode(encoded);
      if (raw.length != 32) return null;
      final byte[] spki = new byte[44];
      System.arraycopy(new byte[]{48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0}, 0, spki, 0, 12);
      System.arraycopy(raw, 0, spki, 12, 32);
      return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Normal results are "none", "expired", "not-in-tier", "active" or "grace"; failures read as
   * "none".
   */
  public static String state(String feature) {
    try {
      return engine.stateOf(feature);
    } catch (Throwable t) {
      return "none";
    }
  }

  /**
   * Any failure denies changes.
   */
  public static boolean allowsChanges(String feature) {
    try {
      return engine.allows(feature);
    } catch (Throwable t) {
      return false;
    }
  }

  public static String explain(String feature) {
    try {
      return engine.explanation(feature);
    } catch (Throwable t) {
      return "This engine's licence couldn't be read. Everything already set up keeps working.";
    }
  }

  public static String summary() {
    try {
      return engine.summaryText();
    } catch (Throwable t) {
      return "None";
    }
  }

  public static void noteUse(String feature) {
    try {
      engine.recordUse(feature);
    } catch (Throwable ignored) {}
  }

  /** The feature ids, in their listed order. */
  public static Set<String> features() {
    return Collections.unmodifiableSet(FEATURES.keySet());
  }

  /**
   * A pasted licence checked against this engine, in the fields the settings panel reads: ok and
   * problem, or whether it is the stored one, its organization, summary and engine, and whether
   * it binds an engine not yet paired.
   */
  public static Map<String, Object> check(String licence) {
    final var out = new LinkedHashMap<String, Object>();
    try {
      // The shared instance is read once, so the whole check uses one instance even if bind runs
      // meanwhile.
      final var current = engine;
      final var expected = current.expectedEngine();
      final var checked = current.verify(licence, expected);
      out.put("ok", checked.ok());
      if (!checked.ok()) {
        out.put("problem", checked.problem);
        return out;
      }
      // The stored value is the whitespace-free text, so this compares like with like.
      out.put("current", checked.licence.text.equals(current.storeValue(LICENCE)));
      out.put("organization", checked.licence.orgName);
      out.put("summary", current.describe(checked.licence));
      out.put("engine", checked.licence.engine);
      // With no engine id known yet, accepting this licence binds the engine it names, since
      // receive saves it under BOUND_ENGINE.
      out.put("bindsEngine", expected == null);
    } catch (Throwable t) {
      // Fields already added are dropped so a failure never returns a half-filled answer.
      out.clear();
      out.put("ok", false);
      out.put("problem", "This engine's licence couldn't be read.");
    }
    return out;
  }

  /** Receives a licence pasted by {@code admin}: null when it is in place, else the problem. */
  public static String paste(String licence, String admin) {
    try {
      final var checked = engine.receive(licence, "pasted", admin);
      return checked.ok() ? null : checked.problem;
    } catch (Throwable t) {
      return "The licence couldn't be applied.";
    }
  }

  /**
   * The configured engine id wins when it has the eng_ form with 8 to 40 further characters;
   * otherwise the engine saved with the last accepted licence; otherwise null.
   */
  String expectedEngine() {
    final var id = store.get("connect.engineId");
    if (id != null && id.matches("eng_[A-Za-z0-9_-]{8,40}")) return id;
    final var stored = store.get(BOUND_ENGINE);
    return stored != null && stored.matches("eng_[A-Za-z0-9_-]{8,40}") ? stored : null;
  }

  Checked verify(String licence, String expectedEngine) {
    if (licence == null || licence.isBlank())
      return new Checked(null, "No licence.");
    // Whitespace is removed so a line-wrapped paste verifies, and this compact form is what gets
    // stored.
    final var compact = licence.replaceAll("\\s+", "");
    // 86 base64url characters is the unpadded length of a 64-byte Ed25519 signature.
    if (compact.length() > 4096
        || !compact.matches("EVMELIN-LICENCE-1\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{86}"))
      return new Checked(null,
          "That isn't a Evmelin licence. Copy the whole licence file; it starts with EVMELIN-LICENCE-1.");
    // The payload pattern allows no dots, so the last dot separates the signature from the signed
    // text, which is PREFIX plus payload.
    final var cut = compact.lastIndexOf('.');
    try {
      if (key == null) return new Checked(null, "This engine's Java can't check Ed25519 signatures.");
      final var sig = Signature.getInstance("Ed25519");
      sig.initVerify(key);
      sig.update(compact.substring(0, cut).getBytes(StandardCharsets.US_ASCII));
      if (!sig.verify(Base64.getUrlDecoder().decode(compact.substring(cut + 1))))
        return new Checked(null,
            "The licence signature doesn't match: it was changed or not issued by Evmelin.");
      final var payload = ConnectProtocol.JSON.readTree(new String(Base64.getUrlDecoder()
          .decode(compact.substring(PREFIX.length(), cut)), StandardCharsets.UTF_8));
      if (!payload.isObject() || !payload.path("v").isInt() || payload.path("v").asInt() != 1)
        return new Checked(null,
            "This licence version isn't supported by this Evmelin Hub extension.");
      final var signedEngine = payload.path("engine").asText("");
      if (!signedEngine.matches("eng_[A-Za-z0-9_-]{8,40}"))
        return new Checked(null, "The licence names no engine.");
      LocalDate until = null;
      // until is optional; without it the licence never ends. Bad date text throws and lands in
      // the catch below.
      if (payload.hasNonNull("until")) until = LocalDate.parse(payload.get("until").asText());
      final int grace = payload.path("graceDays").isInt() ? payload.get("graceDays").asInt()
          : DEFAULT_GRACE_DAYS;
      if (grace < 0 || grace > 3650)
        return new Checked(null, "The licence's grace period is invalid.");
      // issued is required: a missing value parses "" and throws. Dates up to one day ahead are
      // tolerated for clock skew.
      final var issued = Instant.parse(payload.path("issued").asText(""));
      if (issued.isAfter(clock.instant().plusSeconds(86400)))
        return new Checked(null, "The licence is dated in the future. Check this server's clock.");
      final var parsed = new Parsed(compact, payload, until, grace, issued);
      if (parsed.rank() < 0) return new Checked(null, "The licence names an unknown tier.");
      // With no expected engine, a licence for any well-formed engine id is accepted.
      if (expectedEngine != null && !expectedEngine.equals(signedEngine))
        return new Checked(null, "This licence is for engine " + signedEngine
            + "; this engine is " + expectedEngine + ". Ask Evmelin for this engine's licence.");
      return new Checked(parsed, null);
    } catch (Exception e) {
      return new Checked(null, "The licence couldn't be read: it was changed or cut short.");
    }
  }

  /** The stored licence, checked again only when it or the engine id changed. */
  Checked current() {
    final var licence = store.get(LICENCE);
    final var engineId = expectedEngine();
    final var cached = cache;
    if (cached != null && Objects.equals(cached[0], licence) && Objects.equals(cached[1], engineId))
      return (Checked) cached[2];
    // No stored licence gives a null problem, which explanation words as no licence; a stored
    // licence with no engine id is not verified at all.
    final var result = licence == null || licence.isBlank() ? new Checked(null, null)
        : engineId == null
            ? new Checked(null,
                "The saved licence isn't linked to this engine yet. Paste it again in Settings \u2192 Evmelin Hub.")
            : verify(licence, engineId);
    // The whole array is replaced, never edited, so concurrent readers can't see a mix.
    cache = new Object[] {licence, engineId, result};
    return result;
  }

  String storeValue(String key) {
    return store.get(key);
  }

  void event(boolean ok, String message) {
    try {
      store.event(ok, message);
    } catch (RuntimeException ignored) {
    }
  }

  LocalDate today() {
    // Days are counted in UTC whatever the server's zone.
    return LocalDate.now(clock.withZone(ZoneOffset.UTC));
  }

  /**
   * With until on day D and 60 grace days: D is active, D+1 to D+60 grace, D+61 on expired.
   */
  String period(Parsed licence) {
    if (licence.until == null) return "active";
    final var today = today();
    if (!today.isAfter(licence.until)) return "active";
    return today.isAfter(licence.until.plusDays(licence.graceDays)) ? "expired" : "grace";
  }

  String stateOf(String feature) {
    final var checked = current();
    if (!checked.ok()) return "none";
    final var period = period(checked.licence);
    if ("expired".equals(period)) return "expired";
    // Expiry is reported before the tier check; an unknown feature needs tier 3.
    return checked.licence.rank() < FEATURES.getOrDefault(feature, 3) ? "not-in-tier" : period;
  }

  /** The earlier of the recorded first use and the add-on's own first use. */
  LocalDate firstUse(String feature) {
    // Unparsable dates count as absent; if only one date exists it is used, else the earlier.
    final var stored = date(store.get(FIRST_USE + feature));
    final var addOn = date(store.addOnFirstUse(feature));
    return stored == null || addOn != null && addOn.isBefore(stored) ? addOn : stored;
  }

  private static LocalDate date(String text) {
    try {
      return text == null ? null : LocalDate.parse(text.trim());
    } catch (Exception e) {
      return null;
    }
  }

  LocalDate windowEnd(String feature) {
    final var first = firstUse(feature);
    // Without any first use the end moves forward each day, so the window stays open until a use
    // is recorded.
    return (first == null ? today() : first).plusDays(FIRST_USE_DAYS);
  }

  boolean allows(String feature) {
    final var state = stateOf(feature);
    if ("active".equals(state) || "grace".equals(state)) return true;
    // With no usable licence the feature stays allowed through the window's last day inclusive;
    // "expired" and "not-in-tier" deny.
    if ("none".equals(state)) return !today().isAfter(windowEnd(feature));
    return false;
  }

  synchronized void recordUse(String feature) {
    // An unknown feature or one already recorded is left alone, so the first date never moves
    // later; an earlier add-on date is stored when known.
    if (feature == null || !FEATURES.containsKey(feature)
        || store.get(FIRST_USE + feature) != null) return;
    final var first = firstUse(feature);
    store.put(Map.of(FIRST_USE + feature,
        (first == null ? today() : first).toString()));
  }

  static String tierName(String tier) {
    // "pro" becomes "Pro"; null or empty gives "".
    return tier == null || tier.isEmpty() ? ""
        : Character.toUpperCase(tier.charAt(0)) + tier.substring(1);
  }

  static String featureName(String feature) {
    return NAMES.getOrDefault(feature, "This add-on");
  }

  private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);
  private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);

  static String longDate(LocalDate date) {
    return LONG.format(date);
  }

  private String shortDate(LocalDate date) {
    // The year is shown only when the date falls outside the current UTC year.
    return (date.getYear() == today().getYear() ? SHORT : LONG).format(date);
  }

  private static String tail(String feature, String subject) {
    // Unknown features use a generic sentence.
    return String.format(TAILS.getOrDefault(feature, "Changing its settings needs %s."), subject);
  }

  private static String minimumTier(String feature) {
    // Unknown features default to index 3, shown as "Enterprise".
    return tierName(TIERS[FEATURES.getOrDefault(feature, 3)]);
  }

  /**
   * Cases are tried in the same order stateOf uses: no usable licence, expired, below tier, grace,
   * then included.
   */
  String explanation(String feature) {
    final var name = featureName(feature);
    final var checked = current();
    if (!checked.ok()) {
      final var problem = checked.problem == null ? "No licence on this engine." : checked.problem;
      if (allows(feature))
        return problem + " " + name + " stays available until " + shortDate(windowEnd(feature))
            + " while you get one from Evmelin.";
      return problem + " " + tail(feature, "a " + minimumTier(feature) + " licence from Evmelin")
          + " Paste it in Settings \u2192 Evmelin Hub.";
    }
    final var licence = checked.licence;
    final var period = period(licence);
    if ("expired".equals(period))
      return "Licence ended " + shortDate(licence.until) + " and its grace period ended "
          + shortDate(licence.until.plusDays(licence.graceDays)) + ". "
          + tail(feature, "a renewed licence from Evmelin");
    if (licence.rank() < FEATURES.getOrDefault(feature, 3))
      return name + " is part of the " + minimumTier(feature) + " tier. This engine is on "
          + tierName(licence.tier) + ". " + tail(feature, minimumTier(feature));
    if ("grace".equals(period))
      return "Licence ended " + shortDate(licence.until) + ". Everything keeps working until "
          + shortDate(licence.until.plusDays(licence.graceDays)) + "; ask Evmelin to renew.";
    return name + " is included in this engine's " + tierName(licence.tier) + " licence.";
  }

  String summaryText() {
    final var checked = current();
    return checked.ok() ? describe(checked.licence) : "None";
  }

  String describe(Parsed licence) {
    final var tier = tierName(licence.tier);
    // A licence without an end date is described by its tier name alone.
    if (licence.until == null) return tier;
    return switch (period(licence)) {
      case "active" -> tier + " \u00b7 until " + longDate(licence.until);
      case "grace" -> tier + " \u00b7 grace until " + longDate(licence.until.plusDays(licence.graceDays));
      default -> "Expired " + longDate(licence.until.plusDays(licence.graceDays));
    };
  }

  /**
   * A licence identical to the stored one is returned without writing or logging; otherwise all
   * four keys go in one put, and saving the signed engine lets expectedEngine fall back to it
   * later.
   */
  synchronized Checked receive(String candidate, String source, String admin) {
    final var checked = verify(candidate, expectedEngine());
    if (!checked.ok()) return checked;
    if (checked.licence.text.equals(store.get(LICENCE))) return checked;
    final var values = new LinkedHashMap<String, String>();
    values.put(LICENCE, checked.licence.text);
    values.put(SOURCE, source);
    values.put(AT, String.valueOf(clock.millis()));
    values.put(BOUND_ENGINE, checked.licence.engine);
    store.put(values);
    store.event(true,
        "Licence " + ("hub".equals(source) ? "delivered by Evmelin Hub" : "pasted"
            + (admin == null ? "" : " by " + admin)) + ": " + describe(checked.licence)
            + " (" + checked.licence.orgName + ", engine " + checked.licence.engine
            + ", licence " + checked.licence.id + ")");
    return checked;
  }
}
