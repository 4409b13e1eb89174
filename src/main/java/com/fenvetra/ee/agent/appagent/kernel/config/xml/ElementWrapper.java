package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import org.w3c.dom.Element;

/**
 * One element of the agent XML file, handed to the handler registered for it.
 */
public class ElementWrapper {
    private final Element element;

    public ElementWrapper(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
