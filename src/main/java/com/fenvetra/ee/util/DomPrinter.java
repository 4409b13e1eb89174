/*
 * Builds XML element by element in one empty DOM document, which each instance creates when
 * constructed, and writes that document or any element as indented XML text. The create and append
 * methods make nodes owned by this instance's document, so a parent passed to them should come
 * from the same document. The file writers and every static text method use one private transform.
 * Each static text variant only calls toXmlString.
 */
package com.fenvetra.ee.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes DOM trees as indented XML text, and builds a new document element by element.
 */
public class DomPrinter {

    private final Document document;

    public DomPrinter() {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // The checked parser configuration failure is rethrown unchecked, so callers of the
            // constructor need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public Document getDocument() {
        return document;
    }

    public Element createElement(String tag) {
        return document.createElement(tag);
    }

    /** Creates an element and appends it to the parent. */
    public Element appendElement(String tag, Element parent) {
        Element e = createElement(tag);
        parent.appendChild(e);
        return e;
    }

    /** Appends an element with that text and those attributes to the parent. */
    public Element appendTextElement(Element parent, String tag, String text, Map<?, ?> attributes) {
        // The new element is attached to the parent before its text and attributes are set; a null
        // parent fails here with an exception.
        Element e = appendElement(tag, parent);
        e.setTextContent(text);
        if (attributes != null) {
            for (Map.Entry<?, ?> a : attributes.entrySet()) {
                // Keys and values pass through String.valueOf, so a null key or value becomes the
                // attribute text "null".
                e.setAttribute(String.valueOf(a.getKey()), String.valueOf(a.getValue()));
            }
        }
        return e;
    }

    public Element addTextElement(Element parent, String tag, String text) {
        return appendTextElement(parent, tag, text, null);
    }

    /** Writes the document to the file. */
    public void write(String fileName) throws TransformerException {
        transform(document, new StreamResult(new File(fileName)));
    }

    private static void transform(Node node, Result result) throws TransformerException {
        // A new factory and transformer are made on each call, so no transformer is shared between
        // calls.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // A whole document is written with its XML declaration; an element alone is written
        // without one, so toXmlString returns just the fragment.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
        t.transform(new DOMSource(node), result);
    }

    /** The element and its subtree as XML text. */
    public static String toXmlString(Element element) {
        // A null element gives the text "null" instead of an exception.
        if (element == null) {
            return "null";
        }
        StringWriter out = new StringWriter();
        try {
            transform(element, new StreamResult(out));
        } catch (TransformerException e) {
            // If the transform fails, the element's own toString is returned, so this method never
            // throws a TransformerException.
            return element.toString();
        }
        return out.toString();
    }

    public static String print(Element element) {
        return toXmlString(element);
    }

    public static String printElement(Element element) {
        return toXmlString(element);
    }

    public static String printTree(Element element) {
        return toXmlString(element);
    }

    public static String toText(Element element) {
        return toXmlString(element);
    }

    public static void writeToFile(Element element, String path) throws ConfigException {
        try {
            transform(element, new StreamResult(new File(path)));
        } catch (TransformerException e) {
            // The message names the path and the original exception is kept as the cause.
            throw new ConfigException("cannot write " + path + ": " + e.getMessage(), e);
        }
    }
}
