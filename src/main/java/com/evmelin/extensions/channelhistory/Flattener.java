/*
 * Parses the saved XML of a channel, global scripts, a code template library or a code template,
 * and turns it into a Model of blocks. Each block maps a slash-joined path key to a Field holding
 * the value, a short label, a breadcrumb display name and a secret flag. flatten parses with a
 * hardened DOM parser and then picks a shape builder by kind. Channels are split into channel,
 * script, connector and per-filter or per-transformer-element blocks, and most subtrees are handed
 * to walk. walk recognises map, simple-list and plain-container shapes, and label and display
 * derive names from the path using the LABELS and DISPLAY tables, which the static initializer
 * fills once.
 */
package com.evmelin.extensions.channelhistory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Pure XML to {@link Model} flattening.
 *
 * <p>Flattens KEEPING DUPLICATED elements, each keyed by its occurrence index,
 * never collapsing by last-wins: a dropped duplicate would mean history
 * under-reports exactly the saves that rewrote it.
 */
final class Flattener {

	/**
	 * Skipped only among the direct children handled by channel, connector and whole. walk itself
	 * skips only sequenceNumber, so these tags are kept when they appear deeper in the tree.
	 */
	private static final Set<String> IGNORED = Set.of("id", "revision", "lastModified", "nextMetaDataId", "exportData", "codeTemplateLibraries", "sequenceNumber", "metaDataId", "mode");
	/**
	 * When a simple list's own tag or its first child's tag is in this set, the values are sorted,
	 * so reordering alone does not show as a change.
	 */
	private static final Set<String> SETS = Set.of("contextType", "enabledChannelIds", "disabledChannelIds", "channelIds");

	/**
	 * Keyed by a path segment with its bracket index removed. label uses it for the last segment,
	 * or for an earlier segment that ends in "Properties".
	 */
	private static final Map<String, String> LABELS = new HashMap<>();
	/**
	 * Applied by display only to the final path segment, replacing the humanized name.
	 */
	private static final Map<String, String> DISPLAY = new HashMap<>();

	static {
		for (String[] p : new String[][]{
				{"remoteAddress", "host"}, {"remotePort", "port"}, {"host", "host"}, {"port", "port"},
				{"localAddress", "local address"}, {"localPort", "local port"}, {"username", "user name"},
				{"channelId", "target channel"}, {"wsdlUrl", "WSDL URL"}, {"transportName", "connector type"},
				{"preprocessingScript", "preprocessor script"}, {"postprocessingScript", "postprocessor script"},
				{"deployScript", "deploy script"}, {"undeployScript", "undeploy script"},
				{"initialState", "initial state"}, {"messageStorageMode", "message storage"},
				{"inboundDataType", "inbound data type"}, {"outboundDataType", "outbound data type"},
				{"inboundTemplate", "inbound template"}, {"outboundTemplate", "outbound template"},
				{"includeNewChannels", "new channels setting"}, {"enabledChannelIds", "channel links"},
				{"disabledChannelIds", "channel links"}, {"codeTemplates", "code templates"},
				{"contextSet", "contexts"}, {"queueEnabled", "queue"}, {"resourceIds", "library resources"},
				{"fileName", "file name"}, {"transmissionModeProperties", "transmission mode"},
				{"enabled", "enabled"}, {"waitForPrevious", "wait for previous"}
		}) LABELS.put(p[0], p[1]);
		for (String[] p : new String[][]{
				{"remoteAddress", "Remote host"}, {"remotePort", "Remote port"},
				{"transportName", "Connector type"}, {"wsdlUrl", "WSDL URL"}, {"url", "URL"},
				{"preprocessingScript", "Preprocessor script"}, {"postprocessingScript", "Postprocessor script"}
		}) DISPLAY.put(p[0], p[1]);
	}

	private Flattener() {}

	/**
	 * Parses the saved XML of the given kind and flattens it into blocks of fields.
	 * A parse failure surfaces as an IllegalArgumentException.
	 */
	static Model flatten(HistoryService.Kind kind, String xml) {
		// A parse failure throws here, before any block exists, so no partial model is returned.
		Element root = parse(xml);
		Model model = new Model();
		switch (kind) {
			case CHANNEL -> channel(model, root);
			case SCRIPTS -> globalScripts(model, root);
			case LIBRARY -> whole(model, root, "library", "Library");
			case TEMPLATE -> whole(model, root, "codeTemplate", "Code template");
			// Any other kind yields a model with no blocks.
			default -> {}
		}
		return model;
	}

	// MARK: - Whole shapes

