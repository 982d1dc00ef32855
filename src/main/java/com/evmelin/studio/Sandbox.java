package com.evmelin.studio;

import com.solvelix.connect.server.userutil.RawMessage;
import com.solvelix.connect.userutil.Response;
import com.solvelix.connect.userutil.Status;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.xml.XMLObject;

/**
 * The test run's stand-ins. Starting a test run makes a plain-data copy of the channel's
 * variables, swapping any live engine object for a harmless stand-in. A run never sends an
 * alert or a routed message: the stand-ins for the things that would do that (its logger,
 * its router, its alerts) live here.
 */
public final class Sandbox {
  private Sandbox() {}

  /** Where a run's captured side effects go. */
  interface Sink {
    void log(String level, String logger, String text);
    void routed(String channel, String by, String payload);
    void alert(String message);
  }

  /**
   * A test run's logger. It records each line into the run and never reaches the real log.
   */
  public static final class CaptureLogger {
    private final Sink sink;
    private final String phase;

    CaptureLogger(Sink sink, String phase) {
      this.sink = sink;
      this.phase = phase;
    }

    private void put(String level, Object message, Throwable throwable) {
      // The phase is recorded as the logger name, and a throwable is appended after its message
      // text.
      sink.log(level, phase, text(message) + (throwable == null ? "" : " — " + throwable));
    }

    public void trace(Object message) { put("TRACE", message, null); }
    public void trace(Object message, Throwable throwable) { put("TRACE", message, throwable); }
    public void debug(Object message) { put("DEBUG", message, null); }
    public void debug(Object message, Throwable throwable) { put("DEBUG", message, throwable); }
    public void info(Object message) { put("INFO", message, null); }
    public void info(Object message, Throwable throwable) { put("INFO", message, throwable); }
    public void warn(Object message) { put("WARN", message, null); }
    public void warn(Object message, Throwable throwable) { put("WARN", message, throwable); }
    public void error(Object message) { put("ERROR", message, null); }
    public void error(Object message, Throwable throwable) { put("ERROR", message, throwable); }
    public void fatal(Object message) { put("FATAL", message, null); }
    public void fatal(Object message, Throwable throwable) { put("FATAL", message, throwable); }
    /**
     * All levels report as enabled, so guarded log calls in scripts still run and are recorded.
     */
    public boolean isTraceEnabled() { return true; }
    public boolean isDebugEnabled() { return true; }
    public boolean isInfoEnabled() { return true; }

    public String getName() { return phase; }
    @Override public String toString() {
      return "Logger " + phase + " (test run: recorded, not written to the server log)";
    }
  }

  /**
   * A test run's router — recorded, never routed. Returns a SENT response saying so.
   */
  public static final class Router {
    private final Sink sink;

    Router(Sink sink) {
      this.sink = sink;
    }

    private Response not(String channel, String by, String payload) {
      sink.routed(channel, by, payload);
      // SENT is returned, so a script that checks the status carries on as after a real routing
      // call. The message text says nothing was routed.
      return new Response(Status.SENT, null, "Not routed: this is a test run", null);
    }

    public Response routeMessage(String channelName, String message) {
      // The channel name is passed as channel and "name" as by, matching the order used for "id"
      // below.
      return not(channelName, "name", message);
    }

    public Response routeMessage(String channelName, RawMessage message) {
      // A null RawMessage is recorded as a null payload.
      return not(channelName, "name", message == null ? null : message.getRawData());
    }

    public Response routeMessageByChannelId(String channelId, String message) {
      return not(channelId, "id", message);
    }

    public Response routeMessageByChannelId(String channelId, RawMessage message) {
      return not(channelId, "id", message == null ? null : message.getRawData());
    }

    @Override public String toString() { return "router (test run: records, never routes)"; }
  }

  /** A test run's alerter — an alert is recorded into the run. */
  public static final class Alerts {
    private final Sink sink;

    Alerts(Sink sink) {
      this.sink = sink;
    }

