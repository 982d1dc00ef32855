// Stand-in for the host's HL7 v2 serializer: ER7 text to XML, one element per segment, field
// (each repetition), component and subcomponent (e.g. PID/PID.5/PID.5.1), and back.
package com.solvelix.connect.plugins.datatypes;

import com.solvelix.connect.donkey.model.message.MessageSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Hl7v2Serializer implements MessageSerializer {

    @Override
    public boolean isSerializationRequired(boolean toXml) {
        return true;
    }

    @Override
    public String toXML(String message) {
        StringBuilder xml = new StringBuilder("<HL7Message>");
        String fs = "|", rs = "~", cs = "^", ss = "&";
        for (String segment : message.split("\r\n|\r|\n")) {
            if (segment.isEmpty()) continue;
            String name = segment.length() < 3 ? segment : segment.substring(0, 3);
            List<String> fields = new ArrayList<>();
            if (name.equals("MSH") && segment.length() > 3) {
                fs = segment.substring(3, 4);
                String[] parts = segment.substring(4).split(Pattern.quote(fs), -1);
                String encoding = parts[0];
                cs = encoding.length() > 0 ? encoding.substring(0, 1) : cs;
                rs = encoding.length() > 1 ? encoding.substring(1, 2) : rs;
                ss = encoding.length() > 3 ? encoding.substring(3, 4) : ss;
                xml.append("<MSH><MSH.1>").append(escape(fs)).append("</MSH.1><MSH.2>").append(escape(encoding)).append("</MSH.2>");
                for (int i = 1; i < parts.length; i++) fields.add(parts[i]);
            } else {
                xml.append('<').append(name).append('>');
                String[] parts = segment.split(Pattern.quote(fs), -1);
                for (int i = 1; i < parts.length; i++) fields.add(parts[i]);
            }
            int first = name.equals("MSH") ? 3 : 1;
            for (int f = 0; f < fields.size(); f++) {
                String field = name + "." + (f + first);
                for (String repetition : fields.get(f).split(Pattern.quote(rs), -1)) {
                    xml.append('<').append(field).append('>');
                    String[] components = repetition.split(Pattern.quote(cs), -1);
                    for (int c = 0; c < components.length; c++) {
                        String component = field + "." + (c + 1);
                        String[] subs = components[c].split(Pattern.quote(ss), -1);
                        xml.append('<').append(component).append('>');
                        if (subs.length == 1) xml.append(escape(subs[0]));
                        else for (int s = 0; s < subs.length; s++) {
                            xml.append('<').append(component).append('.').append(s + 1).append('>').append(escape(subs[s]))
                                .append("</").append(component).append('.').append(s + 1).append('>');
                        }
                        xml.append("</").append(component).append('>');
                    }
                    xml.append("</").append(field).append('>');
                }
            }
            xml.append("</").append(name).append('>');
        }
        return xml.append("</HL7Message>").toString();
    }

    @Override
    public String fromXML(String message) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(message))).getDocumentElement();
        String fs = "|", encoding = "^~\\&";
        StringBuilder er7 = new StringBuilder();
        for (Element segment : children(root)) {
            String name = segment.getTagName();
            TreeMap<Integer, List<String>> fields = new TreeMap<>();
            for (Element field : children(segment)) {
                int index = index(field.getTagName());
                if (name.equals("MSH") && index <= 2) {
                    if (index == 1) fs = field.getTextContent();
                    else encoding = field.getTextContent();
                    continue;
                }
                fields.computeIfAbsent(index, i -> new ArrayList<>()).add(join(field, encoding.length() > 0 ? encoding.substring(0, 1) : "^",
                    encoding.length() > 3 ? encoding.substring(3, 4) : "&"));
            }
            er7.append(name);
            int next = 1;
            if (name.equals("MSH")) {
                er7.append(fs).append(encoding);
                next = 3;
            }
            for (int i = next; fields.size() > 0 && i <= fields.lastKey(); i++) {
                er7.append(fs);
                if (fields.containsKey(i)) er7.append(String.join(encoding.length() > 1 ? encoding.substring(1, 2) : "~", fields.get(i)));
            }
            er7.append('\r');
        }
        return er7.toString();
    }

    /** A field's or component's text: its children by their index, joined with the separator. */
    private static String join(Element element, String separator, String next) {
        List<Element> parts = children(element);
        if (parts.isEmpty()) return element.getTextContent();
        TreeMap<Integer, String> byIndex = new TreeMap<>();
        for (Element part : parts) byIndex.put(index(part.getTagName()), join(part, next, next));
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= byIndex.lastKey(); i++) {
            if (i > 1) text.append(separator);
            text.append(byIndex.getOrDefault(i, ""));
        }
        return text.toString();
    }

    private static int index(String tag) {
        return Integer.parseInt(tag.substring(tag.lastIndexOf('.') + 1));
    }

    private static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) out.add((Element) node);
        }
        return out;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public String toJSON(String message) {
        throw new UnsupportedOperationException("An HL7 v2 message has no JSON form");
    }

    @Override
    public String fromJSON(String message) {
        throw new UnsupportedOperationException("An HL7 v2 message has no JSON form");
    }

    @Override
    public String transformWithoutSerializing(String message, MessageSerializer outbound) {
        return null;
    }
}
