// Stand-in for the host's JSON form of its objects: the XML form of ObjectXMLSerializer turned
// into JSON ({"root": {...}}; an element's attributes as "@name", its text beside attributes as
// "$", repeated child elements as an array, every leaf value as text). Reading takes numbers and
// booleans as their text and leaves out a null.
package com.solvelix.connect.model.converters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ObjectJSONSerializer {

    private static final ObjectJSONSerializer INSTANCE = new ObjectJSONSerializer();
    private static final ObjectMapper JSON = new ObjectMapper();

    private ObjectJSONSerializer() {
    }

    public static ObjectJSONSerializer getInstance() {
        return INSTANCE;
    }

    public String serialize(Object object) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(ObjectXMLSerializer.getInstance().serialize(object))))
                    .getDocumentElement();
            ObjectNode json = JSON.createObjectNode();
            json.set(root.getTagName(), toJson(root));
            return JSON.writeValueAsString(json);
        } catch (Exception e) {
            throw new IllegalStateException("Could not write JSON: " + e.getMessage(), e);
        }
    }

    /** Fails when the JSON is unreadable, not one named root object, or not the expected type. */
    public <T> T deserialize(String json, Class<? extends T> expectedType) {
        JsonNode tree;
        try {
            tree = JSON.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not readable JSON: " + e.getMessage(), e);
        }
        if (tree == null || !tree.isObject() || tree.size() != 1) {
            throw new IllegalArgumentException("The JSON must be one object with a single named root");
        }
        Map.Entry<String, JsonNode> root = tree.fields().next();
        StringBuilder xml = new StringBuilder();
        element(xml, root.getKey(), root.getValue());
        return ObjectXMLSerializer.getInstance().deserialize(xml.toString(), expectedType);
    }

    // MARK: - XML to JSON

    private static JsonNode toJson(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        NamedNodeMap attributes = element.getAttributes();
        if (children.isEmpty() && attributes.getLength() == 0) {
            return JSON.getNodeFactory().textNode(element.getTextContent());
        }
        ObjectNode object = JSON.createObjectNode();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            object.put("@" + attribute.getName(), attribute.getValue());
        }
        if (children.isEmpty() && !element.getTextContent().isEmpty()) {
            object.put("$", element.getTextContent());
        }
        Map<String, List<JsonNode>> grouped = new LinkedHashMap<>();
        for (Element child : children) {
            grouped.computeIfAbsent(child.getTagName(), tag -> new ArrayList<>()).add(toJson(child));
        }
        grouped.forEach((tag, values) -> {
            if (values.size() == 1) {
                object.set(tag, values.get(0));
            } else {
                ArrayNode array = object.putArray(tag);
                values.forEach(array::add);
            }
        });
        return object;
    }

    // MARK: - JSON to XML

    private static void element(StringBuilder xml, String name, JsonNode value) {
        if (value == null || value.isNull()) {
            return;
        }
        if (value.isArray()) {
            for (JsonNode item : value) {
                element(xml, name, item);
            }
            return;
        }
        xml.append('<').append(name);
        if (!value.isObject()) {
            xml.append('>').append(escape(value.asText())).append("</").append(name).append('>');
            return;
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = value.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            if (field.getKey().startsWith("@") && !field.getValue().isNull()) {
                xml.append(' ').append(field.getKey().substring(1)).append("=\"")
                        .append(escape(field.getValue().asText())).append('"');
            }
        }
        xml.append('>');
        for (Iterator<Map.Entry<String, JsonNode>> it = value.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            if (field.getKey().equals("$")) {
                xml.append(escape(field.getValue().asText()));
            } else if (!field.getKey().startsWith("@")) {
                element(xml, field.getKey(), field.getValue());
            }
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
