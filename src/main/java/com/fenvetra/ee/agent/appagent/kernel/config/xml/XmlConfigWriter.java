package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Where a configuration goes when its writing to the agent's files is redirected: into the agent's
 * log, whole, in place of the file.
 */
public final class XmlConfigWriter {

    private static final Logger logger = Logger.getLogger(XmlConfigWriter.class.getName());

    private XmlConfigWriter() {
    }

    public static void write(String xml) {
        logger.info("Configuration written to the log instead of its file:\n" + xml);
    }
}
