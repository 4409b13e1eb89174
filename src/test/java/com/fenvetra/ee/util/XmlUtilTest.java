/*
 * Parses one small config document and checks the element helpers: typed and plain attribute
 * reads, lookups of the first or all children by name, trimmed child text, a property map built
 * from attribute or text values, and printing an element back to a string.
 */
package com.fenvetra.ee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlUtilTest {

    /**
     * Two service elements: the first has padded text and one property given by attribute and one
     * by text, so each reading path is covered.
     */
    private static final String XML = "<config version=\"3\"><service name=\"tm\" enabled=\"true\">"
            + "<class> a.B </class><property name=\"x\" value=\"1\"/><property name=\"y\">2</property>"
            + "</service><service name=\"jmx\"/></config>";

    @Test
    public void looksUpChildrenTextAndAttributes() throws Exception {
        Element root = XmlUtil.parse(XML).getDocumentElement();
        assertEquals(3L, XmlUtil.getLongAttribute(root, "version"));
        assertEquals(2, XmlUtil.getChildElements(root, "service").size());
        Element service = XmlUtil.getChildElement(root, "service");
        // The surrounding spaces of " a.B " are trimmed.
        assertEquals("a.B", XmlUtil.getChildText(service, "class"));
        // Missing children give null, not an exception.
        assertNull(XmlUtil.getChildText(service, "missing"));
        assertNull(XmlUtil.getChildElement(service, "missing"));
        Map<String, String> attributes = XmlUtil.getAttributes(service);
        assertEquals("tm", attributes.get("name"));
        assertEquals("true", attributes.get("enabled"));
        assertNull(XmlUtil.getAttribute(service, "missing"));
        Map<String, String> properties = XmlUtil.readPropertyMap(service, "property");
        assertEquals("1", properties.get("x"));
        // y has no value attribute, so its element text 2 is used.
        assertEquals("2", properties.get("y"));
        // An empty element prints in self-closing form.
        assertTrue(DomPrinter.toXmlString(service).contains("<property name=\"x\" value=\"1\"/>"));
    }
}