	private static void channel(Model model, Element root) {
		// The blocks are added only at the end, in a fixed order: channel, channel scripts, then
		// connector and element blocks in document order.
		Model.Block channel = new Model.Block("channel", "Channel", "", "Channel");
		Model.Block scripts = new Model.Block("scripts", "Channel scripts", "", "Channel scripts");
		List<Model.Block> sub = new ArrayList<>();
		for (Element child : children(root)) {
			String tag = child.getTagName();
			if (IGNORED.contains(tag)) continue;
			switch (tag) {
				case "preprocessingScript", "postprocessingScript", "deployScript", "undeployScript" ->
						leaf(scripts, List.of(tag), child, null, null);
				case "sourceConnector" -> connector(sub, child, "source", "Source");
				case "destinationConnectors" -> {
					for (Element destination : children(child)) {
						String name = text(destination, "name");
						// text returns "" when metaDataId is absent, giving the key "dest:".
						connector(sub, destination, "dest:" + text(destination, "metaDataId"), "Destination: " + name);
					}
				}
				case "properties" -> // flatten into the channel block
						walk(channel, new ArrayList<>(), child, null, null);
				default -> walk(channel, new ArrayList<>(List.of(tag)), child, null, null);
			}
		}
		model.blocks.add(channel);
		model.blocks.add(scripts);
		model.blocks.addAll(sub);
	}

	private static void connector(List<Model.Block> sub, Element connector, String key, String title) {
		// Added to sub before its filter and transformer blocks, so it precedes them in the model.
		Model.Block block = new Model.Block(key, title, "", title);
		sub.add(block);
		for (Element child : children(connector)) {
			String tag = child.getTagName();
			if (IGNORED.contains(tag)) continue;
			switch (tag) {
				case "filter" -> elements(sub, child, key, title, "filter", "Filter rule", "rule");
				case "transformer" ->
						elements(sub, child, key, title, "transformer", "Transformer step", "step");
				case "responseTransformer" ->
						elements(sub, child, key, title, "response transformer", "Response transformer step", "step");
				// The class attribute is used only for secret detection. walk replaces it when a
				// nested element carries a class attribute that does not mention "map".
				case "properties" // flatten the properties map into the connector block, real class from the element
						-> walk(block, new ArrayList<>(), child, null, child.getAttribute("class"));
				default -> walk(block, new ArrayList<>(List.of(tag)), child, null, null);
			}
		}
	}

	private static void elements(List<Model.Block> sub, Element container, String conn, String connLabel, String kind, String kindLabel, String itemNoun) {
		// Shares the connector's key and label; for example, kind "filter" gives the title "Filter
		// settings".
		Model.Block settings = new Model.Block(conn, connLabel, kind, capitalize(kind)+" settings");
		int index = 0;
		for (Element structure : children(container)) {
			if (!structure.getTagName().equals("elements")) { // container-level settings besides the element list
				walk(settings, new ArrayList<>(List.of(structure.getTagName())), structure, null, null);
				continue;
			}
			for (Element item : children(structure)) {
				String itemType = simpleName(item.getTagName());
				String name = text(item, "name");
				String displayName = name.isEmpty() ? humanize(itemType) : name;
				// index runs across every elements list in this container, starting at 0. For
				// example, an unnamed second step with tag com.x.JavaScriptStep is titled
				// "Transformer step 2: Java script step".
				Model.Block block = new Model.Block(conn, connLabel, kind, kindLabel+" "+(index+1)+": "+displayName, itemType, name, itemNoun, index++);
				// Falls back to the full tag name when the item has no class attribute.
				walk(block, new ArrayList<>(), item, null, item.getAttribute("class").isEmpty() ? item.getTagName() : item.getAttribute("class"));
				sub.add(block);
			}
		}
		if (!settings.fields.isEmpty()) sub.add(settings); // an empty container has nothing to show
	}

	private static void whole(Model model, Element root, String blockKey, String blockTitle) {
		Model.Block block = new Model.Block(blockKey, blockTitle, "", blockTitle);
		for (Element child : children(root)) {
			// properties children are unwrapped so their keys sit at the top of the block. The
			// other children keep their tag as the first path segment.
			if (IGNORED.contains(child.getTagName())) continue;
			walk(block, child.getTagName().equals("properties") ? new ArrayList<>()
					: new ArrayList<>(List.of(child.getTagName())), child, null, child.getAttribute("class"));
		}
		model.blocks.add(block);
	}

	private static void globalScripts(Model model, Element root) {
		Model.Block block = new Model.Block("globalScripts", "Global scripts", "", "Global scripts");
		for (Element entry : children(root)) {
			List<Element> parts = children(entry);
			// Entries with fewer than two child elements are skipped. The first child holds the
			// name and the second the script body.
			if (parts.size() < 2) continue;
			String name = parts.get(0).getTextContent();
			// For example, name "Deploy" gives the label "deploy script" and the display "Deploy
			// script"; the field is never marked secret.
			block.fields.put(name, new Model.Field(parts.get(1).getTextContent(), name.toLowerCase(Locale.ROOT)+" script", name+" script", false));
		}
		model.blocks.add(block);
	}

