package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.w3c.dom.Element;

/**
 * Something configured by an XML element, such as a custom interceptor's entry, from which gatherers are made.
 */
public interface ConfigSource {

    Element getConfigElement();
}
