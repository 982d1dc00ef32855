// Stand-in for the host's message controller: messages are imported into a deployed channel, run
// through its source filter/transformer and then its destinations' (nothing is sent), and kept as
// one JSON file each under the application data dir (messages/<channelId>/<messageId>.json).
package com.solvelix.connect.server.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvelix.connect.donkey.model.DonkeyException;
import com.solvelix.connect.donkey.model.message.ConnectorMessage;
import com.solvelix.connect.donkey.model.message.ContentType;
import com.solvelix.connect.donkey.model.message.Message;
import com.solvelix.connect.donkey.model.message.MessageContent;
import com.solvelix.connect.donkey.model.message.MessageSerializer;
import com.solvelix.connect.donkey.model.message.SerializationType;
import com.solvelix.connect.donkey.model.message.Status;
import com.solvelix.connect.donkey.server.channel.FilterTransformerExecutor;
import com.solvelix.connect.donkey.server.message.DataType;
import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.Connector;
import com.solvelix.connect.model.MessageStorageMode;
import com.solvelix.connect.model.Transformer;
import com.solvelix.connect.model.codetemplates.ContextType;
import com.solvelix.connect.model.datatype.DataTypeProperties;
import com.solvelix.connect.model.filters.MessageFilter;
import com.solvelix.connect.plugins.DataTypeServerPlugin;
import com.solvelix.connect.server.transformers.JavaScriptFilterTransformer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class MessageController {

    private static final MessageController INSTANCE = new MessageController();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");

    public static MessageController getInstance() {
        return INSTANCE;
    }

    /** The highest message id of the channel, 0 when it has none. */
    public synchronized long getMaxMessageId(String channelId, boolean readOnly) throws IOException {
        long max = 0;
        Path folder = folder(channelId);
        if (!Files.isDirectory(folder)) return 0;
        try (Stream<Path> files = Files.list(folder)) {
            for (Iterator<Path> it = files.iterator(); it.hasNext();) {
                String name = it.next().getFileName().toString();
                if (name.matches("[0-9]{1,18}\\.json")) max = Math.max(max, Long.parseLong(name.substring(0, name.length() - 5)));
            }
        }
        return max;
    }

    /** How many of the channel's stored connector messages are QUEUED. */
    public synchronized long getQueuedCount(String channelId) throws IOException {
        long queued = 0;
        for (long id = getMaxMessageId(channelId, true); id > 0; id--) {
            Message message = read(channelId, id, false);
            if (message == null) continue;
            for (ConnectorMessage connector : message.getConnectorMessages().values()) {
                if (connector.getStatus() == Status.QUEUED) queued++;
            }
        }
        return queued;
    }

    /** The stored message with its content, or null. */
    public Message getMessageContent(String channelId, Long messageId, List<Integer> metaDataIds) throws IOException {
        return read(channelId, messageId, true);
    }

    /** The channel's messages in the filter's id range, newest first. */
    public List<Message> getMessages(MessageFilter filter, String channelId, Boolean includeContent, Integer offset, Integer limit)
            throws IOException {
        List<Message> found = new ArrayList<>();
        long max = getMaxMessageId(channelId, true);
        if (filter.getMaxMessageId() != null) max = Math.min(max, filter.getMaxMessageId());
        long min = filter.getMinMessageId() == null ? 1 : filter.getMinMessageId();
        int skip = offset == null ? 0 : offset;
        for (long id = max; id >= min && (limit == null || found.size() < limit); id--) {
            Message message = read(channelId, id, Boolean.TRUE.equals(includeContent));
            if (message != null && skip-- <= 0) found.add(message);
        }
        return found;
    }

    /**
     * Imports raw content into the deployed channel: stored at once, then run through the source and the
     * destinations (only those named, when some are), and stored again as processed.
     */
    public Message processMessage(String channelId, String raw, Set<Integer> destinationMetaDataIds) throws Exception {
        Channel channel = ChannelController.getInstance().getDeployedChannelById(channelId);
        if (channel == null) throw new IllegalStateException("The channel " + channelId + " isn't deployed.");
        MessageStorageMode mode = channel.getProperties() == null ? null : channel.getProperties().getMessageStorageMode();
        boolean keepContent = mode != MessageStorageMode.METADATA && mode != MessageStorageMode.DISABLED;
        Map<String, Integer> destinationIdMap = new LinkedHashMap<>();
        for (Connector destination : channel.getDestinationConnectors()) {
            boolean named = destinationMetaDataIds == null || destinationMetaDataIds.isEmpty()
                || destinationMetaDataIds.contains(destination.getMetaDataId());
            if (destination.isEnabled() && named) destinationIdMap.put(destination.getName(), destination.getMetaDataId());
        }
        String serverId = ConfigurationController.getInstance().getServerId();
        Message message = new Message();
        message.setChannelId(channelId);
        message.setReceivedDate(Calendar.getInstance());
        ConnectorMessage source;
        synchronized (this) {
            message.setMessageId(getMaxMessageId(channelId, false) + 1);
            source = new ConnectorMessage(channelId, channel.getName(), message.getMessageId(), 0, serverId, message.getReceivedDate(), Status.RECEIVED);
            source.setConnectorName("Source");
            source.setRaw(new MessageContent(channelId, message.getMessageId(), 0, ContentType.RAW, raw,
                channel.getSourceConnector().getTransformer().getInboundDataType(), false));
            Map<String, Object> sourceMap = new HashMap<>();
            sourceMap.put("destinationSet", new LinkedHashSet<>(destinationIdMap.values()));
            source.setSourceMap(sourceMap);
            message.getConnectorMessages().put(0, source);
            write(message, keepContent);
        }
        run(channel, channel.getSourceConnector(), source, ContextType.SOURCE_FILTER_TRANSFORMER, destinationIdMap);
        if (source.getStatus() == Status.TRANSFORMED) {
            Object allowed = source.getSourceMap().get("destinationSet");
            int chainId = 0;
            for (Connector destination : channel.getDestinationConnectors()) {
                if (!destinationIdMap.containsValue(destination.getMetaDataId())
                    || !(allowed instanceof Set) || !((Set<?>) allowed).contains(destination.getMetaDataId())) continue;
                ConnectorMessage sent = new ConnectorMessage(channelId, channel.getName(), message.getMessageId(),
                    destination.getMetaDataId(), serverId, Calendar.getInstance(), Status.RECEIVED);
                sent.setConnectorName(destination.getName());
                sent.setChainId(++chainId);
                sent.setSourceMap(source.getSourceMap());
                sent.setChannelMap(new HashMap<>(source.getChannelMap()));
                sent.setResponseMap(new HashMap<>(source.getResponseMap()));
                sent.setRaw(new MessageContent(channelId, message.getMessageId(), destination.getMetaDataId(), ContentType.RAW,
                    source.getEncoded().getContent(), destination.getTransformer().getInboundDataType(), false));
                run(channel, destination, sent, ContextType.DESTINATION_FILTER_TRANSFORMER, destinationIdMap);
                message.getConnectorMessages().put(destination.getMetaDataId(), sent);
            }
        }
        message.setProcessed(true);
        synchronized (this) {
            write(message, keepContent);
        }
        return message;
    }

    private void run(Channel channel, Connector connector, ConnectorMessage message, ContextType context,
            Map<String, Integer> destinationIdMap) throws Exception {
        Transformer transformer = connector.getTransformer();
        DataType in = dataType(transformer.getInboundDataType(), transformer.getInboundProperties(), true);
        DataType out = dataType(transformer.getOutboundDataType(), transformer.getOutboundProperties(), false);
        String template = transformer.getOutboundTemplate();
        SerializationType templateType = out.getTemplateSerializationType();
        if (template == null || template.isBlank()) template = null;
        else if (templateType != SerializationType.RAW) {
            MessageSerializer serializer = out.getSerializer();
            template = templateType == SerializationType.JSON ? serializer.toJSON(template) : serializer.toXML(template);
        }
        FilterTransformerExecutor executor = new FilterTransformerExecutor(in, out);
        executor.setFilterTransformer(new JavaScriptFilterTransformer(
            ContextFactoryController.getInstance().getContextFactory(Set.of()), channel.getId(), channel.getName(),
            message.getConnectorName(), destinationIdMap,
            connector.getFilter() == null ? List.of() : connector.getFilter().getEnabledElements(),
            transformer.getEnabledElements(), in.getSerializationType(), template, templateType, context));
        try {
            executor.processConnectorMessage(message);
        } catch (DonkeyException e) {
            message.setStatus(Status.ERROR);
            message.setProcessingError(String.valueOf(e.getMessage()));
        }
    }

    /** The data type of one side; the template type is the outbound side's read form. */
    private static DataType dataType(String type, DataTypeProperties properties, boolean inbound) {
        DataTypeServerPlugin plugin = ExtensionController.getInstance().getDataTypePlugins().get(type);
        if (plugin == null) throw new IllegalArgumentException("The engine has no \"" + type + "\" data type.");
        if (properties == null) properties = plugin.getDefaultProperties();
        SerializationType read = properties.getSerializationProperties() == null ? null
            : properties.getSerializationProperties().getSerializationType();
        SerializationType written = properties.getDeserializationProperties() == null ? null
            : properties.getDeserializationProperties().getSerializationType();
        SerializationType fallback = plugin.getDefaultSerializationType();
        SerializationType form = inbound ? read : written;
        return new DataType(type, plugin.getSerializer(properties.getSerializerProperties()), null,
            form == null ? fallback : form, read == null ? fallback : read);
    }

    // MARK: - The stored form

    private static Path folder(String channelId) {
        if (channelId == null || !ID.matcher(channelId).matches()) throw new IllegalArgumentException("Not a channel id.");
        return Paths.get(ConfigurationController.getInstance().getApplicationDataDir(), "messages", channelId);
    }

    private static void write(Message message, boolean keepContent) throws IOException {
        Path folder = folder(message.getChannelId());
        Files.createDirectories(folder);
        Path temp = folder.resolve(message.getMessageId() + ".tmp");
        Files.writeString(temp, toJson(message, keepContent).toString());
        Files.move(temp, folder.resolve(message.getMessageId() + ".json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static Message read(String channelId, long messageId, boolean withContent) throws IOException {
        Path file = folder(channelId).resolve(messageId + ".json");
        if (!Files.isRegularFile(file)) return null;
        JsonNode node = JSON.readTree(Files.readString(file));
        Message message = new Message();
        message.setMessageId(messageId);
        message.setChannelId(channelId);
        message.setProcessed(node.path("processed").asBoolean());
        Calendar received = Calendar.getInstance();
        received.setTimeInMillis(node.path("receivedDate").asLong());
        message.setReceivedDate(received);
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("connectorMessages").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entry = it.next();
            JsonNode stored = entry.getValue();
            int metaDataId = Integer.parseInt(entry.getKey());
            ConnectorMessage connector = new ConnectorMessage(channelId, stored.path("channelName").asText(null), messageId, metaDataId,
                stored.path("serverId").asText(null), received, Status.valueOf(stored.path("status").asText()));
            connector.setConnectorName(stored.path("name").asText(null));
            connector.setChainId(stored.path("chainId").asInt());
            connector.setProcessingError(stored.path("processingError").asText(null));
            if (withContent) {
                for (Iterator<Map.Entry<String, JsonNode>> contents = stored.path("content").fields(); contents.hasNext();) {
                    Map.Entry<String, JsonNode> kept = contents.next();
                    ContentType type = ContentType.valueOf(kept.getKey());
                    MessageContent content = new MessageContent(channelId, messageId, metaDataId, type,
                        kept.getValue().path("content").asText(null), kept.getValue().path("dataType").asText(null), false);
                    switch (type) {
                        case RAW -> connector.setRaw(content);
                        case PROCESSED_RAW -> connector.setProcessedRaw(content);
                        case TRANSFORMED -> connector.setTransformed(content);
                        case ENCODED -> connector.setEncoded(content);
                        case RESPONSE_TRANSFORMED -> connector.setResponseTransformed(content);
                    }
                }
            }
            connector.setSourceMap(map(stored.path("sourceMap")));
            connector.setChannelMap(map(stored.path("channelMap")));
            connector.setConnectorMap(map(stored.path("connectorMap")));
            connector.setResponseMap(map(stored.path("responseMap")));
            message.getConnectorMessages().put(metaDataId, connector);
        }
        return message;
    }

    /** The message as JSON, maps' values as text; also the form the message routes answer with. */
    public static ObjectNode toJson(Message message, boolean withContent) {
        ObjectNode node = JSON.createObjectNode().put("messageId", message.getMessageId()).put("channelId", message.getChannelId())
            .put("receivedDate", message.getReceivedDate().getTimeInMillis()).put("processed", message.isProcessed());
        ObjectNode connectors = node.putObject("connectorMessages");
        for (Map.Entry<Integer, ConnectorMessage> entry : message.getConnectorMessages().entrySet()) {
            ConnectorMessage connector = entry.getValue();
            ObjectNode stored = connectors.putObject(String.valueOf(entry.getKey())).put("name", connector.getConnectorName())
                .put("channelName", connector.getChannelName()).put("serverId", connector.getServerId())
                .put("status", connector.getStatus().name()).put("chainId", connector.getChainId())
                .put("processingError", connector.getProcessingError());
            ObjectNode content = stored.putObject("content");
            for (MessageContent kept : new MessageContent[] { connector.getRaw(), connector.getProcessedRaw(),
                    connector.getTransformed(), connector.getEncoded(), connector.getResponseTransformed() }) {
                if (withContent && kept != null) {
                    content.putObject(kept.getContentType().name()).put("content", kept.getContent()).put("dataType", kept.getDataType());
                }
            }
            for (String name : new String[] { "sourceMap", "channelMap", "connectorMap", "responseMap" }) {
                Map<String, Object> map = switch (name) {
                    case "sourceMap" -> connector.getSourceMap();
                    case "channelMap" -> connector.getChannelMap();
                    case "connectorMap" -> connector.getConnectorMap();
                    default -> connector.getResponseMap();
                };
                ObjectNode values = stored.putObject(name);
                if (map != null) map.forEach((key, value) -> values.put(key, value == null ? null : String.valueOf(value)));
            }
        }
        return node;
    }

    private static Map<String, Object> map(JsonNode node) {
        Map<String, Object> map = new HashMap<>();
        node.fields().forEachRemaining(entry -> map.put(entry.getKey(), entry.getValue().isNull() ? null : entry.getValue().asText()));
        return map;
    }
}