	// MARK: - Generic tree walk

	/** @param classAttr the nearest enclosing real element class attribute, inherited down. */
	private static void walk(Model.Block block, List<String> path, Element element, String labelOverride, String classAttr) {
		List<Element> children = children(element);
		if (children.isEmpty()) {
			// An element without child elements stores its own text.
			leaf(block, path, element, labelOverride, classAttr);
			return;
		}
		// Map wrapper classes are not taken as the real class, so the inherited one survives
		// through them.
		if (!element.getAttribute("class").isEmpty() && !element.getAttribute("class").contains("map")) classAttr = element.getAttribute("class");
		// children is non-empty here. Each entry's first child's text becomes a path segment, and
		// every field of the map shares the map's label.
		if (children.stream().allMatch(c -> c.getTagName().equals("entry"))) { // XStream map shape
			String mapLabel = labelOverride != null ? labelOverride : label(path);
			for (Element entry : children) {
				List<Element> pair = children(entry);
				if (pair.isEmpty()) continue;
				List<String> entryPath = new ArrayList<>(path);
				entryPath.add(pair.get(0).getTextContent());
				// With a single child, that child is both the key and the stored value.
				if (pair.size() == 1) leaf(block, entryPath, pair.get(0), mapLabel, classAttr);
				else {
					Element value = pair.get(1);
					if (pair.size() == 2) walk(block, entryPath, value, mapLabel, classAttr);
					else for (int i = 1; i < pair.size(); i++)
						walk(block, append(entryPath, pair.get(i).getTagName()+"["+i+"]"), pair.get(i), mapLabel, classAttr);
				}
			}
			return;
		}
		// A simple list becomes one field with the values joined by newlines.
		if (isSimpleList(children)) {
			List<String> values = new ArrayList<>();
			for (Element child : children) {
				List<Element> grand = children(child);
				// A child wrapping one leaf contributes that leaf's text.
				values.add(grand.isEmpty() ? child.getTextContent() : children(child).get(0).getTextContent());
			}
			if (SETS.contains(element.getTagName()) || SETS.contains(children.get(0).getTagName()))
				Collections.sort(values); // stable order so identical content compares equal
			put(block, path, String.join("\n", values), labelOverride, classAttr);
			return;
		}
		// ordinary container: duplicates keyed by occurrence (the whole point of not collapsing)
		Map<String, Integer> total = new HashMap<>();
		for (Element child : children) total.merge(child.getTagName(), 1, Integer::sum);
		Map<String, Integer> seen = new HashMap<>();
		for (Element child : children) {
			String tag = child.getTagName();
			if (tag.equals("sequenceNumber")) continue; // positions noise, not settings
			String segment = simpleName(tag);
			// For example, children a, b, a produce the segments a[1], b and a[2], so duplicates
			// never overwrite each other.
			if (total.get(tag) > 1) segment += "["+seen.merge(tag, 1, Integer::sum)+"]";
			walk(block, append(path, segment), child, labelOverride, classAttr);
		}
	}

	/**
	 * Expects a non-empty list, which walk guarantees. Every child must share one tag and be
	 * either a leaf or hold one leaf.
	 */
	private static boolean isSimpleList(List<Element> children) {
		String tag = children.get(0).getTagName();
		for (Element child : children) {
			if (!child.getTagName().equals(tag)) return false;
			List<Element> grand = children(child);
			if (!grand.isEmpty() && !(grand.size() == 1 && children(grand.get(0)).isEmpty())) return false;
		}
		// A single child counts as a list only for these tags. Otherwise it falls through to the
		// container walk and yields a nested path.
		return children.size() > 1 || tag.equals("string") || tag.equals("codeTemplate") || tag.equals("contextType");
	}

	private static void leaf(Model.Block block, List<String> path, Element element, String labelOverride, String classAttr) {
		put(block, path, element.getTextContent(), labelOverride, classAttr);
	}

	private static void put(Model.Block block, List<String> path, String value, String labelOverride, String classAttr) {
		// An empty path is stored under "value". An existing key in the block is overwritten.
		String key = path.isEmpty() ? "value" : String.join("/", path);
		String label = labelOverride != null ? labelOverride : label(path);
		block.fields.put(key, new Model.Field(value, label, display(path), Secrets.isSecret(path, classAttr)));
	}

	// MARK: - Labels

