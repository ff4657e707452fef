// Small stand-in written for this project for the unserved library fr.arnaudguyon.xmltojsonlib; it offers only the members the app calls (Builder(InputStream, String), Builder.forceList, Builder.build, toJson).
package fr.arnaudguyon.xmltojsonlib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Converts an XML stream to an org.json JSONObject with these rules:
 * <ul>
 * <li>the root element becomes the single key of the returned object;</li>
 * <li>each child element becomes a key of its parent's object; sibling elements sharing a name
 * become a JSONArray, in document order;</li>
 * <li>an element whose path (for example "/compendium/monster/trait") was given to
 * {@link Builder#forceList(String)} is always a JSONArray, even when it occurs once;</li>
 * <li>attributes become string values under their own names;</li>
 * <li>an element with neither attributes nor child elements becomes its trimmed text as a string
 * ("" when empty), except inside a forced list, where it becomes an object holding its text under
 * "content" (an empty object when it has no text);</li>
 * <li>an element with attributes or child elements keeps its non-blank text under "content".</li>
 * </ul>
 * Values are always strings, never numbers or booleans. A stream that cannot be parsed gives a
 * null {@link #toJson()}.
 */
public class XmlToJson {

    private static final String CONTENT = "content";

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /** The converted document, or null when the stream could not be read or parsed. */
    public JSONObject toJson() {
        return json;
    }

    public static class Builder {

        private final InputStream inputStream;
        private final String inputEncoding;
        private final Set<String> forcedLists = new HashSet<>();

        /**
         * @param inputStream   the XML to convert; it is read by {@link #build()} and not closed
         * @param inputEncoding character encoding of the stream, or null to let the parser detect it
         */
        public Builder(InputStream inputStream, String inputEncoding) {
            this.inputStream = inputStream;
            this.inputEncoding = inputEncoding;
        }

        /** Makes the elements at this absolute path (e.g. "/root/item") always a JSONArray. */
        public Builder forceList(String path) {
            if (path != null) {
                forcedLists.add(path);
            }
            return this;
        }

        public XmlToJson build() {
            JSONObject result;
            try {
                result = convert();
            } catch (Exception e) {
                result = null;
            }
            return new XmlToJson(result);
        }

        private JSONObject convert() throws Exception {
            if (inputStream == null) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setCoalescing(true);
            factory.setIgnoringComments(true);
            factory.setExpandEntityReferences(false);
            trySetFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
            trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();

            InputSource source = new InputSource(inputStream);
            if (inputEncoding != null) {
                source.setEncoding(inputEncoding);
            }
            Document document = documentBuilder.parse(source);
            Element root = document.getDocumentElement();
            if (root == null) {
                return null;
            }
            String rootName = nameOf(root);
            String rootPath = "/" + rootName;
            JSONObject result = new JSONObject();
            Object rootValue = convertElement(root, rootPath);
            if (forcedLists.contains(rootPath)) {
                JSONArray array = new JSONArray();
                array.put(rootValue);
                result.put(rootName, array);
            } else {
                result.put(rootName, rootValue);
            }
            return result;
        }

        private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
            try {
                factory.setFeature(feature, value);
            } catch (Exception ignored) {
                // Not every parser knows every feature.
            }
        }

        private static String nameOf(Node node) {
            String name = node.getLocalName();
            return name != null ? name : node.getNodeName();
        }

        /** Returns a String, or a JSONObject for elements with attributes/children or in a forced list. */
        private Object convertElement(Element element, String path) throws JSONException {
            Map<String, List<Element>> children = new LinkedHashMap<>();
            StringBuilder text = new StringBuilder();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        String childName = nameOf(node);
                        List<Element> group = children.get(childName);
                        if (group == null) {
                            group = new ArrayList<>();
                            children.put(childName, group);
                        }
                        group.add((Element) node);
                        break;
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                        text.append(node.getNodeValue());
                        break;
                    default:
                        break;
                }
            }
            String trimmedText = text.toString().trim();
            NamedNodeMap attributes = element.getAttributes();
            int attributeCount = attributes == null ? 0 : attributes.getLength();

            if (attributeCount == 0 && children.isEmpty()) {
                if (!forcedLists.contains(path)) {
                    return trimmedText;
                }
                JSONObject item = new JSONObject();
                if (!trimmedText.isEmpty()) {
                    item.put(CONTENT, trimmedText);
                }
                return item;
            }

            JSONObject object = new JSONObject();
            for (int i = 0; i < attributeCount; i++) {
                Attr attribute = (Attr) attributes.item(i);
                object.put(nameOf(attribute), attribute.getValue());
            }
            for (Map.Entry<String, List<Element>> entry : children.entrySet()) {
                String childPath = path + "/" + entry.getKey();
                List<Element> group = entry.getValue();
                if (group.size() > 1 || forcedLists.contains(childPath)) {
                    JSONArray array = new JSONArray();
                    for (Element child : group) {
                        array.put(convertElement(child, childPath));
                    }
                    object.put(entry.getKey(), array);
                } else {
                    object.put(entry.getKey(), convertElement(group.get(0), childPath));
                }
            }
            if (!trimmedText.isEmpty() && !object.has(CONTENT)) {
                object.put(CONTENT, trimmedText);
            }
            return object;
        }
    }
}