    public void sendAlert(String message) {
      sink.alert(message);
    }
  }

  // --------------------------------------------------------------------------------------
  // Pulling the variable maps apart; see CopyStore and the copier beneath it.
  // --------------------------------------------------------------------------------------

  /** Decides what is thrown when a script uses a blocked live object. */
  interface Live {
    /** Produce what to throw for it — implementations should NOT throw it themselves. */
    Throwable used(String map, String key, String type);
  }

  /**
   * Rethrows an {@link Error}; anything else is returned as the {@link RuntimeException} it
   * is, for the caller to throw.
   */
  static RuntimeException unchecked(Throwable t) {
    // Anything that is not an Error must be a RuntimeException; a checked Throwable here fails
    // with ClassCastException.
    if (t instanceof Error) throw (Error) t;
    return (RuntimeException) t;
  }

  /** The default {@link Live}: a TypeError naming the map and key that held the object. */
  static final Live REFUSE = (map, key, type) ->
      ScriptRuntime.typeError(liveMessage(map, key, type));

  static String liveMessage(String map, String key, String type) {
    return map + " \"" + key + "\" holds a live object from the running engine (" + type
        + "), which a test run doesn't use: it could act outside the engine. To try this step,"
        + " put a test value under \"" + key + "\" in an earlier step.";
  }

  /**
   * A copied variable map. Each value is a plain-data copy of the original, or a
   * {@link Held} stand-in where the original couldn't be copied safely.
   */
  public static final class CopyStore extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final transient Live live;
    // Set while some value is still a JS placeholder that ready() has to build.
    private boolean javascript;

    public CopyStore(String name, Map<String, Object> source, Live live) {
      this.name = name;
      this.live = live;
      if (source == null) return;
      Copier copier = new Copier();
      // The loop iterates over a snapshot of the entries, so the source map is not iterated
      // directly while values are copied.
      for (Map.Entry<String, Object> entry : new ArrayList<>(source.entrySet())) {
        Object value = copier.copyOf(entry.getValue());
        put(entry.getKey(), value == Sandbox.UNSAFE
            ? new Held(name, entry.getKey(), Sandbox.typeName(entry.getValue()), live) : value);
      }
      // The flag is read after all entries are copied, so one JS value anywhere in the map makes
      // ready() walk every entry.
      javascript = copier.javascript;
    }

    /**
     * Builds the copied JS values as engine objects. A failing build blocks just that value.
     */
    void ready(Context cx) {
      if (!javascript) return;
      // The flag is cleared before building. A second call does nothing, even if some builds
      // failed and were replaced by Held.
      javascript = false;   // build once
      // Every value in the store is built in this one fresh scope, so rebuilt objects share its
      // standard prototypes.
      ScriptableObject scope = cx.initSafeStandardObjects();
      for (Map.Entry<String, Object> entry : entrySet()) {
        try {
          // setValue changes no structure, so replacing values while iterating entrySet() is
          // allowed on a HashMap.
          entry.setValue(Sandbox.build(entry.getValue(), cx, scope));
        } catch (RuntimeException blocked) {
          // The type label is taken from the placeholder being built, so it reads "Object", "XML"
          // and so on rather than a Java class name.
          entry.setValue(new Held(name, entry.getKey(), Sandbox.typeName(entry.getValue()), live));
        }
      }
    }

