package com.fenvetra.ee.agent.appagent;

import java.util.Collection;

/**
 * Finds the application, tier and node names of an agent from the controller configuration file it is given, for
 * the program that loads this plug-in, and tells whether a Java agent version is compatible with it.
 */
public interface IAppTierNodeDeterminer {
    void setControllerConfigFile(String configFile);

    /** @return application, tier and node names, or null when the configuration file does not resolve them */
    String[] getAppTierNode();

    boolean isCompatibleWithJavaAgent(String agentVersion);

    Object executeGenericFunction(String functionName, Object... functionArgs) throws UnsupportedOperationException;

    boolean supportsBootstrapClassPath();

    Collection<ModifiedClassDefinition> getModifiedClassDefinitions();

    boolean supportsDottedJavaAgentVersion();
}
