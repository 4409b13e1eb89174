/*
 * Presents a DOM element as a config data source. Its type is always XML, even for text-only
 * elements, and all three getters return the same element.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import org.w3c.dom.Element;

/**
 * One element of the agent XML file, handed to the handler registered for it.
 */
public class ElementWrapper implements ConfigDataSource {
    private final Element element;

    public ElementWrapper(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    @Override
    public ServiceConfigDataTypes getType() {
        return ServiceConfigDataTypes.XML;
    }

    @Override
    public Object getData() {
        return element;
    }

    @Override
    public Object getXmlElement() {
        return element;
    }
}
