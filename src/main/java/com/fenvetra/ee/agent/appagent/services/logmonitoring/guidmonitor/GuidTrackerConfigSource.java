package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * The GUID tracker that the configuration names: its class, start and end methods, and how it is loaded.
 */
public interface GuidTrackerConfigSource {

    String getName();

    ClassLoaderStrategy getStrategy();

    String getClassName();

    String getMethodName();

    Class<?>[] getParameterTypes();

    String getEndMethodName();

    Class<?>[] getEndParameterTypes();

    boolean isEnabled();
}
