/*
 * Validates a JSON channel-group change and turns it into the two-part multipart/form-data body
 * for the engine's bulk update. build is the entry point: set and items unwrap the {"set": {child:
 * ...}} shape, only rejects unexpected fields, and part frames each JSON part with BOUNDARY. Any
 * broken rule makes build return null rather than a partial body. kept reads the engine's boolean
 * reply, given either bare or as {"boolean": ...}.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class GroupWrites {

  public static final String PATH = "/extensions/evmelin/channel-groups";
  public static final String ENGINE_PATH = "/channelgroups/_bulkUpdate?override=false";
  /**
   * The same boundary separates the parts in build's output and is declared in CONTENT_TYPE, so
   * both must keep using this one constant.
   */
  static final String BOUNDARY = "EvmelinHubChannelGroups7c1f";
  public static final String CONTENT_TYPE = "multipart/form-data; boundary=" + BOUNDARY;

  public static final String MALFORMED = "a channel group change names the groups that stay and the groups removed";
  public static final String CHANGED = "a channel group changed on the engine since the Hub read it; reload and try again";
  public static final String UNCONFIRMED = "the engine may have changed the channel groups but didn't confirm it; check them";

  /**
   * MAX_GROUPS caps the kept groups and the removed ids separately; MAX_CHANNELS caps the members
   * of each group.
   */
  static final int MAX_GROUPS = 1000;
  static final int MAX_CHANNELS = 10_000;
  static final int MAX_BODY = 4 * 1024 * 1024;

  private GroupWrites() {}

  /**
   * ID allows 1 to 128 characters, starting with a letter or digit; VERSION starts with a digit
   * and allows up to 20 digits or dots, e.g. "4.6.0".
   */
  private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");
  private static final Pattern VERSION = Pattern.compile("[0-9][0-9.]{0,19}");

  /** A single node, an array of nodes, or nothing, as a list. */
  private static List<JsonNode> items(JsonNode node) {
    // An array yields its elements in order, null or JSON null yields an empty list, and any other
    // node a one-item list, so a lone channel need not be wrapped in an array.
    final var list = new ArrayList<JsonNode>();
    if (node == null || node.isNull()) return list;
    if (node.isArray()) node.forEach(list::add);
    else list.add(node);
    return list;
  }

  /** Reads {"set": {child: ...}}; an empty set is null or "", anything else malformed gives null. */
  private static List<JsonNode> set(JsonNode node, String child) {
    // Returning null means malformed, while an empty list means an explicitly empty set; e.g.
    // {"set":{"string":"g1"}} with child "string" gives ["g1"].
    if (node == null || !node.isObject() || node.size() != 1 || !node.has("set")) return null;
    final var inner = node.get("set");
    if (inner.isNull() || inner.isTextual() && inner.asText().isEmpty()) return new ArrayList<>();
    if (!inner.isObject() || inner.size() != 1 || !inner.has(child)) return null;
    return items(inner.get(child));
  }

  /**
   * True when every field name is in names; an object with no fields passes.
   */
  private static boolean only(JsonNode node, String... names) {
    final var allowed = Set.of(names);
    for (final var it = node.fieldNames(); it.hasNext();)
      if (!allowed.contains(it.next())) return false;
    return true;
  }

  /** The multipart body for the engine's bulk update, or null if the request is malformed. */
  public static String build(JsonNode request) {
    // The request must have exactly these two fields and no others.
    if (request == null || !request.isObject() || request.size() != 2
        || !request.has("channelGroups") || !request.has("removedChannelGroupIds")) return null;
    final var groups = set(request.get("channelGroups"), "channelGroup");
    final var removed = set(request.get("removedChannelGroupIds"), "string");
    if (groups == null || removed == null || groups.size() > MAX_GROUPS || removed.size() > MAX_GROUPS) return null;
    // All three sets span every group, so a repeated group id, a repeated name (ignoring case) or
    // a channel listed in two groups rejects the whole change.
    final var ids = new HashSet<String>();
    final var names = new HashSet<String>();
    final var channels = new HashSet<String>();
    final var xmlGroups = ConnectProtocol.JSON.createArrayNode();
    for (final JsonNode group : groups) {
      if (!group.isObject() || !only(group, "@version", "id", "name", "revision", "description", "channels")) return null;
      final var id = group.path("id").asText("");
      final var name = group.path("name").asText("").trim();
      // The group's version defaults to "4.6.0" and is also copied onto each of its members.
      final var version = group.path("@version").asText("4.6.0");
      final var description = group.get("description");
      // The name is trimmed, must be 1 to 255 characters, must not be "[Default Group]" in any
      // case and must be unique ignoring case; revision must fit an int and be at least 0;
      // description must be absent, null or text of at most 2000 characters.
      if (!ID.matcher(id).matches() || !ids.add(id)
          || !group.path("name").isTextual() || name.isEmpty() || name.length() > 255
          || name.equalsIgnoreCase("[Default Group]") || !names.add(name.toLowerCase())
          || !group.path("revision").canConvertToInt() || group.path("revision").asInt(-1) < 0
          || description != null && !description.isNull()
              && (!description.isTextual() || description.asText().length() > 2000)
          || !VERSION.matcher(version).matches()) return null;
      final JsonNode channelsRequest = group.get("channels");
      final List<JsonNode> memberRequests;
      // Missing or null channels means no members; otherwise the value must be exactly {"channel":
      // ...}.
      if (channelsRequest == null || channelsRequest.isNull()) memberRequests = new ArrayList<>();
      else {
        if (!channelsRequest.isObject() || channelsRequest.size() != 1 || !channelsRequest.has("channel")) return null;
        memberRequests = items(channelsRequest.get("channel"));
      }
      if (memberRequests.size() > MAX_CHANNELS) return null;
      final var members = ConnectProtocol.JSON.createArrayNode();
      // a channel may belong to one group only
      for (final var member : memberRequests) {
        final var channel = member.path("id").asText("");
        if (!member.isObject() || !only(member, "@version", "id", "revision")
            || !ID.matcher(channel).matches() || !channels.add(channel)) return null;
        final var out = members.addObject();
        out.put("@version", version);
        out.put("id", channel);
        // Member revisions are always sent as 0; a revision in the request is only permitted as a
        // field, not used.
        out.put("revision", 0);
      }
      final var out = xmlGroups.addObject();
      out.put("@version", version);
      out.put("id", id);
      out.put("name", name);
      out.put("revision", group.path("revision").asInt());
      out.put("description", description == null || description.isNull() ? "" : description.asText());
      // An empty member list is written as null channels rather than an empty object.
      if (members.isEmpty()) out.putNull("channels");
      else out.putObject("channels").set("channel", members);
    }
    final var xmlRemoved = ConnectProtocol.JSON.createArrayNode();
    for (final JsonNode item : removed) {
      // A removed id may not also be a kept group's id, so one change can't both keep and remove a
      // group.
      if (!item.isTextual() || !ID.matcher(item.asText()).matches() || ids.contains(item.asText())) return null;
      xmlRemoved.add(item.asText());
    }
    final var groupSet = ConnectProtocol.JSON.createObjectNode();
    final var removedSet = ConnectProtocol.JSON.createObjectNode();
    // Empty sets are written back as {"set": null}, matching the input shape that set accepts.
    if (xmlGroups.isEmpty()) groupSet.putNull("set");
    else groupSet.putObject("set").set("channelGroup", xmlGroups);
    if (xmlRemoved.isEmpty()) removedSet.putNull("set");
    else removedSet.putObject("set").set("string", xmlRemoved);
    // The body is the two parts followed by the closing delimiter, the boundary with a trailing
    // "--" and CRLF.
    return part("channelGroups", groupSet.toString())
        + part("removedChannelGroupIds", removedSet.toString())
        + "--" + BOUNDARY + "--\r\n";
  }

  private static String part(String name, String json) {
    // Each part is sent as a named .json file with type application/json; the JSON text is
    // inserted unchanged.
    return "--" + BOUNDARY + "\r\n"
        + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".json\"\r\n"
        + "Content-Type: application/json\r\n\r\n" + json + "\r\n";
  }

  /**
   * True only for boolean true or the exact text "true", either as the node itself or under an
   * object's "boolean" field; null, a missing field, "TRUE" or false all give false.
   */
  public static boolean kept(JsonNode json) {
    if (json == null) return false;
    JsonNode value = json.isObject() ? json.get("boolean") : json;
    return value != null && (value.isBoolean() && value.asBoolean()
        || value.isTextual() && "true".equals(value.asText()));
  }
}
