package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parsing of the agent's XML files and lookups in their DOM.
 */
public final class XmlUtil {

    /** The attributes of a property element: its name and its value. */
    static final String NAME_ATTRIBUTE = "name";
    static final String VALUE_ATTRIBUTE = "value";

    private XmlUtil() {
    }

    // ----- parsing

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static Document parse(File file) throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(file);
    }

    /** Parses an XML text. */
    public static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document parseStream(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(in);
    }

    public static Document parseDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        return parse(xml);
    }

    public static Document parseFile(File file) throws ParserConfigurationException, SAXException, IOException {
        return parse(file);
    }

    /** Parses a file; a failure is logged with the file's description and gives null. */
    public static Document parseFile(String path, String description, AgentLogger log) {
        try {
            return parse(new File(path));
        } catch (Exception e) {
            log.error("Cannot parse " + description + " " + path, e);
            return null;
        }
    }

    public static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newSAXParser();
    }

    // ----- lookups

    /** The first child element of that tag, or null. */
    public static Element getChildElement(Element parent, String tag) {
        return (Element) getChildNode(parent, tag);
    }

    public static Element findChild(Element parent, String tag) {
        return getChildElement(parent, tag);
    }

    public static Node getChildNode(Node parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    /** The child elements of that tag, in document order. */
    public static List<Element> getChildElements(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        if (parent == null) {
            return children;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                children.add((Element) n);
            }
        }
        return children;
    }

    /** The trimmed text of the first child element of that tag, or null. */
    public static String getChildText(Node parent, String tag) {
        Node child = getChildNode(parent, tag);
        return child == null ? null : child.getTextContent().trim();
    }

    public static String getChildText(Element parent, String tag) {
        return getChildText((Node) parent, tag);
    }

    /** The attribute's value, or null when the node has no such attribute. */
    public static String getAttribute(Node node, String name) {
        NamedNodeMap attributes = node.getAttributes();
        Node a = attributes == null ? null : attributes.getNamedItem(name);
        return a == null ? null : a.getNodeValue();
    }

    public static long getLongAttribute(Element element, String name) {
        String value = getAttribute(element, name);
        return value == null || value.trim().isEmpty() ? 0L : Long.parseLong(value.trim());
    }

    /** The element's attributes, by name, in document order. */
    public static Map<String, String> getAttributes(Element element) {
        Map<String, String> map = new LinkedHashMap<>();
        if (element == null) {
            return map;
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            map.put(a.getNodeName(), a.getNodeValue());
        }
        return map;
    }

    public static Map<String, String> getAttributeMap(Element element) {
        return getAttributes(element);
    }

    /**
     * The child elements of that tag as a map: each one's name attribute to its value attribute,
     * or to its text when it has no value attribute.
     */
    public static Map<String, String> readPropertyMap(Element parent, String tag) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Element e : getChildElements(parent, tag)) {
            String value = getAttribute(e, VALUE_ATTRIBUTE);
            map.put(e.getAttribute(NAME_ATTRIBUTE), value != null ? value : e.getTextContent().trim());
        }
        return map;
    }

    public static Map<String, String> getPropertyMap(Element parent, String tag) {
        return readPropertyMap(parent, tag);
    }
}
