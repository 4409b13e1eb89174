package com.fenvetra.ee.agent.util;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The JVM's arguments, system properties and environment, as reported to the controller.
 */
public final class SystemInfo {

    private SystemInfo() {
    }

    public static String[] getJvmArguments() {
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        return args.toArray(new String[0]);
    }

    /** A copy of the system properties; changing it does not change them. */
    public static Map<String, String> getSystemProperties() {
        Properties props = System.getProperties();
        Map<String, String> copy = new LinkedHashMap<>();
        for (String name : props.stringPropertyNames()) {
            copy.put(name, props.getProperty(name));
        }
        return copy;
    }

    /** The environment; it cannot be changed. */
    public static Map<String, String> getEnvironmentVariables() {
        return System.getenv();
    }
}
