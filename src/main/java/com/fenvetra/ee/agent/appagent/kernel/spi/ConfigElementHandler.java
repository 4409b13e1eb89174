package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.ElementWrapper;

/**
 * Handles one element of the agent XML file each time the file is read.
 */
public interface ConfigElementHandler {
    void handle(ElementWrapper element);
}
