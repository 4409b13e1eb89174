package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The agent's settings from JVM system properties, and the name of this host.
 */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /** The system property, or null when it is not set or the name is empty. */
    public static String getProperty(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            return System.getProperty(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value != null ? value : defaultValue;
    }

    /** The setting as name=value. */
    public static String formatProperty(String name, String value) {
        return name + "=" + value;
    }

    /** This host's name, or null when it cannot be resolved. */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String getHostName(AgentLogger log) {
        String name = getLocalHostName();
        if (name == null && log != null) {
            log.warn("Cannot resolve the name of this host");
        }
        return name;
    }

    /** The node name when none is configured: the host's name. */
    public static String resolveNodeName() {
        return getLocalHostName();
    }
}
