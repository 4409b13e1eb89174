package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.w3c.dom.Element;

/**
 * The configuration of one interceptor of the agent's interceptor file: the XML element that
 * defines it, from which its gatherer is made.
 */
public class InterceptorConfig implements ConfigSource {

    private final Element definition;

    public InterceptorConfig(Element definition) {
        this.definition = definition;
    }

    public Element getDefinition() {
        return definition;
    }

    public Element getConfigElement() {
        return definition;
    }
}