    // Sync flavors operate on the copy; there is nothing to lock.
    public void lock(String key) {}
    public void unlock(String key) {}
    public boolean containsKeySync(String key) { return containsKey(key); }
    public Object getSync(String key) { return get(key); }
    public void putSync(String key, Object value) { put(key, value); }
    public void removeSync(String key) { remove(key); }
    public void putAllSync(Map<String, Object> other) { putAll(other); }
    public void clearSync() { clear(); }
    public Map<String, Object> getVariables() { return this; }
  }

  /** Engine-free copies of JS values, built back into engine objects by ready(). */
  private static final class JsObject {
    /**
     * Keys are Strings for named properties and Integers for indexed ones; build() relies on only
     * these two types appearing.
     */
    final Map<Object, Object> properties = new LinkedHashMap<>();   // String keys, Integer for indices
    @Override public String toString() { return "Object"; }
  }
  private static final class JsArray {
    final List<Object> items = new ArrayList<>();
    @Override public String toString() { return "Array"; }
  }
  private static final class JsRegExp {
    /**
     * This literal is the RegExp's toString() form, and build() splits it at its last slash.
     */
    final String literal;   // toString() form: "/pattern/flags"
    JsRegExp(String literal) { this.literal = literal; }
    @Override public String toString() { return "RegExp"; }
  }
  private static final class JsDate {
    final double time;
    JsDate(double time) { this.time = time; }
    @Override public String toString() { return "Date"; }
  }
  /** XML or XMLList — the source node, reparsed inside the copy scope by build(). */
  private static final class JsXml {
    final Scriptable source;
    final boolean list;
    JsXml(Scriptable source, boolean list) { this.source = source; this.list = list; }
    @Override public String toString() { return list ? "XMLList" : "XML"; }
  }

  /** Builds copied JS values as engine values inside {@code scope}, in place where it can. */
  private static Object build(Object value, Context cx, Scriptable scope) {
    if (value instanceof JsObject) {
      Scriptable jsObject = cx.newObject(scope);
      for (Map.Entry<Object, Object> property : ((JsObject) value).properties.entrySet()) {
        Object child = build(property.getValue(), cx, scope);
        if (property.getKey() instanceof Integer) {
          jsObject.put(((Integer) property.getKey()).intValue(), jsObject, child);
        } else {
          jsObject.put((String) property.getKey(), jsObject, child);
        }
      }
      return jsObject;
    }
    if (value instanceof JsArray) {
      List<Object> items = ((JsArray) value).items;
      Object[] children = new Object[items.size()];
      for (int i = 0; i < children.length; i++) children[i] = build(items.get(i), cx, scope);
      return cx.newArray(scope, children);
    }
    if (value instanceof JsRegExp) {
      String literal = ((JsRegExp) value).literal;
      // The flags follow the last slash, so a pattern that itself contains slashes keeps them. For
      // example, "/a\/b/gi" splits into source "a\/b" and flags "gi". The copier only admits
      // literals that start with "/" and have a later slash.
      int slash = literal.lastIndexOf('/');
      return cx.newObject(scope, "RegExp", new Object[]{literal.substring(1, slash), literal.substring(slash + 1)});
    }
    if (value instanceof JsDate) {
      return cx.newObject(scope, "Date", new Object[]{((JsDate) value).time});
    }
    if (value instanceof JsXml) {
      String ctor = ((JsXml) value).list ? "XMLList" : "XML";
      // the engine's own XML text of the source node
      String xml;
      try {
        Method toXmlString = Class.forName("org.mozilla.javascript.xmlimpl.XMLObjectImpl")
            .getDeclaredMethod("toXMLString");
        toXmlString.setAccessible(true);
        xml = (String) toXmlString.invoke(((JsXml) value).source);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      // The XML or XMLList constructor is run as a top-level call in the copy scope, with the
      // source node's text.
      return ScriptRuntime.doTopCall(
          (ctx, s, t, a) -> ctx.newObject(s, ctor, new Object[]{xml}),
          cx, scope, scope, new Object[0]);
    }
    // Maps and lists are updated in place, since their elements keep their positions and keys.
    if (value instanceof Map) {
      for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
        entry.setValue(build(entry.getValue(), cx, scope));
      }
      return value;
    }
    if (value instanceof List) {
      ListIterator<Object> it = ((List<Object>) value).listIterator();
      while (it.hasNext()) it.set(build(it.next(), cx, scope));
      return value;
    }
    // A set is rebuilt rather than updated, because changing an element can change its hash and
    // its place in the set. Duplicates that build to equal values collapse into one.
    if (value instanceof Set) {
      Set<Object> mapped = new LinkedHashSet<>();
      for (Object item : (Set<Object>) value) mapped.add(build(item, cx, scope));
      return mapped;
    }
    if (value instanceof Object[]) {
      Object[] array = (Object[]) value;
      for (int i = 0; i < array.length; i++) array[i] = build(array[i], cx, scope);
      return value;
    }
    return value;
  }

  /**
   * Stands in for a live engine object: described by what it is, and throwing what its
   * {@link Live} produces on use.
   */
  public static final class Held extends ScriptableObject {
    private static final long serialVersionUID = 1L;
    final String map;    // where it came from: the thrown message names the address
    final String key;
    final String type;
    private final transient Live live;

    Held(String map, String key, String type, Live live) {
      this.map = map;
      this.key = key;
      this.type = type;
      this.live = live;
    }

    @Override public String getClassName() { return "LiveObject"; }

    /**
     * Conversion lookups (toJSON, toString, valueOf, toSource) find nothing, so the
     * stand-in can still be printed; any other property access throws.
     */
    @Override public Object get(String name, Scriptable start) {
      if (!"toJSON".equals(name) && !"toString".equals(name)
          && !"valueOf".equals(name) && !"toSource".equals(name)) {
        // Every other named property throws, including ones a script only tests for.
        throw unchecked(live.used(map, key, type));
      }
      return NOT_FOUND;
    }

    /** Indexed access always throws. */
    @Override public Object get(int idx, Scriptable start) {
      throw unchecked(live.used(map, key, type));
    }

    @Override public Object getDefaultValue(Class<?> hint) {   // if ever coerced (concat)
      return toString();
    }

    @Override public String toString() {
      return "(live " + type + " from the engine: not used in a test run)";
    }
  }

  /** A readable type label for any value a channel script can hold. */
  static String typeName(Object value) {
    if (value instanceof Wrapper) value = ((Wrapper) value).unwrap();
    if (value instanceof Function) return "function";
    if (value instanceof ScriptableObject) {
      return ((ScriptableObject) value).getClassName();
    }
    if (value instanceof JsObject || value instanceof JsArray || value instanceof JsDate
        || value instanceof JsXml || value instanceof JsRegExp) {
      return value.toString();
    }
    String simple = value == null ? "null" : value.getClass().getSimpleName();
    return simple.isEmpty() ? value.getClass().getName() : simple;
  }

  private static final Object UNSAFE = new Object();

  // ----- the copier ------------------------------------------------------------------
  // Immutable values are shared, known mutable types and plain JS data are copied, and
  // anything else comes back UNSAFE and is replaced by a Held stand-in.

  private static final int MAX_COPY_NODES = 200_000;
  private static final int MAX_COPY_DEPTH = 32;

  // Types shared as they are, trusted immutable by name.
  private static final Set<String> IMMUTABLE = Set.of(
      "java.lang.String", "java.lang.Boolean", "java.lang.Character",
      "java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.lang.Float",
      "java.lang.Short", "java.lang.Byte",
      "java.math.BigInteger", "java.math.BigDecimal", "java.util.UUID",
      "java.util.regex.Pattern", "org.mozilla.javascript.ConsString");

  // JDK collection classes whose contents are copied element by element.
  private static final Set<String> COLLECTIONS = Set.of(
      "java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap",
      "java.util.Hashtable", "java.util.concurrent.ConcurrentHashMap",
      "java.util.ArrayList", "java.util.LinkedList", "java.util.HashSet",
      "java.util.LinkedHashSet", "java.util.TreeSet",
      "java.util.concurrent.CopyOnWriteArrayList",
      "java.util.Arrays$ArrayList",
      "java.util.Collections$EmptySet", "java.util.Collections$SingletonSet",
      "java.util.Collections$EmptyList", "java.util.Collections$SingletonList",
      "java.util.Collections$EmptyMap", "java.util.Collections$SingletonMap");

  private static final class Copier {
    /**
     * One Copier serves a whole CopyStore, so the 200,000-node bound covers all the map's entries
     * together, not each entry on its own.
     */
    int budget = MAX_COPY_NODES;   // shared across the map: one bound on the whole copy
    boolean javascript;            // some value was copied as a JS placeholder
    Object copyOf(Object value) {
      try {
        // The top-level value starts at depth 0. A value nested deeper than 32 levels becomes
        // UNSAFE.
        return copy(value, 0);
      } catch (RuntimeException | LinkageError hostile) {
        return UNSAFE;
      }
    }

    private Object copy(Object value, int depth) {
      if (value == null || value instanceof Undefined) return value;
      // The budget is charged before the depth test, so every visited node counts, even one that
      // then fails on depth. Null and undefined cost nothing and pass through unchanged. Once the
      // budget is spent, every later value in the same map comes back UNSAFE, including ones that
      // would have fit on their own.
      if (--budget < 0 || depth > MAX_COPY_DEPTH) return UNSAFE;
      Class<?> type = value.getClass();
      String typeKey = type.getName();
      // Only classes from the bootstrap loader count as platform classes. A class named like
      // java.time or java.util but loaded by another loader is not shared as immutable and is not
      // copied as a collection.
      boolean platform = type.getClassLoader() == null;   // loaded by the bootstrap loader
      if (IMMUTABLE.contains(typeKey) || (platform && typeKey.startsWith("java.time.")))
        return value;
      if (value instanceof Enum) {
        String owner = ((Enum<?>) value).getDeclaringClass().getName();
        // Enums are shared only if declared under java. or com.solvelix.; any other enum type becomes
        // UNSAFE.
        return !owner.startsWith("java.") && !owner.startsWith("com.solvelix.") ? UNSAFE : value;
      }
      // An exact class match is used so that subclasses, which may carry more state, fall through
      // to UNSAFE.
      if (type == Date.class) {
        return new Date(((Date) value).getTime());
      }
      if (type == java.sql.Date.class) {
        return new java.sql.Date(((Date) value).getTime());
      }
      // getTime() keeps only milliseconds; the nanos are set back separately
      if (type == Timestamp.class) {
        Timestamp exact = new Timestamp(((Date) value).getTime());
        exact.setNanos(((Timestamp) value).getNanos());
        return exact;
      }
      if (type == GregorianCalendar.class) return ((Calendar) value).clone();
      if (type == AtomicInteger.class) {
        return new AtomicInteger(((Number) value).intValue());
      }
      if (type == AtomicLong.class) {
        return new AtomicLong(((Number) value).longValue());
      }
      if (type == AtomicBoolean.class) {
        return new AtomicBoolean(((AtomicBoolean) value).get());
      }
      if (type == SimpleDateFormat.class || type == DecimalFormat.class) {
        return ((Format) value).clone();
      }
      if (type.isArray()) {
        int length = Array.getLength(value);
        Object array = Array.newInstance(type.getComponentType(), length);
        if (type.getComponentType().isPrimitive()) {
          // A primitive array is charged one node plus length / 64. For example, a byte[6400]
          // costs 1 + 100 nodes. Arrays shorter than 64 cost only the single node taken at entry.
          budget -= length / 64;   // primitive elements are cheap: charge a fraction each
          System.arraycopy(value, 0, array, 0, length);
          return array;
        }
        for (int i = 0; i < length; i++) {
          Object element = copy(Array.get(value, i), depth + 1);
          if (element == UNSAFE) return UNSAFE;
          Array.set(array, i, element);
        }
        return array;
      }
      // Collections: only the exact JDK classes, without a comparator; maps become a
      // LinkedHashMap, lists an ArrayList and sets a LinkedHashSet.
      if (platform && COLLECTIONS.contains(typeKey)) {
        if ((value instanceof SortedMap && ((SortedMap<?, ?>) value).comparator() != null)
            || (value instanceof SortedSet && ((SortedSet<?>) value).comparator() != null)) {
          // A sorted map or set with its own comparator is refused. One with natural ordering is
          // copied into an insertion-ordered map or set that keeps the current order.
          return UNSAFE;   // a comparator is live code
        }
        if (value instanceof Map) {
          Map<Object, Object> object = new LinkedHashMap<>();
          for (Map.Entry<?, ?> entry : new ArrayList<>(((Map<?, ?>) value).entrySet())) {
            Object key = copy(entry.getKey(), depth + 1);
            Object mapped = copy(entry.getValue(), depth + 1);
            // Keys are rejected if they are JS placeholders because build() rebuilds map values in
            // place but never map keys. A JsObject, JsArray, JsDate, JsRegExp or JsXml key would
            // stay a placeholder in the finished map.
            if (key == UNSAFE || mapped == UNSAFE
                || key instanceof JsObject || key instanceof JsArray || key instanceof JsDate
                || key instanceof JsRegExp || key instanceof JsXml)
              return UNSAFE;
            object.put(key, mapped);
          }
          return object;
        }
        // Every collection that is not a list, including the Collections set types, is copied into
        // a LinkedHashSet.
        Collection<Object> copy = value instanceof List ? new ArrayList<>() : new LinkedHashSet<>();
        // toArray() takes one snapshot of the elements before they are copied.
        for (Object item : ((Collection<?>) value).toArray()) {
          Object mapped = copy(item, depth + 1);
          if (mapped == UNSAFE) return UNSAFE;
          copy.add(mapped);
        }
        return copy;
      }
      // Plain JS objects and arrays: standard prototype and no accessor properties.
      if (type == NativeObject.class) {
        NativeObject object = (NativeObject) value;
        // Only objects whose prototype is the standard Object prototype of their own scope are
        // copied, and they are copied as plain data.
        if (!standard(object, "Object")) return UNSAFE;
        Object[] ids = object.getIds();
        JsObject copied = new JsObject();
        for (Object id : ids) {
          boolean indexed = id instanceof Integer;
          String key = indexed ? null : String.valueOf(id);
          int index = indexed ? (Integer) id : 0;
          // A property with a getter or setter would run code when read, so the whole object is
          // refused before the property is read.
          if (accessor(object, key, index)) return UNSAFE;
          Object copiedValue = copy(indexed ? object.get(index, object) : object.get(key, object), depth + 1);
          if (copiedValue == UNSAFE) return UNSAFE;
          // Integer ids keep their Integer key, so build() restores them as indexed properties.
          copied.properties.put(indexed ? index : key, copiedValue);
        }
        javascript = true;
        return copied;
      }
      if (type == NativeArray.class) {
        NativeArray array = (NativeArray) value;
        if (!standard(array, "Array")) return UNSAFE;
        long length = array.getLength();
        // This is checked before the loop, so a huge or sparse array length is refused without
        // walking its indices. Each element is still charged as it is copied.
        if (length > budget) return UNSAFE;
        JsArray copied = new JsArray();
        for (int i = 0; i < length; i++) {
          if (accessor(array, null, i)) return UNSAFE;
          Object element = array.get(i, array);
          // A hole in a sparse array is read as NOT_FOUND and stored as undefined. The rebuilt
          // array therefore has no holes, only undefined slots.
          Object mapped = copy(element == Scriptable.NOT_FOUND ? Undefined.instance : element, depth + 1);
          if (mapped == UNSAFE) return UNSAFE;
          copied.items.add(mapped);
        }
        javascript = true;
        return copied;
      }
      if ("org.mozilla.javascript.NativeDate".equals(typeKey)) {
        ScriptableObject date = (ScriptableObject) value;
        // A Date or RegExp with any own properties carries more than its value, so it is refused.
        if (!standard(date, "Date") || date.getIds().length > 0) return UNSAFE;
        try {
          // The epoch milliseconds are read reflectively. If the field is missing, the value is
          // refused rather than guessed.
          Field field = type.getDeclaredField("date");   // the epoch milliseconds as a double
          field.setAccessible(true);
          javascript = true;
          return new JsDate(field.getDouble(value));
        } catch (ReflectiveOperationException unknownLayout) {
          return UNSAFE;
        }
      }
      if ("org.mozilla.javascript.regexp.NativeRegExp".equals(typeKey)
          || "org.mozilla.javascript.regexp.NativeRegExpCallable".equals(typeKey)) {
        ScriptableObject regexp = (ScriptableObject) value;
        if (!standard(regexp, "RegExp") || regexp.getIds().length > 0) return UNSAFE;
        String literal = regexp.toString();   // "/src/flags"
        // This guarantees that build() finds a leading slash and a later slash to split the
        // literal at.
        if (!literal.startsWith("/") || literal.lastIndexOf('/') < 1) return UNSAFE;
        javascript = true;
        return new JsRegExp(literal);
      }
      if ("org.mozilla.javascript.xmlimpl.XML".equals(typeKey)
          || "org.mozilla.javascript.xmlimpl.XMLList".equals(typeKey)) {
        javascript = true;
        return new JsXml((Scriptable) value, typeKey.endsWith("List"));
      }
      // Only the wrapped object is judged, at the same depth. The unwrapped value is still charged
      // one more budget node.
      if (value instanceof Wrapper) {
        // judged by the wrapped object, at the same depth
        return copy(((Wrapper) value).unwrap(), depth);
      }
      return UNSAFE;
    }
  }

  /** Whether the object's prototype is its top-level scope's own prototype for the class. */
  private static boolean standard(ScriptableObject object, String className) {
    Scriptable prototype = object.getPrototype();
    // An object with no parent scope has no top-level scope to compare against, so it is never
    // treated as standard.
    Scriptable top = object.getParentScope() == null ? null : ScriptableObject.getTopLevelScope(object);
    return prototype != null && top != null && prototype == ScriptableObject.getClassPrototype(top, className);
  }

  /** Whether the property has a getter or a setter. */
  private static boolean accessor(ScriptableObject object, String name, int index) {
    for (boolean setter : new boolean[]{false, true}) {
      // A plain data property yields null or undefined here. Anything else is a getter or setter.
      Object getterOrSetter = object.getGetterOrSetter(name, index, setter);
      if (getterOrSetter != null && getterOrSetter != Undefined.instance) return true;
    }
    return false;
  }

  /** A value as log text: JS numbers, XML and JSON the way a script would show them. */
  static String text(Object value) {
    // A null message or a NOT_FOUND value logs as the string "null" once put() concatenates it.
    if (value == null || value == Scriptable.NOT_FOUND) return null;
    if (value instanceof Undefined) return "undefined";
    if (value instanceof Number) return Context.toString(value);
    try {
      if (value instanceof Wrapper) {
        Object inner = ((Wrapper) value).unwrap();
        if (inner instanceof Number) return Context.toString(inner);
        if (!(inner instanceof Scriptable)) return String.valueOf(inner);
        value = inner;
      }
      // Without a current Context, XML and JS objects fall through to the generic Scriptable
      // conversion below.
      Context cx = Context.getCurrentContext();
      if (value instanceof XMLObject && cx != null) {
        return Context.toString(ScriptableObject.callMethod(cx, (Scriptable) value, "toXMLString",
            new Object[0]));
      }
      if ((value instanceof NativeObject || value instanceof NativeArray) && cx != null) {
        Object json = NativeJSON.stringify(cx, ScriptableObject.getTopLevelScope((Scriptable) value),
            value, null, null);
        // JSON.stringify gives undefined for values it can't represent, and that is logged as the
        // word "undefined".
        return json instanceof Undefined ? "undefined" : String.valueOf(json);
      }
      if (value instanceof Scriptable) return Context.toString(value);
    } catch (RuntimeException e) {
      return "(can't be shown: " + e.getClass().getSimpleName() + ")";
    }
    return String.valueOf(value);
  }
}