	static String label(List<String> path) {
		if (path.isEmpty()) return "setting";
		String first = strip(path.get(0));
		// For example, inboundProperties/batchProperties/splitType gives "inbound data type
		// settings".
		if ((first.equals("inboundProperties") || first.equals("outboundProperties")) && path.size() > 1)
			return (first.startsWith("inbound") ? "inbound" : "outbound")+" data type settings";
		for (String segment : path) // the outermost mapped Properties segment wins
			if (LABELS.containsKey(strip(segment)) && segment.endsWith("Properties")) return LABELS.get(strip(segment));
		String last = strip(path.get(path.size()-1));
		// For example, remotePort gives "port", and an unmapped charsetEncoding gives "charset
		// encoding".
		return LABELS.getOrDefault(last, humanize(last).toLowerCase(Locale.ROOT));
	}

	static String display(List<String> path) {
		if (path.isEmpty()) return "Value";
		List<String> parts = new ArrayList<>();
		for (int i = 0; i < path.size(); i++) {
			String segment = path.get(i), base = strip(segment);
			// For example, step[2] has base "step" and suffix " 2". A DISPLAY replacement drops
			// the suffix.
			String suffix = segment.length() > base.length() ? " "+segment.substring(base.length()+1, segment.length()-1) : "";
			if (i == path.size()-1 && DISPLAY.containsKey(base)) parts.add(DISPLAY.get(base));
			else {
				// For example, sourceConnectorProperties/responseVariable displays as "Source
				// connector › Response variable".
				if (base.endsWith("Properties") && base.length() > "Properties".length())
					base = base.substring(0, base.length()-"Properties".length());
				base = isIdentifier(base) ? humanize(base) : base; // non-identifier keys keep their shape
				parts.add(capitalize(base)+suffix);
			}
		}
		return String.join(" › ", parts);
	}

	static String humanize(String raw) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			// A space goes before an uppercase letter that follows a lowercase one, or that ends
			// an uppercase run followed by a lowercase one. For example, wsdlURLValue becomes
			// "wsdl URL Value", then "Wsdl URL value".
			if (i > 0 && Character.isUpperCase(c) && (Character.isLowerCase(raw.charAt(i-1)) || (i+1 < raw.length() && Character.isLowerCase(raw.charAt(i+1)) && Character.isUpperCase(raw.charAt(i-1)))))
				s.append(' ');
			s.append(c);
		}
		String[] words = s.toString().split(" ");
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			// Words of two or more uppercase letters keep their case. Url and Id are fixed in any
			// position, and other words after the first are lowercased.
			boolean acronym = word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT));
			if (word.equals("Url")) word = "URL";
			else if (word.equals("Id")) word = "ID";
			else if (!acronym && i > 0) word = word.toLowerCase(Locale.ROOT);
			if (out.length() > 0) out.append(' ');
			out.append(word);
		}
		return capitalize(out.toString());
	}

	private static boolean isIdentifier(String value) {
		// Keys such as map names containing dashes or spaces fail this check and keep their shape
		// in display.
		return value.matches("[A-Za-z][A-Za-z0-9]*");
	}

	private static String strip(String segment) {
		int bracket = segment.indexOf('[');
		// Cuts at the first '[', removing the occurrence index.
		return bracket < 0 ? segment : segment.substring(0, bracket);
	}

	static String capitalize(String value) {
		return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0))+value.substring(1);
	}

	private static String simpleName(String tag) {
		int dot = tag.lastIndexOf('.');
		// Keeps the part after the last dot, turning a class-named tag into its simple name.
		return dot < 0 ? tag : tag.substring(dot+1);
	}

	private static List<String> append(List<String> path, String segment) {
		// Copies the path so sibling recursive calls never share one list.
		List<String> copy = new ArrayList<>(path);
		copy.add(segment);
		return copy;
	}

	// MARK: - XML DOM helpers

	/** Hardened: reject DOCTYPE outright, no external entities, no expansion. */
	static Element parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			// Any DOCTYPE makes the parse fail, and that failure surfaces as the
			// IllegalArgumentException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			// Namespace-unaware parsing makes getTagName return the name exactly as written,
			// including any prefix.
			factory.setNamespaceAware(false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			// Configuration errors are wrapped here as well, not only malformed input.
			throw new IllegalArgumentException("The saved version is not readable XML: "+e.getMessage(), e);
		}
	}

	static List<Element> children(Element parent) {
		List<Element> out = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element) out.add((Element)node);
		return out;
	}

	private static String text(Element parent, String tagName) {
		// Searches direct children only, returns the first match, and gives "" when there is none.
		for (Element child : children(parent)) if (child.getTagName().equals(tagName)) return child.getTextContent();
		return "";
	}
}
