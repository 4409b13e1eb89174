package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * The configuration data of one service, as given in the agent XML file.
 */
public interface ConfigDataSource {
    ServiceConfigDataTypes getType();

    /** @return the data element for {@link ServiceConfigDataTypes#XML}, else the text */
    Object getData();

    Object getXmlElement();
}
