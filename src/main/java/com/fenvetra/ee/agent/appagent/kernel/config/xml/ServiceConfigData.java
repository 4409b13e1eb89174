/*
 * Classifies a service's data element once parse is called. getData then returns the element or
 * its trimmed text, according to the type.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration data element of a service in the agent XML file: XML when the element holds
 * elements, else its text.
 */
class ServiceConfigData implements ConfigDataSource {
    /**
     * The type stays TEXT until parse finds a child element. Before parse, getData returns null.
     */
    private ServiceConfigDataTypes type = ServiceConfigDataTypes.TEXT;
    private Element element;
    private String text;

    void parse(Element configData) {
        element = configData;
        // getTextContent joins the text of all descendants, so "  5 " becomes "5".
        text = configData.getTextContent().trim();
        NodeList children = configData.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Only element children count; text and comment nodes leave the type TEXT.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                // Nothing resets the type, so a later parse of a text-only element keeps XML.
                type = ServiceConfigDataTypes.XML;
                break;
            }
        }
    }

    public ServiceConfigDataTypes getType() {
        return type;
    }

    public Object getData() {
        return type == ServiceConfigDataTypes.XML ? element : text;
    }

    public Object getXmlElement() {
        return element;
    }
}
